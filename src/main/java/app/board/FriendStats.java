/*
 * Plain holder of four text statistics, written and read directly through its public fields.
 */
package app.board;

/**
 * The four statistic columns shown for one friend in the friends list; null shows as "0".
 */
public class FriendStats {
	public String firstColumnStat;
	public String secondColumnStat;
	public String thirdColumnStat;
	public String fourthColumnStat;
}
