/*
 * Holds one board square: its screen rectangle, its letter and whether it is marked.
 */
package app.board;

import android.graphics.Rect;

public class Cell {

	public Rect bounds                = null;
	public char letter           	= '*';
	public boolean marked            = false;
	public Cell(Rect r, char letter, boolean c) {
		this.bounds = r;
		this.letter = letter;
		this.marked = c;
	}

}
