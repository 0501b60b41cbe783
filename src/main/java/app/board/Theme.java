/*
 * Mutable theme record that the English store rebuilds from its tables, with levels in their
 * stored order and each level holding its games as board objects.
 */
package app.board;

/**
 * One English puzzle theme as the theme list, the level screen and the board read it: its four
 * difficulty levels (QUICK, EASY, TOUGH, CHAMP), each with its lock and its five puzzles. A
 * puzzle's finished flag, points (level) and elapsed seconds (score) are kept on its
 * WordPathBoard.
 */
public class Theme {
	public int id;
	public String name;
	/** Share of the theme's words found, 0-100. */
	public int percent;
	/** Share of the theme's games finished, 0-100. */
	public int solvedPercent;
	/**
	 * Starts as an empty array, never null, so a theme with no stored levels can be iterated
	 * safely.
	 */
	public Level[] levels = new Level[0];

	public Theme(int id, String name, int percent) {
		this.id = id;
		this.name = name;
		this.percent = percent;
	}

	/**
	 * One difficulty level of a theme.
	 */
	public static class Level {
		public String type;
		public boolean locked;
		/**
		 * Also empty rather than null until the store fills it with the level's games, ordered by
		 * game id.
		 */
		public WordPathBoard[] puzzles = new WordPathBoard[0];

		public Level(String type, boolean locked) {
			this.type = type;
			this.locked = locked;
		}
	}
}
