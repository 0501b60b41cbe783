/*
 * Turns board strings into a grid of cells and three serialized strings used for drawing. generate
 * splits the grid rows, sizes cells from the screen width, builds a square Cell grid with pixel
 * bounds, and traces each placement with traceWord. traceWord marks the cells a word covers and
 * records a PathSegment. generate then writes gridData, wordData and pathData. The traced points
 * and segments exist only during one generate call. As a side effect, generate writes the grid
 * size, cell size and line width into static AppConfig fields.
 */
package com.garnera.KOTH;

import android.graphics.Rect;

import app.board.Cell;
import app.board.PathSegment;
import app.board.Point;

import app.core.AppConfig;

import java.util.Vector;

public class WordSearchBoard{
	
	/**
	 * Square grid, indexed by row then column, rebuilt on each generate call.
	 */
	private Cell[][] grid= null;
    	
	/**
	 * Words and placements share indexes, with placements[i] giving where words[i] lies; generate
	 * nulls both when it completes.
	 */
	private String[] words= null;
	private String[] placements= null;

    public String gridData= "";
    public String wordData= "";
    public String pathData= "";
    public int score= 0;
    public int padding= 0;
    public int elapsedSeconds= 0;
    public int placedCount= 0;
    public boolean showSolution= false;

    String prefix= "";
    String suffix= "";
    public boolean finished= false;
	
	
	/**
	 * Collected by traceWord during one generate call and nulled when that call completes.
	 */
	private Vector<PathSegment> segments= null;
	private Vector<Point> marked= null;
	/**
	 * Scratch state for traceWord: the walk's end points, its current position and the letters
	 * read so far.
	 */
	private Point start= null;
	private Point end= null;
	private int row= 0;
	private int column= 0;
	private String pathLetters= "";
	
	
	/**
	 * Sets only score and finished; the grid stays empty until generate runs, and generate also
	 * replaces score.
	 */
	public WordSearchBoard(int score,boolean finished){
		this.score= score;
		this.finished= finished;
	}

	/**
	 * Compares case-insensitively against each word, forwards and reversed, so letters traced end
	 * to start still find their word; with no match it returns 0. Example: with words CAT and DOG,
	 * the input god gives 1.
	 */
	private int indexOfWord(String word){
		int index= 0;
	 	for (int i = 0; i < words.length; i++){
			if (word.equalsIgnoreCase(words[i]) || word.equalsIgnoreCase(new StringBuffer(words[i]).reverse().toString())){
				index = i;
				break;
	        }
	     }
	     return(index);
	}

	// A placement is four letters ('A' = 0): start row, start column, end row, end column.
	private void traceWord(String word){
		// Has four slots only, so a placement longer than four letters throws and aborts generate.
		int[] coords = {0, 0, 0, 0};

		pathLetters = "";
		for (int i = 0; i < word.length(); i++)
	            coords[i] = word.charAt(i) - 65;
		      
		// Example: AACC gives start (0,0) and end (2,2), a down-right diagonal that marks (0,0),
		// (1,1) and (2,2) and reads three letters.
		start = new Point(coords[0], coords[1]);
		end = new Point(coords[2], coords[3]);
		 
		marked.add(new Point(start.row,start.col));
		pathLetters += grid[start.row][start.col].letter;
		column = start.col;
		row = start.row;
	     
	    // Same row walks horizontally, same column vertically, an end above the start walks up a
	    // diagonal, and anything else walks down one; each do-while takes at least one step.
	    if (row == end.row)  {
			if (column > end.col) {
				// The edge test ends the walk at the grid border even if the end column is never
				// reached exactly.
				do{
					column--;
					marked.add(new Point(start.row,column));
					pathLetters += grid[start.row][column].letter;
				} 
                while (column != end.col && column > 0);
			}
			else{
				do{
					column++;
					marked.add(new Point(start.row,column));
					pathLetters += grid[start.row][column].letter;
				} 
                while (column != end.col && column < AppConfig.gridColumns - 1);
			}
		}
		else if (column == end.col) {
			if (row > end.row){
				do {
					row--;						  
					marked.add(new Point(row,start.col));
					pathLetters += grid[row][start.col].letter;
				} 
                while (row != end.row && row > 0);
			}
			else{
				// Row limits use gridColumns because the grid is square.
				do {
					row++;
					marked.add(new Point(row,start.col));
					pathLetters += grid[row][start.col].letter;
				} 
                while (row != end.row && row < AppConfig.gridColumns - 1);
			}
		 }
	     else if (row > end.row){
			if (column > end.col){
				do {
					column--;
					row--;
					marked.add(new Point(row,column));
					pathLetters += grid[row][column].letter;
			    } 
                while ((row != end.row || column != end.col) && (column > 0 && row > 0));
			}
			else{
				do {
					column++;
					row--;
					marked.add(new Point(row,column));
					pathLetters += grid[row][column].letter;
				} 
                while ((row != end.row || column != end.col) && (row > 0 && column < AppConfig.gridColumns - 1));
			}
		 }
		 else if (end.col > column){
			 do{
				 column++;
			     row++;
				 marked.add(new Point(row,column));
				 pathLetters += grid[row][column].letter;
			} 
            while ((row != end.row || column != end.col) && (column < AppConfig.gridColumns - 1 && row < AppConfig.gridColumns - 1));
		}
		else{
			do {
				 column--;
			     row++;
				 marked.add(new Point(row,column));
				 pathLetters += grid[row][column].letter;
		 	} 
           while ((row != end.row || column != end.col) && (column > 0 && row < AppConfig.gridColumns - 1));  
		}
	  	
		// The letters are in start-to-end order, and indexOfWord accepts them either way round.
		segments.add(new PathSegment(start,end,pathLetters));
		start = null;
		end = null;
	 }


	 public void generate(String grid,String placements,String words,boolean padded,int elapsedSeconds,int score,boolean showSolution,boolean landscape){
		int size;

		try{

			this.score= score;
			gridData= "";
			placedCount= 0;

			// The row count sets the grid size; each row must have at least that many characters,
			// or charAt throws.
			String[] lines = grid.split(",");			
			if(lines.length> 0){
				
				// Cell size is a share of the screen width divided by the row count: 75% for a
				// reduced board, 85% in landscape, 63% on large screens, and full width otherwise.
				// Example: a width of 1080 with 10 rows gives 108 px at full width.
				AppConfig.gridColumns= lines.length;
				if(AppConfig.reducedBoard)
					AppConfig.cellSize= (int)((double)AppConfig.screenWidth* 0.75)/AppConfig.gridColumns;
				else if(landscape)
					AppConfig.cellSize= (int)((double)AppConfig.screenWidth* 0.85)/AppConfig.gridColumns;
				else
					if(!AppConfig.largeScreen) {
						AppConfig.cellSize= AppConfig.screenWidth / AppConfig.gridColumns;
					}
					else
						AppConfig.cellSize= (int)((double)AppConfig.screenWidth* 0.63)/AppConfig.gridColumns;

				// Lines are two thirds of a cell, so a 108 px cell gives 72.
				AppConfig.lineWidth= ((AppConfig.cellSize* 4)/ 6);
				int x= 0;
				int y= 0;
				int top= 0;
				this.grid= new Cell[AppConfig.gridColumns][AppConfig.gridColumns];
				for(int i= 0;i< lines.length;i++){
					size= AppConfig.cellSize;
					y+= AppConfig.cellSize;
					x= 0;
					for(int j= 0;j< lines.length;j++){
						// The Rect arguments are left, top, right, bottom, so cell (i, j) spans
						// j*cellSize to (j+1)*cellSize across and i*cellSize to (i+1)*cellSize
						// down.
						this.grid[i][j]= new Cell(new Rect(x,top,size,y),lines[i].charAt(j),false);
						x+= AppConfig.cellSize;
						size+= AppConfig.cellSize;
					}
					top+= AppConfig.cellSize;
				}
				if(placements!= null && placements.length()> 0){
					this.placements= placements.split(",");
					placedCount= 0;
					marked= new Vector<Point>();
					segments= new Vector<PathSegment>();
					for (int i = 0; i < this.placements.length; i++){
						// XXYY marks a word with no placement; such a word is neither traced nor
						// counted.
						if(!this.placements[i].equalsIgnoreCase("XXYY")){
							traceWord(this.placements[i]);
							placedCount++;
						}
					}
					// Cells are flagged after all words are traced, so a cell shared by two words
					// is simply marked twice.
					for(int i= 0;i< marked.size();i++)
						this.grid[marked.get(i).row][marked.get(i).col].marked= true;
				}
													
				for(int i= 0;i< this.grid.length;i++){
					String line= "";
	 				for(int j= 0;j< this.grid.length;j++){	
						if(line.length()> 0)
							line+= ",";
						// Each cell is written as its letter followed by -Y or -N for the marked
						// flag; cells are joined by commas and rows by |, e.g. A-Y,B-N|C-N,D-N.
						line+= this.grid[i][j].letter+"-"+(this.grid[i][j].marked? "Y":"N");
	 					}
					gridData+= line;	 					
	 				if(i< this.grid.length-1)
	 					gridData+= "|";
				}				
	 		}
	
			wordData= "";
			// Each word becomes word,placed,extra,color,start,end, and entries are joined by |;
			// extra is Y from index regularWordCount onward.
			this.words= words.split(",");
	 		for(int i= 0;i< this.words.length;i++){
	 			if(wordData.length()> 0)
	 				wordData+= "|";
	 			wordData+= this.words[i];
				if(placements!= null && placements.length()> 0){
	 				// placements is read by word index, so whenever placements are given there
	 				// must be at least as many of them as words.
	 				if(this.placements[i].equalsIgnoreCase("XXYY")){
		 				wordData+= ",N,";
		 				wordData+= (i>= AppConfig.regularWordCount)? "Y":"N";
		 				wordData+= ",ffffff";
		 				wordData+= ",XX,YY";
		 			}
		 			else{
		 				wordData+= ",Y,";
		 				wordData+= (i>= AppConfig.regularWordCount)? "Y":"N";
						// Drops the first two characters of the stored color; pathData below uses
						// the full string.
						wordData+= ","+AppConfig.wordLineColors[i].substring(2,AppConfig.wordLineColors[i].length());

						// Start and end are the placement's two letter pairs, e.g. AACC gives
						// AA,CC.
						wordData+= ","+this.placements[i].charAt(0)+this.placements[i].charAt(1)+","+this.placements[i].charAt(2)+this.placements[i].charAt(3);
		 			}
				}
	 			else{
	 				wordData+= ",N,";
	 				wordData+= (i>= AppConfig.regularWordCount)? "Y":"N";
	 				wordData+= ",ffffff";
	 				wordData+= ",XX,YY";
	 			}	 			
			}

			pathData= "";
			// segments is non-null only when this call traced placements, because each call that
			// completes nulls it.
			if(segments!= null){
				int x1,y1,x2,y2;
				PathSegment segment;
				if(segments.size()> 0){
					for(int i= 0;i< segments.size();i++){
						if(pathData.length()> 0)
							pathData+= "=";
						segment= segments.get(i);
						// x1,y1 is the centre of the end cell and x2,y2 the centre of the start
						// cell; with cellSize 108, an end at (2,2) gives 270,270.
						x1= this.grid[segment.end.row][segment.end.col].bounds.left+(AppConfig.cellSize/2);
						y1= this.grid[segment.end.row][segment.end.col].bounds.top+(AppConfig.cellSize/2);
						x2= this.grid[segment.start.row][segment.start.col].bounds.left+(AppConfig.cellSize/2);
						y2= this.grid[segment.start.row][segment.start.col].bounds.top+(AppConfig.cellSize/2);
						// Segments are joined by = and each is written as
						// x1,y1,color,x2,y2,lineWidth, with the color chosen by the matched word's
						// index.
						pathData+= ""+x1+","+y1+","+AppConfig.wordLineColors[indexOfWord(segment.word)]+","+x2+","+y2+","+AppConfig.lineWidth;						
					}
				}
			}
	
			this.elapsedSeconds= elapsedSeconds; 
			this.showSolution= showSolution;
	
			this.words= null;
			this.placements= null;
			if(segments!= null){
				segments.removeAllElements();
				segments= null;
			}
			if(marked!= null){
				marked.removeAllElements();
				marked= null;
			}
		}
		catch(Exception exc) {
			// malformed board data leaves the remaining fields as they are
		}
	 }
}
