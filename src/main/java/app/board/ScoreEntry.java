/*
 * Keeps score and gameId as text and elapsed as an int, as the sync reply is parsed.
 */
package app.board;

/**
 * One game score of the server's sync reply, kept as the reply gives it until it is saved.
 */
public class ScoreEntry {
	public String score;
	public int elapsed;
	public String gameId;
	public String foundWords;
	public String themeId;

	public ScoreEntry(String score, int elapsed, String gameId, String foundWords, int themeId) {
		this.score = score;
		this.elapsed = elapsed;
		this.gameId = gameId;
		this.foundWords = foundWords;
		// The theme id arrives as an int but is stored as text.
		this.themeId = String.valueOf(themeId);
	}
}
