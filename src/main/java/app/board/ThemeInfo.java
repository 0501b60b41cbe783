package app.board;

import android.graphics.Color;

/**
 * One word of a board: its name, whether it is found, whether it is a bonus word, its colour and
 * the codes of its two end cells.
 */

public class ThemeInfo {
	
	public String name = null;	
	private String colorHex = "999999";	
	public String [] endCells = new String[]{"XX","YY"};
	public boolean found = false;
	public boolean bonus = false;
	
	/**
	 * Expects "name,found,bonus,colorHex,endCell1,endCell2". Text without a comma is treated as
	 * a bare name and gets the defaults N,Y,4c4c4c,XX,YY. Fewer than six fields throws.
	 */
	public ThemeInfo(String themeString) {
		themeString = themeString.contains(",") ? themeString : themeString+",N,Y,4c4c4c,XX,YY" ;
		String [] values = themeString.split(",");
		this.found = values[1].equalsIgnoreCase("Y");
		this.bonus = values[2].equalsIgnoreCase("Y");
		this.name = values[0];		
		this.colorHex = values[3];
		this.endCells[0] = values[4];
		this.endCells[1] = values[5];
	}
	
	public int getColor() {
		return Color.parseColor("#"+colorHex);
	}
	
	public void setColorHex(String hex) {
		this.colorHex = hex;
	}
	
	/**
	 * Produces the same format the constructor parses.
	 */
	public String toString() {
		return this.name+","+(this.found ? "Y" : "N")+","+(this.bonus ? "Y" : "N")+","+this.colorHex+","+this.endCells[0]+","+this.endCells[1];
	}

}
