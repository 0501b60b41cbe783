/*
 * Story-mode SQLite store with four tables: catalogue themes, their type badges, downloaded games
 * and per-game progress. Downloads call addTheme, saveStoryGame and saveStoryProgress; the board
 * then reads getGameRecord and writes saveGame. loadStories recomputes each story's totals and
 * copies them into ApplicationStorage's shared story list and type cache. Progress is kept two
 * ways: found path codes, which drive percentages, and a separate wordsfound counter, which
 * hasProgress and resetPuzzle use.
 */
package app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garnera.support.ApplicationStorage;
import com.garnera.wordsearchgame.WordSearchBaseActivity;

import app.board.GameRecord;
import app.board.LocationInfo;
import app.board.StoryInfo;

import java.util.ArrayList;
import java.util.Vector;

import app.database.DatabaseHelper;

/**
 * Store of the story mode: the story catalogue (themes, their types and expiry), the games of
 * each downloaded story and the progress of each game. It fills the story list of
 * ApplicationStorage (getThemes).
 *
 * A game's found column holds one four-letter path code per word ("XXYY" while not found).
 */
public class PostLoadTask extends SQLiteOpenHelper {
    /**
     * File name of the story database, separate from the English puzzle database.
     */
    public static final String DATABASE_NAME = "stories.db";
    /**
     * Raising this runs onUpgrade, which drops and recreates every table.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Placeholder path code of a word not found yet, compared without regard to case.
     */
    private static final String NOT_FOUND = "XXYY";

    /**
     * Shared in-memory store whose story list and type cache loadStories replaces or extends.
     */
    private ApplicationStorage appStorage;

    /**
     * Opens through the application context and keeps the activity's ApplicationStorage, so later
     * loads update the lists that screens read.
     */
    public PostLoadTask(WordSearchBaseActivity activity) {
        super(activity.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        appStorage = activity.appStorage;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // expat holds an expiry as text Unix seconds; null or empty means the story never expires.
        db.execSQL("CREATE TABLE story_theme(tid INTEGER PRIMARY KEY NOT NULL,name VARCHAR,icon TEXT,type VARCHAR,expat VARCHAR)");
        db.execSQL("CREATE TABLE story_type(type VARCHAR PRIMARY KEY NOT NULL,img TEXT,descp TEXT)");
        db.execSQL("CREATE TABLE story_game(gid INTEGER PRIMARY KEY NOT NULL,tid INTEGER,board TEXT,para TEXT,hints TEXT,words TEXT)");
        // One progress row per game. found holds the comma-separated path codes; wordcount is the
        // game's word total used for percentages.
        db.execSQL("CREATE TABLE story_progress(gid INTEGER PRIMARY KEY NOT NULL,tid INTEGER,wordcount INTEGER DEFAULT 0,"
                + "wordsfound INTEGER DEFAULT 0,elapsed INTEGER DEFAULT 0,found TEXT,score INTEGER DEFAULT 0,"
                + "solved INTEGER DEFAULT 0,finished INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every stored story, game and progress row is lost on any version change.
        db.execSQL("DROP TABLE IF EXISTS story_theme");
        db.execSQL("DROP TABLE IF EXISTS story_type");
        db.execSQL("DROP TABLE IF EXISTS story_game");
        db.execSQL("DROP TABLE IF EXISTS story_progress");
        onCreate(db);
    }

    public void release() {
        close();
    }

    /**
     * Returns the first column of the first row as an int; each call gets the writable database
     * from the helper.
     */
    private int count(String sql, String... args) {
        return DatabaseHelper.firstInt(getWritableDatabase(), sql, args);
    }

    private String text(String sql, String... args) {
        String value = DatabaseHelper.firstString(getWritableDatabase(), sql, args);
        // Maps a missing value to "", so callers test length instead of null.
        return value == null ? "" : value;
    }

    /**
     * Counts codes that are non-empty and not the placeholder. Example: "0102,XXYY,,0304" gives 2.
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

    // ---- catalogue ----

    public void addTheme(int themeId, String name, String icon, String types) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("icon", icon);
        values.put("type", types);
        // Tries an update first and inserts only when no row changed. This way an existing theme
        // keeps its expat, which a replace would have cleared.
        if (db.update("story_theme", values, "tid=?", new String[]{"" + themeId}) == 0) {
            values.put("tid", themeId);
            db.insert("story_theme", null, values);
        }
    }

    /**
     * Sets when a timed story expires, in Unix seconds.
     */
    public void setExpansion(int themeId, String expiresAt) {
        ContentValues values = new ContentValues();
        values.put("expat", expiresAt);
        // Only updates an existing row, so the theme must be added before its expiry is set;
        // otherwise nothing is stored.
        getWritableDatabase().update("story_theme", values, "tid=?", new String[]{"" + themeId});
    }

    public String getExpiry(int themeId) {
        return text("SELECT expat FROM story_theme WHERE tid=?", "" + themeId);
    }

    public String getThemeName(int themeId) {
        return text("SELECT name FROM story_theme WHERE tid=?", "" + themeId);
    }

    public void clearThemeTypes() {
        getWritableDatabase().delete("story_type", null, null);
    }

    public void addThemeType(String type, String img, String descp) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("img", img);
        values.put("descp", descp);
        // A type read again replaces its old badge and description.
        getWritableDatabase().insertWithOnConflict("story_type", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Number of stories whose expiry time has passed at nowSeconds.
     */
    public int countExpired(long nowSeconds) {
        // Rows with null or empty expat are left out of the count.
        return count("SELECT COUNT(*) FROM story_theme WHERE expat IS NOT NULL AND expat<>'' AND CAST(expat AS INTEGER)<?",
                "" + nowSeconds);
    }

    /**
     * Removes the expired stories with their games and progress.
     */
    public void deleteExpired() {
        SQLiteDatabase db = getWritableDatabase();
        // Computed once, so all three deletes use the same cutoff.
        String now = "" + (System.currentTimeMillis() / 1000);
        String expired = "SELECT tid FROM story_theme WHERE expat IS NOT NULL AND expat<>'' AND CAST(expat AS INTEGER)<?";
        // Progress and games are deleted before themes, because each delete finds its targets
        // through story_theme. Deleting the theme rows first would leave the other two with
        // nothing to match.
        db.execSQL("DELETE FROM story_progress WHERE tid IN (" + expired + ")", new Object[]{now});
        db.execSQL("DELETE FROM story_game WHERE tid IN (" + expired + ")", new Object[]{now});
        db.execSQL("DELETE FROM story_theme WHERE tid IN (" + expired + ")", new Object[]{now});
    }

    /**
     * Fills the story list of ApplicationStorage from the catalogue.
     */
    public void loadStories() {
        Vector<StoryInfo> stories = new Vector<StoryInfo>();
        // Newest story first, by descending id.
        Cursor c = getWritableDatabase().rawQuery("SELECT tid,name,icon,type FROM story_theme ORDER BY tid DESC", null);
        try {
            while (c.moveToNext()) {
                // A null type is read as "r".
                StoryInfo story = new StoryInfo(c.getInt(0), c.getString(1), c.getString(2), c.isNull(3) ? "r" : c.getString(3));
                stories.add(story);
            }
        } finally {
            c.close();
        }
        // The counts run after the catalogue cursor is closed, since each issues its own query.
        for (StoryInfo story : stories) {
            story.downloaded = count("SELECT COUNT(*) FROM story_game WHERE tid=?", "" + story.id) > 0;
            story.progress = getStoryProgress(story.id);
            story.solvedCount = getStorySolvedCount(story.id);
            // Fastest elapsed time among the story's solved games.
            story.bestTime = count("SELECT MIN(elapsed) FROM story_progress WHERE tid=? AND solved=1", "" + story.id);
        }
        Vector<StoryInfo> list = appStorage.getThemes();
        // Clears and refills the same Vector in place, so any screen holding it sees the new list.
        list.removeAllElements();
        list.addAll(stories);
        // The story types (premium, timed, ...) with their badge image, read by the story list.
        Cursor t = getWritableDatabase().rawQuery("SELECT type,img,descp FROM story_type", null);
        try {
            while (t.moveToNext())
                appStorage.getCachedData().put(t.getString(0), new LocationInfo(t.getString(1), t.getString(2)));
        } finally {
            t.close();
        }
    }

    // ---- games of a story ----

    public void saveStoryGame(int gameId, int themeId, String board, String para, String hints, String words) {
        ContentValues values = new ContentValues();
        values.put("gid", gameId);
        values.put("tid", themeId);
        values.put("board", board);
        values.put("para", para);
        values.put("hints", hints);
        values.put("words", words);
        // Re-downloading a game overwrites its board, text, hints and words; its progress row is
        // untouched.
        getWritableDatabase().insertWithOnConflict("story_game", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Creates the progress row of a downloaded game; a game already played keeps its progress.
     */
    public void saveStoryProgress(int gameId, int themeId, int wordCount, int wordsFound) {
        ContentValues values = new ContentValues();
        values.put("gid", gameId);
        values.put("tid", themeId);
        values.put("wordcount", wordCount);
        values.put("wordsfound", wordsFound);
        // An empty found string counts as zero words in the percentages.
        values.put("found", "");
        // With IGNORE, an existing row and its codes, score and flags are kept when a game is
        // downloaded again.
        getWritableDatabase().insertWithOnConflict("story_progress", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Game ids of a story, in play order.
     */
    public ArrayList<String> getPuzzleIds(int themeId) {
        ArrayList<String> ids = new ArrayList<String>();
        // Ids come back as strings ordered by numeric gid.
        Cursor c = getWritableDatabase().rawQuery("SELECT gid FROM story_game WHERE tid=? ORDER BY gid", new String[]{"" + themeId});
        try {
            while (c.moveToNext())
                ids.add("" + c.getInt(0));
        } finally {
            c.close();
        }
        return ids;
    }

    /**
     * The first game of a story not solved yet (the story board marks a game done by its solved flag), else its first game; "" when it has none.
     */
    public String getFirstPuzzleId(int themeId) {
        // The LEFT JOIN makes a game with no progress row count as unsolved. Example: games 5, 6,
        // 7 with only 5 solved give "6"; with all solved, the fallback below gives "5".
        String id = text("SELECT g.gid FROM story_game g LEFT JOIN story_progress p ON g.gid=p.gid "
                + "WHERE g.tid=? AND IFNULL(p.solved,0)=0 ORDER BY g.gid", "" + themeId);
        if (id.length() == 0)
            id = text("SELECT gid FROM story_game WHERE tid=? ORDER BY gid", "" + themeId);
        return id;
    }

    public GameRecord getGameRecord(int themeId, int gameId) {
        GameRecord record = new GameRecord();
        // The LEFT JOIN lets a game with no progress row load with its board and text.
        Cursor c = getWritableDatabase().rawQuery("SELECT g.board,g.para,g.hints,g.words,p.found,p.score,p.elapsed,p.solved,p.finished "
                + "FROM story_game g LEFT JOIN story_progress p ON g.gid=p.gid WHERE g.tid=? AND g.gid=?",
                new String[]{"" + themeId, "" + gameId});
        try {
            // When no game matches, the record is returned exactly as constructed.
            if (c.moveToFirst()) {
                record.id = "" + gameId;
                record.themeId = "" + themeId;
                record.board = c.getString(0);
                record.storyText = c.getString(1);
                record.hiddenWords = c.getString(2);
                record.valWord = c.getString(3);
                // A missing progress row gives "" for the found codes.
                record.foundWords = c.isNull(4) ? "" : c.getString(4);
                record.score = c.getInt(5);
                record.elapsed = c.getInt(6);
                record.won = c.getInt(7) != 0;
                record.finished = c.getInt(8) != 0;
            }
        } finally {
            c.close();
        }
        return record;
    }

    public boolean hasRecord(int themeId, String gameId) {
        // gameId is bound as text; the query filters by both theme and game.
        return count("SELECT COUNT(*) FROM story_progress WHERE tid=? AND gid=?", "" + themeId, gameId) > 0;
    }

    public void insertRecord(String gameId, int themeId, int elapsed, String found, int score, int solved, int finished) {
        ContentValues values = new ContentValues();
        values.put("gid", gameId);
        values.put("tid", themeId);
        values.put("elapsed", elapsed);
        values.put("found", found);
        values.put("score", score);
        values.put("solved", solved);
        values.put("finished", finished);
        // IGNORE leaves an existing progress row unchanged, so this only creates missing rows.
        getWritableDatabase().insertWithOnConflict("story_progress", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Saves a game: seconds played, the found path codes, points, solved and finished flags.
     */
    public void saveGame(int gameId, int elapsed, String found, int score, int solved, int finished) {
        ContentValues values = new ContentValues();
        values.put("elapsed", elapsed);
        values.put("found", found);
        values.put("score", score);
        values.put("solved", solved);
        values.put("finished", finished);
        // Only an existing row is updated, so saveStoryProgress or insertRecord must have created
        // it. wordsfound is not touched here.
        getWritableDatabase().update("story_progress", values, "gid=?", new String[]{"" + gameId});
    }

    public int getWordState(int themeId, String gameId) {
        // Reads the separate word counter, not the found path codes.
        return count("SELECT wordsfound FROM story_progress WHERE tid=? AND gid=?", "" + themeId, gameId);
    }

    public void updateWordState(int themeId, String gameId, int count) {
        ContentValues values = new ContentValues();
        values.put("wordsfound", count);
        // Changes only this counter; the percentages keep counting the path codes.
        getWritableDatabase().update("story_progress", values, "tid=? AND gid=?", new String[]{"" + themeId, gameId});
    }

    /**
     * True when any game of the story has words counted.
     */
    public boolean hasProgress(int themeId) {
        // Based on the wordsfound counter alone, so a game with codes but a zero counter does not
        // count.
        return count("SELECT COUNT(*) FROM story_progress WHERE tid=? AND wordsfound>0", "" + themeId) > 0;
    }

    /**
     * Clears the word counts of every game of a story.
     */
    public void resetPuzzle(int themeId) {
        ContentValues values = new ContentValues();
        values.put("wordsfound", 0);
        // Only the counters are cleared. Found codes, scores and solved flags stay, so
        // getStoryProgress and getStorySolvedCount are unchanged.
        getWritableDatabase().update("story_progress", values, "tid=?", new String[]{"" + themeId});
    }

    // ---- progress and totals ----

    /**
     * Share of a story's games finished, 0-100; a story at 100 is complete.
     */
    public int getStorySolvedCount(int themeId) {
        int games = count("SELECT COUNT(*) FROM story_game WHERE tid=?", "" + themeId);
        int finished = count("SELECT COUNT(*) FROM story_progress WHERE tid=? AND solved=1", "" + themeId);
        // Integer division rounds down: 1 of 3 games solved gives 33, so 100 needs every game
        // solved. A story with no games gives 0.
        return games == 0 ? 0 : finished * 100 / games;
    }

    /**
     * Share of a story's words found, 0-100.
     */
    public int getStoryProgress(int themeId) {
        // The total comes from each row's wordcount; the found side comes from the path codes.
        int total = count("SELECT SUM(wordcount) FROM story_progress WHERE tid=?", "" + themeId);
        int found = 0;
        Cursor c = getWritableDatabase().rawQuery("SELECT found FROM story_progress WHERE tid=?", new String[]{"" + themeId});
        try {
            while (c.moveToNext())
                found += foundCount(c.getString(0));
        } finally {
            c.close();
        }
        // Example: two games of 10 words with 5 codes found give 5 * 100 / 20 = 25. Capped at 100
        // in case the codes outnumber the total.
        return total == 0 ? 0 : Math.min(100, found * 100 / total);
    }

    /**
     * Finished story games out of all downloaded ones, as "finished/total".
     */
    public String getStoryProgress() {
        // Example: 3 solved of 20 downloaded games gives "3/20".
        return getCompletedCount() + "/" + count("SELECT COUNT(*) FROM story_game");
    }

    public int getStoryScore() {
        // Sum of points over every story game.
        return count("SELECT SUM(score) FROM story_progress");
    }

    public int getCompletedCount() {
        // Counts solved games across all stories.
        return count("SELECT COUNT(*) FROM story_progress WHERE solved=1");
    }

    public int getFoundWordCount() {
        // Adds up the found path codes of every stored game.
        int found = 0;
        Cursor c = getWritableDatabase().rawQuery("SELECT found FROM story_progress", null);
        try {
            while (c.moveToNext())
                found += foundCount(c.getString(0));
        } finally {
            c.close();
        }
        return found;
    }
}
