/*
 * One board square: its screen bounds, letter, and whether a found word covers it.
 */
package com.garnera.superwordsearch;

import android.graphics.Rect;

public class Cell {
    public Rect bounds = null;
    public String letter = "*";
    public boolean found = false;

    public Cell(Rect rect, String ltr, boolean fnd) {
        bounds = rect;
        letter = ltr;
        found = fnd;
    }
}
