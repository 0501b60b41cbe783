/*
 * Draws a square letter grid with lines over found words and a live drag line, and turns touches
 * into word selections. Each touch is mapped to a cell by findCellAt, which writes the shared
 * fields cellX, cellY, selRow and selCol. On release, the end cell goes to the PositionListener,
 * which holds the selected cells; a valid selection is checked against the board's words by
 * checkSelectedWord. A match marks the word through markWordFound, stores its coloured line at
 * index foundWordCount of lines, and notifies the SelectionListener. loadBoard must run before any
 * touch or draw, because board stays null until then. Found lines round-trip as text through
 * getSavedPoints and setSavedPoints.
 */
package app.board;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import com.garnera.wordsearchgame.R;
import com.garnera.wordsearchgame.WordSearchBaseActivity;

import app.core.AppConfig;
import app.core.prefs.PrefsHelper;

import java.util.Vector;

public class WordSearchView extends View implements View.OnTouchListener {
    private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private WordGrid board = null;
    private PositionListener positionListener = null;
    private WordSearchBaseActivity activity = null;
    private HintListener hintListener = null;
    private Rect textBounds = null;

    /**
     * cellX and cellY hold the pixel centre of the cell last hit, and selRow and selCol hold its
     * grid position; findCellAt writes them and the selection code reads them.
     */
    private int cellX = 0, cellY = 0, selRow = 0, selCol = 0;
    /**
     * True only when the latest findCellAt call landed inside a cell.
     */
    boolean touching = false;
    private SelectionListener selectionListener = null;
    /**
     * Static, so it is shared by every instance; this class only ever increments it, once per
     * markWordFound call.
     */
    public static int foundCount = 0;
    /**
     * Doubles as the insertion index into lines and as the count compared with the number of words
     * to detect a finished board.
     */
    private int foundWordCount = 0;

    /**
     * Start point and colour of the selection in progress; null means no selection has started.
     */
    private ColorEntry dragStart = null;
    private LineSegment dragLine = null;
    /**
     * Index of the word matched by the last checkSelectedWord call, used to pick the line colour.
     */
    private int wordIndex = 0;
    private Vector<LineSegment> lines = new Vector<LineSegment>();

    public boolean tutorialMode = false;

    public WordSearchView(WordSearchBaseActivity ctx) {
        super(ctx);
        // Below API level 19, this view is drawn on a software layer instead of a hardware one.
        if (Build.VERSION.SDK_INT < 19) {
        	setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        activity = ctx;
        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnTouchListener(this);
        setDrawingCacheEnabled(false);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        // The base text size is 16 on large screens and 18 otherwise, and the activity scales it
        // from there.
        if (AppConfig.largeScreen) {
            textPaint.setTextSize(activity.scaleTextSize(16));
        } else {
            textPaint.setTextSize(activity.scaleTextSize(18));
        }
        textPaint.setAntiAlias(true);
        // The typeface is set only when a progress record exists; otherwise the Paint keeps its
        // default.
        if (activity.appStorage.getUserProgress() != null) {
            textPaint.setTypeface(activity.appStorage.getUserProgress().typeface);
        }
    }

    /**
     * onWordFound receives the word index together with whatever selRow and selCol hold at the
     * moment the word is marked.
     */
    public interface SelectionListener {
        public void onAllWordsFound(boolean win);
        public void onSelectionFailed();
        public void onBoardLoaded();
        public void onWordFound(int wordIndex, int _selRow, int _selCol);
    }
    public void setOnWordSelectionListener(SelectionListener listener) {selectionListener = listener;}

    /**
     * The listener owns the list of selected cells: this view supplies only the start and end
     * cells, then asks whether the resulting selection is valid.
     */
    public interface PositionListener {
        public void onSelectionStart(Point point);
        public void onSelectionUpdate(Point point);
        public Vector<Point> getSelection();
        public boolean isSelectionValid();
        public Point getLastCell();
    }
    public void setOnPositionListener(PositionListener listener) {positionListener = listener;}

    public interface HintListener {
        public void onHintShown(int centerX, int centerY);
        public void onHintCleared();
    }
    public void setOnHintLetterListener(HintListener listener) {hintListener = listener;}

    /**
     * Acts only when the word just found is the hinted one. Resetting activeHintIndex to -1 makes
     * onDraw stop calling drawHint.
     */
    private void clearHint(int index) {
        if (AppConfig.hintActive && index == AppConfig.activeHintIndex) {
            if (hintListener != null) {
                hintListener.onHintCleared();
            }
            AppConfig.hintActive = false;
            AppConfig.activeHintIndex = -1;
        }
    }

    /**
     * Commits the first hint's word as found, as if the user had selected it; this runs from
     * onDraw. The lookup result is read as "startRow,startCol,endRow,endCol", and an empty result
     * does nothing.
     */
    private void showTutorialWord(Canvas canvas) {
        String[] hintKeys = AppConfig.hintKeys.split(",");
        String hintString = BoardHelper.lookup(AppConfig.hintSeed, hintKeys[0]);
        if (hintString.length() > 0) {
            String[] hintParts = hintString.split(",");
            Cell startCell = board.cells[Integer.parseInt(hintParts[0])][Integer.parseInt(hintParts[1])];
            Cell endCell = board.cells[Integer.parseInt(hintParts[2])][Integer.parseInt(hintParts[3])];
            positionListener.onSelectionStart(new Point(Integer.parseInt(hintParts[0]), Integer.parseInt(hintParts[1])));
            positionListener.onSelectionUpdate(new Point(Integer.parseInt(hintParts[2]), Integer.parseInt(hintParts[3])));
            // The line runs from the start cell's centre to the end cell's centre, in the first
            // word colour.
            LineSegment line = new LineSegment ((float)endCell.bounds.centerX(), (float)endCell.bounds.centerY(),
                    new ColorEntry((float)startCell.bounds.centerX(), (float)startCell.bounds.centerY(), AppConfig.wordLineColors[0], AppConfig.lineWidth));
            line.draw(canvas,linePaint);
            dragStart = new ColorEntry((float)Integer.parseInt(hintParts[0]), (float)Integer.parseInt(hintParts[1]), AppConfig.dragLineColor, AppConfig.lineWidth);
            dragLine = line;
            dragLine.setColorHex(AppConfig.wordLineColors[wordIndex]);
            dragLine.setHighlighted(activity.session.isMonochrome());
            // Inserting at foundWordCount keeps committed lines in the order they were found,
            // after any restored ones.
            lines.add(foundWordCount, dragLine);
            dragStart = null;
            dragLine = null;
            foundWordCount++;

            PrefsHelper.putBoolean(getContext(), "tutorial_word_found", true);
            // Always marks word 0 with a full selection, so every selected cell is marked.
            markWordFound(0, null, true);
            if (tutorialMode) {
                // Clearing the flag stops later onDraw calls from committing the word again.
                tutorialMode = false;
            }

            invalidate();
        }
    }

    // selRow and selCol keep their previous values when no cell is hit
    private void findCellAt(float _x, float _y) {
        // The outer loop also uses gridColumns, so the grid is treated as square. The inner break
        // and the outer return stop at the first hit. Worked example: a cell with left 40 and
        // cellSize 30 gives cellX = 40 + 15 = 55.
        int row = 0, col = 0;
        // Reset first, so a touch that hits no cell leaves touching false.
        touching = false;
        for(row = 0; row < AppConfig.gridColumns; row++){
            for(col = 0; col < AppConfig.gridColumns; col++){
                Cell c = board.cells[row][col];
                if(c.bounds.contains((int)_x,(int)_y)){
                    cellY = c.bounds.top+(AppConfig.cellSize/2);
                    cellX = c.bounds.left+(AppConfig.cellSize/2);
                    touching = true;
                    selCol = col;
                    break;
                }
            }
            if(touching){
                selRow = row;
                return;
            }
        }
    }

    /**
     * Concatenates the letters of the cells held by the PositionListener, then checks both the
     * full string and the string without its last letter. The trimmed form lets a drag that runs
     * one cell too far still count: a selection reading "CATS" matches the word "CAT".
     */
    private boolean checkSelectedWord() {
        Point pt = null;
        String selectedLetters = "", trimmedLetters = "";
        // Reset so that a failed check leaves wordIndex at 0.
        wordIndex = 0;
        if (positionListener != null) {
            for(int idx = 0; idx < positionListener.getSelection().size(); idx++){
                pt = positionListener.getSelection().get(idx);
                selectedLetters = selectedLetters + board.cells[pt.row][pt.col].letter;
            }
            // One-letter selections never match. A two-letter selection can match only its first
            // letter through the trimmed form.
            if (selectedLetters.length() > 1) {
                trimmedLetters = selectedLetters.substring(0,selectedLetters.length()-1);
                for (int w = 0; w < board.words.size(); w++) {
                    // Matches forward or reversed, ignoring case. Words already found are
                    // skipped, so a word is never found twice. Words are tried in list order, so a
                    // trimmed match on an earlier word wins over a full match on a later one.
                    if (selectedLetters.equalsIgnoreCase(board.words.get(w).name) || new StringBuffer(selectedLetters).reverse().toString().equalsIgnoreCase(board.words.get(w).name)) {
                        if (board.words.get(w).found == false) {
                            AppConfig.selectedWord = board.words.get(w).name;
                            clearHint(w);
                            markWordFound(w, pt, true);
                            wordIndex = w;
                            return true;
                        }
                    }
                    else if (trimmedLetters.equalsIgnoreCase(board.words.get(w).name) || new StringBuffer(trimmedLetters).reverse().toString().equalsIgnoreCase(board.words.get(w).name)) {
                        if (board.words.get(w).found == false) {
                            // On a trimmed match, the end of the drag line snaps back to the
                            // centre of the cell returned by getLastCell, and selRow and selCol
                            // are updated to match.
                            Point last = positionListener.getLastCell();
                            Cell cell = board.cells[last.row][last.col];
                            selCol = last.col;
                            selRow = last.row;
                            cellY = cell.bounds.top+(AppConfig.cellSize/2);
                            cellX = cell.bounds.left+(AppConfig.cellSize/2);

                            dragLine = new LineSegment ((float)cellX, (float)cellY, dragStart);
                            AppConfig.selectedWord = board.words.get(w).name;
                            clearHint(w);
                            // With full false, markWordFound leaves the last selected cell
                            // unmarked.
                            markWordFound(w, pt, false);
                            wordIndex = w;
                            return true;
                        }
                    }
                }
                return false;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Enables the word, sets its colour from AppConfig.wordLineColors[index] minus the first two
     * characters, marks its cells and reports the current selRow/selCol. With full false, the last
     * selected cell is left out.
     */
    private void markWordFound(int index, Point pt, boolean full) {
        board.words.get(index).found = true;
        board.words.get(index).setColorHex(AppConfig.wordLineColors[index].substring(2,AppConfig.wordLineColors[index].length()));
        // The count rises here even when the line is committed elsewhere, so it tracks words
        // marked, not lines stored.
        foundCount++;
        if (full) {
            for(int idx = 0; idx < positionListener.getSelection().size(); idx++){
                pt = positionListener.getSelection().get(idx);
                board.cells[pt.row][pt.col].marked = true;
                // endCells[0] keeps the first cell and endCells[1] ends with the last cell looped
                // over. Each code is 'A'+row then 'A'+col, so row 2, col 5 gives "CF".
                board.words.get(index).endCells[idx > 0 ? 1 : 0] = "" + (char)(pt.row+65) + (char)(pt.col+65);
            }
        }
        else {
            // Stops one cell short, which drops the extra cell that the trimmed match excluded.
            for(int idx = 0; idx < positionListener.getSelection().size()-1; idx++){
                pt = positionListener.getSelection().get(idx);
                board.cells[pt.row][pt.col].marked = true;
                board.words.get(index).endCells[idx > 0 ? 1 : 0] = "" + (char)(pt.row+65) + (char)(pt.col+65);
            }
        }

        // selRow and selCol hold the end cell of a touch, the snapped cell after a trimmed match,
        // or on the tutorial path whatever the previous touch left there.
        if (selectionListener != null) {
            selectionListener.onWordFound(index, selRow, selCol);
        }
    }

    /**
     * Expects lines separated by "=", each as "endX,endY,colour,startX,startY,width". Input of
     * length 0 or 1, such as "-", adds nothing. Parsed lines are appended to lines without
     * clearing it first.
     */
    private void setSavedPoints(String points) {
        String[] words, line;
        if (points.length() > 1) {
            words = points.split("=");
            for (int i = 0; i < words.length; i++) {
                line = words[i].split(",");
                lines.add(new LineSegment(Float.parseFloat(line[0]), Float.parseFloat(line[1]),
                        new ColorEntry(Float.parseFloat(line[3]), Float.parseFloat(line[4]), line[2], Integer.parseInt(line[5]))));
            }
        }
    }

    /**
     * Applies the session's current monochrome setting to every stored line, for example after the
     * setting changes.
     */
    public void refreshColors() {
        if (lines != null) {
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i) != null) {
                    lines.get(i).setHighlighted(activity.session.isMonochrome());
                }
            }
        }
    }

    public void clearLines() {
        if (lines != null) {
            lines.removeAllElements();
        }
    }

    /**
     * For each index i, draws the top edge of row i and the left edge of column i. At the last
     * index it also draws the right edge of the last column. Stroke width and colour are set again
     * on every pass.
     */
    public void drawGrid(Canvas canvas)
    {
        for(int i = 0 ; i < AppConfig.gridColumns; i++){
            linePaint.setStrokeWidth(AppConfig.gridLineWidth);
            linePaint.setColor(activity.getResources().getColor(R.color.gride_color));
            // horizontal
            Cell c1 = board.cells[i][0];
            Cell c2 = board.cells[i][AppConfig.gridColumns-1];
            canvas.drawLine(c1.bounds.left, c1.bounds.top, c2.bounds.right, c2.bounds.top, linePaint);

            // vertical
            c1 = board.cells[0][i];
            c2 = board.cells[AppConfig.gridColumns-1][i];
            canvas.drawLine(c1.bounds.left, c1.bounds.top, c2.bounds.left, c2.bounds.bottom, linePaint);
            if(i == AppConfig.gridColumns-1){
                canvas.drawLine(c1.bounds.right, c1.bounds.top, c2.bounds.right, c2.bounds.bottom, linePaint);
            }
        }
    }

    /**
     * Looks up the active hint and reports the pixel centre of its first cell to the HintListener;
     * nothing is drawn on the canvas here. If the lookup throws, for example because the index is
     * outside hintKeys, the trace is printed and hintString stays empty, so no hint is shown.
     */
    public void drawHint(Canvas canvas) {
        String[] hintKeys = AppConfig.hintKeys.split(",");
        String hintString = "";
        try {
            hintString = BoardHelper.lookup(AppConfig.hintSeed, hintKeys[AppConfig.activeHintIndex]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (hintString.length() > 0) {
            String[] hintParts = hintString.split(",");
            Cell cell = board.cells[Integer.parseInt(hintParts[0])][Integer.parseInt(hintParts[1])];
            
        	if (hintListener != null) {
        		hintListener.onHintShown(cell.bounds.centerX(), cell.bounds.centerY());
        	}
        }
    }

    /**
     * Marked cells get white letters and unmarked ones grey (119,119,119). Each glyph is centred
     * horizontally from its measured width.
     */
    public void drawLetters(Canvas canvas) {
        Cell c = null;
        int r = 0, cl = 0;
        for(r = 0; r < AppConfig.gridColumns; r++){
            for(cl = 0; cl < AppConfig.gridColumns; cl++){
                c = board.cells[r][cl];
                if (c.marked) {
                    textPaint.setARGB(255, 255, 255, 255);
                }
                else {
                    textPaint.setARGB(255, 119, 119, 119);
                }
                textBounds = new Rect();
                textPaint.getTextBounds(Character.toString(c.letter), 0, 1, textBounds);
                // The baseline sits at the cell's centre plus half the text height, or a third of
                // it for Q and q. Worked example: cell top 0, cellSize 40, height 12 gives
                // baseline 26; a Q of height 15 gives 20 + 5 = 25.
                canvas.drawText(Character.toString(c.letter),
                        c.bounds.left + (AppConfig.cellSize/2) - (textBounds.width()/2),
                        c.bounds.top + (AppConfig.cellSize/2) + ((c.letter == 'Q' || c.letter == 'q') ? (textBounds.height()/3) : (textBounds.height()/2)),
                        textPaint);
            }
        }
    }

    /**
     * Replays a drag from pixel coordinates. With moving false, it selects from (downX, downY) to
     * (startX, startY) and applies the same commit-or-fail steps as ACTION_UP. With moving true,
     * it only shows a mark at the down cell.
     */
    public void handleDrag(int downX, int downY, int startX, int startY, boolean moving) {
        try {
            if (!moving) {
                // A miss leaves the previous cell's values in place, so the selection then starts
                // there.
                findCellAt((float)downX,(float)downY);
                dragStart = new ColorEntry((float)cellX, (float)cellY, AppConfig.dragLineColor, AppConfig.lineWidth);
                if(positionListener != null){
                    positionListener.onSelectionStart(new Point(selRow, selCol));
                }
                findCellAt((float)startX,(float)startY);
                dragLine = new LineSegment ((float)cellX, (float)cellY, dragStart);
                if(positionListener != null){
                    positionListener.onSelectionUpdate(new Point(selRow, selCol));
                    if(positionListener.isSelectionValid()){
                        if (checkSelectedWord()){
                            dragLine.setColorHex(AppConfig.wordLineColors[wordIndex]);
                            dragLine.setHighlighted(activity.session.isMonochrome());
                            lines.add(foundWordCount, dragLine);
                            dragStart = null;
                            dragLine = null;
                            foundWordCount++;
                            // Resetting the position to cell (0,0) means the next touch that
                            // misses the grid starts from there.
                            selRow = 0;
                            selCol = 0;
                            // Reached when the stored line count equals the word count, so
                            // restored lines count toward finishing the board.
                            if (foundWordCount == board.words.size()) {
                                if (selectionListener != null) {
                                    selectionListener.onAllWordsFound(true);
                                }
                            }
                        }
                        else {
                            dragStart = null;
                            dragLine = null;
                            if (selectionListener != null) {
                                selectionListener.onSelectionFailed();
                            }
                        }
                    }
                    else {
                        dragStart = null;
                        dragLine = null;
                        if (selectionListener != null) {
                            selectionListener.onSelectionFailed();
                        }
                    }
                }
            }
            else {
                findCellAt((float)downX,(float)downY);
                // The width is cellSize instead of lineWidth, and the line is one pixel long, so
                // with round caps it draws a dot about one cell wide.
                dragStart = new ColorEntry((float)cellX, (float)cellY, AppConfig.dragLineColor, AppConfig.cellSize);
                dragLine = new LineSegment ((float)cellX+1, (float)cellY, dragStart);
            }
            invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public WordGrid getBoardInfo() { return this.board; }

    /**
     * Joins each line's text with "=". With no lines it returns "-", which setSavedPoints ignores
     * because its length is 1.
     */
    public String getSavedPoints() {
        String points = "";
        if (lines.size() > 0) {
            for (int i = 0; i < lines.size(); i++) {
                if (points.length() > 0) {
                    points = points + "=";
                }
                points = points + lines.get(i).toString();
            }
        }
        else {
            points = "-";
        }
        return points;
    }

    /**
     * Order matters: the grid is built first, then saved lines are added and recoloured, then
     * foundWordCount is taken from lines.size(). Example: 3 saved lines on a 10-word board leave 7
     * words before onAllWordsFound fires.
     */
    public void loadBoard(String boardInfo, String legend, String savedPoints, boolean compact) {
        this.board = new WordGrid(boardInfo, legend, compact);
        setSavedPoints(savedPoints);
        refreshColors();
        foundWordCount = lines.size();
        if (selectionListener != null) {
            selectionListener.onBoardLoaded();
        }
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Layers are drawn bottom to top: grid, committed lines, live drag line, then letters, so
        // the letters stay readable over the lines.
        if (activity.session.isGridLines()) {
            drawGrid(canvas);
        }
        if (lines != null) {
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i) != null) {
                    lines.get(i).draw(canvas,linePaint);
                }
            }
        }
        if (dragLine != null) {
            dragLine.draw(canvas, linePaint);
        }
        drawLetters(canvas);
        // An active hint takes precedence; the tutorial word is committed only when no hint is
        // showing.
        if (AppConfig.hintActive && AppConfig.activeHintIndex >= 0) {
            drawHint(canvas);
        }
        else if (tutorialMode) {
            showTutorialWord(canvas);
        }
    }

    /** Starts the drag line and the selection at the cell findCellAt last hit. */
    private void startSelection() {
        dragStart = new ColorEntry((float)cellX, (float)cellY, AppConfig.dragLineColor, AppConfig.lineWidth);
        if(positionListener != null){
            positionListener.onSelectionStart(new Point(selRow, selCol));
        }
    }

    /**
     * Touches are ignored while clicks are disabled or once every word is found. Always returns
     * true to consume the event, and any exception is swallowed silently.
     */
    @Override
    public boolean onTouch(View v, MotionEvent evt) {
        try {
            if (AppConfig.clicksEnabled) {
                if(foundWordCount < board.words.size()){
                    // Every event is mapped to a cell first, so touching and the shared cell
                    // fields reflect this event's position.
                    findCellAt(evt.getX(), evt.getY());
                    if (evt.getAction() == MotionEvent.ACTION_MOVE) {
                        // A drag that began off the grid starts its selection the first time it
                        // enters a cell.
                        if (touching && dragStart == null) {
                            startSelection();
                        }
                        // While over a cell, the line end follows the finger's raw position; off
                        // the grid, it stays at the last cell's centre.
                        dragLine = new LineSegment((touching ? evt.getX() : cellX), (touching ? evt.getY() : cellY), dragStart);
                        invalidate();
                    } else if (evt.getAction() == MotionEvent.ACTION_DOWN) {
                        if(touching){
                            startSelection();
                        } else {
                            dragStart = null;
                            dragLine = null;
                        }
                    } else if (evt.getAction() == MotionEvent.ACTION_UP) {
                        // Releasing over a cell snaps the line end to that cell's centre;
                        // releasing off the grid keeps the line from the last move.
                        if (touching) {
                            dragLine = new LineSegment((float)cellX, (float)cellY, dragStart);
                        }
                        if (positionListener != null) {
                            // When the release misses the grid, selRow and selCol still hold the
                            // last cell hit, so the selection ends there.
                            positionListener.onSelectionUpdate(new Point(selRow, selCol));
                            if (positionListener.isSelectionValid()) {
                                if (checkSelectedWord()) {
                                    dragLine.setColorHex(AppConfig.wordLineColors[wordIndex]);
                                    dragLine.setHighlighted(activity.session.isMonochrome());
                                    // Same commit as in handleDrag: the line takes the found
                                    // word's colour and is stored at index foundWordCount.
                                    lines.add(foundWordCount, dragLine);
                                    dragStart = null;
                                    dragLine = null;
                                    foundWordCount++;
                                    selRow = 0;
                                    selCol = 0;
                                    if (foundWordCount == board.words.size()) {
                                        if (selectionListener != null) {
                                            selectionListener.onAllWordsFound(true);
                                        }
                                    }
                                } else {
                                    dragStart = null;
                                    dragLine = null;
                                    if (selectionListener != null) {
                                        selectionListener.onSelectionFailed();
                                    }
                                }
                            } else {
                                dragStart = null;
                                dragLine = null;
                                if (selectionListener != null) {
                                    selectionListener.onSelectionFailed();
                                }
                            }
                        }
                        invalidate();
                    }
                }
            }
        } catch (Exception e) {
        }
        return true;
    }

}
