/*
 * Refills WAJJ_TABLE from an XML stream. It erases the existing rows, then pull-parses the
 * document, keeping the latest text of each field element and inserting a row whenever a filename
 * element closes. getInstance must run first, since it stores the context used for both the erase
 * and the inserts.
 */
package com.jalralin.banglawajj.tools;

import android.content.Context;
import android.util.Log;

import com.jalralin.banglawajj.db.DBTables;
import com.jalralin.banglawajj.db.DatabaseHelper;
import com.jalralin.banglawajj.utils.Wajj;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DBInitiator {
	private static Context mContext;
	private static DBInitiator instance;

	
	public static DBInitiator getInstance(Context aContext) {
		if(instance == null) instance = new DBInitiator(); 
		// The context is replaced on every call, even when the instance already exists.
		mContext = aContext;
		return instance;
	}
	
	public boolean initiateDatabase(InputStream xmlInputStream) {
		try {
			// delete previous records from WAJJ_TABLE
			DatabaseHelper.getInstance(mContext).eraseRecordsFromTable(DBTables.WAJJ_TABLE_NAME);
			
			XmlPullParserFactory xmlFactoryObject = 
					XmlPullParserFactory.newInstance();
			XmlPullParser myParser = xmlFactoryObject.newPullParser();
			myParser.setInput(xmlInputStream,null);
			int event = myParser.getEventType();	
			
			// Values persist across records, so a record that lacks an element reuses the previous
			// record's value.
			String author=null, title=null, filesize=null, downloadlink=null, filename=null, text=null;
			while (event != XmlPullParser.END_DOCUMENT) {
				String name=myParser.getName();
				switch (event){
				case XmlPullParser.START_TAG:
					break;
				case XmlPullParser.TEXT:
					 text = myParser.getText();
					 break;
				case XmlPullParser.END_TAG:
					if (name.equals("author")) {
						author = text;
					}else if (name.equals("title")) {
						title = text;
					}else if (name.equals("filesize")) {
						filesize = text;
					}else if (name.equals("downloadlink")) {
						downloadlink = text;
					}else if (name.equals("filename")) {
						// A filename end tag closes each record, so it must come after that
						// record's other elements.
						filename = text;
						// now write into database
						Wajj aWajj = new Wajj(author, title, filesize, downloadlink, filename);
						aWajj.writeToDB(mContext);
					}
					break;
				}
				event = myParser.next();
			}		
			return true;
		} catch (Exception e) {
			// Any failure returns false and leaves the table erased or only partly filled.
			e.printStackTrace();
			Log.i("XML Parser", "Error occured");
			return false;
		}			
	}
}
