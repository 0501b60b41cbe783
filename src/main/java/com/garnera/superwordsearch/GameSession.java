/*
 * Plain holder for one theme row. refreshThemes creates each one with these defaults and sets id,
 * name, tags and expert; the later refreshes overwrite purchased, percent, solvedCount and stars.
 */
package com.garnera.superwordsearch;

/**
 * One theme of the Super Word Search list (ThemeAdapter row), filled from the Theme, Board,
 * WordsFound and PlayedGame tables by BoardStore.refreshThemes/refreshLevels/refreshProgress.
 */
public class GameSession {
    /**
     * Theme id, used as the themeid argument in every BoardStore lookup for this row.
     */
    public int id = 0;
    public String name = "";
    // Comma list of the theme's type tags (p, t, f, r), for example "p,t".
    public String tags = "r";
    // 1 when the theme's clues are scrambled.
    public int expert = 0;
    // True once the theme's boards are in the database, so a tap opens the board.
    public boolean purchased = false;
    // Words found out of words to find, 0 to 100.
    public int percent = 0;
    // Finished boards out of downloaded boards, 0 to 100; 100 lets the list hide the theme.
    public int solvedCount = 0;
    // Elapsed seconds of the theme's finished boards; 0 shows no stars.
    public int stars = 0;
}
