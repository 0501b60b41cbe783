/*
 * Mutable record of a traced word between two grid cells. Its fields are public and set directly.
 */
package app.board;

/**
 * A traced word: its start and end cells and the letters read between them.
 */
public class PathSegment {
	public Point start;
	public Point end;
	public String word;

	public PathSegment(Point start, Point end, String word) {
		this.start = start;
		this.end = end;
		this.word = word;
	}
}
