/*
 * Lists the speeches stored in the local database for the author named in the launching intent,
 * one button each, and either plays a speech whose file is already in the app's default directory
 * or offers to download it first. A click stores the chosen Wajj in mSelectedWajj, then
 * handleWajjSelection, handleNewWajjFile and handleDownload run in turn. That chain ends in a
 * FileDownloader task that streams the download link into the target file and reports progress to
 * a non-cancelable dialog. The isDownloading flag is shared by the dialog's cancel button, the
 * back-key confirmation and the background loop, and clearing it on the UI thread makes the loop
 * stop and delete the partial file. A banner ad appears once loaded, and an interstitial is
 * requested on some openings.
 */
package com.jalralin.banglawajj;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalralin.banglawajj.db.DatabaseHelper;
import com.jalralin.banglawajj.tools.FileManager;
import com.jalralin.banglawajj.utils.Wajj;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

/**
 * Shows a list of the available Wajj speeches of one author and provides the
 * abilities to download or playback a speech. It also handles showing up an
 * interstitial ad.
 */
public class AuthorIndexActivity extends Activity {
	/**
	 * Filled once by initiateView from the database rows; buttons holds one button per entry at
	 * the same index.
	 */
	ArrayList<Wajj> wajjList;
	Button[] buttons;
	String mAuthor;
	/**
	 * Set by each button click and read by every later step of the selection and download flow,
	 * including the background task when it opens the URL.
	 */
	Wajj mSelectedWajj;
	// Stuff related to ProgressDialog
	AlertDialog downloadProgress;
	TextView downloadProgressText;
	TextView fileSizeText;
	ProgressBar downloadProgressBar;
	/**
	 * True from the moment the progress dialog is shown until the task finishes or a cancel path
	 * clears it; while true, handleDownload refuses to start a second download.
	 */
	boolean isDownloading;
	/**
	 * Kept apart from mSelectedWajj so the back-key dialog names and deletes the file that is
	 * actually being downloaded.
	 */
	Wajj mDownloadingWajj;
	
	AdView adView;
	
	
	// Not used by this activity
	SeekBar seekBar;
	TextView curText;
	TextView endText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The launching intent must carry an "author" extra, which becomes both the title and the
		// database filter.
		mAuthor = getIntent().getExtras().getString("author");
		setTitle(mAuthor);
		
		adView = (AdView)findViewById(R.id.ad);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				adView.setVisibility(View.VISIBLE);
				super.onAdLoaded();
			}			
		});
		
		// Hidden until the listener above reports a loaded ad, so no empty banner space is shown.
		adView.setVisibility(View.GONE);
		adView.loadAd(adRequest);
		

		initiateView();
		
		// Handling ads here.
		Random rand = new Random();
		// nextInt can be negative, but its remainder is zero for about one value in five, so
		// roughly one opening in five requests an interstitial, which the listener shows as soon
		// as it loads.
		if (rand.nextInt() % 5 == 0) {
			final InterstitialAd ad = new InterstitialAd(this);

			ad.setAdUnitId(getResources().getString(R.string.interstitial_ad));
			adRequest = new AdRequest.Builder().build();
			ad.loadAd(adRequest);
			ad.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					ad.show();
				}
			});

			Log.d("Interstitial", "Loading interstitial");
		}
	}
	
	@Override
	public void onBackPressed() {
		// Confirmation is asked only while a download runs; otherwise the back key behaves
		// normally.
		if(isDownloading){
			new AlertDialog.Builder(this)
			.setTitle(mDownloadingWajj.getTitle())
			.setMessage(mDownloadingWajj.getTitle()+"ফাইলটি ডাউনলোড হচ্ছে। আপনি কি ডাউনলোড স্থগিত করতে চান?")
			.setPositiveButton("স্থগিত করুন", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Deletes the partly written file here as well, because handleWajjSelection
					// treats any existing file as complete.
					File path = new File(FileManager.getInstance(AuthorIndexActivity.this).getDefaultDirectoryPath());
					if(!path.exists())
						path.mkdirs();
					File targetFile = new File(path,mDownloadingWajj.getFilename());
					targetFile.delete();
					// Clearing the flag stops the background loop, as the cancel button does.
					isDownloading = false;
					AuthorIndexActivity.super.onBackPressed();					
				}
			})
			.setNegativeButton("ডাউনলোড চালু রাখুন", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();					
				}
			})
			.create().show();
		}else{
			super.onBackPressed();
		}
		
	}

	/**
	 * Builds the list from every row whose author column matches mAuthor and adds one full-width
	 * button per row to the author_btns layout; with no matching rows, no buttons are added.
	 */
	private void initiateView() {
		wajjList = new ArrayList<Wajj>();

		// Quotes are doubled so the author name stays inside the SQL literal
		String query = "SELECT * FROM WAJJ_TABLE WHERE author = '"
				+ String.valueOf(mAuthor).replace("'", "''") + "'";
		DatabaseHelper db = DatabaseHelper.getInstance(this);
		Cursor cursor = db.executeQuery(query);
		if (cursor.moveToFirst()) {
			do {
				String author = cursor.getString(cursor.getColumnIndex("author"));
				String title = cursor.getString(cursor.getColumnIndex("title"));
				String filesize = cursor.getString(cursor.getColumnIndex("filesize"));
				String link = cursor.getString(cursor.getColumnIndex("downloadlink"));
				String filename = cursor.getString(cursor.getColumnIndex("filename"));

				wajjList.add(new Wajj(author, title, filesize, link, filename));

			} while (cursor.moveToNext());
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		buttons = new Button[wajjList.size()];

		LinearLayout parent = (LinearLayout) findViewById(R.id.author_btns);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 5, 0, 5);
		for (int i = 0; i < wajjList.size(); i++) {
			buttons[i] = new Button(this);
			// Captured as final in each iteration so each button's click selects its own Wajj
			// rather than the last one of the loop.
			final Wajj wajj = wajjList.get(i);
			buttons[i].setText(wajj.getTitle());
			buttons[i].setLayoutParams(params);
			buttons[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mSelectedWajj = wajj;
					handleWajjSelection();
				}
			});
			parent.addView(buttons[i]);
		}
	}

	

	// This method is getting called when one of the title clicked by the user
	private void handleWajjSelection() {
		// First of all , check if the file is already in the system or not
		// If it is not on our system, then try to download it

		File dir= new File(FileManager.getInstance(this).getDefaultDirectoryPath());
		if(!dir.exists())
			dir.mkdirs();
		
		final File targetFile = new File(dir,mSelectedWajj.getFilename());

		// The file's existence is the only test of a finished download, which is why the cancel
		// and failure paths delete the partial file.
		if (!targetFile.exists()) {
			handleNewWajjFile(targetFile);
		} else {
			// Launch music playback activity
			Wajj.setApplicationWajj(mSelectedWajj);
			Intent playbackIntent = new Intent(this, PlaybackActivity.class);
			startActivity(playbackIntent);
		}
	}

	/**
	 * Asks for confirmation and shows the stored file size text; only the positive button
	 * continues to handleDownload with the same target file.
	 */
	private void handleNewWajjFile(final File targetFile) {
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle(mSelectedWajj.getTitle())
				.setMessage("এই ওয়াজ ফাইলটি প্রথমবার শুনতে আপনাকে ইন্টারনেট থেকে ডাউনলোড করতে হবে,পরবর্তীতে ইন্টারনেট ছাড়াই শুনতে পারবেন।\n\nফাইলের সাইজ "+mSelectedWajj.getFilesize()+"\n\nডাউনলোড করতে চান?")
				.setPositiveButton("Download",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								handleDownload(targetFile);
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).setCancelable(false).create();
		alertDialog.show();
	}

	/**
	 * Checks connectivity first, then whether another download is running, and only then builds
	 * the progress dialog and starts the task.
	 */
	private void handleDownload(File targetFile) {

		if (!isNetworkAvailable()) {
			// The user doesn't have network,probably show an alert message
			new AlertDialog.Builder(this)
					.setTitle(mSelectedWajj.getTitle())
					.setMessage(
							"ডাউনলোড করার জন্য ইন্টারনেট প্রয়োজন। দয়া করে ইন্টারনেট কানেকশন চালু করুন।")
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create().show();
		} else if (isDownloading) {
			// If a file is being downloaded,probably show an alert message
			new AlertDialog.Builder(this)
					.setTitle(mSelectedWajj.getTitle())
					.setMessage(
							"একটি ফাইল ডাউনলোড চলছে। দয়া করে কিছুক্ষণ পর এই ওয়াজটি ডাউনলোড করুন।")
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create().show();
		} else {
			// Download the file
			Log.d("Waj", "Now downloading");
			View dialogView = getLayoutInflater().inflate(
					R.layout.download_progress_dialog, null);

			downloadProgressText = (TextView) dialogView
					.findViewById(R.id.progress_text);
			downloadProgressText.setText("Connecting...");

			fileSizeText = (TextView) dialogView.findViewById(R.id.file_size_text);
			fileSizeText.setText("File Size: Calculating");

			downloadProgressBar = (ProgressBar) dialogView
					.findViewById(R.id.progress_bar);
			downloadProgressBar.setProgress(0);

			downloadProgress = new AlertDialog.Builder(this)
					.setTitle(mSelectedWajj.getTitle()).setCancelable(false)
					.setView(dialogView).create();

			downloadProgress.setCancelable(false);
			downloadProgress.show();

			// Set before the task starts so the loop's first check sees true and the back key
			// offers to stop the download.
			isDownloading = true;
			mDownloadingWajj = mSelectedWajj;

			Button btn = (Button) dialogView.findViewById(R.id.cancel_download_btn);
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					File path = new File(FileManager.getInstance(AuthorIndexActivity.this).getDefaultDirectoryPath());
					if(!path.exists())
						path.mkdirs();
					File targetFile = new File(path,mSelectedWajj.getFilename());
					targetFile.delete();
					// Clearing the flag makes the background loop stop at its next chunk, and
					// onPostExecute then reports the download as failed.
					isDownloading = false;
					downloadProgress.dismiss();
				}
			});
			Log.d("Bangla Waj", "Going to download file.");
			new FileDownloader().execute(targetFile);
		}
	}

	// This method checks if the user has internet access or not
	private boolean isNetworkAvailable() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();

		if (info != null && info.isConnected()) {
			return true;
		}

		return false;
	}

	/**
	 * Runs the HTTP copy off the UI thread; the target file arrives as the single parameter, while
	 * the URL is read from mSelectedWajj.
	 */
	private class FileDownloader extends AsyncTask<File, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(File... params) {
			try {
				File targetFile = params[0];
				// try to connect with the url
				URL url = new URL(mSelectedWajj.getDownloadlink());
				Log.e("URL", mSelectedWajj.getDownloadlink());
				HttpURLConnection urlConnection = (HttpURLConnection) url
						.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoOutput(false);
				urlConnection.connect();
				InputStream is = urlConnection.getInputStream();

				Log.d("Connected", "Connected to the first url");

				FileOutputStream fos = new FileOutputStream(targetFile);
				// Content length from the response header, passed with each progress update as the
				// denominator for the percentage and size text.
				int total = urlConnection.getContentLength();
				int current = 0;
				int bufferLength = 0;
				byte[] buffer = new byte[1024];

				// read returns -1 at the end of the stream, which ends the loop and leads to a
				// true result.
				while ((bufferLength = is.read(buffer)) > 0) {
					// The cancel button clears isDownloading on the UI thread. This check stops
					// the copy at the next chunk and removes the partial file.
					if (isDownloading == false) {
						fos.close();
						targetFile.delete();
						return false;
					}
					fos.write(buffer, 0, bufferLength);
					current += bufferLength;

					// Notify the progress bar
					publishProgress(current, total);
				}

				fos.close();
				return true;
			} catch (Exception e) {

				// Any failure, from a malformed URL to a write error, deletes the file so it is
				// never later taken as complete, and the task returns false.
				e.printStackTrace();
				params[0].delete();
			}
			isDownloading = false;
			return false;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Skips updates that arrive after a cancel, when the dialog is no longer showing.
			if (isDownloading) {
				// Size is shown in units of 1024×1024 bytes, so for example 2097152 bytes gives
				// 2.00MB.
				fileSizeText
						.setText(String.format("File Size: %.2fMB", values[1]
								/ (1024.0 * 1024.0)));
				// Percent uses long arithmetic on byte counts, so files over 21MB don't overflow.
				// For example, 524288 of 2097152 bytes gives 52428800 / 2097152 = 25.
				int progress = (int) (values[0] * 100L / values[1]);
				downloadProgressBar.setProgress(progress);

				downloadProgressText.setText(String.format(
						"%02d%% (%.2f/%.2fMB)", progress, values[0]
								/ (1024.0 * 1024.0), values[1]
								/ (1024.0 * 1024.0)));
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread after success, failure and a cancelled copy alike, so a cancel
			// also ends with the failure toast.
			isDownloading = false;
			downloadProgress.dismiss();
			if (result) {
				Toast.makeText(AuthorIndexActivity.this,
						"Download Complete.", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(AuthorIndexActivity.this,
						"Could not download file", Toast.LENGTH_LONG).show();
			}
		}
	}

}
