/*
 * Wraps one language's game database, using the GameDatabase row helpers for writes and
 * DatabaseHelper single-value queries for counts and lookups. Sync code writes themes, types,
 * boards and progress rows. refreshThemes must run first because it rebuilds the shared session
 * list, and refreshLevels and refreshProgress only update the sessions already in it. The board
 * screen picks a board with getPuzzleId, reads it with getSettings, and saves with insertProgress
 * or updateProgress depending on hasProgress. Ids are passed to the queries as text arguments.
 */
package com.garnera.superwordsearch;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garnera.support.ApplicationStorage;

import app.core.AppConfig;

import java.util.ArrayList;
import java.util.Vector;

import app.database.DatabaseHelper;

/**
 * The Super Word Search store of one language (database superWordSearch_<lang>): the synced
 * themes and types, the downloaded boards, and the progress of each board and theme. It also
 * fills ApplicationStorage.getSessions(), the theme list that MainActivity and SWRDBoardActivity
 * index.
 */
public class BoardStore extends GameDatabase {

    public BoardStore(Context context, String name) {
        super(context, name);
    }

    /**
     * Returns the first column of the first result row through DatabaseHelper.
     */
    private int queryInt(String sql, String... args) {
        return DatabaseHelper.firstInt(getReadableDatabase(), sql, args);
    }

    private String queryString(String sql, String... args) {
        return DatabaseHelper.firstString(getReadableDatabase(), sql, args);
    }

    // Theme table (ThemeSync)

    public void insertTheme(int themeId, int wordType, String name, String icon, String type) {
        ContentValues values = new ContentValues();
        values.put("themeid", themeId);
        values.put("wordType", wordType);
        values.put("name", name);
        values.put("icon", icon);
        values.put("type", type);
        // A row that clashes with an existing one on a unique or primary key replaces it instead
        // of failing.
        getWritableDatabase().insertWithOnConflict("Theme", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void setExpireTime(int themeId, String expiresAt) {
        // Deletes before inserting, so a theme keeps a single expiry row.
        getWritableDatabase().delete("TimedGame", "themeid=?", new String[]{"" + themeId});
        ContentValues values = new ContentValues();
        values.put("themeid", themeId);
        values.put("expiresat", expiresAt);
        insertRow("TimedGame", values);
    }

    /**
     * Epoch seconds as text, or null when the theme has no expiry.
     */
    public String getExpireTime(int themeId) {
        return queryString("SELECT expiresat FROM TimedGame WHERE themeid=?", "" + themeId);
    }

    public void clearTypes() {
        deleteRows("ThemeType", null);
    }

    public void insertType(String type, String imgUrl, String descp) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("imgurl", imgUrl);
        values.put("descp", descp);
        insertRow("ThemeType", values);
    }

    // Downloaded boards (StoryGameCollector)

    public void saveStoryGame(int boardId, int themeId, String board, String word) {
        ContentValues values = new ContentValues();
        values.put("boardid", boardId);
        values.put("themeid", themeId);
        values.put("board", board);
        values.put("word", word);
        getWritableDatabase().insertWithOnConflict("Board", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Keeps the found count of a board already stored.
     */
    public void saveStoryProgress(int boardId, int themeId, int wordsToFind, int wordsFound) {
        ContentValues values = new ContentValues();
        values.put("boardid", boardId);
        values.put("themeid", themeId);
        values.put("numwordstofind", wordsToFind);
        values.put("wordfoundcnt", wordsFound);
        // A plain insert.
        insertRow("WordsFound", values);
    }

    // The theme list (MainActivity)

    /**
     * Reloads the list from the Theme table, in theme id order.
     */
    public void refreshThemes() {
        Vector<GameSession> sessions = ApplicationStorage.getInstance().getSessions();
        // Cleared first so the list matches the table. purchased, percent, solvedCount and stats
        // keep the GameSession defaults until the other two refreshes run.
        sessions.removeAllElements();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT themeid, wordType, name, type FROM Theme ORDER BY themeid", null);
        while (cursor.moveToNext()) {
            GameSession session = new GameSession();
            session.id = cursor.getInt(0);
            // The wordType column fills expert, and the type column fills the comma list in tags.
            session.expert = cursor.getInt(1);
            session.name = cursor.getString(2);
            session.tags = cursor.getString(3);
            sessions.add(session);
        }
        cursor.close();
    }

    /**
     * A theme whose boards are downloaded opens directly.
     */
    public void refreshLevels() {
        for (GameSession session : ApplicationStorage.getInstance().getSessions()) {
            // A theme counts as purchased once it has at least one Board row.
            session.purchased = queryInt("SELECT COUNT(*) FROM Board WHERE themeid=?", "" + session.id) > 0;
        }
    }

    public void refreshProgress() {
        for (GameSession session : ApplicationStorage.getInstance().getSessions()) {
            session.percent = getProgress(session.id);
            session.solvedCount = getSolvedCount(session.id);
            // Elapsed seconds of the theme's finished boards (the star time), 0 when none is
            // finished.
            session.stars = queryInt("SELECT SUM(CAST(elapsed AS INTEGER)) FROM PlayedGame WHERE themeid=? AND gamefinished=1", "" + session.id);
        }
    }

    /**
     * Themes with no downloaded board, in theme id order. A purchase theme ("p" or "f") is left
     * out while it is locked, as ThemeAdapter does.
     */
    public Vector<Integer> getPendingPuzzleIds() {
        Vector<Integer> ids = new Vector<Integer>();
        // The subquery drops every theme that has at least one Board row.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT themeid, type FROM Theme WHERE themeid NOT IN (SELECT themeid FROM Board) ORDER BY themeid", null);
        while (cursor.moveToNext()) {
            String tag = null;
            // Takes the first of p, t or f among the tags, or the last tag when none of them is
            // present. For example, "r,p" gives "p" and is left out unless the app is pro, while
            // "r" gives "r" and is kept. A null type becomes "", which gives the tag "" and is
            // kept.
            for (String str : (cursor.getString(1) == null ? "" : cursor.getString(1)).split(",")) {
                tag = str;
                if (str.equalsIgnoreCase("p") || str.equalsIgnoreCase("t") || str.equalsIgnoreCase("f")) break;
            }
            // The pro version lists locked purchase themes too.
            if (AppConfig.proVersion || !(tag.equalsIgnoreCase("p") || tag.equalsIgnoreCase("f"))) {
                ids.add(cursor.getInt(0));
            }
        }
        cursor.close();
        return ids;
    }

    /**
     * Percent of the theme's downloaded boards that are finished, 0 to 100.
     */
    public int getSolvedCount(int themeId) {
        int total = queryInt("SELECT COUNT(*) FROM Board WHERE themeid=?", "" + themeId);
        // Returns 0 when the theme has no boards, which also avoids dividing by zero.
        if (total == 0) return 0;
        // Uses integer percent; for example, 3 finished of 8 boards gives 300 / 8 = 37.
        return queryInt("SELECT COUNT(*) FROM PlayedGame WHERE themeid=? AND gamefinished=1", "" + themeId) * 100 / total;
    }

    /**
     * Percent of the theme's words found, 0 to 100.
     */
    public int getProgress(int themeId) {
        int percent = 0;
        Cursor cursor = getReadableDatabase().rawQuery("SELECT SUM(wordfoundcnt), SUM(numwordstofind) FROM WordsFound WHERE themeid=?", new String[]{"" + themeId});
        // The total must be above 0 before dividing. For example, 7 found of 20 gives 35, and the
        // result is capped at 100.
        if (cursor.moveToFirst() && cursor.getInt(1) > 0) percent = Math.min(100, cursor.getInt(0) * 100 / cursor.getInt(1));
        cursor.close();
        return percent;
    }

    // One board (SWRDBoardActivity)

    public String getThemeName(int themeId) {
        String name = queryString("SELECT name FROM Theme WHERE themeid=?", "" + themeId);
        // An unknown theme gives "" rather than null.
        return name == null ? "" : name;
    }

    /**
     * The theme's word type: 1 when the clues are scrambled.
     */
    public int getPuzzleMode(int themeId) {
        return queryInt("SELECT wordType FROM Theme WHERE themeid=?", "" + themeId);
    }

    /**
     * The theme's first unfinished board, else its first board; "" when none is downloaded.
     */
    public String getPuzzleId(int themeId) {
        // The LEFT JOIN gives a board with no PlayedGame row a NULL gamefinished, so it counts as
        // unfinished. For example, with boards 4, 5 and 6 where only 4 is finished, the result is
        // "5"; when all three are finished, the fallback query gives "4".
        String id = queryString("SELECT b.boardid FROM Board b LEFT JOIN PlayedGame p ON p.boardid=b.boardid WHERE b.themeid=? AND (p.gamefinished IS NULL OR p.gamefinished=0) ORDER BY b.boardid", "" + themeId);
        if (id == null) id = queryString("SELECT boardid FROM Board WHERE themeid=? ORDER BY boardid", "" + themeId);
        return id == null ? "" : id;
    }

    /**
     * title is the board JSON, hint the valid words JSON, word the found placements, row the
     * elapsed seconds, column the score, solved the finished flag and reversed the uploaded flag.
     */
    public GameSettings getSettings(int themeId, int boardId) {
        GameSettings settings = new GameSettings();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT board, word FROM Board WHERE boardid=?", new String[]{"" + boardId});
        // With no Board row, title and hint keep the GameSettings defaults.
        if (cursor.moveToFirst()) {
            settings.title = cursor.getString(0);
            settings.hint = cursor.getString(1);
        }
        cursor.close();
        cursor = getReadableDatabase().rawQuery("SELECT found, elapsed, score, gamefinished, uploaded FROM PlayedGame WHERE boardid=?", new String[]{"" + boardId});
        // With no PlayedGame row, the board is unplayed and the progress fields keep their
        // defaults.
        if (cursor.moveToFirst()) {
            // A NULL found list becomes "".
            settings.word = cursor.getString(0) == null ? "" : cursor.getString(0);
            settings.row = cursor.getInt(1);
            settings.column = cursor.getInt(2);
            settings.solved = cursor.getInt(3) == 1;
            settings.reversed = cursor.getInt(4) == 1;
        }
        cursor.close();
        settings.theme = getThemeName(themeId);
        return settings;
    }

    public boolean hasProgress(int themeId, String boardId) {
        return queryInt("SELECT COUNT(*) FROM PlayedGame WHERE boardid=? AND themeid=?", boardId, "" + themeId) > 0;
    }

    public void insertProgress(String boardId, int themeId, int score, String found, int elapsed, int finished, int uploaded) {
        ContentValues values = new ContentValues();
        // boardId must be numeric text, or parseInt throws NumberFormatException.
        values.put("boardid", Integer.parseInt(boardId));
        values.put("themeid", themeId);
        values.put("found", found);
        values.put("score", score);
        // elapsed is stored as text, which is why refreshProgress casts it.
        values.put("elapsed", "" + elapsed);
        values.put("gamefinished", finished);
        values.put("uploaded", uploaded);
        insertRow("PlayedGame", values);
    }

    /**
     * The ids of the theme's boards that have a saved game.
     */
    public ArrayList<String> getSavedSessions(int themeId) {
        ArrayList<String> ids = new ArrayList<String>();
        // Only boards with a PlayedGame row are listed, in board id order.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT boardid FROM PlayedGame WHERE themeid=? ORDER BY boardid", new String[]{"" + themeId});
        while (cursor.moveToNext()) ids.add(cursor.getString(0));
        cursor.close();
        return ids;
    }

    public void updateProgress(int boardId, int elapsed, String found, int score, int finished, int uploaded) {
        ContentValues values = new ContentValues();
        values.put("found", found);
        values.put("score", score);
        values.put("elapsed", "" + elapsed);
        values.put("gamefinished", finished);
        values.put("uploaded", uploaded);
        // Matches on boardid alone, so every PlayedGame row with that board id is updated.
        getWritableDatabase().update("PlayedGame", values, "boardid=?", new String[]{"" + boardId});
    }

    public int getFoundCount(int themeId, String boardId) {
        return queryInt("SELECT wordfoundcnt FROM WordsFound WHERE boardid=? AND themeid=?", boardId, "" + themeId);
    }

    public void setFoundCount(int themeId, String boardId, int count) {
        ContentValues values = new ContentValues();
        values.put("wordfoundcnt", count);
        // This is an update only, so a board with no WordsFound row is left unchanged.
        getWritableDatabase().update("WordsFound", values, "boardid=? AND themeid=?", new String[]{boardId, "" + themeId});
    }

    /**
     * A theme is started (UnlockTheme row) when its first word is found.
     */
    public boolean isLevelUnstarted(int themeId) {
        return queryInt("SELECT COUNT(*) FROM UnlockTheme WHERE themeid=?", "" + themeId) == 0;
    }

    public void markLevelStarted(int themeId) {
        ContentValues values = new ContentValues();
        values.put("themeid", themeId);
        // The start time is stored as epoch milliseconds in text, and the theme's wordType is
        // copied into mode.
        values.put("date", "" + System.currentTimeMillis());
        values.put("mode", getPuzzleMode(themeId));
        insertRow("UnlockTheme", values);
    }

    /**
     * The next theme, in theme id order, that has a downloaded board; 0 when there is none.
     */
    public int getNextBoardId(int themeId) {
        // For example, with boards in themes 3, 7 and 9 and a themeId of 7, the result is 9.
        return queryInt("SELECT MIN(themeid) FROM Board WHERE themeid>?", "" + themeId);
    }

    // Totals (DashboardActivity)

    public int getThemeScore() {
        // The totals below cover every theme in this language's database.
        return queryInt("SELECT SUM(score) FROM PlayedGame");
    }

    public int getCompletedCount() {
        return queryInt("SELECT COUNT(*) FROM PlayedGame WHERE gamefinished=1");
    }

    public int getFoundWordCount() {
        return queryInt("SELECT SUM(wordfoundcnt) FROM WordsFound");
    }

    public int getPuzzleCount() {
        return queryInt("SELECT COUNT(*) FROM Board");
    }

    /**
     * Played games (some score) that were not uploaded.
     */
    public int getUnsyncedCount() {
        return queryInt("SELECT COUNT(*) FROM PlayedGame WHERE uploaded=0 AND score>0");
    }
}
