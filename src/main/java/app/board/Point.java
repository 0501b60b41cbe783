/*
 * Mutable row and column pair with public fields.
 */
package app.board;

/**
 * One cell of a letter grid, by row and column.
 */
public class Point {
	public int row;
	public int col;

	public Point(int row, int col) {
		this.row = row;
		this.col = col;
	}
}
