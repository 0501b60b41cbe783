/*
 * Turns a saved game into three display strings: boardText for the letter grid with found marks,
 * wordsText for the word list, and pathText for the lines drawn over placed words. The inputs are
 * a JSON letter grid, a comma list of four-letter path codes and a comma list of words. loadBoard
 * works in two stages: it builds the Cell grid and traces each path code with traceLine, which
 * fills the shared cells and paths vectors; then it formats words and segments and clears that
 * scratch state. The grid stage also writes grid size, cell size and line width into AppConfig,
 * and traceLine reads the size for its edge tests, so tracing has to follow it. reset clears the
 * output strings between games.
 */
package com.garnera.superwordsearch;

import android.graphics.Rect;

import app.board.PathSegment;
import app.board.Point;
import app.core.AppConfig;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameBoard {
    public String boardText = "";
    public String wordsText = "";
    public String pathText = "";
    public int score = 0;
    public int boardId = 0;
    public int elapsedSeconds = 0;
    public int placedCount = 0;
    public boolean finished = false;
    public boolean uploaded = false;
    String answerText = "";
    String statusText = "";

    /**
     * Indexed grid[row][col] and square with side AppConfig.gridColumns; null until a loadBoard
     * call gets past the board stage.
     */
    private Cell[][] grid = null;
    /**
     * wordList and placedWords hold the split words and path codes for one loadBoard call and are
     * set back to null when it succeeds.
     */
    private String[] wordList = null;
    private String[] placedWords = null;
    /**
     * Scratch results of traceLine: paths gets one segment per placed word, cells every cell those
     * segments cross; both are created only when a path string is given.
     */
    private Vector<PathSegment> paths = null;
    private Vector<Point> cells = null;

    /**
     * Working state of traceLine; the start and end points are cleared once each segment is
     * stored.
     */
    private app.board.Point startPoint = null;
    private app.board.Point endPoint = null;
    private int curRow = 0;
    private int curCol = 0;
    private String pathLetters = "";

    /**
     * Sets only the identity fields; the grid and display strings stay empty until loadBoard runs.
     */
    public GameBoard(int boardId, int score, boolean finished) {
        this.boardId = boardId;
        this.score = score;
        this.finished = finished;
    }
    /**
     * Returns the index of the first word equal to the traced letters read forwards or backwards,
     * ignoring case; when none matches it returns 0, so the segment takes the first word's colour.
     */
    private int indexOfWord(String word) {
        int i;
        for(i=0; i<wordList.length; i++) {
            if (word.equalsIgnoreCase(wordList[i]))
                break;
            StringBuffer buff = new StringBuffer(wordList[i]);
            String reversed = buff.reverse().toString();
            if (word.equalsIgnoreCase(reversed))
                break;
        }
        if (i >= wordList.length)
            i = 0;
        return i;
    }

    /**
     * Decodes a four-letter path code and walks from its start cell to its end cell along a row,
     * column or diagonal, collecting letters. Each letter minus 'A' gives start row, start column,
     * end row and end column, so ACCA means (0,2) to (2,0).
     */
    private void traceLine(String word) {
        int i;
        int[] coords = {0, 0, 0, 0};
        pathLetters = "";
        // A code longer than four letters runs past coords and throws, which loadBoard's catch
        // turns into an early return; a shorter code leaves the missing coordinates at 0.
        for (i=0; i<word.length(); i++)
            coords[i] = ((int)word.charAt(i))-65;

        startPoint = new app.board.Point(coords[0], coords[1]);
        endPoint = new app.board.Point(coords[2], coords[3]);

        // The start cell is stored before any loop runs, so each segment holds both ends and every
        // cell between them.
        cells.add(new app.board.Point(startPoint.row, startPoint.col));
        pathLetters += grid[startPoint.row][startPoint.col].letter;
        curCol = startPoint.col;
        curRow = startPoint.row;
        // Branch order matters: same row, then same column, then upward diagonals; the final
        // branch takes every remaining case as a downward diagonal.
        if (curRow == endPoint.row) {
            if (curCol > endPoint.col) {
                // Each loop stops at the end cell or at the grid edge; the end test sits before
                // the edge test, so an end cell on the border is still reached.
                do {
                    curCol--;
                    cells.add(new app.board.Point(startPoint.row, curCol));
                    pathLetters += grid[startPoint.row][curCol].letter;
                    if (curCol == endPoint.col)
                        break;
                }
                while (curCol > 0);
            }
            else {
                do {
                    curCol++;
                    cells.add(new app.board.Point(startPoint.row, curCol));
                    pathLetters += grid[startPoint.row][curCol].letter;
                    if (curCol == endPoint.col)
                        break;
                }
                while (curCol < AppConfig.gridColumns-1);
            }
        }
        else if (curCol == endPoint.col) {
            if (curRow > endPoint.row) {
                do {
                    curRow--;
                    cells.add(new app.board.Point(curRow, startPoint.col));
                    pathLetters += grid[curRow][startPoint.col].letter;
                    if (curRow == endPoint.row)
                        break;
                }
                while (curRow > 0);
            }
            else {
                do {
                    curRow++;
                    cells.add(new app.board.Point(curRow, startPoint.col));
                    pathLetters += grid[curRow][startPoint.col].letter;
                    if (curRow == endPoint.row)
                        break;
                }
                while (curRow < AppConfig.gridColumns-1);
            }
        }
        else if (curRow > endPoint.row) {
            if (curCol > endPoint.col) {
                do {
                    curCol--;
                    curRow--;

                    cells.add(new app.board.Point(curRow, curCol));
                    pathLetters += grid[curRow][curCol].letter;
                    if (curRow == endPoint.row && curCol == endPoint.col)
                        break;
                }
                while (curCol > 0 && curRow > 0);
            }
            else {
                do {
                    curCol++;
                    curRow--;
                    cells.add(new app.board.Point(curRow, curCol));
                    pathLetters += grid[curRow][curCol].letter;
                    if (curRow == endPoint.row && curCol == endPoint.col)
                        break;
                }
                while (curRow > 0 && curCol < AppConfig.gridColumns-1);
            }
        }
        else {
            // Tracing ACCA lands here: start row 0 is above end row 2 and end column 0 is left of
            // start column 2, so the walk goes down-left through (1,1) to (2,0) and pathLetters
            // gets three letters.
            if (endPoint.col > curCol) {
                do {
                    curCol++;
                    curRow++;
                    cells.add(new app.board.Point(curRow, curCol));
                    pathLetters += grid[curRow][curCol].letter;
                    if (curRow == endPoint.row && curCol == endPoint.col)
                        break;
                }
                while (curCol < AppConfig.gridColumns-1 && curRow < AppConfig.gridColumns-1);
            }
            else {
                do {
                    curCol--;
                    curRow++;
                    cells.add(new app.board.Point(curRow, curCol));
                    pathLetters += grid[curRow][curCol].letter;
                    if (curRow == endPoint.row && curCol == endPoint.col)
                        break;
                }
                while (curCol > 0 && curRow < AppConfig.gridColumns-1);
            }
        }
        paths.add(new PathSegment(startPoint, endPoint, pathLetters));
        startPoint = null;
        endPoint = null;
    }
    /**
     * Clears only the text, seconds and upload state; score, boardId, placedCount and the grid
     * keep their values.
     */
    public void reset() {
        boardText = "";
        wordsText = "";
        pathText = "";
        elapsedSeconds = 0;
        uploaded = false;
    }
    /**
     * elapsedSeconds and uploaded change only when both stages get through; an exception in the
     * word stage is swallowed and can leave wordsText partly built.
     */
    public void loadBoard(String json, String path, String words, boolean hard, int elapsedSeconds, int score, boolean uploaded, boolean landscape) {
        int i;
        // an empty board skips the grid but still builds the word list; a parse error ends here
        board:
        try {
            // score, boardText and placedCount are set before parsing, so they change even when
            // the JSON then fails.
            this.score = score;
            boardText = "";
            placedCount = 0;
            JSONObject jsonObj = new JSONObject(json);
            // optJSONArray returns null when there is no board key; the length call below then
            // throws into the catch and loadBoard returns.
            JSONArray boardArray = jsonObj.optJSONArray("board");
            int row,
                col = 0;
            int height = 0, width = 0;

            if (boardArray.length() <= 0)
                break board;

            // The row count becomes the size of both axes, and traceLine and WordSelection read it
            // for their edge tests.
            AppConfig.gridColumns = boardArray.length();

            // cell size depends on the display mode
            int cellSize;
            // reducedBoard takes precedence over landscape. Example: screenSize 1000, 10 rows,
            // landscape gives 850/10 = 85 px cells and strokeWidth 85*4/6 = 56.
            if (AppConfig.reducedBoard)
                cellSize = (int)(((double) AppConfig.screenWidth) * .75) / AppConfig.gridColumns;
            else if (landscape)
                cellSize = (int)(((double) AppConfig.screenWidth) * .85) / AppConfig.gridColumns;
            else if (!AppConfig.largeScreen)
                cellSize = AppConfig.screenWidth / AppConfig.gridColumns;
            else
                cellSize = (int)(((double) AppConfig.screenWidth) * .63) / AppConfig.gridColumns;

            AppConfig.lineWidth = (cellSize * 4) / 6;
            AppConfig.cellSize = cellSize;

            grid = new Cell[AppConfig.gridColumns][AppConfig.gridColumns];
            int left, top;
            // width and height serve as the right and bottom edges of each Rect, one cellSize past
            // left and top; with cellSize 85, row 1 and column 2 get Rect(170, 85, 255, 170).
            for(row=top=0,height=cellSize,left=0,width=cellSize; row<boardArray.length(); row++,top+=cellSize,col=0,left=0,height+=cellSize,width=cellSize) {
                JSONArray rowArray = boardArray.optJSONArray(row);
                // Each row is read for as many letters as there are rows, so a shorter row makes
                // getString throw and loadBoard return through the catch.
                for (int j=0; j<boardArray.length(); j++,left+=cellSize,width+=cellSize,col++)
                    grid[row][col] = new Cell(new Rect(left, top, width, height), rowArray.getString(j), false);
            }
            if (path != null && path.length() > 0) {
                // Each comma entry lines up with the word at the same index; XXYY marks a word
                // with no placed line and is skipped here but kept in placedWords so the indexes
                // stay aligned.
                placedWords = path.split(",");
                placedCount = 0;
                cells = new Vector<Point>();
                paths = new Vector<PathSegment>();
                for (i = 0; i < placedWords.length; i++) {
                    if (!placedWords[i].equalsIgnoreCase("XXYY")) {
                        traceLine(placedWords[i]);
                        ++placedCount;
                    }
                }
                // Cells are marked only after every segment is traced; a cell crossed by two words
                // is simply set twice.
                for(i=0; i<cells.size(); i++) {
                    Point point = cells.get(i);
                    grid[point.row][point.col].found = true;
                }
            }
            // Rows go top to bottom separated by |, each cell as letter-Y or letter-N separated by
            // commas, for example C-Y,A-N|T-N,S-Y for a 2 by 2 grid.
            for (row = 0; row < grid.length; row++) {
                String rowData = "";
                for (col = 0; col < grid.length; col++) {
                    if (rowData.length() > 0)
                        rowData += ",";
                    rowData += grid[row][col].letter+"-"+(grid[row][col].found ? "Y" : "N");
                }
                boardText += rowData;
                if (row < grid.length-1)
                    boardText += "|";
            }
        }
        catch(Exception error) {
            return;
        }
        try {
            wordsText = "";
            wordList = words.split(",");

            // Each entry is word, Y/N placed, Y from the ninth word on, symbol text, start
            // letters, end letters; entries are joined by |. placedWords and AppConfig.wordLineColors
            // need at least one entry per word.
            for (int w = 0; w < wordList.length; w++) {
                if (wordsText.length() > 0)
                    wordsText += "|";
                wordsText += wordList[w];
                if (path != null && path.length() > 0) {
                    if (placedWords[w].equalsIgnoreCase("XXYY")) {
                        wordsText += ",N,";
                        wordsText += w >= AppConfig.regularWordCount ? "Y" : "N";
                        wordsText += ",ffffff";
                        wordsText += ",XX,YY";
                        continue;
                    }
                    else
                        wordsText += ",Y,";
                    wordsText += w >= AppConfig.regularWordCount ? "Y" : "N";
                    // The colour entry loses its first two characters here, while pathText below
                    // uses the whole entry.
                    wordsText += ","+AppConfig.wordLineColors[w].substring(2, AppConfig.wordLineColors[w].length());
                    // The first two and last two letters of the code are written as start and end,
                    // so ACCA gives AC and CA.
                    wordsText += ","+placedWords[w].charAt(0)+placedWords[w].charAt(1)+","+placedWords[w].charAt(2)+placedWords[w].charAt(3);
                }
                else {
                    wordsText += ",N,";
                    wordsText += w >= AppConfig.regularWordCount ? "Y" : "N";
                    wordsText += ",ffffff";
                    wordsText += ",XX,YY";
                }
            }
            pathText = "";
            // Each segment becomes x,y,colour,a,b,lineWidth, with x,y the centre of the end cell
            // and a,b the centre of the start cell; segments are joined by =.
            if (paths != null && paths.size() > 0) {
                for (i = 0; i < paths.size(); i++) {
                    if (pathText.length() > 0)
                        pathText += "=";
                    PathSegment path2 = paths.get(i);
                    int r = path2.end.row,
                            c = path2.end.col;
                    Rect bnds = grid[r][c].bounds;
                    // With cellSize 85 and end cell (2,0), whose bounds start at left 0 and top
                    // 170, the centre is 42,212.
                    int x = (bnds.left + (AppConfig.cellSize / 2)),
                            y = (bnds.top + (AppConfig.cellSize / 2));
                    r = path2.start.row;
                    c = path2.start.col;
                    bnds = grid[r][c].bounds;
                    int a = (bnds.left + (AppConfig.cellSize / 2)),
                            b = (bnds.top + (AppConfig.cellSize / 2));
                    int name = indexOfWord(path2.word);
                    pathText += x + "," + y + "," + AppConfig.wordLineColors[name] + "," + a + "," + b + "," + AppConfig.lineWidth;
                }
            }
            this.elapsedSeconds = elapsedSeconds;
            this.uploaded = uploaded;

            // After a successful call, a later call without a path string finds paths null and
            // writes an empty pathText.
            wordList = null;
            placedWords = null;
            if (paths != null) {
                paths.removeAllElements();
                paths = null;
            }
            if (cells != null) {
                cells.removeAllElements();
                cells = null;
            }
        }
        catch(Exception error) { }
    }
}
