/*
 * Builds a square letter grid and its word list from serialized text, and writes both back. In the
 * board text, rows are split by '|' and cells by ','. Each cell is "letter-Y/N". Legend entries
 * are split by '|' and each is parsed by ThemeInfo. loadBoard also writes the grid layout into
 * static AppConfig fields (gridColumns, cellSize, boardSize, lineWidth). toString emits
 * "board~legend" and recounts foundCount.
 */
package app.board;

import android.graphics.Rect;

import app.core.AppConfig;

import java.util.Vector;

public class WordGrid {

	public Cell[][] cells;
	public Vector<ThemeInfo> words = new Vector<ThemeInfo>();
	public int                foundCount         = 0;

	public WordGrid(String boardToSet, String legend, boolean compact) {
		// Reset so that a null board leaves gridColumns at 0 and cells null.
		AppConfig.gridColumns = 0;
		loadBoard(boardToSet, legend, compact);
	}

	private void loadBoard(String boardToSet, String legend, boolean compact) {
		if (boardToSet != null) {
			String[] rows = boardToSet.split("\\|");
			// The column count is taken from the row count, so cells is rows×rows and each row may
			// hold at most that many cells.
			AppConfig.gridColumns       = rows.length;
			if (rows.length > 0) {
				AppConfig.gridColumns      = rows.length;
				int cellSize               = 0;
				// Checked in this order: reducedBoard uses 75% of the width, then
				// boardReductionPercent, compact 85%, large screen 63%, otherwise the full width.
				// For example, with width 1080, 9 rows and compact: (int)918.0/9 = 102, so
				// boardSize is 918 and lineWidth is 408/6 = 68.
				if (AppConfig.reducedBoard) {
					cellSize                = (int) ((double) AppConfig.screenWidth * (double) 0.75) / AppConfig.gridColumns;
				} else if (AppConfig.boardReductionPercent > 0) {
					cellSize                = (int) ((double) AppConfig.screenWidth * ((double)(100 - AppConfig.boardReductionPercent) / (double) 100)) / AppConfig.gridColumns;
				} else if (compact) {
					cellSize               = (int) ((double) AppConfig.screenWidth * (double) 0.85) / AppConfig.gridColumns;
				} else if (AppConfig.largeScreen) {
					cellSize               = (int) ((double) AppConfig.screenWidth * (double) 0.63) / AppConfig.gridColumns;
				} else {
					cellSize = AppConfig.screenWidth / AppConfig.gridColumns;
				}
				AppConfig.boardSize = cellSize * AppConfig.gridColumns;
				AppConfig.lineWidth       = (cellSize * 4) / 6;
				AppConfig.cellSize  = cellSize;
				cells                      = new Cell[AppConfig.gridColumns][AppConfig.gridColumns];

				int top                    = 0;
				int bottom                 = 0;
				for (int u = 0; u < rows.length; u++) {
					String[] rowCells      = rows[u].split(",");
					// Each row's rectangles span from top to top+cellSize.
					bottom                += AppConfig.cellSize;
					int left               = 0;
					int right              = AppConfig.cellSize;
					for(int v = 0; v < rowCells.length; v++) {
						String[] cellParts = rowCells[v].split("-");
						// The letter is the first character before '-'. Only "Y" in either case
						// marks the cell, so "A-y" is marked and "A-N" is not.
						cells[u][v]        = new Cell(new Rect(left, top, right, bottom), cellParts[0].charAt(0), cellParts[1].equalsIgnoreCase("Y"));
						left              += AppConfig.cellSize;
						right             += AppConfig.cellSize;
					}
					top                   += AppConfig.cellSize;
				}
			}
		}
		if (legend != null) {
			// The word list is cleared only when a legend is given; a null legend keeps the
			// previous words.
			words.removeAllElements();
			String[] wordEntries           = legend.split("\\|");
			if (wordEntries.length > 0) {
				for (int u = 0; u < wordEntries.length; u++) {
					words.add(new ThemeInfo(wordEntries[u]));
				}
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder text                 = new StringBuilder();
		for (int u = 0; cells != null && u < cells.length; u++) {
			StringBuilder rowText          = new StringBuilder();
			// Columns are also counted by cells.length, which matches the square layout.
			for (int v = 0; v < cells.length; v++) {
				if (rowText.length() > 0) rowText.append(",");
				rowText                   .append(cells[u][v].letter)
				                          .append("-")
				                          .append(cells[u][v].marked ? "Y" : "N");
			}
			if (text.length() > 0) text.append("|");
			text                          .append(rowText.toString());
		}
		// The '~' separator is always written, even when cells is null.
		text                              .append("~");
		StringBuilder wordsText           = new StringBuilder();
		// Recomputed on every serialization from each word's found flag.
		foundCount                             = 0;
		for (int v = 0; v < words.size(); v++) {
			if (wordsText.length() > 0) wordsText .append("|");
			if (words.get(v).found) foundCount++;
			wordsText                     .append(words.get(v).toString());
		}
		text                              .append(wordsText.toString());
		return text.toString();
	}

}
