/*
 * Mutable record built from one catalogue row. The constructor sets its identity and display
 * fields; the progress fields start at zero and are filled afterwards by the story store.
 */
package app.board;

/**
 * One story theme of the story list (or one user theme): what the list shows and what the
 * story database keeps for it.
 */
public class StoryInfo {
	public int id;
	public String name;
	/** File name of the theme icon, downloaded into the app's files dir. */
	public String icon;
	/** Comma-separated type codes, for example "r" or "p,t". */
	public String types;
	/** True once the story's games are in the database. */
	public boolean downloaded = false;
	/** Share of the story's words found, 0-100. */
	public int progress = 0;
	/** Best time score that picks the star count. */
	public int bestTime = 0;
	/** Share of the story's games finished, 0-100. */
	public int solvedCount = 0;
	public int timesPlayed = 0;

	/**
	 * types is kept as given. The catalogue loader passes "r" when the stored type is null.
	 */
	public StoryInfo(int id, String name, String icon, String types) {
		this.id = id;
		this.name = name;
		this.icon = icon;
		this.types = types;
	}
}
