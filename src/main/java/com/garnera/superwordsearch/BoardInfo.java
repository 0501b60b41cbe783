/*
 * Parses a board string and a word string into a square grid of cells and a list of words, and
 * toString writes both back in the same format. Rows are split on "|", cells on ",", and each cell
 * on "-" into a letter and a found flag. Setup also writes shared layout values into AppConfig
 * (gridColumns, cellSize, boardSize, lineWidth), which the drawing code reads afterwards. The grid
 * size comes from the row count alone, so every row must have no more cells than there are rows.
 */
package com.garnera.superwordsearch;

import android.graphics.Rect;

import app.board.ThemeInfo;

import app.core.AppConfig;

import java.util.Vector;

public class BoardInfo
{
	/**
	 * Square grid indexed [row][column]; stays null when boardData is null.
	 */
	public Cell[][] cells;
	public Vector<ThemeInfo> words = new Vector<ThemeInfo>();
	public int foundCount = 0;
	
	public BoardInfo(String boardData, String wordData, boolean hint)
	{
		// Reset first so that a null boardData leaves the shared grid size at zero.
		AppConfig.gridColumns = 0;
		setupBoard(boardData, wordData, hint);
	}
	
	private void setupBoard(String boardData, String wordData, boolean hint)
	{
		if(boardData != null)
		{
			String[] rows = boardData.split("\\|");
			AppConfig.gridColumns = rows.length;
			
			if(rows.length > 0)
			{
				AppConfig.gridColumns = rows.length;
				// Width priority is reducedBoard, then hint, then largeScreen, else the full
				// screen width. Example: screenWidth 1080, 10 rows, reducedBoard gives
				// (int)(0.75*1080) = 810, then 810/10 = 81.
				final int cellWidth;
				// get the max dimension for the rectangle
				// and divide it by the number of cells/square on the board to get the cell width
				if(AppConfig.reducedBoard)
				{
					cellWidth = (int) (0.75 * AppConfig.screenWidth) / AppConfig.gridColumns;
				}
				else if(hint)
				{
					cellWidth = (int) (0.85 * AppConfig.screenWidth) / AppConfig.gridColumns;
				}
				else if(AppConfig.largeScreen)
				{
					cellWidth = (int) (0.63 * AppConfig.screenWidth) / AppConfig.gridColumns;
				}
				else
				{
					cellWidth = AppConfig.screenWidth / AppConfig.gridColumns;
				}

				AppConfig.boardSize = AppConfig.gridColumns * cellWidth;
				// Integer math: a cell width of 81 gives 81*4/6 = 54.
				AppConfig.lineWidth = ((cellWidth * 4) / 6);
				AppConfig.cellSize = cellWidth;
				// A row with more cells than there are rows throws ArrayIndexOutOfBoundsException
				// in the loop below.
				cells = new Cell[AppConfig.gridColumns][AppConfig.gridColumns];

				int xOffset = 0;
				int yOffset = 0;
				int x2Offset = xOffset + cellWidth;
				int y2Offset = yOffset + cellWidth;
				for(int row=0;row<rows.length;row++)
				{
					String[] col = rows[row].split(",");
					xOffset = 0;
					x2Offset = xOffset + cellWidth;
					for(int c=0;c<col.length;c++)
					{
						// Each cell must read letter-flag, such as "E-Y"; without a "-",
						// cellInfo[1] throws. Only "Y", in either case, marks the cell found.
						String[] cellInfo = col[c].split("-");
						Rect cellRect = new Rect(xOffset, yOffset, x2Offset, y2Offset);
						Cell cell = new Cell(cellRect, cellInfo[0], cellInfo[1].equalsIgnoreCase("Y"));
						cells[row][c] = cell;
						xOffset += cellWidth;
						x2Offset += cellWidth;
					}
					
					yOffset += cellWidth;
					y2Offset += cellWidth;
				}
			}		
		}		
		
		if(wordData != null)
		{
			// The list is emptied before the new words are added, so it is replaced rather than
			// extended.
			words.removeAllElements();
			String[] wl = wordData.split("\\|");
			if(wl.length > 0)
			{
				for(int i=0;i<wl.length;i++)
					words.add(new ThemeInfo(wl[i]));
			}
		}
	}
	
	/**
	 * Writes the same format back, with "~" between the board and the words. As a side effect, it
	 * recounts foundCount as the number of found words.
	 */
	@Override
	public String toString()
	{
		String str = "";
		String sR= "";
		for(int r=0;cells != null && r<cells.length;r++)
		{
			String sRows = "";
			// The inner bound is also cells.length, which relies on the grid being square.
			for(int c=0;c<cells.length;c++)
			{
				if(sRows.length() > 0)
					sRows += ",";
				sRows += cells[r][c].letter + "-" + (cells[r][c].found ? "Y" : "N");			
			}
			if(sR.length() > 0)
				sR += "|";
			sR += sRows;
		}
		str += sR;
		
		str += "~";
		
		String sW = "";
		// Reset before counting, so repeated calls do not accumulate.
		foundCount = 0;
		for(int i=0; i<words.size(); i++)
		{
			if(sW.length() > 0)
				sW += "|";
			
			if(words.get(i).found)
				foundCount++;
			
			sW += words.get(i).toString();
		}
		str += sW;
		
		return str;
	}

}
