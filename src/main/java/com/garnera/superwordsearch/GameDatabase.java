/*
 * Opens a version 1 SQLite database named by the caller, creates seven game tables on first open,
 * and offers thin wrappers that each fetch the writable handle and run one statement. The
 * constructor opens and closes the database once through closeDatabase, so SQLiteOpenHelper
 * creates the file and calls onCreate if needed; later wrapper calls reopen it through
 * getWritableDatabase.
 */
package com.garnera.superwordsearch;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garnera.wordsearchgame.WordSearchBaseActivity;

public class GameDatabase extends SQLiteOpenHelper {
    public static String namePrefix = "superWordSearch_";
    WordSearchBaseActivity activity;

    public GameDatabase(Context context, String name) {
        super(context, name, null, 1);
        // The context must be a WordSearchBaseActivity, or this cast throws ClassCastException.
        activity = (WordSearchBaseActivity) context;
        closeDatabase();
    }

    @Override
    public synchronized void close() {
        // getWritableDatabase opens the database when it is closed, so close first reopens it
        // before closing it.
        SQLiteDatabase db = this.getWritableDatabase();
        if (db != null) {
            db.close();
        }
        super.close();
    }

    public void closeDatabase() {
        close();
    }

    public void deleteRows(String tablename, String where) throws SQLException {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause deletes every row of the table.
        db.delete(tablename, where, null);
    }
    public void insertRow(String tablename, ContentValues values) throws SQLException {
        SQLiteDatabase db = this.getWritableDatabase();
        db.insert(tablename, null, values);
    }
    /**
     * The caller owns the returned Cursor and has to close it.
     */
    public Cursor query(String sql) throws SQLException {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery(sql, null);
    }
    public void execute(String sql) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(sql);
    }
    public void updateRows(String tablename, ContentValues values, String where) {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause updates every row.
        db.update(tablename, values, where, null);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Board(boardid INTEGER PRIMARY KEY NOT NULL,themeid INTEGER,board TEXT,word TEXT)");
        db.execSQL("CREATE TABLE PlayedGame(boardid INTEGER PRIMARY KEY NOT NULL,themeid INTEGER,found TEXT,score INTEGER,elapsed VARCHAR,gamefinished INTEGER,uploaded INTEGER)");
        db.execSQL("CREATE TABLE Theme(themeid INTEGER PRIMARY KEY NOT NULL,wordType INTEGER,name VARCHAR,icon TEXT,type VARCHAR)");
        db.execSQL("CREATE TABLE ThemeType(type VARCHAR,imgurl TEXT,descp TEXT DEFAULT (null))");
        db.execSQL("CREATE TABLE TimedGame(themeid INTEGER,expiresat VARCHAR DEFAULT (null))");
        db.execSQL("CREATE TABLE UnlockTheme(themeid INTEGER PRIMARY KEY NOT NULL,date VARCHAR,mode INTEGER)");
        db.execSQL("CREATE TABLE WordsFound(boardid INTEGER PRIMARY KEY NOT NULL,themeid INTEGER,numwordstofind INTEGER,wordfoundcnt INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The version is fixed at 1 in the constructor, so this runs only once that number is
        // raised; it drops every table, losing all saved boards and games, then rebuilds the empty
        // schema.
        db.execSQL("DROP TABLE IF EXISTS Board");
        db.execSQL("DROP TABLE IF EXISTS PlayedGame");
        db.execSQL("DROP TABLE IF EXISTS Theme");
        db.execSQL("DROP TABLE IF EXISTS ThemeType");
        db.execSQL("DROP TABLE IF EXISTS TimedGame");
        db.execSQL("DROP TABLE IF EXISTS UnlockTheme");
        db.execSQL("DROP TABLE IF EXISTS WordsFound");

        // Recreate
        onCreate(db);
    }
}
