/*
 * Tracks a drag across the board and turns it into a straight run of cells. onSelectionStart has
 * to come first to record the anchor; each onSelectionUpdate records the current cell and
 * recomputes path. The listener getters then report the cells, whether the run ended on that cell,
 * and the cell one step before its last. The same path vector is cleared and refilled on each
 * update, so a caller holding it sees it change.
 */
package com.garnera.superwordsearch;

import app.board.Point;
import app.core.AppConfig;

import java.util.Vector;

public class WordSelection implements WordSearchView.SelectionListener, app.board.WordSearchView.PositionListener {
    private Point start;
    private Point stop;

    private Point end;
    private Vector<Point> path = new Vector<Point>();
    private boolean complete = false;
    @Override
    public Vector<Point> getSelection() { return path; }
    @Override
    public boolean isSelectionValid() { return complete; }

    @Override
    public void onSelectionStart(Point point) {
        start = point;
    }
    @Override
    public Point getLastCell() { return stop; }
    @Override
    public void onSelectionUpdate(Point point) {
        end = point;
        // When the finger is back on the start cell, path keeps its cells from the last update and
        // only the valid flag drops.
        if (start.row == end.row && start.col == end.col)
            complete = false;
        else
            computePath();
    }
    /**
     * Tries row, column, upward diagonal and downward diagonal in that order, stepping from start
     * toward end and stopping at end (complete) or at the grid edge. An end that is not on a
     * 45-degree line from start falls into a diagonal branch that never meets it, so the whole
     * diagonal to the edge is collected and complete stays false; start (0,0) and end (2,3) walk
     * (1,1), (2,2), (3,3) and on.
     */
    public void computePath() {
        complete = false;
        path.removeAllElements();
        if (start.row == end.row) {
            path.add(new Point(start.row, start.col));
            int col = start.col,
                    row = start.row;
            if (col > end.col) {
                do {
                    col--;
                    path.add(new Point(start.row, col));
                    if (col == end.col) {
                        complete = true;
                        break;
                    }
                }
                while (col > 0);
                // In every branch stop is the cell one step before the last path cell: dragging
                // from (3,5) to (3,2) walks columns 4, 3 and 2, and stop becomes (3,3); for a
                // two-cell run it is the start.
                stop = new Point(row, col+1);
            }
            else {
                do {
                    col++;
                    path.add(new Point(start.row, col));
                    if (col == end.col) {
                        complete = true;
                        break;
                    }
                }
                while (col < AppConfig.gridColumns-1);
                stop = new Point(row, --col);
            }
        }
        else if (start.col == end.col) {
            path.add(new Point(start.row, start.col));
            int row = start.row,
                    col = start.col;
            if (row > end.row) {
                do {
                    row--;
                    path.add(new Point(row, start.col));
                    if (row == end.row) {
                        complete = true;
                        break;
                    }
                }
                while (row > 0);
                stop = new Point(row+1, col);
            }
            else {
                do {
                    row++;
                    path.add(new Point(row, start.col));
                    if (row == end.row) {
                        complete = true;
                        break;
                    }
                }
                while (row < AppConfig.gridColumns-1);
                stop = new Point(--row, col);
            }
        }
        else if (start.row > end.row) {
            path.add(new Point(start.row, start.col));
            int col = start.col, row = start.row;
            if (col > end.col) {
                do {
                    col--;
                    row--;

                    path.add(new Point(row, col));
                    if (row == end.row && col == end.col) {
                        complete = true;
                        break;
                    }
                }
                while (col > 0 && row > 0);
                stop = new Point(row+1, col+1);
            }
            else {
                do {
                    col++;
                    row--;
                    path.add(new Point(row, col));
                    if (row == end.row && col == end.col) {
                        complete = true;
                        break;
                    }
                }
                while (row > 0 && col < AppConfig.gridColumns-1);
                stop = new Point(row+1, --col);
            }
        }
        else {
            path.add(new Point(start.row, start.col));
            int col = start.col, row = start.row;
            if (end.col > col) {
                do {
                    col++;
                    row++;
                    path.add(new Point(row, col));
                    if (row == end.row && col == end.col) {
                        complete = true;
                        break;
                    }
                }
                while (col < AppConfig.gridColumns-1 && row < AppConfig.gridColumns-1);
                stop = new Point(--row, --col);
            }
            else {
                do {
                    col--;
                    row++;
                    path.add(new Point(row, col));
                    if (row == end.row && col == end.col) {
                        complete = true;
                        break;
                    }
                }
                while (col > 0 && row < AppConfig.gridColumns-1);
                stop = new Point(--row, col+1);
            }
        }
    }
}
