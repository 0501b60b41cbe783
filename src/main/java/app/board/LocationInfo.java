/*
 * Holds two strings, first and second, both set by the constructor.
 */
package app.board;

public class LocationInfo {
	
	public String first;
	public String second;
	
	public LocationInfo(String first, String second) {
		this.first = first;
		this.second = second;
	}

}
