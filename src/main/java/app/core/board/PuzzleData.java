package app.core.board;

/**
 * Downloaded puzzle data that the settings screen keeps by theme id. The screen declares its map
 * but reads no member of it.
 */
public class PuzzleData {
}
