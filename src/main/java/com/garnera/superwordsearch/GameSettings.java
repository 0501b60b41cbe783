/*
 * Plain data holder for one word and its settings; toString joins word, row, column and the
 * reversed flag, giving for example CAT,2,5,false.
 */
package com.garnera.superwordsearch;

public class GameSettings {
    public String title = null;
    public String word = "";
    public String hint = null;
    public boolean solved = false;
    public int row = 0, column = 0;
    public boolean reversed = false;
    public String theme = null;
    public String type = null;
    public String imageUrl = null;

    @Override
    public String toString() {
        return word+","+row+","+column+","+reversed;
    }
}
