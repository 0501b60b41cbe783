/*
 * Turns a comma-separated grid of letter rows and a list of four-letter path codes into three
 * delimited strings: a cell layout with found marks, a word legend, and pixel line segments. load
 * builds a square Cell grid sized from AppConfig screen settings and stores gridColumns, cellSize
 * and lineWidth back into that shared state. tracePath then walks each path code across the grid,
 * collecting cells in visited and segments in routes. load turns those, with the word labels, into
 * the output strings and releases them. tracePath and indexOfLabel rely on state that exists only
 * during load.
 */
package app.board;

import android.graphics.Rect;

import java.util.Vector;

import app.core.AppConfig;

/**
 * Public fields carry the results and status; the private fields are working state for a single
 * load.
 */
public class WordPathBoardAlt
{
    /**
     * Rows joined by "|", cells by ","; each cell is written as letter-Y or letter-N depending on
     * whether a traced path crosses it.
     */
    public String layout = "";
    /**
     * Entries joined by "|": label, Y/N found, Y/N for index at or past
     * AppConfig.regularWordCount, six-digit color, then start and end letter pairs or XX,YY.
     */
    public String legend = "";
    /**
     * Segments joined by "=", each as end x, end y, color, start x, start y, line width.
     */
    public String pathOutput = "";
    public int elapsedSeconds = 0;
    public int gameId = 0;
    public int points = 0;
    /**
     * Count of traced path codes from the last load; XXYY entries are excluded.
     */
    public int pathCount = 0;
    public boolean completed = false;
    public boolean finished = false;
    String hint = "";
    String message = "";
    private Cell[][] cells;
    private String[] labels;
    private String[] pathCodes;
    /**
     * Exist only while a load with paths runs; visited holds every walked cell in order, repeats
     * included.
     */
    private Vector<PathSegment> routes = null;
    private Vector<Point> visited = null;

    /**
     * Per-trace scratch values used by tracePath.
     */
    private Point startPoint = null;
    private Point endPoint = null;
    private int curRow = 0;
    private int curCol = 0;
    private String word = "";

    /**
     * Stores identity and status; no grid or strings exist until load.
     */
    public WordPathBoardAlt(int gameId, int elapsedSeconds, boolean completed)
    {
        this.gameId = gameId;
        this.elapsedSeconds = elapsedSeconds;
        this.completed = completed;
    }

    /**
     * Compares the word with each label as written and reversed, ignoring case, so backwards finds
     * map to their label. Returns 0 when none match, which gives the first label's color.
     */
    private int indexOfLabel(String word)
    {
        for (int i=0; i < labels.length; i++)
        {
            if (word.equalsIgnoreCase(labels[i]))
            {
                return i;
            }
            // also check for reverse words
            String label = new StringBuffer(labels[i]).reverse().toString();
            if (word.equalsIgnoreCase(label))
            {
                return i;
            }
        }
        return 0;
    }

    /**
     * Each of the four letters minus 'A' (65) gives start row, start column, end row, end column;
     * "CACC" walks from (2,0) to (2,2). Every step adds the cell to visited and its letter to
     * word, stopping at the end cell or the grid edge. More than four characters overrun c and
     * throw, caught by load.
     */
    private void tracePath(String path)
    {
        int i;
        int[] c = { 0, 0, 0, 0 };
        word = "";
        for (i=0; i < path.length(); i++)
        {
            c[i] = (int)path.charAt(i) - 65;
        }
        startPoint = new Point(c[0], c[1]);
        endPoint = new Point(c[2], c[3]);
        visited.add(new Point(startPoint.row, startPoint.col));

        word += cells[startPoint.row][startPoint.col].letter;
        curCol = startPoint.col;
        curRow = startPoint.row;
        // may have to check 4 directions for final path
        if (curRow == endPoint.row)
        {
            if (curCol > endPoint.col)
            {
                do
                {
                    curCol--;
                    visited.add(new Point(startPoint.row, curCol));
                    word += cells[startPoint.row][curCol].letter;
                }
                while (curCol != endPoint.col && curCol > 0);
            }
            else
            {
                do
                {
                    curCol++;
                    visited.add(new Point(startPoint.row, curCol));
                    word += cells[startPoint.row][curCol].letter;
                } while (curCol != endPoint.col && curCol < AppConfig.gridColumns-1);
            }
        }
        else if (curCol == endPoint.col)
        {
            if (curRow > endPoint.row)
            {
                do
                {
                    curRow--;
                    visited.add(new Point(curRow, startPoint.col));
                    word += cells[curRow][startPoint.col].letter;
                } while (curRow != endPoint.row && curRow > 0);
            }
            else
            {
                do
                {
                    curRow++;
                    visited.add(new Point(curRow, startPoint.col));
                    word += cells[curRow][startPoint.col].letter;
                } while (curRow != endPoint.row && curRow < AppConfig.gridColumns-1);
            }
        }
        else // diagonal
        {
            if (curRow > endPoint.row)
            {
                if (curCol > endPoint.col)
                {
                    do
                    {
                        curCol--;
                        curRow--;
                        visited.add(new Point(curRow, curCol));
                        word += cells[curRow][curCol].letter;
                    } while ((curRow != endPoint.row || curCol != endPoint.col) && curCol > 0 && curRow > 0);
                }
                else
                {
                    do
                    {
                        curCol++;
                        curRow--;
                        visited.add(new Point(curRow, curCol));
                        word += cells[curRow][curCol].letter;
                    } while ((curRow != endPoint.row || curCol != endPoint.col) && curRow > 0 && curCol < AppConfig.gridColumns - 1);
                }
            }
            else
            {
                if (curCol < endPoint.col)
                {
                    do
                    {
                        curCol++;
                        curRow++;
                        visited.add(new Point(curRow, curCol));
                        word += cells[curRow][curCol].letter;
                    } while ((curRow != endPoint.row || curCol != endPoint.col) && curCol < AppConfig.gridColumns - 1 && curRow < AppConfig.gridColumns - 1);
                }
                else
                {
                    do
                    {
                        curCol--;
                        curRow++;
                        visited.add(new Point(curRow, curCol));
                        word += cells[curRow][curCol].letter;
                    } while ((curRow != endPoint.row || curCol != endPoint.col) && curCol > 0 && curRow < AppConfig.gridColumns-1);
                }
            }
        }
        // remember the traced segment
        routes.add(new PathSegment(startPoint, endPoint, word));
        startPoint = null;
        endPoint = null;
    }

    /**
     * Clears only the output strings, points and finished. elapsedSeconds, gameId, pathCount and the
     * cells stay as they were.
     */
    public void reset()
    {
        layout = "";
        legend = "";
        pathOutput = "";
        points = 0;
        finished = false;
    }

    /**
     * Any exception ends the load silently with the outputs only partly built. points and finished
     * change only if everything before them succeeded.
     */
    public void load(String letters, String paths, String word_ids, boolean hard, int points, int elapsedSeconds, boolean fin, boolean compact)
    {
        int i, j, size;
        String[] data;

        try
        {
            // elapsedSeconds is stored at once; points and finished are stored only after all
            // strings are built.
            this.elapsedSeconds = elapsedSeconds;
            layout = "";
            pathCount = 0;
            // put incoming layout letters into cells array, marking as unvisited
            data = letters.split(",");
            if (data.length > 0)
            {
                // One row per comma-separated piece, and the same count is used for columns; a row
                // shorter than that makes charAt throw, ending the load.
                AppConfig.gridColumns = data.length;
                // cell size depends on the available width and the layout mode
                if (AppConfig.reducedBoard)
                    size = (int)((double)AppConfig.screenWidth * 0.75) / AppConfig.gridColumns;
                else if (compact)
                    size = (int)((double)AppConfig.screenWidth * 0.85) / AppConfig.gridColumns;
                else if (!AppConfig.largeScreen)
                    size = AppConfig.screenWidth / AppConfig.gridColumns;
                else
                    size = (int)((double)AppConfig.screenWidth * 0.63) / AppConfig.gridColumns;
                // With screenWidth 1080 and 12 rows the chain above gives 67 (reduced), 76
                // (compact), 90 (normal) or 56 (large screen), the first true setting winning.
                AppConfig.cellSize = size;
                // Line thickness is two thirds of a cell, e.g. 90 gives 60.
                AppConfig.lineWidth = (AppConfig.cellSize * 4) / 6;
                cells = new Cell[AppConfig.gridColumns][AppConfig.gridColumns];
                int left = 0;
                int right = size;
                int top = 0;
                int bottom = 0;
                // Cell (i,j) covers j*size to (j+1)*size across and i*size to (i+1)*size down;
                // with size 90, cell (1,4) is Rect(360,90,450,180).
                for (i=0; i < data.length; i++)
                {
                    bottom += size;
                    left = 0;
                    right = size;
                    for (j=0; j < data.length; j++)
                    {
                        cells[i][j] = new Cell(new Rect(left, top, right, bottom), data[i].charAt(j), false);
                        left += size;
                        right += size;
                    }
                    top += size;
                }

                // trace each path code and collect the visited cells
                if (paths != null && paths.length() > 0)
                {
                    // Codes are read in label order; the legend uses pathCodes[i] for labels[i].
                    pathCodes = paths.split(",");
                    pathCount = 0;
                    visited = new Vector<>();
                    routes = new Vector<>();
                    for (i = 0; i < pathCodes.length; i++)
                    {
                        // XXYY stands for a word not yet found and is neither traced nor counted.
                        if (!pathCodes[i].equalsIgnoreCase("XXYY"))
                        {
                            tracePath(pathCodes[i]);
                            pathCount++;
                        }
                    }
                    Point p;
                    // visited vector now has the x,y points visited in order
                    // so mark every visited cell
                    for (i = 0; i < visited.size(); i++)
                    {
                        p = visited.get(i);
                        // Cells on more than one path are just marked again.
                        cells[p.row][p.col].marked = true;
                    }
                }

                // build up output string with contents of cells
                for (i = 0; i < cells.length; i++)
                {
                    String rowstring = "";
                    for (j=0; j < cells.length; j++)
                    {
                        if (rowstring.length() > 0)
                            rowstring += ",";
                        rowstring += cells[i][j].letter + "-" + (cells[i][j].marked ? "Y" : "N");
                    }
                    layout += rowstring;
                    if (i < cells.length - 1)
                        layout += "|";
                }
            }
            // add word labels and relevant info to legend to be returned
            legend = "";
            // labels has to be assigned here, because indexOfLabel reads it in the pathOutput
            // step.
            labels = word_ids.split(",");
            for (i = 0; i < labels.length; i++)
            {
                if (legend.length() > 0)
                    legend += "|";
                legend += labels[i];
                if (paths != null && paths.length() > 0)
                {
                    // A label index past the last code throws and stops the load.
                    if (pathCodes[i].equalsIgnoreCase("XXYY"))
                    {
                        legend += ",N,";
                        legend += i >= AppConfig.regularWordCount ? "Y" : "N";
                        // Words not found get the fixed 4c4c4c color.
                        legend += ",4c4c4c";
                        legend += ",XX,YY";
                    }
                    else
                    {
                        legend += ",Y,";
                        legend += i >= AppConfig.regularWordCount ? "Y" : "N";
                        // Uses the stored color from its third character on; pathOutput uses the
                        // full string.
                        legend += "," + AppConfig.wordLineColors[i].substring(2, AppConfig.wordLineColors[i].length());
                        // Start letters then end letters, e.g. "CACC" adds ",CA,CC".
                        legend += "," + pathCodes[i].charAt(0) + pathCodes[i].charAt(1) + "," + pathCodes[i].charAt(2) + pathCodes[i].charAt(3);
                    }
                }
                else
                {
                    legend += ",N,";
                    legend += i >= AppConfig.regularWordCount ? "Y" : "N";
                    legend += ",4c4c4c";
                    legend += ",XX,YY";
                }
            }

            // create pathOutput string from routes vector
            pathOutput = "";
            // routes is filled only by the tracing step, so a load without paths normally leaves
            // pathOutput empty.
            if (routes != null && routes.size() > 0)
            {
                for (i = 0; i < routes.size(); i++)
                {
                    if (pathOutput.length() > 0)
                        pathOutput += "=";
                    PathSegment path = routes.get(i);
                    // End point first, then start; each is the cell's left or top plus half a
                    // cell, e.g. cell (1,4) at size 90 gives 405,135.
                    Rect pointBounds = cells[path.end.row][path.end.col].bounds;
                    int x1 = pointBounds.left + (AppConfig.cellSize / 2);
                    int y1 = pointBounds.top + (AppConfig.cellSize / 2);
                    pointBounds = cells[path.start.row][path.start.col].bounds;
                    int x2 = pointBounds.left + (AppConfig.cellSize / 2);
                    int y2 = pointBounds.top + (AppConfig.cellSize / 2);
                    // The color index comes from matching the traced word to a label, not from the
                    // segment's position.
                    pathOutput += x1 + "," + y1 + "," + AppConfig.wordLineColors[indexOfLabel(path.word)] + "," + x2 + "," + y2 + "," + AppConfig.lineWidth;
                }
            }
            this.points = points;
            finished = fin;

            // perform housekeeping
            labels = null;
            pathCodes = null;
            if (routes != null)
            {
                routes.removeAllElements();
                routes = null;
            }
            if (visited != null)
            {
                visited.removeAllElements();
                visited = null;
            }
        }
        catch (Exception e)
        {
            // malformed board data is ignored
        }
    }
}
