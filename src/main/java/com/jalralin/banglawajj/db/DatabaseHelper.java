/*
 * Keeps one process-wide SQLite helper, built lazily from the application context. Table creation
 * and upgrades go to DBTables. Callers get raw-SQL helpers on top: a cursor for queries, a success
 * flag for data-changing statements, and an erase of a whole table.
 */
package com.jalralin.banglawajj.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one SQLite database; its tables come from DBTables.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "banglawajj.db";
	private static final int DATABASE_VERSION = 1;
	/**
	 * Set on the first getInstance call and reused after that; the tests null it between runs, so
	 * the next call builds a fresh helper.
	 */
	private static DatabaseHelper instance;

	public static DatabaseHelper getInstance(Context aContext) {
		// Stores the application context rather than the caller's, so the singleton holds no
		// activity that later finishes.
		if (instance == null) instance = new DatabaseHelper(aContext.getApplicationContext());
		return instance;
	}

	private DatabaseHelper(Context aContext) {
		super(aContext, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		DBTables.onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		DBTables.onUpgrade(db, oldVersion, newVersion);
	}

	public Cursor executeQuery(String sql) {
		// The caller owns the returned cursor and must close it; the null argument means the SQL
		// carries no ? placeholders.
		return getReadableDatabase().rawQuery(sql, null);
	}

	/**
	 * Runs an INSERT, UPDATE or DELETE; returns whether it ran.
	 */
	public boolean executeDMLQuery(String sql) {
		try {
			getWritableDatabase().execSQL(sql);
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void eraseRecordsFromTable(String tableName) {
		// A null where clause deletes every row but leaves the table in place.
		getWritableDatabase().delete(tableName, null, null);
	}
}
