/*
 * Finds a word on a letter grid by trying every start cell with each of eight unit steps and
 * comparing cells without regard to case. lookup builds the grid from comma-separated rows with
 * one character per cell. getHintPosition builds it from JSON string cells, so a cell there may
 * hold several characters. Both hand the grid and the word's cells to find, then format its
 * coordinates differently.
 */
package app.board;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds where a word lies on a letter grid, for the hints of the board views. A word may run
 * in any of the eight directions.
 */
public class BoardHelper {

	/**
	 * Row and column steps: right, down, down-right, up-right, left, up, up-left, down-left. At
	 * one start cell, the first direction in this order that fits wins.
	 */
	private static final int[][] DIRECTIONS = {
		{0, 1}, {1, 0}, {1, 1}, {-1, 1}, {0, -1}, {-1, 0}, {-1, -1}, {1, -1}
	};

	/**
	 * Looks a word up on the grid given as rows of letters ("ABC,DEF,GHI"). Returns
	 * "startRow,startCol,endRow,endCol", or "" when the word is not on the grid.
	 */
	public static String lookup(String letters, String word) {
		if (letters == null || word == null || word.length() == 0)
			return "";
		String[] rows = letters.split(",");
		String[][] grid = new String[rows.length][];
		for (int r = 0; r < rows.length; r++) {
			grid[r] = new String[rows[r].length()];
			for (int c = 0; c < rows[r].length(); c++)
				grid[r][c] = String.valueOf(rows[r].charAt(c));
		}
		String[] cells = new String[word.length()];
		for (int i = 0; i < word.length(); i++)
			cells[i] = String.valueOf(word.charAt(i));
		// Example: grid "CAT,XXX" and word "cat" match from (0,0) with step (0,1), so the result
		// is "0,0,0,2".
		int[] found = find(grid, cells);
		return found == null ? "" : found[0] + "," + found[1] + "," + found[2] + "," + found[3];
	}

	/**
	 * Looks a word, given as its cells' letters, up on the board JSON {"board":[["A","B"],...]}.
	 * Returns "row,col" of its first cell, or "" when it is not on the board.
	 */
	public static String getHintPosition(String boardJson, JSONArray word) {
		try {
			// A missing "board" key gives null here. The exception that follows, like one from
			// malformed JSON, is caught below and returns "".
			JSONArray board = new JSONObject(boardJson).optJSONArray("board");
			String[][] grid = new String[board.length()][];
			for (int r = 0; r < board.length(); r++) {
				JSONArray row = board.optJSONArray(r);
				grid[r] = new String[row.length()];
				for (int c = 0; c < row.length(); c++)
					grid[r][c] = row.optString(c);
			}
			String[] cells = new String[word.length()];
			for (int i = 0; i < word.length(); i++)
				cells[i] = word.optString(i);
			int[] found = find(grid, cells);
			return found == null ? "" : found[0] + "," + found[1];
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Scans start cells in row-major order and returns {startRow, startCol, endRow, endCol} of the
	 * first match, or null. The end cell is the start plus the step times (length - 1).
	 */
	private static int[] find(String[][] grid, String[] cells) {
		if (cells.length == 0)
			return null;
		for (int r = 0; r < grid.length; r++) {
			for (int c = 0; c < grid[r].length; c++) {
				for (int[] d : DIRECTIONS) {
					int i = 0, rr = r, cc = c;
					// Bounds use the current row's own length, since rows may differ in length.
					// The walk stops at the first cell that does not match.
					while (i < cells.length && rr >= 0 && rr < grid.length && cc >= 0 && cc < grid[rr].length
							&& grid[rr][cc].equalsIgnoreCase(cells[i])) {
						i++;
						rr += d[0];
						cc += d[1];
					}
					if (i == cells.length)
						return new int[]{r, c, r + d[0] * (cells.length - 1), c + d[1] * (cells.length - 1)};
				}
			}
		}
		return null;
	}
}
