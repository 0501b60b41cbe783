/*
 * The defaults (empty strings, zero, false) stand for a game with no stored row or no saved score.
 * The loader overwrites them only when it finds a row.
 */
package app.core.board;

/**
 * One stored English board as BoardActivity loads it: the letter rows, the found path codes, the
 * word list, and its saved seconds, points, solved and finished flags.
 */
public class BoardData {
    public String letters = "";
    public String foundPaths = "";
    public String wordList = "";
    public boolean solved = false;
    public int elapsedSeconds = 0;
    public int points = 0;
    public boolean finished = false;
}
