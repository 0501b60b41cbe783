package app.board;

import android.graphics.Color;

/**
 * For theme information.
 */

public class ThemeInfo {
	
	public String name = null;	
	private String colorHex = "999999";	
	public String [] labels = new String[]{"XX","YY"};
	public boolean enabled = false;
	public boolean completed = false;
	
	/**
	 * Expects "name,enabled,completed,colorHex,label1,label2". Text without a comma is treated as
	 * a bare name and gets the defaults N,Y,4c4c4c,XX,YY. Fewer than six fields throws.
	 */
	public ThemeInfo(String themeString) {
		themeString = themeString.contains(",") ? themeString : themeString+",N,Y,4c4c4c,XX,YY" ;
		String [] values = themeString.split(",");
		this.enabled = values[1].equalsIgnoreCase("Y");
		this.completed = values[2].equalsIgnoreCase("Y");
		this.name = values[0];		
		this.colorHex = values[3];
		this.labels[0] = values[4];
		this.labels[1] = values[5];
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
		return this.name+","+(this.enabled ? "Y" : "N")+","+(this.completed ? "Y" : "N")+","+this.colorHex+","+this.labels[0]+","+this.labels[1];
	}

}
