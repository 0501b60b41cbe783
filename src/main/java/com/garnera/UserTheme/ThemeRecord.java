/*
 * Plain holder for one theme's fields; toString gives, for example, "Animals,12,3,false".
 */
package com.garnera.UserTheme;

public class ThemeRecord {
	public String themeId = null;
	public String name = "";
	public String icon = null;
	public boolean played = false;
	public int wordCount = 0;
	public int timesPlayed = 0;
	public boolean uploaded = false;
	public String type = null;
	public String description = null;
	public String imageUrl = null;
	
	@Override
	public String toString() {
		return name + "," + wordCount + "," + timesPlayed + "," + uploaded;
	}
	
}
