package app.core.board;

/**
 * One stored English board as BoardActivity loads it: the letter rows (themeName), the found
 * path codes (layout), the word list, and its saved seconds (hintLimit), points (level), solved
 * (hardMode) and finished flags.
 */
public class BoardData {
    public String themeName = "";
    public String layout = "";
    public String wordList = "";
    public boolean hardMode = false;
    public int hintLimit = 0;
    public int level = 0;
    public boolean finished = false;
}
