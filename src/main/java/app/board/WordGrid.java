package app.board;

import android.graphics.Rect;

import app.core.AppConfig;

import java.util.Vector;

public class WordGrid {

	public Cell[][] cells;
	public Vector<ThemeInfo> words = new Vector<ThemeInfo>();
	public int                foundCount         = 0;

	public WordGrid(String boardToSet, String wordsToSetLeft, boolean turboMode) {
		AppConfig.gridColumns = 0;
		loadBoard(boardToSet, wordsToSetLeft, turboMode);
	}

	private void loadBoard(String boardToSet, String wordsToSetLeft, boolean turboMode) {
		if (boardToSet != null) {
			String[] xyies = boardToSet.split("\\|");
			AppConfig.gridColumns       = xyies.length;
			if (xyies.length > 0) {
				AppConfig.gridColumns      = xyies.length;
				int elh                    = 0;
				if (AppConfig.reducedBoard) {
					elh                     = (int) ((double) AppConfig.screenWidth * (double) 0.75) / AppConfig.gridColumns;
				} else if (AppConfig.boardReductionPercent > 0) {
					elh                     = (int) ((double) AppConfig.screenWidth * ((double)(100 - AppConfig.boardReductionPercent) / (double) 100)) / AppConfig.gridColumns;
				} else if (turboMode) {
					elh                    = (int) ((double) AppConfig.screenWidth * (double) 0.85) / AppConfig.gridColumns;
				} else if (AppConfig.largeScreen) {
					elh                    = (int) ((double) AppConfig.screenWidth * (double) 0.63) / AppConfig.gridColumns;
				} else {
					elh = AppConfig.screenWidth / AppConfig.gridColumns;
				}
				AppConfig.boardSize = elh * AppConfig.gridColumns;
				AppConfig.lineWidth       = (elh * 4) / 6;
				AppConfig.cellSize  = elh;
				cells                      = new Cell[AppConfig.gridColumns][AppConfig.gridColumns];

				int tTop                   = 0;
				int tBottom                = 0;
				for (int u = 0; u < xyies.length; u++) {
					String[] xyyis         = xyies[u].split(",");
					tBottom               += AppConfig.cellSize;
					int tLeft              = 0;
					int tRight             = AppConfig.cellSize;
					for(int v = 0; v < xyyis.length; v++) {
						String[] xyyi      = xyyis[v].split("-");
						cells[u][v]        = new Cell(new Rect(tLeft, tTop, tRight, tBottom), xyyi[0].charAt(0), xyyi[1].equalsIgnoreCase("Y"));
						tLeft             += AppConfig.cellSize;
						tRight            += AppConfig.cellSize;
					}
					tTop                  += AppConfig.cellSize;
				}
			}
		}
		if (wordsToSetLeft != null) {
			words.removeAllElements();
			String[] cwords                = wordsToSetLeft.split("\\|");
			if (cwords.length > 0) {
				for (int u = 0; u < cwords.length; u++) {
					words.add(new ThemeInfo(cwords[u]));
				}
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder xyies                = new StringBuilder();
		for (int u = 0; cells != null && u < cells.length; u++) {
			StringBuilder xyyis            = new StringBuilder();
			for (int v = 0; v < cells.length; v++) {
				if (xyyis.length() > 0) xyyis.append(",");
				xyyis                     .append(cells[u][v].letter)
				                          .append("-")
				                          .append(cells[u][v].marked ? "Y" : "N");
			}
			if (xyies.length() > 0) xyies.append("|");
			xyies                         .append(xyyis.toString());
		}
		xyies                             .append("~");
		StringBuilder wsb                 = new StringBuilder();
		foundCount                             = 0;
		for (int v = 0; v < words.size(); v++) {
			if (wsb.length() > 0) wsb     .append("|");
			if (words.get(v).found) foundCount++;
			wsb                           .append(words.get(v).toString());
		}
		xyies                             .append(wsb.toString());
		return xyies.toString();
	}

}
