/*
 * Holds the schema of the single WAJJ_TABLE, five text columns with no key, and creates it only if
 * it is absent.
 */
package com.jalralin.banglawajj.db;

import android.database.sqlite.SQLiteDatabase;

public class DBTables {

	public static final String WAJJ_TABLE_NAME = "WAJJ_TABLE";

	// WAJJ_TABLE attributes
	private static final String WAJJ_TABLE_CREATE = "create table if not exists WAJJ_TABLE ( "
			+ "author VARCHAR(512), "
			+ " title VARCHAR(512), "
			+ "filesize VARCHAR(32), "
			+ "downloadlink VARCHAR(1024), "
			+ "filename VARCHAR(32) );";

	public static void onCreate(SQLiteDatabase db) {
		// create wajj table
		db.execSQL(WAJJ_TABLE_CREATE);
	}

	/**
	 * Drops the table and recreates it empty, so all stored rows are lost; the two version numbers
	 * are not read.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		// upgrade wajj table
		db.execSQL("DROP TABLE IF EXISTS " + WAJJ_TABLE_NAME);
		onCreate(db);
	}
}
