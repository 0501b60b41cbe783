/*
 * Wraps one SQLite database file at version 1 that stores boards, played games, themes and the
 * user's own themes in eight tables. Each helper method opens the writable database and runs one
 * statement or query on it. Callers pass raw SQL, or table names and where-clauses, as plain
 * strings. The constructor closes the database as soon as it is built, which still makes
 * SQLiteOpenHelper run onCreate on first use.
 */
package com.garnera.UserTheme;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garnera.wordsearchgame.WordSearchBaseActivity;

public class UserThemeDatabase extends SQLiteOpenHelper {
	/**
	 * Public and not final; only the value present when a helper is constructed reaches super.
	 */
	static public String DB_NAME = "wordSearch_user_themes";
	WordSearchBaseActivity activity;
	
	public UserThemeDatabase(Context context) {
		super(context, DB_NAME, null,1);
		// The cast throws ClassCastException unless the context is a WordSearchBaseActivity.
		activity = (WordSearchBaseActivity)context; 
		release();
    }
	
	@Override
    public synchronized void close() {
		// Opening before closing makes SQLiteOpenHelper create or upgrade the schema, so every
		// close leaves the tables in place.
		SQLiteDatabase db = this.getWritableDatabase();
		if(db!=null)
			db.close();
		super.close();
    }
		
	public void release() {
		close();
	}

	public void delete2(String table,String whereClause) throws SQLException {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(table,whereClause,null);
	}

	public void insert2(String table,ContentValues values) throws SQLException {
		SQLiteDatabase db = this.getWritableDatabase();
		db.insert(table,null,values);
	}
		     
	/**
	 * Runs sql0 unchanged with no bound arguments. The caller owns the returned Cursor and must
	 * close it.
	 */
	public Cursor query(String sql0) throws SQLException {
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(sql0,null);
		return cursor;
	}
	
	public void execute(String sql0) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(sql0);
	}
	
	public void update2(String table,ContentValues values, String whereClause) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.update(table,values,whereClause,null);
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
		db.execSQL("CREATE TABLE Own_Theme(themeid INTEGER PRIMARY KEY NOT NULL,wordType INTEGER,name VARCHAR,icon TEXT,type VARCHAR,user_played INTEGER DEFAULT 0)");
	}

	 
	@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
         db.execSQL("DROP TABLE IF EXISTS Board");
         db.execSQL("DROP TABLE IF EXISTS PlayedGame");
         db.execSQL("DROP TABLE IF EXISTS Theme");
         db.execSQL("DROP TABLE IF EXISTS ThemeType");
         db.execSQL("DROP TABLE IF EXISTS TimedGame");
         db.execSQL("DROP TABLE IF EXISTS UnlockTheme");
         db.execSQL("DROP TABLE IF EXISTS WordsFound");
         db.execSQL("DROP TABLE IF EXISTS Own_Theme");
         onCreate(db);
	}
}
