/*
 * Holds one leaderboard row as public, mutable fields with defaults; toString joins only name,
 * score, rank and verified with commas and does no escaping.
 */
package com.garnera.KOTH;

public class LeaderboardEntry{
    public String key= null;
    public String name= "";
    public String note= null;
    public boolean done= false;
    public int score= 0;
    public int rank= 0;
    public boolean verified= false;
    public String  avatarUrl= null;
    public String imageUrl= null;
    public String profileUrl= null;

    @Override
    public String toString(){
        return name+","+score+","+rank+","+verified;
    }
}
