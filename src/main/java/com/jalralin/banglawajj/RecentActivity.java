/*
 * Lists recently added wajj entries from the local database as one button each, and lets the user
 * play, download or refresh them. Selecting an entry resolves its file under the default
 * directory. An existing file is handed to the playback screen through Wajj.setApplicationWajj,
 * while a missing one leads to a confirm dialog and then to FileDownloader, which streams the
 * bytes into the file and updates a progress dialog. The isDownloading flag is shared between the
 * UI handlers and the download thread: clearing it from the cancel button or the back-press dialog
 * makes the read loop stop at its next chunk. The final button runs DataUpdater, which fetches a
 * remote list and passes its stream to DBInitiator.
 */
package com.jalralin.banglawajj;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalralin.banglawajj.db.DatabaseHelper;
import com.jalralin.banglawajj.tools.DBInitiator;
import com.jalralin.banglawajj.tools.FileManager;
import com.jalralin.banglawajj.utils.Wajj;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

public class RecentActivity extends Activity {

	/**
	 * Filled once in initiateView from the database, so index i here matches buttons[i] for each
	 * entry.
	 */
	ArrayList<Wajj>	wajjList;
	/**
	 * Holds one button per entry plus the trailing update button, so its length is wajjList.size()
	 * + 1.
	 */
	Button[]		buttons;
	/**
	 * Set by each entry button's click before handleWajjSelection runs; the dialogs and
	 * FileDownloader read it later instead of taking the entry as a parameter.
	 */
	Wajj			mSelectedWajj;
	/**
	 * Captured when a download starts, so the back-press dialog names and deletes the file being
	 * fetched even if another entry is selected meanwhile.
	 */
	Wajj			mDownloadingWajj;

	ProgressDialog	progressDialog;
	ProgressBar		downloadProgressBar;
	TextView		downloadProgressText;
	TextView		fileSizeText;
	/**
	 * Built fresh for each download in handleDownload, then dismissed by the cancel button or by
	 * FileDownloader.onPostExecute.
	 */
	AlertDialog		downloadProgress;
	AdView			adView;
	/**
	 * True from the moment a download dialog opens until cancel, back-press abort, failure or
	 * completion; it is written on the UI thread and read by the background loop on every chunk.
	 */
	boolean			isDownloading;

	TextView		curText;
	TextView		endText;
	SeekBar			seekBar;
	final String	UPDATE_XML_URL	= "http://wajj-data.example/assets/wajj/data.xml";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recent);

		this.setTitle("সর্বশেষ সংযোজিত ওয়াজসমূহ");
		// The banner is hidden before loading and shown only from onAdLoaded, so no empty space
		// appears when no ad is served.
		adView = (AdView) findViewById(R.id.ad);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				adView.setVisibility(View.VISIBLE);
				super.onAdLoaded();
			}
		});
		adView.setVisibility(View.GONE);
		adView.loadAd(adRequest);

		initiateView();

		progressDialog = new ProgressDialog(this);

		// Show an interstitial ad roughly one time in ten
		int randomNumber = new Random().nextInt();
		// Java's % keeps the sign, so negative multiples of ten also match, e.g. -20 % 10 == 0.
		if (randomNumber % 10 == 0) {
			final InterstitialAd ad = new InterstitialAd(this);
			ad.setAdUnitId(getResources().getString(R.string.interstitial_ad));
			adRequest = new AdRequest.Builder().build();
			ad.loadAd(adRequest);
			// show is called from onAdLoaded so the interstitial appears only once its content has
			// arrived.
			ad.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					ad.show();
				}
			});
		}
	}

	private void initiateView() {
		wajjList = new ArrayList<Wajj>();
		// Descending filename order puts higher-sorting names first; DISTINCT drops rows that are
		// identical in every column.
		String sql = "SELECT DISTINCT * FROM WAJJ_TABLE ORDER BY filename DESC";
		Cursor cursor = DatabaseHelper.getInstance(this).executeQuery(sql);
		// An empty table skips the loop, leaving wajjList empty and the screen with only the
		// update button.
		if (cursor.moveToFirst()) {
			do {
				String authName = cursor.getString(cursor.getColumnIndex("author"));
				String title = cursor.getString(cursor.getColumnIndex("title"));
				String fSize = cursor.getString(cursor.getColumnIndex("filesize"));
				String dLink = cursor.getString(cursor.getColumnIndex("downloadlink"));
				String fName = cursor.getString(cursor.getColumnIndex("filename"));
				wajjList.add(new Wajj(authName, title, fSize, dLink, fName));
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) cursor.close();

		// One button per wajj plus a final "update list" button
		buttons = new Button[wajjList.size() + 1];

		LinearLayout layout = (LinearLayout) findViewById(R.id.author_btns);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 5, 0, 5);

		// i is declared outside the loop so that afterwards it equals wajjList.size(), the last
		// slot reserved for the update button.
		int i = 0;
		for (i = 0; i < wajjList.size(); i++) {
			buttons[i] = new Button(this);
			String buttonText = wajjList.get(i).title + " - " + wajjList.get(i).author;
			buttons[i].setText(buttonText);

			buttons[i].setLayoutParams(params);
			// Copied into a final local so each listener keeps its own entry, since the changing
			// loop variable cannot be captured by the anonymous class.
			final Wajj wajj = wajjList.get(i);
			buttons[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mSelectedWajj = wajj;
					handleWajjSelection();
				}
			});
			layout.addView(buttons[i]);
		}

		buttons[i] = new Button(this);
		buttons[i].setText("ওয়াজের লিস্ট আপডেট করুন");
		buttons[i].setBackgroundResource(R.drawable.styled_button);
		buttons[i].setLayoutParams(params);
		buttons[i].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				checkForUpdate();
			}
		});
		layout.addView(buttons[i]);
	}

	private void handleWajjSelection() {
		File wajjDir = new File(FileManager.getInstance(this).getDefaultDirectoryPath());
		// mkdirs ensures the directory exists before FileDownloader later opens a FileOutputStream
		// inside it.
		if (!wajjDir.exists()) wajjDir.mkdirs();
		final File wajjFile = new File(wajjDir, mSelectedWajj.getFilename());
		// Names that resolve outside wajjDir, such as "../x.mp3", are refused before the file is
		// played, written or deleted.
		if (!isInsideDirectory(wajjDir, wajjFile)) {
			Toast.makeText(this, "Invalid file name.", Toast.LENGTH_LONG).show();
			return;
		}
		// Existence alone decides, so a file of any size counts as already downloaded.
		if (!wajjFile.exists()) {
			handleNewWajjFile(wajjFile);
		} else {
			Wajj.setApplicationWajj(mSelectedWajj);
			Intent intent = new Intent(this, PlaybackActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Compares canonical paths with a trailing separator. With dir /sdcard/wajj, the file
	 * /sdcard/wajj/a.mp3 passes, /sdcard/wajjx/a.mp3 fails because "/sdcard/wajj/" is not its
	 * prefix, and "../a.mp3" resolves to /sdcard/a.mp3 and fails. An IOException while resolving
	 * also gives false.
	 */
	private static boolean isInsideDirectory(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private void handleNewWajjFile(final File wajjFile) {
		// Not cancelable, so the dialog closes only through Download, which passes wajjFile on, or
		// Cancel.
		new AlertDialog.Builder(this)
				.setTitle(mSelectedWajj.getTitle())
				.setMessage(
						"এই ওয়াজ ফাইলটি প্রথমবার শুনতে আপনাকে ইন্টারনেট থেকে ডাউনলোড করতে হবে,পরবর্তীতে ইন্টারনেট ছাড়াই শুনতে পারবেন।\n\n"
								+ "ফাইলের সাইজ " + mSelectedWajj.getFilesize() + "\n\n" + "ডাউনলোড করতে চান?")
				.setPositiveButton("Download", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						handleDownload(wajjFile);
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setCancelable(false).create().show();
	}

	private void handleDownload(final File wajjFile) {
		// Three outcomes: no network, a download already running (only one runs at a time), or
		// start a new download.
		if (!isNetworkAvailable()) {
			new AlertDialog.Builder(this).setTitle(mSelectedWajj.getTitle())
					.setMessage("ডাউনলোড করার জন্য ইন্টারনেট প্রয়োজন। দয়া করে ইন্টারনেট কানেকশন চালু করুন।").setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
		} else if (isDownloading) {
			new AlertDialog.Builder(this).setTitle(mSelectedWajj.getTitle())
					.setMessage("একটি ফাইল ডাউনলোড চলছে। দয়া করে কিছুক্ষণ পর এই ওয়াজটি ডাউনলোড করুন।")
					.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
		} else {
			LayoutInflater inflater = getLayoutInflater();
			View dialogView = inflater.inflate(R.layout.download_progress_dialog, null);
			downloadProgressText = (TextView) dialogView.findViewById(R.id.progress_text);
			downloadProgressText.setText("Connecting...");
			fileSizeText = (TextView) dialogView.findViewById(R.id.file_size_text);
			fileSizeText.setText("File Size: Calculating");
			downloadProgressBar = (ProgressBar) dialogView.findViewById(R.id.progress_bar);
			downloadProgressBar.setProgress(0);
			downloadProgress = new AlertDialog.Builder(this).setTitle(mSelectedWajj.getTitle())
					.setCancelable(false).setView(dialogView).create();
			downloadProgress.show();

			// Set before the task starts so the first chunk read in doInBackground sees true and
			// is written.
			isDownloading = true;
			mDownloadingWajj = mSelectedWajj;
			Button cancel = (Button) dialogView.findViewById(R.id.cancel_download_btn);
			cancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Deletes whatever part of the file exists and clears the flag; the background
					// loop then sees false on its next chunk and closes and deletes its output
					// too.
					File wajjDir = new File(FileManager.getInstance(RecentActivity.this).getDefaultDirectoryPath());
					if (!wajjDir.exists()) wajjDir.mkdirs();
					File wajjFile = new File(wajjDir, mSelectedWajj.getFilename());
					if (isInsideDirectory(wajjDir, wajjFile)) wajjFile.delete();
					isDownloading = false;
					downloadProgress.dismiss();
				}
			});
			Log.d("Bangla Waj", "Going to download file.");
			// The target file reaches doInBackground as params[0].
			new FileDownloader().execute(wajjFile);
		}
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, so both checks are needed.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	private void checkForUpdate() {
		if (!isNetworkAvailable()) {
			new AlertDialog.Builder(this)
					.setTitle("বাংলা ওয়াজ কালেকশন")
					.setMessage(
							"নতুন ওয়াজসমূহের তালিকা পেতে ইন্টারনেট সংযোগ প্রয়োজন। ইন্টারনেট সংযুক্ত করে পুনরায় চেষ্টা করুন।")
					.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
		} else {
			progressDialog.show();
			progressDialog.setMessage("Please wait, updating data.");
			// The progress dialog stays up until DataUpdater.onPostExecute hides it.
			new DataUpdater().execute(UPDATE_XML_URL);
		}
	}

	@Override
	public void onBackPressed() {
		// While a download runs, leaving needs confirmation; aborting removes the partial file so
		// the entry is offered for download again next time.
		if (isDownloading) {
			new AlertDialog.Builder(this).setTitle(mDownloadingWajj.getTitle())
					.setMessage(mDownloadingWajj.getTitle() + "ফাইলটি ডাউনলোড হচ্ছে। আপনি কি ডাউনলোড স্থগিত করতে চান?")
					.setPositiveButton("স্থগিত করুন", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							File wajjDir = new File(FileManager.getInstance(RecentActivity.this).getDefaultDirectoryPath());
							if (!wajjDir.exists()) wajjDir.mkdirs();
							File wajjFile = new File(wajjDir, mDownloadingWajj.getFilename());
							if (isInsideDirectory(wajjDir, wajjFile)) wajjFile.delete();
							isDownloading = false;
							// Calls Activity's default back handling directly, bypassing this
							// override, which would otherwise ask again.
							RecentActivity.super.onBackPressed();
						}
					}).setNegativeButton("ডাউনলোড চালু রাখুন", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
		} else {
			super.onBackPressed();
		}
	}

	private class DataUpdater extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			String urlText = params[0];
			URL url;
			boolean success;
			try {
				url = new URL(urlText);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				connection.setDoOutput(false);
				connection.connect();
				InputStream iStream = connection.getInputStream();
				// success is whatever initiateDatabase returns; any exception, including a failed
				// connection or an error status that makes getInputStream throw, becomes false.
				success = DBInitiator.getInstance(RecentActivity.this).initiateDatabase(iStream);
			} catch (Exception ex) {
				ex.printStackTrace();
				success = false;
			}

			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			progressDialog.hide();
			// The list on screen is not rebuilt here; the dialog asks for a restart and finishes
			// this screen, and the new table is read by initiateView when it is opened again.
			if (result) {
				new AlertDialog.Builder(RecentActivity.this)
						.setTitle("বাংলা ওয়াজ কালেকশন")
						.setMessage("সর্বশেষ ওয়াজসমূহের তালিকা আপডেট করা হয়েছে। দয়া করে application-টি পুনরায় চালু করুন।")
						.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								RecentActivity.this.finish();
							}
						}).create().show();
			} else {
				Toast.makeText(RecentActivity.this, "Error in updating data.", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Takes the target file, publishes (bytes so far, content length) pairs as progress and
	 * returns whether the whole body was written.
	 */
	private class FileDownloader extends AsyncTask<File, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(File... params) {
			try {
				File wajjFile = params[0];
				URL downloadURL = new URL(mSelectedWajj.getDownloadlink());
				Log.e("URL", mSelectedWajj.getDownloadlink());
				HttpURLConnection connection = (HttpURLConnection) downloadURL.openConnection();
				connection.setRequestMethod("GET");
				connection.setDoOutput(false);
				connection.connect();

				InputStream input = connection.getInputStream();
				Log.d("Connected", "Connected to the first url");

				FileOutputStream output = new FileOutputStream(wajjFile);
				int fileLength = connection.getContentLength();
				int bufferSize = 1024;
				int total = 0;
				byte[] buffer = new byte[bufferSize];
				int bufferLength = 0;

				// read returns -1 at end of stream, which ends the loop normally.
				while ((bufferLength = input.read(buffer)) > 0) {
					if (isDownloading) {
						output.write(buffer, 0, bufferLength);
						total += bufferLength;
						// Both numbers are sent together so onProgressUpdate, on the UI thread,
						// can compute the percentage and sizes.
						publishProgress(total, fileLength);
					} else {
						// Download was cancelled by the user: the partial file is removed
						output.close();
						wajjFile.delete();
						return false;
					}
				}
				output.close();
				return true;
			} catch (Exception ex1) {
				ex1.printStackTrace();
				// On any failure the partial file is deleted, so a later tap on this entry offers
				// a download instead of playing an incomplete file.
				params[0].delete();
				isDownloading = false;
			}
			return false;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Updates that arrive after a cancel are ignored, since the dialog has already been
			// dismissed.
			if (isDownloading == true) {
				fileSizeText
						.setText(String.format("File Size: %.2fMB", ((double) progress[1] / (1024 * 1024))));
				// 100L makes the product a long, because 100 times a byte count above about 21 MB
				// would overflow int. For example, 512000 of 2048000 bytes gives 25, shown as "25%
				// (0.49/1.95MB)".
				int progressPercentage = (int) (100L * progress[0] / progress[1]);
				downloadProgressBar.setProgress(progressPercentage);
				downloadProgressText.setText(String.format("%02d%% (%.2f/%.2fMB)", progressPercentage,
						(double) progress[0] / (1024 * 1024), (double) progress[1] / (1024 * 1024)));				
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread after doInBackground; a cancelled download also returns false,
			// so it too shows the "Could not download file" toast.
			isDownloading = false;
			downloadProgress.dismiss();
			if (result) {
				Toast.makeText(RecentActivity.this, "Download Complete.", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(RecentActivity.this, "Could not download file", Toast.LENGTH_LONG).show();
			}
		}
	}
}
