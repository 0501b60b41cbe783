/*
 * Draws a word search board held in a BoardInfo and turns touch drags into straight-line
 * selections that are checked against the word list. A drag starts at ACTION_DOWN, or at the first
 * ACTION_MOVE on the grid, through startSelection. currentSegment then follows the finger, and on
 * ACTION_UP the SelectionListener supplies the selected cells. matchSelectedWord compares their
 * letters, forward and backward, with the unfound words, and markWordFound flags the word and its
 * cells. Found lines are stored in foundLines, which getSavedPoints serialises and loadBoard
 * restores through setSavedPoints. handleTouch replays the same steps from given coordinates, and
 * layout and hint state come from static AppConfig fields.
 */
package com.garnera.superwordsearch;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import com.garnera.wordsearchgame.R;
import com.garnera.wordsearchgame.WordSearchBaseActivity;

import app.board.BoardHelper;
import app.board.ColorEntry;
import app.board.LineSegment;
import app.board.Point;
import app.board.ThemeInfo;

import app.core.AppConfig;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class WordSearchView extends View implements View.OnTouchListener
{
	private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private BoardInfo board = null;
	private SelectionListener selectionListener = null;
	private WordSearchBaseActivity activity = null;
	private HintListener hintListener = null;
	/**
	 * Static, so it counts words found by every instance; nothing in this class resets it.
	 */
	public static int foundCount = 0;
	private WordSearchView.WordSelectionListener wordSelectionListener = null;
	/**
	 * Reused to measure each letter before it is drawn.
	 */
	private Rect lastTextBounds = null;
	/**
	 * centerX, centerY, touchRow and touchCol hold the cell that findCellAt last hit.
	 */
	private int centerX = 0;
	private int centerY = 0;
	private int touchRow = 0;
	private int touchCol = 0;
	/**
	 * Also serves as the insertion index into foundLines; loadBoard sets it to the number of
	 * restored lines.
	 */
	private int wordsFound = 0;		// number found (used for "completed" test)
	boolean onGrid = false; // whether the current drag is on a grid position
	/**
	 * The start point of the drag in progress; null when no drag is active.
	 */
	private ColorEntry currentLine = null;
	private LineSegment currentSegment = null;
	/**
	 * Index of the last matched word; it selects that word's colour from wordLineColors.
	 */
	private int matchedWordIndex = 0;
	private Vector<LineSegment> foundLines = new Vector<LineSegment>();
	
	public WordSearchView(WordSearchBaseActivity act)
	{
		super(act);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		activity = act;
		setFocusable(true);
		setFocusableInTouchMode(true);
		this.setOnTouchListener(this);	
		setDrawingCacheEnabled(false);
		linePaint.setAntiAlias(true);
		linePaint.setStrokeJoin(Paint.Join.ROUND);	
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		if(AppConfig.largeScreen)
			textPaint.setTextSize(activity.scaleTextSize(14));
		else
			textPaint.setTextSize(activity.scaleTextSize(18));
		textPaint.setAntiAlias(true);
		// The typeface comes from user progress only when progress exists.
		if(activity.appStorage.getUserProgress() != null)
			textPaint.setTypeface(activity.appStorage.getUserProgress().typeface);
	}
	
	/**
	 * Clears the hint only when the word just found is the hinted one; activeHintIndex -1 means no
	 * hint.
	 */
	private void hideHintFor(int selectedWordIndex)
	{
		//stop blinking hint effect for found word
		if(AppConfig.hintActive && selectedWordIndex == AppConfig.activeHintIndex)
		{
			if(hintListener != null)
				hintListener.onHintClear();
			
			AppConfig.hintActive = false;//stop hint effect
			AppConfig.activeHintIndex = -1;
		}
	}
	
	// finds the cell under (x, y) and stores its row, column and center
	private void findCellAt(float x, float y)
	{
		// When the point is off the grid, only onGrid is cleared. The previous row, column and
		// center stay as they were, and callers rely on this to snap to the last cell.
		// Rect.contains includes left and top but not right and bottom. Example: with cellSize 81,
		// (100, 30) hits row 0, column 1 (81,0,162,81), whose center is (121, 40).
		onGrid = false;
		for(int r=0;r<AppConfig.gridColumns;r++)
		{
			for(int c=0;c<AppConfig.gridColumns;c++)
			{
				if(board.cells[r][c].bounds.contains((int)x, (int)y))
				{
					Rect rc = board.cells[r][c].bounds;
					centerY = rc.top + (AppConfig.cellSize/2);
					centerX = rc.left + (AppConfig.cellSize/2);
					onGrid = true;
					touchCol = c;
					// This exits only the column loop; the onGrid check below exits the row loop.
					break;
				}
			}
			
			if(onGrid)
			{
				touchRow = r;
				break;
			}			
		}
	}
	
	/**
	 * Performs a selection from a start point to an end point and checks it
	 * against the word list, or only starts a new line at the start point.
	 * 
	 * @param xS
	 *            Start X position of the line
	 * @param yS
	 *            Start Y position of the line
	 * @param xE
	 *            End X position of the line
	 * @param yE
	 *            End Y position of the line
	 * @param startSelect
	 *            If true, only a line at the start position is created;
	 *            if false, the whole selection is made and evaluated
	 */
	public void handleTouch(int xS, int yS, int xE, int yE, boolean startSelect)
	{
		try
		{	
			if(!startSelect)
			{
				// The listener receives only the start and end cells and supplies the full
				// selection later through getSelection.
				findCellAt(xS, yS);
				currentLine = new ColorEntry(centerX, centerY, AppConfig.dragLineColor, AppConfig.lineWidth);
				if(selectionListener != null)
					selectionListener.onSelectionStart(new Point(touchRow,
						touchCol));

				findCellAt(xE, yE);
				currentSegment = new LineSegment(centerX, centerY, currentLine);			
			
				if(selectionListener != null)
				{
					selectionListener.onSelectionUpdate(new Point(touchRow, touchCol));
					if(selectionListener.isSelectionValid())
					{
						if(matchSelectedWord())
						{
							currentSegment.setColorHex(AppConfig.wordLineColors[matchedWordIndex]);
							currentSegment.setHighlighted(activity.session.isMonochrome());
							// Inserts at index wordsFound; this index is valid because it never
							// exceeds foundLines.size().
							foundLines.add(wordsFound, currentSegment);
							currentLine = null;
							currentSegment = null;
							wordsFound++;
							// Resets the stored cell once the word is complete.
							touchRow =touchCol = 0;
							
							//all words found
							if(wordsFound == board.words.size())
							{
								if(wordSelectionListener != null)			
									wordSelectionListener.onPuzzleComplete(true);	
							}
						}
						else
						{
							currentLine = null;
							currentSegment = null;
							if(wordSelectionListener != null)
								wordSelectionListener.onWrongSelection();
						}				
					}
					else
					{
						currentLine = null;
						currentSegment = null;
						if(wordSelectionListener != null)
							wordSelectionListener.onWrongSelection();
					}		
				}
			}
			else
			{
				//start select
				findCellAt(xS, yS);	
				// Unlike a finished selection, the start-only line uses cellSize as its width, and
				// its end lies one pixel to the right of the start.
				currentLine = new ColorEntry(centerX, centerY, AppConfig.dragLineColor, AppConfig.cellSize);
				currentSegment = new LineSegment((centerX + 1), centerY, currentLine);			
			}
			
			invalidate();	
		}
		catch (Exception e)
		{
			// Errors are printed and the board is left in whatever state it reached.
			e.printStackTrace();
		}
	}

	/**
	 * Builds the selected letters forward and backward and needs at least two letters. For each
	 * unfound word in list order, it tests an exact match, then a match with the last selected
	 * letter dropped, which covers a drag one cell too far. An earlier word's shortened match can
	 * therefore win over a later word's exact match. Example: the word "CAT" and the letters
	 * "CATS": "CATS" fails, the trimmed "CAT" matches, and the line end moves to getLastCell.
	 */
	private boolean matchSelectedWord()
	{
		matchedWordIndex = 0;
		boolean result = false;		// default to no match
		if(selectionListener != null)
		{
			Point p = null;
			String forward = "";
			String backward = "";
			
			for(int i=0;i<selectionListener.getSelection().size();i++)
			{
				p = selectionListener.getSelection().get(i);
				forward += board.cells[p.row][p.col].letter;
			}
	
			for(int j=selectionListener.getSelection().size()-1;j>=0;j--)
			{
				p = selectionListener.getSelection().get(j);
				backward += board.cells[p.row][p.col].letter;
			}
	
			if(forward.length() > 1)
			{
				String trimmed = forward.substring(0, forward.length() - 1);
				for(int k=0;k<board.words.size();k++)
				{
					if((forward.equalsIgnoreCase(board.words.get(k).name) || backward.equalsIgnoreCase(board.words.get(k).name))
							&& !board.words.get(k).found)
					{
						hideHintFor(k);
						markWordFound(k, p, true);
						matchedWordIndex = k;
						result = true;
						break;
					}
					// Reversing the trimmed string equals the backward string without its first
					// letter. For example, "STAC" gives "ATS".
					if((trimmed.equalsIgnoreCase(board.words.get(k).name) || new StringBuffer(trimmed).reverse().toString().equalsIgnoreCase(board.words.get(k).name))
							&& !board.words.get(k).found)
					{
						Point target = selectionListener.getLastCell();
						Cell targetCell = board.cells[target.row][target.col];
						//re-position dragged point while word selection is completed excepts the last letter, so that the drawing does not exceed the nearest cell, while word is found
						touchRow = target.row;
						touchCol = target.col;
						Rect rc = targetCell.bounds;
						centerY = rc.top + (AppConfig.cellSize / 2);
						centerX = rc.left + (AppConfig.cellSize / 2);
						currentSegment = new LineSegment(centerX, centerY, currentLine);
						
						hideHintFor(k);
						markWordFound(k, p, false);
						matchedWordIndex = k;
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}
	
	/**
	* 
	* @param k word index
	* @param p point of the selection
	* @param all select all letters of this curent word
	*/
	private void markWordFound(int k, Point p, boolean all)
	{
		// here is where we'd mark the word as completed
		ThemeInfo tI = board.words.get(k);
		tI.found = true;
		// Passes the word's colour string without its first two characters.
		tI.setColorHex(AppConfig.wordLineColors[k].substring(2, AppConfig.wordLineColors[k].length()));
		WordSearchView.foundCount++;
	
		BoardInfo bd = board;
	
		if (all)
		{
			for (int j = 0; j < selectionListener.getSelection().size(); j++)
			{
				// now mark each word's cells as found
				p = selectionListener.getSelection().get(j);
				bd.cells[p.row][p.col].found = true;
				//save cell code
				tI.endCells[(j > 0 ? 1 : 0)] = "" + (char) ('A' + p.row) + (char) ('A' + p.col);
			}
		}
		else
		{
			// The last selected cell is excluded, matching the shortened word.
			for (int j = 0; j < selectionListener.getSelection().size() - 1; j++)
			{
				// now mark each word's cells as found
				p = selectionListener.getSelection().get(j);
				bd.cells[p.row][p.col].found = true;
				//save cell code
				tI.endCells[(j > 0 ? 1 : 0)] = "" + (char) ('A' + p.row) + (char) ('A' + p.col);
			}
		}
		
	
		// notifies highlight color for Word
		if (wordSelectionListener != null)
			wordSelectionListener.onWordFound(k, touchRow, touchCol);
	}
	
	private void setSavedPoints(String savedPointsValue)
	{
		// Segments are separated by "=", and each has six comma fields: end x, end y, colour,
		// start x, start y and width. Strings of length 1 or less, such as the "-" from
		// getSavedPoints, load nothing. Lines are appended to foundLines, not replacing it.
		if(savedPointsValue.length() > 1)
		{
			String[] validLines = savedPointsValue.split("=");
			for(int i=0;i<validLines.length;i++)
			{
				String[] points = validLines[i].split(",");
				foundLines.add(new LineSegment(Float.parseFloat(points[0]), Float.parseFloat(points[1]),  new ColorEntry(Float.parseFloat(points[3]), Float.parseFloat(points[4]), points[2], Integer.parseInt(points[5])) ));
			}
		}
	}

	public void clearLines()
	{
		if(foundLines != null)
			foundLines.removeAllElements();
	}
	
	public String getSavedPoints()
	{
		String strPositions = "";
		if(foundLines.size() > 0)
		{
			for(int i=0;i<foundLines.size();i++)
			{
				if(strPositions.length() > 0)
					strPositions += "=";
				
				strPositions += foundLines.get(i).toString();
			}
		}
		else
		{
			// "-" marks "no lines" and is ignored by setSavedPoints.
			strPositions = "-";
		}
		
		return strPositions;
	}
	
	public void loadBoard(String boardData, String wordData, String prevPoints, boolean hint)
	{	
		// The board comes first because it sets the AppConfig sizes used for drawing. wordsFound
		// then resumes from the restored line count.
		board = new BoardInfo(boardData, wordData, hint);
		
		setSavedPoints(prevPoints);
		applyColors();
		wordsFound = foundLines.size();

		if (wordSelectionListener != null)
			wordSelectionListener.onBoardReady();

		
		invalidate();
	}

	 public void drawLetters(Canvas canvas) 
	 {
		 	for(int r=0;r<AppConfig.gridColumns;r++)
			{
				for(int c=0;c<AppConfig.gridColumns;c++)
				{
					Cell cell = board.cells[r][c];
					
					// Found letters are drawn white and the rest grey (119, 119, 119).
					if(cell.found)
						textPaint.setARGB(255, 255, 255, 255);
					else
						textPaint.setARGB(255, 119, 119, 119);
					
					lastTextBounds = new Rect();
					// Only the first character is measured, so each cell letter is expected to
					// have at least one character.
					textPaint.getTextBounds(cell.letter, 0, 1, lastTextBounds);
					
					// Centered horizontally by the glyph width. The baseline sits half the glyph
					// height below the cell center, or a third for "Q".
					canvas.drawText(cell.letter, cell.bounds.left + (AppConfig.cellSize/2) - lastTextBounds.width()/2,  cell.bounds.top + (AppConfig.cellSize/2) + (!"Q".equalsIgnoreCase(cell.letter) ? lastTextBounds.height()/2 : lastTextBounds.height()/3), textPaint);			
				}
			}
	 }
	 
	 public void drawGrid(Canvas canvas)
	 {
		 // Each pass draws the top edge of row j and the left edge of column j, and the last pass
		 // adds the right border.
		 for(int j=0; j<AppConfig.gridColumns; j++)
		 {	 
			 linePaint.setStrokeWidth(AppConfig.gridLineWidth);
			 linePaint.setColor(activity.getResources().getColor(R.color.gride_color));

			 // top line of row j
			 float x1 = board.cells[j][0].bounds.left;
			 float y1 = board.cells[j][0].bounds.top;
			 
			 float x2 = board.cells[j][AppConfig.gridColumns-1].bounds.right;
			 float y2 = board.cells[j][AppConfig.gridColumns-1].bounds.top;
			 canvas.drawLine(x1, y1, x2, y2, linePaint);
			 
			 // left line of column j
			 float colX1 = board.cells[0][j].bounds.left;
			 float colY1 = board.cells[0][j].bounds.top;
			 
			 float colX2 = board.cells[AppConfig.gridColumns-1][j].bounds.left;
			 float colY2 = board.cells[AppConfig.gridColumns-1][j].bounds.bottom;
			 canvas.drawLine(colX1, colY1, colX2, colY2, linePaint);
			 
			 if(j == (AppConfig.gridColumns-1))
			 {
				 // right border of the board
				 float rightX1 = board.cells[0][j].bounds.right;
				 float rightY1 = board.cells[0][j].bounds.top;
				 
				 float rightX2 = board.cells[AppConfig.gridColumns-1][j].bounds.right;
				 float rightY2 = board.cells[AppConfig.gridColumns-1][j].bounds.bottom;				 
				 canvas.drawLine(rightX1, rightY1, rightX2, rightY2, linePaint);
			 }
		 }
	 }
	 
	 public void drawHint(Canvas canvas)
	 {
		 String hintPos = "";
		 AppConfig.hintKeys.split(",");
		 
		 int val = AppConfig.activeHintIndex;
		 
		 try
		 {
			 JSONObject json = new JSONObject(AppConfig.hintJson);
			 JSONArray arr = json.optJSONArray("val_word");
			 // Takes the val_word entry at the active hint index; BoardHelper turns it into a
			 // "row,col" string.
			 JSONArray cell = arr.optJSONArray(val);
			 hintPos = BoardHelper.getHintPosition(AppConfig.hintSeed, cell);
		 }
		 catch (Exception e)
		 {
			 e.printStackTrace();
		 }
		 
		 // If the lookup failed, hintPos stays empty and no hint is shown.
		 if(hintPos.length() > 0)
		 {
			 String[] arr = hintPos.split(",");
			 
			 Cell cell = board.cells[Integer.parseInt(arr[0])][Integer.parseInt(arr[1])];
			 if(hintListener != null)
				 hintListener.onHintShown(cell.bounds.centerX(), cell.bounds.centerY());
		 }
	 }
	
	@Override
	public void onDraw(Canvas canvas)
	{
		// Lines are drawn before the letters so the letters stay on top.
		if(activity.session.isGridLines())
			drawGrid(canvas);
		
		if(foundLines != null)
		{
			for(int j=0;j<foundLines.size();j++)
			{
				if(foundLines.get(j) != null)
					foundLines.get(j).draw(canvas, linePaint);
			}
		}
		
		if( currentSegment != null ) {
			currentSegment.draw(canvas, linePaint);
		}
		
		drawLetters(canvas);
		
		//hint word display
		if(AppConfig.hintActive && AppConfig.activeHintIndex >= 0)
		 {
			 drawHint(canvas);
		 }
	}

	// Starts the drag line and the selection at the cell findCellAt last hit.
	private void startSelection()
	{
		currentLine = new ColorEntry(centerX, centerY, AppConfig.dragLineColor, AppConfig.lineWidth);
		if ( selectionListener != null )
			selectionListener.onSelectionStart(new Point(touchRow, touchCol));
	}

	/**
	 * Always returns true so the view keeps receiving the rest of the gesture. When clicks are
	 * disabled, events are consumed and do nothing. Touches are ignored once every word is found,
	 * and errors are swallowed.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if(!AppConfig.clicksEnabled)
			return true;
		
		try
		{
			if(wordsFound < board.words.size())
			{
				findCellAt(event.getX(), event.getY());
				
				if( event.getAction() == MotionEvent.ACTION_MOVE){
					if( onGrid && currentLine == null )
						startSelection();
					// On the grid, the line follows the raw finger position. Off the grid, it
					// stops at the center of the last cell hit.
					currentSegment = new LineSegment( onGrid ? event.getX() : centerX, onGrid ? event.getY() : centerY, currentLine);
					invalidate();
				}
				else if( event.getAction() == MotionEvent.ACTION_DOWN ){
					if( onGrid ){
						startSelection();
					} else {
						currentLine = null;
						currentSegment = null;
					}
				}
				else if( event.getAction() == MotionEvent.ACTION_UP )
				{
					// Snaps the end to the cell center when the finger is released on the grid.
					// Otherwise the last segment is kept.
					if( onGrid )
						currentSegment = new LineSegment( centerX, centerY, currentLine );

					if (selectionListener != null)
					{
						selectionListener.onSelectionUpdate(new Point(touchRow, touchCol));

						if(selectionListener.isSelectionValid())
						{
							if(matchSelectedWord())
							{
								currentSegment.setColorHex(AppConfig.wordLineColors[matchedWordIndex]);
								currentSegment.setHighlighted(activity.session.isMonochrome());
								foundLines.add(wordsFound, currentSegment);
								
								currentLine = null;
								currentSegment = null;
								wordsFound++;
								touchRow =touchCol = 0;
								
								//all words found
								if(wordsFound == board.words.size())
								{
									if(wordSelectionListener != null)			
										wordSelectionListener.onPuzzleComplete(true);	
								}
							}
							else
							{
								currentLine = null;
								currentSegment = null;
								if(wordSelectionListener != null)
									wordSelectionListener.onWrongSelection();
							}				
						}
						else
						{
							currentLine = null;
							currentSegment = null;
							if(wordSelectionListener != null)
								wordSelectionListener.onWrongSelection();
						}
					}

					invalidate();
				}				
			}
		}
		catch(Exception e){
		}
		
		return true;
	}

	/**
	 * Applies the session's monochrome setting to every stored line.
	 */
	public void applyColors()
	{
		if(foundLines != null)
		{
			for(int i=0;i<foundLines.size();i++)
			{
				if(foundLines.get(i) != null)
					foundLines.get(i).setHighlighted(activity.session.isMonochrome());
			}
		}
	}
	
	public void setOnPositionListener(final SelectionListener listener)
	{
		selectionListener = listener;
	}
	
	public void setOnHintLetterListener(HintListener l)
	{
		hintListener = l;
	}
	
	public void setOnWordSelectionListener(final WordSelectionListener l)
	{
		wordSelectionListener = l;
	}
	
	public BoardInfo getBoardInfo()
	{
		return board;
	}
	
	/**
	 * Tracks the cells of the current selection.
	 */
	public interface SelectionListener
	{
		/**
		 * getLastCell supplies the cell used when an overshooting selection is shortened, and
		 * isSelectionValid decides whether a selection is checked at all.
		 */
		void onSelectionStart(Point position);
		
		void onSelectionUpdate(Point position);
		
		Vector<Point> getSelection();
		
		Point getLastCell();
		
		boolean isSelectionValid();
	}

	public interface WordSelectionListener
	{
		/**
		 * touchRow and touchCol give the end cell used for the found line.
		 */
		void onWordFound(int wordIndex, int touchRow, int touchCol);
		
		void onBoardReady();
		
		/**
		 * Called with true when the last word is found.
		 */
		void onPuzzleComplete(boolean fetchNewBoard);
		
		void onWrongSelection();
	}
	
	public interface HintListener
	{
		/**
		 * Receives the pixel center of the hinted cell.
		 */
		void onHintShown(int x, int y);
		
		/**
		 * Called when the hinted word is found.
		 */
		void onHintClear();
	}

}
