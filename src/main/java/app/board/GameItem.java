/*
 * Holds a symbol, an index, a total and two strings; the field defaults are overwritten by the
 * single constructor.
 */
package app.board;

public class GameItem {
	
	public String symbol = "-";
	public int index = 0;
	public int total = 0;
	public String value = "0";
	public String text = "";
	
	public GameItem(String symbol,int index, String value, String text, int total){
		this.symbol = symbol;
		this.index = index;
		this.value = value;
		this.text = text;
		this.total = total;
	}
}
