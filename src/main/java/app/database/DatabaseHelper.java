/*
 * Creates and opens the SQLite file of the puzzle data at schema version 1, and shares one
 * writable handle through open and getDatabase. onCreate builds the five tables. onUpgrade drops
 * them all and builds them again, so any version change discards every stored row. The two static
 * helpers read one value from a query and close their cursor themselves.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SQLite file of the English puzzles: themes, their four levels, the games of each level,
 * the score row of each game and the words found per theme.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "wordsearch.db";
    private static final int DATABASE_VERSION = 1;

    private SQLiteDatabase database = null;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE theme_details(tid INTEGER PRIMARY KEY NOT NULL,name VARCHAR)");
        db.execSQL("CREATE TABLE theme_progress(tid INTEGER PRIMARY KEY NOT NULL,found INTEGER DEFAULT 0)");
        // Each level row points to its theme through tid, and lorder gives its position among that
        // theme's levels.
        db.execSQL("CREATE TABLE level_details(pid INTEGER PRIMARY KEY NOT NULL,tid INTEGER,lorder INTEGER,name VARCHAR,locked INTEGER)");
        db.execSQL("CREATE TABLE game_details(gid INTEGER PRIMARY KEY NOT NULL,pid INTEGER,tid INTEGER,board TEXT,valword TEXT)");
        // One score row per game, keyed like game_details by gid. The counters default to 0, so a
        // row inserted with only gid starts unplayed and unsynced.
        db.execSQL("CREATE TABLE game_score(gid INTEGER PRIMARY KEY NOT NULL,elapsed INTEGER DEFAULT 0,found TEXT,score INTEGER DEFAULT 0,"
                + "solved INTEGER DEFAULT 0,finished INTEGER DEFAULT 0,synced INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS theme_details");
        db.execSQL("DROP TABLE IF EXISTS theme_progress");
        db.execSQL("DROP TABLE IF EXISTS level_details");
        db.execSQL("DROP TABLE IF EXISTS game_details");
        db.execSQL("DROP TABLE IF EXISTS game_score");
        onCreate(db);
    }

    /**
     * Opens (or reopens after close) the writable database and returns it.
     */
    public synchronized SQLiteDatabase open() {
        // A handle that was closed is replaced rather than returned. synchronized keeps two
        // threads from opening it at once.
        if (database == null || !database.isOpen())
            database = getWritableDatabase();
        return database;
    }

    /**
     * The open database; opened on first use.
     */
    public synchronized SQLiteDatabase getDatabase() {
        // This makes the same check as open, so either call can be the first one.
        if (database == null || !database.isOpen())
            return open();
        return database;
    }

    /** The first column of the query's first row as text; null when there is no row or no value. */
    public static String firstString(SQLiteDatabase db, String sql, String... args) {
        Cursor c = db.rawQuery(sql, args);
        try {
            // moveToFirst is false with no row, and a NULL first column also yields null, so
            // callers cannot tell a missing row from a NULL value.
            return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : null;
        } finally {
            // The cursor is closed in finally, so it is released even when the query or the read
            // throws.
            c.close();
        }
    }

    /** The first column of the query's first row as a number; 0 when there is no row or no value. */
    public static int firstInt(SQLiteDatabase db, String sql, String... args) {
        Cursor c = db.rawQuery(sql, args);
        try {
            // A stored 0, a NULL and a missing row all give 0. For example, MIN over no rows
            // returns one NULL row, which comes back as 0.
            return c.moveToFirst() && !c.isNull(0) ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }
}
