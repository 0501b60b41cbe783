/*
 * SQLite store of the English puzzles, reached through DatabaseHelper. Imports fill themes, levels
 * and games in that order. The board saves each game's score row, and the theme counters are kept
 * beside them. loadThemes and markThemeOpened rebuild ApplicationStorage's shared theme list from
 * the tables. Each score row carries a synced flag: every local save sets it to 0, prepareSync
 * sets it to 1, and scores taken from the server are written with 1.
 */
package app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garnera.support.ApplicationStorage;
import com.garnera.wordsearchgame.WordSearchBaseActivity;

import app.board.Theme;
import app.board.WordPathBoard;
import app.core.AppConfig;
import app.core.board.BoardData;
import app.database.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Vector;

/**
 * Store of the English puzzles: themes, levels, games, their scores and the words found per
 * theme. It also fills the in-memory theme list (ApplicationStorage.getPuzzleGroups) that the
 * theme list, the level screen and the board read.
 *
 * A game's found column holds one four-letter path code per word ("XXYY" while not found), in
 * the order of its word list.
 */
public class StorageTask {
    /**
     * Log tag for the row counts.
     */
    private static final String TAG = "StorageTask";
    private static final String NOT_FOUND = "XXYY";

    /**
     * Public so callers can reach the open database helper; db() asks it for the database on every
     * query.
     */
    public DatabaseHelper databaseHelper;
    public Settings settings = new Settings();
    private ApplicationStorage appStorage;

    /**
     * State of the store read when it opens.
     */
    public static class Settings {
        /** True while no theme is stored, so the bundled puzzles must be loaded. */
        public boolean bundledDataPending = false;
    }

    public StorageTask(WordSearchBaseActivity activity) {
        appStorage = activity.appStorage;
        databaseHelper = new DatabaseHelper(activity.getApplicationContext());
        // No theme row at all means the bundled puzzles have not been imported yet.
        settings.bundledDataPending = count("SELECT COUNT(*) FROM theme_details", null) == 0;
    }

    private SQLiteDatabase db() {
        return databaseHelper.getDatabase();
    }

    private int count(String sql, String[] args) {
        return DatabaseHelper.firstInt(db(), sql, args);
    }

    /**
     * Turns each value into its String.valueOf text for binding as a query argument.
     */
    private static String[] args(Object... values) {
        String[] a = new String[values.length];
        for (int i = 0; i < values.length; i++)
            a[i] = String.valueOf(values[i]);
        return a;
    }

    /**
     * Number of comma-separated words. Example: "CAT,DOG,OWL" gives 3; trailing empty entries are
     * dropped by split.
     */
    private static int wordCount(String words) {
        return words == null || words.length() == 0 ? 0 : words.split(",").length;
    }

    /**
     * Counts non-empty codes other than the placeholder. Example: "0102,XXYY,0304" gives 2.
     */
    private static int foundCount(String found) {
        int n = 0;
        if (found != null && found.length() > 0) {
            for (String code : found.split(",")) {
                if (code.length() > 0 && !code.equalsIgnoreCase(NOT_FOUND))
                    n++;
            }
        }
        return n;
    }

    public void close() {
        databaseHelper.close();
    }

    // ---- import (bundled data and downloads) ----

    public void insertTheme(int themeId, String name) {
        ContentValues values = new ContentValues();
        values.put("tid", themeId);
        values.put("name", name);
        // Storing any theme means the bundled import is no longer pending.
        db().insertWithOnConflict("theme_details", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        settings.bundledDataPending = false;
    }

    public void insertThemeProgress(int themeId) {
        ContentValues values = new ContentValues();
        values.put("tid", themeId);
        values.put("found", 0);
        // IGNORE keeps an existing counter, so re-importing a theme does not reset its found
        // words.
        db().insertWithOnConflict("theme_progress", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void insertLevel(int levelId, int themeId, int order, String name, int locked) {
        ContentValues values = new ContentValues();
        values.put("pid", levelId);
        values.put("tid", themeId);
        values.put("lorder", order);
        values.put("name", name);
        values.put("locked", locked);
        db().insertWithOnConflict("level_details", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void insertGame(int levelId, int gameId, String board, String words) {
        // The theme id is read from the level row, so a game's level must be stored first; with no
        // such level, tid is stored as NULL.
        db().execSQL("INSERT OR REPLACE INTO game_details(gid,pid,tid,board,valword) "
                + "VALUES(?,?,(SELECT tid FROM level_details WHERE pid=?),?,?)",
                new Object[]{gameId, levelId, levelId, board, words});
    }

    public void insertGameScore(int gameId, int elapsed, String found, int score, int solved, int finished) {
        putGameScore(gameId, elapsed, found, score, solved, finished, 0);
    }

    /** Writes the score row of a game; synced is 1 for a score that the server already holds. */
    private void putGameScore(int gameId, int elapsed, String found, int score, int solved, int finished, int synced) {
        ContentValues values = new ContentValues();
        values.put("gid", gameId);
        values.put("elapsed", elapsed);
        values.put("found", found);
        values.put("score", score);
        values.put("solved", solved);
        values.put("finished", finished);
        values.put("synced", synced);
        // REPLACE rewrites the whole row, so every local save through insertGameScore sets synced
        // back to 0.
        db().insertWithOnConflict("game_score", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Ids of the stored themes, as strings, in ascending order.
     */
    public Vector<String> getThemeIds() {
        Vector<String> ids = new Vector<String>();
        Cursor c = db().rawQuery("SELECT tid FROM theme_details ORDER BY tid", null);
        try {
            while (c.moveToNext())
                ids.add(String.valueOf(c.getInt(0)));
        } finally {
            c.close();
        }
        return ids;
    }

    /**
     * Highest value of column in table (0 when empty), or -1 when it cannot be read.
     */
    public int getMaxId(String column, String table) {
        try {
            // column and table are placed into the SQL text as given, so they must be valid
            // identifiers.
            return count("SELECT MAX(" + column + ") FROM " + table, null);
        } catch (Exception e) {
            WordSearchBaseActivity.logException(e);
            return -1;
        }
    }

    public void removeThemeEntries(String themeId) {
        db().delete("theme_details", "tid=?", new String[]{themeId});
    }

    public void removeThemeLevels(String themeId) {
        db().delete("level_details", "tid=?", new String[]{themeId});
    }

    public void removeThemeGames(String themeId) {
        // Scores are found through game_details, so they are deleted before the game rows that
        // identify them.
        db().execSQL("DELETE FROM game_score WHERE gid IN (SELECT gid FROM game_details WHERE tid=?)", new Object[]{themeId});
        db().delete("game_details", "tid=?", new String[]{themeId});
    }

    public void removeThemeProgress(String themeId) {
        db().delete("theme_progress", "tid=?", new String[]{themeId});
    }

    /**
     * Logs the row count of every table (debug builds).
     */
    public void dumpDatabase() {
        // Tables whose row counts are logged.
        String[] tables = {"theme_details", "theme_progress", "level_details", "game_details", "game_score"};
        for (String table : tables)
            Log.d(TAG, table + ": " + count("SELECT COUNT(*) FROM " + table, null) + " rows");
    }

    // ---- the in-memory theme list ----

    /**
     * Replaces the puzzle groups of ApplicationStorage with the stored themes, each with its
     * levels and their games.
     */
    public void loadThemes() {
        // The shared Vector is kept and refilled below, so screens holding it see the new themes.
        Vector<Theme> groups = appStorage.getPuzzleGroups();
        Vector<Theme> loaded = new Vector<Theme>();
        Cursor c = db().rawQuery("SELECT tid,name FROM theme_details ORDER BY tid", null);
        try {
            while (c.moveToNext()) {
                // The percent comes from the theme's counter against its total words; levels and
                // games are loaded next.
                Theme theme = new Theme(c.getInt(0), c.getString(1), getPercent(c.getInt(0)));
                loadLevels(theme);
                loaded.add(theme);
            }
        } finally {
            c.close();
        }
        // Cleared only after every theme has loaded, so a failing query leaves the old list in
        // place.
        groups.removeAllElements();
        groups.addAll(loaded);
    }

    /**
     * Reloads the levels and games of the theme shown at index of the theme list, so it shows
     * what was played since the list was loaded.
     */
    public void markThemeOpened(int themeId, int index) {
        // index must be within the list; a theme at that index with another id is left as it is.
        Theme theme = appStorage.getPuzzleGroups().get(index);
        if (theme.id == themeId) {
            theme.percent = getPercent(themeId);
            loadLevels(theme);
        }
    }

    private void loadLevels(Theme theme) {
        Vector<Theme.Level> levels = new Vector<Theme.Level>();
        Vector<Integer> levelIds = new Vector<Integer>();
        // Levels are taken in lorder order; levelIds is kept parallel to levels by index for the
        // game queries.
        Cursor c = db().rawQuery("SELECT pid,name,locked FROM level_details WHERE tid=? ORDER BY lorder", args(theme.id));
        try {
            while (c.moveToNext()) {
                // A level shows as locked only when it is stored locked and the level unlock has
                // not been bought.
                levelIds.add(c.getInt(0));
                // The bought level unlock (wordsearch_unlock_levels) opens every level.
                levels.add(new Theme.Level(c.getString(1), c.getInt(2) != 0 && !AppConfig.levelPurchased));
            }
        } finally {
            c.close();
        }
        // Solved share across the theme's games, computed once for the theme.
        theme.solvedPercent = getSolvedPercent(theme.id);
        for (int i = 0; i < levels.size(); i++) {
            Theme.Level level = levels.get(i);
            Vector<WordPathBoard> puzzles = new Vector<WordPathBoard>();
            // LEFT JOIN keeps games that have no score row yet; ordered by game id.
            c = db().rawQuery("SELECT g.gid,s.elapsed,s.score,s.solved,s.finished FROM game_details g "
                    + "LEFT JOIN game_score s ON g.gid=s.gid WHERE g.pid=? ORDER BY g.gid", args(levelIds.get(i)));
            try {
                while (c.moveToNext()) {
                    // Arguments are game id, score and solved flag.
                    WordPathBoard puzzle = new WordPathBoard(c.getInt(0), c.getInt(2), c.getInt(3) != 0);
                    puzzle.elapsedSeconds = c.getInt(1);
                    puzzle.finished = c.getInt(4) != 0;
                    puzzles.add(puzzle);
                }
            } finally {
                c.close();
            }
            level.puzzles = puzzles.toArray(new WordPathBoard[0]);
        }
        theme.levels = levels.toArray(new Theme.Level[0]);
    }

    /**
     * Share of a theme's games solved (all words found, here or on the server), 0-100; a theme at
     * 100 is complete.
     */
    public int getSolvedPercent(int themeId) {
        int games = count("SELECT COUNT(*) FROM game_details WHERE tid=?", args(themeId));
        int finished = count("SELECT COUNT(*) FROM game_details g JOIN game_score s ON g.gid=s.gid "
                + "WHERE g.tid=? AND s.solved=1", args(themeId));
        // Integer division: 2 of 3 solved gives 66, so 100 means every game is solved. A theme
        // with no games gives 0.
        return games == 0 ? 0 : finished * 100 / games;
    }

    /**
     * Sets the lock of the level at position order (0-3) of a theme; 0 unlocks it.
     */
    public void setLevelLock(int themeId, int order, int locked) {
        ContentValues values = new ContentValues();
        values.put("locked", locked);
        // Matches by theme and position, not by level id.
        db().update("level_details", values, "tid=? AND lorder=?", args(themeId, order));
    }

    // ---- one board ----

    public BoardData loadBoardData(int gameId) {
        BoardData data = new BoardData();
        // The LEFT JOIN loads a game that has never been saved with just its letters and words.
        Cursor c = db().rawQuery("SELECT g.board,g.valword,s.found,s.elapsed,s.score,s.solved,s.finished FROM game_details g "
                + "LEFT JOIN game_score s ON g.gid=s.gid WHERE g.gid=?", args(gameId));
        try {
            if (c.moveToFirst()) {
                data.letters = c.getString(0);
                data.wordList = c.getString(1);
                // A missing score row gives "" for the found codes.
                data.foundPaths = c.isNull(2) ? "" : c.getString(2);
                data.elapsedSeconds = c.getInt(3);
                data.points = c.getInt(4);
                data.solved = c.getInt(5) != 0;
                data.finished = c.getInt(6) != 0;
            }
        } finally {
            c.close();
        }
        return data;
    }

    /**
     * Saves a board: seconds played, the found path codes, points, solved and finished flags.
     */
    public void saveBoardState(int gameId, int elapsed, String found, int score, int solved, int finished) {
        // The score row is fully replaced, which also marks it as not yet synced.
        insertGameScore(gameId, elapsed, found, score, solved, finished);
    }

    /**
     * Clears the saved state of one game of a theme, and takes its found words off the theme.
     */
    public void resetBoard(int themeId, int gameId) {
        // The codes are read before the row is cleared, so their count can be taken off the theme
        // counter.
        Cursor c = db().rawQuery("SELECT found FROM game_score WHERE gid=?", args(gameId));
        int found = 0;
        try {
            if (c.moveToFirst())
                found = foundCount(c.getString(0));
        } finally {
            c.close();
        }
        insertGameScore(gameId, 0, "", 0, 0, 0);
        // Example: theme counter 12 and game codes "0102,XXYY,0304" give 12 - 2 = 10. Clamped at
        // 0.
        saveThemeProgress(themeId, Math.max(0, getThemeProgress(themeId) - found));
    }

    /**
     * Clears the progress of every theme: scores, found words and unlocked levels.
     */
    public void resetThemes() {
        SQLiteDatabase db = db();
        // Also clears synced, so nothing counts as sent until the next sync.
        db.execSQL("UPDATE game_score SET elapsed=0,found='',score=0,solved=0,finished=0,synced=0");
        db.execSQL("UPDATE theme_progress SET found=0");
        // Only the first level of each theme stays open.
        db.execSQL("UPDATE level_details SET locked=CASE WHEN lorder=0 THEN 0 ELSE 1 END");
    }

    // ---- progress and totals ----

    public void saveThemeProgress(int themeId, int found) {
        ContentValues values = new ContentValues();
        values.put("tid", themeId);
        values.put("found", found);
        // REPLACE creates the counter row when it is missing.
        db().insertWithOnConflict("theme_progress", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Words found so far in all games of a theme.
     */
    public int getThemeProgress(int themeId) {
        // Reads the stored counter, not a recount of the codes; refreshProgress rebuilds it.
        return count("SELECT found FROM theme_progress WHERE tid=?", args(themeId));
    }

    /**
     * Share of a theme's words found, 0-100.
     */
    public int getPercent(int themeId) {
        // The total is the sum of the word lists of all the theme's games.
        int total = 0;
        Cursor c = db().rawQuery("SELECT valword FROM game_details WHERE tid=?", args(themeId));
        try {
            while (c.moveToNext())
                total += wordCount(c.getString(0));
        } finally {
            c.close();
        }
        // Example: three games of 5 words each give 15; a counter of 6 gives 40. Capped at 100.
        return total == 0 ? 0 : Math.min(100, getThemeProgress(themeId) * 100 / total);
    }

    /**
     * Recounts the words found per theme from the saved games.
     */
    public void refreshProgress() {
        // The inner join skips games without a score row; their theme gets no codes from them.
        Cursor c = db().rawQuery("SELECT g.tid,s.found FROM game_details g JOIN game_score s ON g.gid=s.gid", null);
        java.util.HashMap<Integer, Integer> found = new java.util.HashMap<Integer, Integer>();
        try {
            while (c.moveToNext()) {
                Integer n = found.get(c.getInt(0));
                found.put(c.getInt(0), (n == null ? 0 : n) + foundCount(c.getString(1)));
            }
        } finally {
            c.close();
        }
        // Every stored theme is written, with 0 when none of its games has codes. Sums for ids
        // missing from theme_details are dropped.
        for (String id : getThemeIds()) {
            Integer n = found.get(Integer.parseInt(id));
            saveThemeProgress(Integer.parseInt(id), n == null ? 0 : n);
        }
    }

    /**
     * Sum of the points of all English games.
     */
    public int getTotalScore() {
        return count("SELECT SUM(score) FROM game_score", null);
    }

    /** Games solved: the board sets solved when every word is found; synced server scores carry it too. */
    public int getCompletedCount() {
        return count("SELECT COUNT(*) FROM game_score WHERE solved=1", null);
    }

    public int getPuzzleCount() {
        return count("SELECT COUNT(*) FROM game_details", null);
    }

    public int getFoundWordCount() {
        // Sums the per-theme counters, not the path codes themselves.
        return count("SELECT SUM(found) FROM theme_progress", null);
    }

    /**
     * Best points of one game in the level at position order of a theme.
     */
    public int getBestScore(int themeId, int order) {
        // Joins score to game to level, so only games of the level at that position in that theme
        // count.
        return count("SELECT MAX(s.score) FROM game_score s JOIN game_details g ON s.gid=g.gid "
                + "JOIN level_details l ON g.pid=l.pid WHERE l.tid=? AND l.lorder=?", args(themeId, order));
    }

    /**
     * True when every game of the theme is solved.
     */
    public boolean isThemeCompleted(int themeId) {
        return getSolvedPercent(themeId) == 100;
    }

    public boolean hasCompletedTheme() {
        // Stops at the first completed theme.
        for (String id : getThemeIds()) {
            if (isThemeCompleted(Integer.parseInt(id)))
                return true;
        }
        return false;
    }

    // ---- score sync with the server ----

    /**
     * Games played since the last sync.
     */
    public int getUnsyncedCount() {
        // Counts only played rows still at synced 0, which is the state every local save leaves.
        return count("SELECT COUNT(*) FROM game_score WHERE synced=0 AND (elapsed>0 OR score>0)", null);
    }

    /**
     * Marks the games played so far as sent; getPlayedGames then lists them.
     */
    public void prepareSync() {
        // After this, getUnsyncedCount is 0 until the next local save.
        db().execSQL("UPDATE game_score SET synced=1 WHERE elapsed>0 OR score>0");
    }

    /**
     * Every played game as {"gid","score","elapsed","found"}, the form the server takes.
     */
    public JSONArray getPlayedGames() {
        JSONArray games = new JSONArray();
        // Lists every played game whatever its synced flag, not only the ones saved since the last
        // sync.
        Cursor c = db().rawQuery("SELECT gid,score,elapsed,found FROM game_score WHERE elapsed>0 OR score>0", null);
        try {
            while (c.moveToNext()) {
                JSONObject game = new JSONObject();
                // Numbers are sent as strings.
                game.put("gid", "" + c.getInt(0));
                game.put("score", "" + c.getInt(1));
                game.put("elapsed", "" + c.getInt(2));
                game.put("found", c.isNull(3) ? "" : c.getString(3));
                games.put(game);
            }
        } catch (Exception e) {
            // A failure is logged, and the games added before it are still returned.
            WordSearchBaseActivity.logException(e);
        } finally {
            c.close();
        }
        return games;
    }

    /**
     * Saves a score the server holds for a game of a theme.
     */
    public void saveGameScore(int gameId, int score, String found, int themeId, int elapsed, int solved, int finished) {
        // Replaces any local row for the game with the server's values, marked as synced.
        putGameScore(gameId, elapsed, found, score, solved, finished, 1);
    }
}
