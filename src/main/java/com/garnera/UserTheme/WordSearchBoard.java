/*
 * Rebuilds a square word-search grid from saved text and turns it into three display strings.
 * boardText holds each cell's letter and marked flag. wordsText holds each word's found state,
 * bonus flag, color and end cells, and foundText holds the pixel lines for found words. load
 * parses the grid, traces each found word with tracePath to mark its cells, then serializes. The
 * grid size, cell size and line width it computes are written into AppConfig and read back by
 * tracePath and the serializers.
 */
package com.garnera.UserTheme;

import android.graphics.Rect;

import app.board.Cell;
import app.board.PathSegment;
import app.board.Point;

import app.core.AppConfig;

import java.util.Vector;

public class WordSearchBoard  {
	
	private Cell[][] grid;
	private String[] words;
	private String[] foundWords;
	
	public String boardText = "";
	public String wordsText = "";
	public String foundText = "";

	public int score = 0;
	public int boardId = 0;
	public int elapsedSeconds = 0;
	public int foundCount = 0;
	
	public boolean timed = false;
	public boolean finished = false;
	public boolean paused = false;
	
	String hint = "";
	String status = "";
	
	private Vector<PathSegment> foundPaths = null;
	/**
	 * Collects the cells of all traced words together, so load can mark them in one pass after
	 * tracing.
	 */
	private Vector<Point> pathCells = null;
	
	private Point startCell = null;
	private Point endCell = null;
		
	private int startRow = 0;
	private int startCol = 0;
			
	private String pathText = "";
		
	public WordSearchBoard(int boardId,int score,boolean timedGame) {
		this.boardId = boardId;
		this.score = score;
		timed = timedGame;
	}
		
	/**
	 * Compares word with each entry both forwards and reversed, ignoring case, because a path
	 * traced from its end reads backwards. With no match it returns 0, so the first color is used.
	 */
	private int indexOfWord(String word) {
		int ind = 0;
		for(int i = 0;i < words.length;++i) {
			if (word.equalsIgnoreCase(words[i])) {
				ind = i;
				break;
			}
			if (word.equalsIgnoreCase(new StringBuffer(words[i]).reverse().toString())) {
				ind = i;
				break;
			}
		}
		return ind;
	}
	
	// a found word is encoded as four letters: start row, start col, end row, end col ('A' = 0)
	private void tracePath(String word) {
		// Has only four slots: a longer encoding throws ArrayIndexOutOfBoundsException, which ends
		// load through its catch.
		int[] pathrc = new int[] { 0,0,0,0 };
		pathText = "";
		for(int k = 0;k < word.length();++k) {
			pathrc[k] = word.charAt(k) - 'A';
		}
		// For "CBCE" the start is (2,1) and the end is (2,4). That is the same row with a larger
		// end column, so the walk steps right through columns 2, 3 and 4, and pathText holds four
		// letters.
		startCell = new Point(pathrc[0],pathrc[1]);
		endCell = new Point(pathrc[2],pathrc[3]);
		
		// The start cell is added before any step, so it is part of every path.
		pathCells.add(new Point(startCell.row,startCell.col));
		pathText = pathText + grid[startCell.row][startCell.col].letter;
		startCol = startCell.col;
		startRow = startCell.row;
		// The direction is picked here: the same row walks horizontally, the same column
		// vertically, and otherwise one row and one column per step diagonally.
		if (startRow == endCell.row) {
			if (startCol > endCell.col) {
				// Each walk stops at the end cell or at the board edge taken from
				// AppConfig.gridColumns, whichever comes first.
				while (true) {
					--startCol;
					pathCells.add(new Point(startCell.row,startCol));
					pathText = pathText + grid[startCell.row][startCol].letter;						
					if (startCol == endCell.col)  break;
					if (startCol <= 0) break;
				}
			}
			else {
				while (true) {
					++startCol;
					pathCells.add(new Point(startCell.row,startCol));
					pathText = pathText + grid[startCell.row][startCol].letter;
					if (startCol == endCell.col) break;
					if (startCol >= AppConfig.gridColumns - 1) break;
				}
			}
		}
		else {
			if (startCol == endCell.col) {
				if (startRow > endCell.row) {
					while (true) {
						--startRow;
						pathCells.add(new Point(startRow,startCell.col));
						pathText = pathText + grid[startRow][startCell.col].letter;						
						if (startRow == endCell.row) break;
						if (startRow <= 0) break;
					}
				}
				else {
					while (true) {
						++startRow;
						pathCells.add(new Point(startRow,startCell.col));
						pathText = pathText + grid[startRow][startCell.col].letter;
						if (startRow == endCell.row) break;
						if (startRow >= AppConfig.gridColumns - 1) break;
					}
				}
			}
			else {
				// A diagonal walk stops only when both coordinates match the end cell at once, or
				// at the first edge it meets.
				if (startRow > endCell.row) {
					if (startCol > endCell.col) {
						while (true) {
							--startCol;
							--startRow;
							pathCells.add(new Point(startRow,startCol));
							pathText = pathText + grid[startRow][startCol].letter;
							if (startRow == endCell.row && startCol == endCell.col) break;
							if (startCol <= 0) break;
							if (startRow <= 0) break;
						}
					}
					else {
						while (true) {
							++startCol;
							--startRow;
							pathCells.add(new Point(startRow,startCol));
							pathText = pathText + grid[startRow][startCol].letter;
							if (startRow == endCell.row && startCol == endCell.col) break;
							if (startRow <= 0) break; 
							if (startCol >= AppConfig.gridColumns - 1) break;
						}
					}
				}
				else {
					if (endCell.col > startCol) {
						while (true) {
							++startCol;
							++startRow;
							pathCells.add(new Point(startRow,startCol));
							pathText = pathText + grid[startRow][startCol].letter;
							if (startRow == endCell.row && startCol == endCell.col) break; 
							if (startCol >= AppConfig.gridColumns - 1) break;
							if (startRow >= AppConfig.gridColumns - 1) break;
						}
					}
					else {
						while (true) {
							--startCol;
							++startRow;
							pathCells.add(new Point(startRow,startCol));
							pathText = pathText + grid[startRow][startCol].letter;
							if (startRow == endCell.row && startCol == endCell.col) break;
							if (startCol <= 0) break;
							if (startRow >= AppConfig.gridColumns - 1) break;
						}
					}
				}
			}
		}
		
		// The segment stores the letters in start-to-end order, which indexOfWord later matches in
		// either direction.
		foundPaths.add(new PathSegment(startCell,endCell,pathText));
		
		startCell = null;
		endCell = null;
	}
	
	/**
	 * Clears only the text fields, the timer and the finished flag; score, boardId and foundCount
	 * keep their values.
	 */
	public void reset() {
		boardText = "";
		wordsText = "";
		foundText = "";
		elapsedSeconds = 0;
		finished = false;
	}
	
	public void load(String gridText,String foundWordsText,String allWordsText,boolean playing,int elapsedSeconds,int score,boolean gameFinished,boolean landscape) {
		String[] rows;
		int frameX = 0;
		int frameY = 0;
		int cellHgt = 0;
		
		try {
			this.score = score;
			boardText = "";
			foundCount = 0;
			// gridText holds one comma-separated string per row. The grid is square, so each row
			// needs at least rows.length letters.
			rows = gridText.split(",");
			if (rows.length > 0) {
				AppConfig.gridColumns = rows.length;
				// Cell size is a share of the screen width, with the cases checked in this order.
				// For width 1080, 10 rows, landscape and not reduced: 918/10 gives 91, and
				// lineWidth is 91*4/6, which is 60.
				if (AppConfig.reducedBoard) {
					cellHgt = (int)(AppConfig.screenWidth * 0.75) / rows.length;
				}
				else if (landscape) {
					cellHgt = (int)(AppConfig.screenWidth * 0.85) / rows.length;
				}	
				else if (!AppConfig.largeScreen) {
					cellHgt = AppConfig.screenWidth / rows.length;
				}
				else {
					cellHgt = (int)(AppConfig.screenWidth * 0.63) / rows.length;
				}
				AppConfig.lineWidth = cellHgt * 4/6;
				AppConfig.cellSize = cellHgt;
				grid = new Cell[AppConfig.gridColumns][AppConfig.gridColumns];
				frameY = 0;
				// x is the row and y the column. frameY is the row's bottom edge, so row 0 spans 0
				// to cellSize vertically.
				for(int x = 0;x < rows.length;++x) {
					frameY += AppConfig.cellSize;
					frameX = 0;
					for(int y = 0;y < rows.length;++y) {
						grid[x][y] = new Cell(new Rect(frameX,frameY-AppConfig.cellSize,frameX + AppConfig.cellSize,frameY),rows[x].charAt(y),false);
						frameX += AppConfig.cellSize;
					}
				}
				if (foundWordsText != null && foundWordsText.length() > 0) {
					foundWords = foundWordsText.split(",");
					foundCount = 0;
					pathCells = new Vector<Point>();
					foundPaths = new Vector<PathSegment>();
					for(int i = 0 ; i < foundWords.length;++i) {
						// "XXYY" marks a word not yet found, so it is neither traced nor counted.
						if (!foundWords[i].equalsIgnoreCase("XXYY")) {
							tracePath(foundWords[i]);
							foundCount++;
						}
					}
					for(int p = 0;p < pathCells.size();++p) {
						grid[pathCells.get(p).row][pathCells.get(p).col].marked = true;
					}
				}	
				
				// Each cell is written as letter-Y or letter-N, with cells joined by commas and
				// rows by "|", for example "C-Y,A-N|...".
				boardText = "";
				for(int i = 0;i < grid.length;++i) {
					String rowText = "";
					for(int j = 0;j < grid.length;++j)	{
						if (rowText.length() > 0) rowText = rowText + ",";
						rowText = rowText + grid[i][j].letter + "-" + (grid[i][j].marked ? "Y" : "N");
					}
					boardText = boardText + rowText;
					if (i < grid.length - 1) boardText = boardText + "|";
				}

			}
		
			wordsText = "";
			words = allWordsText.split(",");
			for(int i = 0;i < words.length;++i) {
				if (wordsText.length() > 0) wordsText = wordsText + "|";
				wordsText = wordsText + words[i];
				// foundWords is indexed by word position, so the found list needs one entry per
				// word, in the same order.
				if (foundWordsText != null && foundWordsText.length() > 0) {
					if (foundWords[i].equalsIgnoreCase("XXYY")) {
						wordsText = wordsText + ",N,";
						// Words at or past regularWordCount get "Y" in this flag.
						wordsText = wordsText + (i >= AppConfig.regularWordCount ? "Y" : "N");
						wordsText = wordsText + ",ffffff";
						wordsText = wordsText + ",XX,YY";
					}
					else {
						wordsText = wordsText + ",Y,";
						wordsText = wordsText + (i >= AppConfig.regularWordCount ? "Y" : "N");
						// A found word reads word,Y,flag, then the color without its first two
						// characters, then the start and end letter pairs, for example
						// CAT,Y,N,color,CB,CE.
						wordsText = wordsText + "," + AppConfig.wordLineColors[i].substring(2,AppConfig.wordLineColors[i].length());
						wordsText = wordsText + "," + foundWords[i].charAt(0) + foundWords[i].charAt(1) + "," + foundWords[i].charAt(2) + foundWords[i].charAt(3);
					}
				}	
				else {
					wordsText = wordsText + ",N,";
					wordsText = wordsText + (i >= AppConfig.regularWordCount ? "Y" : "N");
					wordsText = wordsText + ",ffffff";
					wordsText = wordsText + ",XX,YY";
				}
			}
			
			foundText = "";
			// foundPaths is null when there were no found words, so foundText stays empty.
			if (foundPaths != null && foundPaths.size() > 0) {
				for(int i = 0;i < foundPaths.size();i++) {
					if (foundText.length() > 0) foundText = foundText + "=";
					PathSegment path = foundPaths.get(i);
					// Each line runs between cell centers. For cellSize 91 and start cell (2,1),
					// left is 91 and top is 182, giving sx = 136 and sy = 227.
					Rect sb = grid[path.start.row][path.start.col].bounds;
					int sx = sb.left + AppConfig.cellSize/2;
					int sy = sb.top + AppConfig.cellSize/2; 
					Rect eb = grid[path.end.row][path.end.col].bounds;
					int ex = eb.left + AppConfig.cellSize/2;
					int ey = eb.top + AppConfig.cellSize/2;
					// Segments are joined by "=" as sx,sy,color,ex,ey,lineWidth, with the color
					// picked by the matching word's index.
					foundText = foundText + sx + "," + sy + "," + AppConfig.wordLineColors[indexOfWord(path.word)] + "," + ex + "," + ey + "," + AppConfig.lineWidth;
				}
			}
			this.elapsedSeconds = elapsedSeconds;
			finished = gameFinished;
			
			// Working arrays are released here. Only the text fields, elapsedSeconds and finished outlive
			// the call.
			words = null;
			foundWords = null;
			
			if (foundPaths != null) {
				foundPaths.removeAllElements();
				foundPaths = null;
			}
			
			if (pathCells != null) {
				pathCells.removeAllElements();
				pathCells = null;
			}
		}
		catch(Exception ex) {
			
		}
	}
}
