/*
 * Keeps the user's download folder in the default shared preferences under "dir", falling back to
 * a BanglaWajj folder in the public Music directory. It also moves a file or a whole directory
 * tree by copying and then deleting. getInstance stores the context that the preference lookup
 * needs, and the preferences object is cached in a static field after its first use.
 */
package com.jalralin.banglawajj.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileManager {
	
	static Context mContext;
	static SharedPreferences sharedPreferences;
	static FileManager instance = null;
	
	public static FileManager getInstance(Context aContext) {
		if(instance == null) instance = new FileManager(); 
		mContext = aContext;
		return instance;
	}
	
	public String getDefaultDirectoryPath() {
		//Find the directory for the SD Card using the API
		File sdcard = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_MUSIC);

		File dirFile = new File(sdcard,"BanglaWajj");
		String defaultPath = dirFile.getAbsolutePath();
		
		// Preferences are loaded once and then reused, even if a later getInstance call passes a
		// different context.
		if (sharedPreferences == null) sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		String path = sharedPreferences.getString("dir", defaultPath);
		
		return path;
	}
	
	public void setDefaultDirectoryPath(String path) {
		if (sharedPreferences == null) sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor et = sharedPreferences.edit();
		et.putString("dir", path);
		// commit writes synchronously, so a following getDefaultDirectoryPath call already sees
		// the new path.
		et.commit();
	}
	
	/**
	 * A directory is recreated at the target and filled by recursing into each child, then
	 * removed. A file is copied in 1 KB chunks, and its source is deleted only after both streams
	 * close.
	 */
	public void moveFile(File sourceLocation, File targetLocation) {
		if (sourceLocation.isDirectory()) {
			
			if (!targetLocation.exists()) 
			{
	        targetLocation.mkdirs();
			}

			String[] children = sourceLocation.list();
			Log.d("FileManager", "Total files: "+children.length+", and "+sourceLocation.listFiles().length);
			for (int i = 0; i < children.length; i++) {
				// calling recursively
				Log.i("File Manager", "moving file: "+children[i]);
				moveFile(new File(sourceLocation, children[i]),	new File(targetLocation, children[i]));
			}
			
			// delete only succeeds on an empty directory, so if any child failed to move, the
			// source directory stays in place.
			sourceLocation.delete();
		}
		else {
			InputStream in;
			OutputStream out;
			try {
				in = new FileInputStream(sourceLocation);
				out = new FileOutputStream(targetLocation);
				  
				// Copy the bits from input stream to output stream
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
				}
				
				in.close();
				out.close();
				
				sourceLocation.delete();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
	}
}
