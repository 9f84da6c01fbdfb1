/*
 * Holds the five text fields of one record and inserts them as one row through the shared database
 * helper. The insert matches the WAJJ_TABLE columns by position, so field order must follow the
 * schema. A static slot holds one record for the whole application, which is set and read through
 * the two static methods.
 */
package com.jalralin.banglawajj.utils;

import android.content.Context;

import com.jalralin.banglawajj.db.DBTables;
import com.jalralin.banglawajj.db.DatabaseHelper;

public class Wajj {
	public String author;
	public String title;
	public String filesize;
	public String downloadlink;
	public String filename;
	
	/**
	 * This record is shared application-wide and stays null until setApplicationWajj is called.
	 */
	private static Wajj mCommonWajj;
	
	public Wajj(String auth, String aTitle, String fSize, String dLink, String fName) {
		super();
		this.author = auth;
		this.title = aTitle;
		this.filesize = fSize;
		this.downloadlink = dLink;
		this.filename = fName;
	}
	
	public static void setApplicationWajj(Wajj aWajj) {
		mCommonWajj = aWajj;
	}
	
	public static Wajj getApplicationWajj() {
		return mCommonWajj;
	}
	
	// escapes single quotes for use inside an SQL string literal
	private static String escape(String value) {
		// String.valueOf turns a null field into the text null, so a missing value is stored as
		// that word rather than SQL NULL. For example, O'Neil becomes O''Neil.
		return String.valueOf(value).replace("'", "''");
	}
	
	public boolean writeToDB(Context aContext) {
		
		String dbQuery = "INSERT INTO "+DBTables.WAJJ_TABLE_NAME+" VALUES "+
				"('"+escape(this.author)+"', '"+escape(this.title)+"', '"+escape(this.filesize)+"', '"+escape(this.downloadlink)+"', '"+escape(this.filename)+"')";
		// execute the query
		return DatabaseHelper.getInstance(aContext).executeDMLQuery(dbQuery);
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFilesize() {
		return filesize;
	}

	public void setFilesize(String filesize) {
		this.filesize = filesize;
	}

	public String getDownloadlink() {
		return downloadlink;
	}

	public void setDownloadlink(String downloadlink) {
		this.downloadlink = downloadlink;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}
}
