/*
 * Each public method fetches the user-theme database from the helper and runs one query or one
 * write, passing theme and board ids as string arguments. Reads go through
 * DatabaseHelper.firstString and firstInt, so a missing row comes back as null or 0. Themes,
 * boards, counters and new progress are written with insert-or-replace. Progress and counters are
 * changed with plain updates, which do nothing when the row is absent, so insertProgress must come
 * before updateProgress and addGameProgress before saveWordStat.
 */
package com.garnera.UserTheme;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garnera.wordsearchgame.WordSearchBaseActivity;

import java.util.ArrayList;
import java.util.Vector;

import app.board.StoryInfo;
import app.database.DatabaseHelper;

/**
 * Store and query layer of the user themes, over the tables of UserThemeDatabase: the user's own
 * themes (Own_Theme), downloaded friend themes (Theme), their boards (Board), progress (PlayedGame)
 * and word counters (WordsFound).
 */
public class ThemeManager {
	UserThemeDatabase database;

	public ThemeManager(WordSearchBaseActivity activity) {
		database = new UserThemeDatabase(activity);
	}

	private SQLiteDatabase db() {
		// Called on every use. The helper keeps its open database, so the file is not reopened
		// each time.
		return database.getWritableDatabase();
	}

	private String text(String sql, String... args) {
		return DatabaseHelper.firstString(db(), sql, args);
	}

	private int number(String sql, String... args) {
		return DatabaseHelper.firstInt(db(), sql, args);
	}

	private Vector<StoryInfo> themes(String table) {
		Vector<StoryInfo> list = new Vector<StoryInfo>();
		// Theme has no user_played column, so a literal 0 fills the fifth column and friend themes
		// get timesPlayed 0. The table name is pasted into the SQL, and only the two fixed names
		// are passed in.
		Cursor c = db().rawQuery("SELECT themeid,name,icon,type" + (table.equals("Own_Theme") ? ",user_played" : ",0") + " FROM " + table + " ORDER BY themeid", null);
		while (c.moveToNext()) {
			StoryInfo info = new StoryInfo(c.getInt(0), c.getString(1), c.getString(2), c.getString(3));
			info.timesPlayed = c.getInt(4);
			list.add(info);
		}
		c.close();
		return list;
	}

	public Vector<StoryInfo> getOwnThemes() {
		return themes("Own_Theme");
	}

	public Vector<StoryInfo> getFriendThemes() {
		return themes("Theme");
	}

	private static ContentValues themeRow(int themeId, int wordType, String name, String icon, String type) {
		ContentValues values = new ContentValues();
		values.put("themeid", themeId);
		values.put("wordType", wordType);
		values.put("name", name);
		values.put("icon", icon);
		values.put("type", type);
		return values;
	}

	/** A friend theme downloaded by its id. */
	public void addTheme(int themeId, int wordType, String name, String icon, String type) {
		// A row that clashes on a unique key is replaced, so downloading the same theme again
		// overwrites it.
		db().insertWithOnConflict("Theme", null, themeRow(themeId, wordType, name, icon, type), SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** A theme the user created. */
	public void insertTheme(int themeId, int wordType, String name, String icon, String type, int userPlayed) {
		ContentValues values = themeRow(themeId, wordType, name, icon, type);
		values.put("user_played", userPlayed);
		// The same replace rule as addTheme applies, but into the user's own table and with the
		// played count.
		db().insertWithOnConflict("Own_Theme", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void addGame(int boardId, int themeId, String board, String words) {
		ContentValues values = new ContentValues();
		values.put("boardid", boardId);
		values.put("themeid", themeId);
		values.put("board", board);
		values.put("word", words);
		db().insertWithOnConflict("Board", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void addGameProgress(int boardId, int themeId, int wordsToFind, int wordsFound) {
		ContentValues values = new ContentValues();
		values.put("boardid", boardId);
		values.put("themeid", themeId);
		values.put("numwordstofind", wordsToFind);
		values.put("wordfoundcnt", wordsFound);
		// Replacing keeps one counter row per key. saveWordStat and clearTheme only update rows
		// created here.
		db().insertWithOnConflict("WordsFound", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** A theme is playable once it is stored, as the user's own or as a downloaded friend theme. */
	public boolean isUnlocked(int themeId) {
		String id = String.valueOf(themeId);
		// UNION lets either table unlock the theme; text returns null when neither table has the
		// id.
		return text("SELECT themeid FROM Theme WHERE themeid=? UNION SELECT themeid FROM Own_Theme WHERE themeid=?", id, id) != null;
	}

	public boolean deleteTheme(int themeId) {
		String[] id = {String.valueOf(themeId)};
		// The return value reflects only the Theme row. Boards, progress and counters of that id
		// are deleted whatever the count, and Own_Theme is not touched.
		int rows = db().delete("Theme", "themeid=?", id);
		db().delete("Board", "themeid=?", id);
		db().delete("PlayedGame", "themeid=?", id);
		db().delete("WordsFound", "themeid=?", id);
		return rows > 0;
	}

	public String getOwnThemeName(int themeId) {
		return text("SELECT name FROM Own_Theme WHERE themeid=?", String.valueOf(themeId));
	}

	public String getFriendThemeName(int themeId) {
		return text("SELECT name FROM Theme WHERE themeid=?", String.valueOf(themeId));
	}

	public int getThemeLevel(int themeId) {
		String id = String.valueOf(themeId);
		// Gives 0 when neither table has the theme; if both hold it, only the first row is read.
		return number("SELECT wordType FROM Theme WHERE themeid=? UNION SELECT wordType FROM Own_Theme WHERE themeid=?", id, id);
	}

	public ArrayList<String> getPuzzleIds(int themeId) {
		ArrayList<String> ids = new ArrayList<String>();
		// Ids come back as strings in ascending order.
		Cursor c = db().rawQuery("SELECT boardid FROM Board WHERE themeid=? ORDER BY boardid", new String[]{String.valueOf(themeId)});
		while (c.moveToNext())
			ids.add(c.getString(0));
		c.close();
		return ids;
	}

	/** The first board of the theme that is not finished, else its first board. */
	public String getCurrentPuzzleId(int themeId) {
		String id = String.valueOf(themeId);
		// The LEFT JOIN with IFNULL counts a board with no progress row as unfinished. Example:
		// boards 1, 2 and 3 with 1 finished and 2 never played give 2; all finished gives 1; no
		// boards gives null.
		String open = text("SELECT b.boardid FROM Board b LEFT JOIN PlayedGame p ON p.boardid=b.boardid WHERE b.themeid=? AND IFNULL(p.gamefinished,0)=0 ORDER BY b.boardid", id);
		return open != null ? open : text("SELECT boardid FROM Board WHERE themeid=? ORDER BY boardid", id);
	}

	/**
	 * The fields hold what WordSearchBoard.load takes: themeId the board letters, name the found-word
	 * codes, icon the words, played the finished flag, wordCount the elapsed seconds, timesPlayed the
	 * score and uploaded the paused flag.
	 */
	public ThemeRecord getThemeRecord(int themeId, int boardId) {
		ThemeRecord record = new ThemeRecord();
		Cursor c = db().rawQuery("SELECT b.board,b.word,p.found,p.elapsed,p.score,p.gamefinished,p.uploaded FROM Board b LEFT JOIN PlayedGame p ON p.boardid=b.boardid WHERE b.themeid=? AND b.boardid=?",
				new String[]{String.valueOf(themeId), String.valueOf(boardId)});
		// With no matching board, the record keeps its default field values.
		if (c.moveToFirst()) {
			record.themeId = c.getString(0);
			record.icon = c.getString(1);
			// The progress columns are NULL when the board was never played, hence the explicit
			// checks.
			record.name = c.isNull(2) ? "" : c.getString(2);
			// elapsed is stored as text, so it is parsed here.
			record.wordCount = c.isNull(3) ? 0 : Integer.parseInt(c.getString(3));
			record.timesPlayed = c.getInt(4);
			record.played = c.getInt(5) == 1;
			record.uploaded = c.getInt(6) == 1;
		}
		c.close();
		return record;
	}

	public boolean hasProgress(int themeId, String boardId) {
		return text("SELECT boardid FROM PlayedGame WHERE themeid=? AND boardid=?", String.valueOf(themeId), boardId) != null;
	}

	public void insertProgress(String boardId, int themeId, int score, String found, int elapsed, int finished, int uploaded) {
		ContentValues values = new ContentValues();
		// boardId must be numeric; a non-numeric id throws NumberFormatException before anything
		// is written.
		values.put("boardid", Integer.parseInt(boardId));
		values.put("themeid", themeId);
		values.put("found", found);
		values.put("score", score);
		// Stored as text, matching updateProgress and the conversions in getBestTime and
		// getThemeRecord.
		values.put("elapsed", String.valueOf(elapsed));
		values.put("gamefinished", finished);
		values.put("uploaded", uploaded);
		db().insertWithOnConflict("PlayedGame", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void updateProgress(int boardId, int elapsed, String found, int score, int finished, int paused) {
		ContentValues values = new ContentValues();
		values.put("elapsed", String.valueOf(elapsed));
		values.put("found", found);
		values.put("score", score);
		values.put("gamefinished", finished);
		values.put("uploaded", paused);
		// Matches on boardid alone, across all themes, and changes nothing when no progress row
		// exists yet.
		db().update("PlayedGame", values, "boardid=?", new String[]{String.valueOf(boardId)});
	}

	/** Best (lowest) time of the theme's finished boards, 0 when none is finished. */
	public int getBestTime(int themeId) {
		// The cast is needed because elapsed is kept as text, and MIN over strings would rank
		// '100' below '90'.
		return number("SELECT MIN(CAST(elapsed AS INTEGER)) FROM PlayedGame WHERE themeid=? AND gamefinished=1", String.valueOf(themeId));
	}

	private int nextThemeId(String table, int themeId) {
		// Only the first row is read, which is the smallest id above the given one. Example: with
		// ids 3, 5 and 9, asking after 5 gives 9 and asking after 9 gives 0.
		return number("SELECT themeid FROM " + table + " WHERE themeid>? ORDER BY themeid", String.valueOf(themeId));
	}

	public int getNextOwnThemeId(int themeId) {
		return nextThemeId("Own_Theme", themeId);
	}

	public int getNextFriendThemeId(int themeId) {
		return nextThemeId("Theme", themeId);
	}

	public int getWordStat(int themeId, String boardId) {
		// Gives 0 when the board has no counter row.
		return number("SELECT wordfoundcnt FROM WordsFound WHERE themeid=? AND boardid=?", String.valueOf(themeId), boardId);
	}

	/** True while some board of the theme has found words counted. */
	public boolean isThemeActive(int themeId) {
		return number("SELECT COUNT(*) FROM WordsFound WHERE themeid=? AND wordfoundcnt>0", String.valueOf(themeId)) > 0;
	}

	public void clearTheme(int themeId) {
		ContentValues values = new ContentValues();
		values.put("wordfoundcnt", 0);
		// Keeps the rows and zeroes their counts, so later saveWordStat calls still find them.
		db().update("WordsFound", values, "themeid=?", new String[]{String.valueOf(themeId)});
	}

	/** Counts one more word found on the board, after the count that was read. */
	public void saveWordStat(int themeId, String boardId, int count) {
		ContentValues values = new ContentValues();
		// The caller passes the count it read; for example, 4 from getWordStat is written back as
		// 5. With no counter row, nothing changes.
		values.put("wordfoundcnt", count + 1);
		db().update("WordsFound", values, "themeid=? AND boardid=?", new String[]{String.valueOf(themeId), boardId});
	}
}
