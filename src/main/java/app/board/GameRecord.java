/*
 * Holds one game's stored state in public fields that default to null, empty, zero or false.
 * toString emits only label, score, elapsed and won, comma separated, for example
 * "Easy,120,45,true", and leaves out the board, the word lists, the story and the theme.
 */
package app.board;

/**
 * The game record.
 */
public class GameRecord {

	public String id = null;//Identifier
	public String label = "";
	public String board = null;
	public boolean finished = false;
	public int score = 0;
	public int elapsed = 0;
	public boolean won = false;
	public String valWord = null;
	public String hiddenWords = null;//hint of each word, comma separated, in valWord order
	public String storyText = null;
	public String foundWords = null;
	public String themeId = null;

	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(this.label).append(",");
		builder.append(this.score).append(",");
		builder.append(this.elapsed).append(",");
		builder.append(this.won);

		return builder.toString();
	}
}
