/*
 * Main screen of the app. On creation it passes the bundled data.xml asset to DBInitiator when the
 * stored "db_version" preference is below DB_VERSION, shows a banner ad and sometimes an
 * interstitial, then builds one button per distinct author in WAJJ_TABLE plus a recent-items
 * button and an update button. Updating and changing the download directory run on AsyncTasks that
 * share the activity's single ProgressDialog. checkForUpdate shows the dialog and starts
 * DataUpdater, which reloads the XML over HTTP. The directory picker's result starts
 * DirectoryChanger, which repoints FileManager and moves the files. Both tasks hide the dialog in
 * onPostExecute.
 */
package com.jalralin.banglawajj;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jalralin.banglawajj.db.DatabaseHelper;
import com.jalralin.banglawajj.tools.DBInitiator;
import com.jalralin.banglawajj.tools.FileManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

import net.cylabex.DirectoryPicker;

public class MainActivity extends ActionBarActivity {
	Button[] buttons;
	ArrayList<String> authorList;
	/**
	 * Compared with the "db_version" preference on each launch, so raising it makes the next
	 * launch reload the bundled asset.
	 */
	static final int DB_VERSION = 1;
	SharedPreferences pref;
	final String UPDATE_XML_URL = "http://updates.example/assets/wajj/data.xml";
	ProgressDialog progressDialog;
	
	AdView adView; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		if(pref == null){
			pref = PreferenceManager.getDefaultSharedPreferences(this);
		}
		boolean isDatabaseInitialized = pref.getBoolean("db_init", false);
		int dbVersionFromPref = pref.getInt("db_version", 0);
		// On first run the preference defaults to 0, so 0 < 1 loads the asset. The version is
		// written only when opening and initiating finish without an IOException, so a failed load
		// is retried on the next launch.
		if(dbVersionFromPref < DB_VERSION){
			try {
				InputStream iStream = getAssets().open("data.xml");
				DBInitiator.getInstance(this).initiateDatabase(iStream);
				SharedPreferences.Editor editor = pref.edit();
				editor.putInt("db_version",DB_VERSION);
				editor.commit();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setTitle("বাংলা ওয়াজ কালেকশন");
		
		adView = (AdView) findViewById(R.id.ad);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.setAdListener(new AdListener(){
			@Override
			public void onAdLoaded() {				
				adView.setVisibility(View.VISIBLE);
				super.onAdLoaded();
			}
		});
		// Kept hidden until the listener's onAdLoaded makes it visible, so the layout leaves no
		// empty space while no ad is loaded.
		adView.setVisibility(View.GONE);
		adView.loadAd(adRequest);
		
		// Queries the database, so it must run after the asset load above.
		initiateView();
		progressDialog = new ProgressDialog(this);
		
		// nextInt() can be negative and % keeps the sign, so the result lies in -9..9. Only
		// multiples of ten, such as -20 or 30, give 0, which is roughly one launch in ten.
		int randomInt = new Random().nextInt() % 10;
		if(randomInt == 0){
			final InterstitialAd ad = new InterstitialAd(this);
			ad.setAdUnitId(getResources().getString(R.string.interstitial_ad));
			adRequest = new AdRequest.Builder().build();
			ad.loadAd(adRequest);
			// The listener shows the interstitial as soon as it finishes loading.
			ad.setAdListener(new AdListener(){
				public void onAdLoaded() {
					super.onAdLoaded();				
					ad.show();					
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		if (item.getItemId() == R.id.action_more) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:Example-Apps"));
		    startActivity(i);
			handled = true;
		}
		else if(item.getItemId() == R.id.action_about){
			new AlertDialog.Builder(this)
			.setTitle("বাংলা ওয়াজ কালেকশন")
			.setMessage("বাংলাদেশের প্রখ্যাত বক্তা আলেমগণের বিভিন্ন মাহফিলের ওয়াজসমূহের সংকলন এই অ্যাপলিকেশনটি।\n\nএকবার ওয়াজ ফাইল ডাউনলোড করে নিয়ে পরবর্তীতে অফলাইন মোডেও শুনতে পারবেন সকল ওয়াজসমূহ। অ্যাপলিকেশনটি নিয়মিত আপডেট রাখা হবে ইনশা-আল্লাহ।\n\n" +
					"কোন ভুল-ত্রুটির খোঁজ পেলে আমাদেরকে ইমেইলের মাধ্যমে জানালে চিরকৃতজ্ঞ থাকবো।")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();					
				}
			})
			.create().show();
			handled = true;
		}
		else if(item.getItemId() == R.id.action_update){
			checkForUpdate();
			handled = true;
		}
		else if(item.getItemId() == R.id.action_directory){
			Intent intent = new Intent(this, DirectoryPicker.class);
			// This request code must match the check in onActivityResult.
			startActivityForResult(intent, 43432);			
		}
				
		return handled;
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful pick with the matching code is handled, and the returned extras are
		// expected to carry the path under "chosenDir".
		if(requestCode == 43432 && resultCode == Activity.RESULT_OK){
			Bundle extras = data.getExtras();
            String chosenDirectoryPath = (String) extras.get("chosenDir");
            Log.i("Picked dir", chosenDirectoryPath);
            
            // Shown before the task starts; DirectoryChanger hides it when the move ends.
            progressDialog.show();
            progressDialog.setMessage("Please wait. Moving files to new directory");
            DirectoryChanger directoryChanger = new DirectoryChanger();
            directoryChanger.execute(chosenDirectoryPath);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void initiateView() {
		authorList = new ArrayList<String>();
		Cursor cursor = null;
		String sql = "SELECT DISTINCT author FROM WAJJ_TABLE";
		cursor = DatabaseHelper.getInstance(this).executeQuery(sql);
		// On an empty table moveToFirst is false and authorList stays empty, but the two fixed
		// buttons below are still added.
		if(cursor.moveToFirst()){
			do{
				String authName = cursor.getString(cursor.getColumnIndex("author"));
				authorList.add(authName);
			}while(cursor.moveToNext());
		}
		
		if(cursor != null && !cursor.isClosed())
		{
			cursor.close();
		}
				
		// Two extra slots follow the authors: index size for the recent button and size+1 for the
		// update button. With 3 authors the array has length 5, indices 0 to 2 are authors, 3 is
		// recent and 4 is update.
		buttons = new Button[authorList.size()+2];
		
		LinearLayout layout = (LinearLayout)findViewById(R.id.author_btns);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// One params object is shared by every button, so these 5px top and bottom margins apply
		// to all of them.
		params.setMargins(0, 5, 0, 5);
		
		for(int i=0;i<authorList.size();i++){
			buttons[i] = new Button(this);
			// A final copy is captured per iteration, so each listener opens AuthorIndexActivity
			// with its own author name.
			final String authorName = authorList.get(i);
			buttons[i].setText(authorName);
			buttons[i].setLayoutParams(params);
			buttons[i].setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(MainActivity.this, AuthorIndexActivity.class);
					intent.putExtra("author", authorName);
					startActivity(intent);					
				}
			});
			layout.addView(buttons[i]);								
		}
		
		// Recently added wajj button
		int i = authorList.size();
		buttons[i] = new Button(this);
		buttons[i].setText("সর্বশেষ সংযোজিত ওয়াজসমূহ");
		buttons[i].setLayoutParams(params);
		buttons[i].setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MainActivity.this, RecentActivity.class);
				startActivity(intent);					
			}
		});
		layout.addView(buttons[i]);								
		
		// Update button
		i = authorList.size()+1;
		buttons[i] = new Button(this);
		buttons[i].setText("ওয়াজের লিস্ট আপডেট করুন");
		buttons[i].setBackgroundResource(R.drawable.styled_button);
		buttons[i].setLayoutParams(params);
		buttons[i].setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				checkForUpdate();				
			}
		});
		layout.addView(buttons[i]);						
	}

	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // getActiveNetworkInfo returns null when there is no active network, which counts as
	    // offline.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	private void checkForUpdate() {
		// When offline, a non-cancelable notice is shown and no task starts, so the progress
		// dialog is never displayed.
		if(!isNetworkAvailable()){
			new AlertDialog.Builder(this)
			.setTitle("বাংলা ওয়াজ কালেকশন")
			.setMessage("নতুন ওয়াজসমূহের তালিকা পেতে ইন্টারনেট সংযোগ প্রয়োজন। ইন্টারনেট সংযুক্ত করে পুনরায় চেষ্টা করুন।")
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
				}
			}).create().show();
		}
		else{
			progressDialog.show();
			progressDialog.setMessage("Please wait, updating data.");
			DataUpdater updater = new DataUpdater();
			updater.execute(UPDATE_XML_URL);
		}
	}
	private class DataUpdater extends AsyncTask<String, Void, Boolean>{
		
	    /**
	     * Any exception from the URL, the connection or DBInitiator is caught and leaves the
	     * result false, so onPostExecute shows the error toast instead of crashing the task.
	     */
	    protected Boolean doInBackground(String... urls) {
	        Boolean resultBoolean = false;
	        String urlText = urls[0];
	        URL url;
			try {
				url = new URL(urlText);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		        conn.setRequestMethod("GET");
		        conn.setDoOutput(false);
		        conn.connect();
		        InputStream iStream = conn.getInputStream(); 
		        resultBoolean = DBInitiator.getInstance(MainActivity.this).initiateDatabase(iStream);
			} catch (Exception e) {			
				e.printStackTrace();
			}
	        
			return resultBoolean;
       }
		
	    @Override
	    protected void onPostExecute(Boolean result) {
	    	super.onPostExecute(result);
	    	// hide rather than dismiss keeps the dialog reusable, because both tasks show this
	    	// same instance again.
	    	progressDialog.hide();
	    	
	        // On success the OK button finishes the activity, since the author buttons are built
	        // only in onCreate and would not show the new list until a restart.
	        if(result){
				new AlertDialog.Builder(MainActivity.this)
				.setTitle("বাংলা ওয়াজ কালেকশন")
				.setMessage("সর্বশেষ ওয়াজসমূহের তালিকা আপডেট করা হয়েছে। দয়া করে application-টি পুনরায় চালু করুন।")
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						MainActivity.this.finish();						
					}
				}).create().show();
	        }
	        else{
	        	Toast.makeText(MainActivity.this, "Error in updating data.", Toast.LENGTH_LONG).show();
	        }
	    }
	}
	
	private class DirectoryChanger extends AsyncTask<String, Void, Boolean>{
		
	    protected Boolean doInBackground(String... paths) {
	        String newDirectoryPath = paths[0];
	        FileManager fileManager = FileManager.getInstance(MainActivity.this);
	        
	        // The old path is read before the new one is stored, so it can still serve as the
	        // source of the move.
	        String oldDirectoryPath = fileManager.getDefaultDirectoryPath();
	        fileManager.setDefaultDirectoryPath(newDirectoryPath);
	        
	        // When the same directory is picked again, nothing is moved, and the task reports true
	        // either way.
	        if(!oldDirectoryPath.equals(newDirectoryPath)){
		        File oldDirectory = new File(oldDirectoryPath);
		        File newDirectory = new File(newDirectoryPath);
		        
		        fileManager.moveFile(oldDirectory, newDirectory);
	        }
	        
			return true;
	    }
		
	    @Override
	    protected void onPostExecute(Boolean result) {
	    	// The result is not inspected; this only hides the shared progress dialog.
	    	progressDialog.hide();
	    	super.onPostExecute(result);	    	
	    }
	}
}
