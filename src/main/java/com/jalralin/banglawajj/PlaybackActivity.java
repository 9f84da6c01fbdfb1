/*
 * Plays one locally stored audio item, taken from the shared `Wajj.getApplicationWajj()`, and
 * shows its title, author and size. It also offers delete, redownload and share actions, next to a
 * banner ad and an occasional interstitial ad. `onCreate` fills the views. `initiateMediaPlayer`
 * then opens the file in the default directory and starts playback, and `initiateRepair` wires up
 * the file actions. A `Handler` reposts `updatePlayback` every 100 ms to move the seek bar and the
 * time label. Redownload releases the player through `disablePlayback` and hands the file to a
 * `FileDownloader` `AsyncTask`. The `isDownloading` flag is shared by the UI thread, the cancel
 * button and the background loop.
 */
package com.jalralin.banglawajj;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class PlaybackActivity extends Activity {

	/**
	 * Created only when the audio file exists at open, so it stays null otherwise. It is released
	 * by `disablePlayback` and by `onDestroy`.
	 */
	MediaPlayer player;
	Wajj mCurrentWajj;
	/**
	 * The file that playback, delete, share and redownload all act on: the item's file name inside
	 * the default directory.
	 */
	File audioFile;
	AdView adView;

	SeekBar seekBar;
	ImageButton playBtn, pauseBtn, stopBtn, repeatBtn;
	TextView endText, curText;

	/**
	 * `isWajjPlaying` is false until the first play after opening or after a stop, and `playSound`
	 * uses it to set the seek bar maximum once per run. `isRepeatEnabled` chooses which completion
	 * listener `toggleRepeat` installs.
	 */
	boolean isWajjPlaying, isRepeatEnabled;

	Handler playbackHandler;

	/**
	 * The download dialog and its widgets are rebuilt by each accepted `handleDownload` call and
	 * refreshed by `FileDownloader.onProgressUpdate`.
	 */
	AlertDialog downloadProgress;
	TextView fileSizeText, downloadProgressText;
	ProgressBar downloadProgressBar;
	/**
	 * Set true when a download starts. It is cleared by the cancel button, by a failed download
	 * and by `onPostExecute`. The background loop reads it to stop early, and `handleDownload`
	 * refuses a second download while it is set.
	 */
	boolean isDownloading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playback);

		// Every view and action below reads this shared item, not values passed in the launching
		// intent.
		mCurrentWajj = Wajj.getApplicationWajj();

		isWajjPlaying = false;
		isRepeatEnabled = false;
		isDownloading = false;

		TextView authorText = (TextView) this.findViewById(R.id.author_name_text);
		TextView titleText = (TextView) this.findViewById(R.id.title_name_text);

		TextView fileSizeLabel = (TextView) findViewById(R.id.file_size_label);
		TextView fileSize = (TextView) findViewById(R.id.file_size_value);
		Button repairButton = (Button) findViewById(R.id.repair_btn);
		Button deleteButton = (Button) findViewById(R.id.delete_btn);
		Button shareButton = (Button) findViewById(R.id.share_btn);

		setTitle(mCurrentWajj.getTitle() + ": " + mCurrentWajj.getAuthor());
		authorText.setText("- " + mCurrentWajj.getAuthor());
		titleText.setText(mCurrentWajj.getTitle());

		fileSizeLabel.setText("ফাইল সাইজঃ ");
		fileSize.setText(mCurrentWajj.getFilesize());
		repairButton.setText("মেরামত");
		deleteButton.setText("ডিলিট");
		shareButton.setText("শেয়ার করুন");

		seekBar = (SeekBar) this.findViewById(R.id.seek_bar);
		curText = (TextView) this.findViewById(R.id.cur_time);
		endText = (TextView) this.findViewById(R.id.end_time);
		playBtn = (ImageButton) this.findViewById(R.id.play_btn);
		pauseBtn = (ImageButton) this.findViewById(R.id.pause_btn);
		stopBtn = (ImageButton) this.findViewById(R.id.stop_btn);
		repeatBtn = (ImageButton) this.findViewById(R.id.repeat_btn);
		adView = (AdView) this.findViewById(R.id.ad);

		AdRequest request = new AdRequest.Builder().build();
		adView.setAdListener(new AdListener() {
			public void onAdLoaded() {
				adView.setVisibility(View.VISIBLE);
				super.onAdLoaded();
			}
		});
		// The banner starts hidden and only becomes visible through `onAdLoaded`, so a failed load
		// leaves no empty ad space.
		adView.setVisibility(View.GONE);
		adView.loadAd(request);

		// Created on the UI thread, so `updatePlayback` runs there and may touch the views. It
		// must exist before `initiateMediaPlayer`, which starts playback and posts to it.
		playbackHandler = new Handler();
		initiateMediaPlayer();
		// Wired even when the file is missing, so delete, redownload and share stay reachable.
		initiateRepair();

		// Show an interstitial ad on roughly one in ten openings
		if (new Random().nextInt() % 10 == 0) {
			final InterstitialAd ad = new InterstitialAd(this);
			ad.setAdUnitId(getResources().getString(R.string.interstitial_ad));
			request = new AdRequest.Builder().build();
			ad.loadAd(request);
			
			ad.setAdListener(new AdListener() {
				public void onAdLoaded() {
					super.onAdLoaded();
					// The interstitial is shown as soon as it finishes loading, over whatever the
					// screen is showing then.
					ad.show();
				};
			});
		}
	}

	@Override
	protected void onDestroy() {
		// Null when the file was missing at open.
		if (player != null) {
			player.release();
		}
		super.onDestroy();
	}

	/**
	 * If the file is missing, only a toast appears: `player` stays null and the playback buttons
	 * get no listeners. Otherwise `prepare()` runs synchronously and playback starts at once. The
	 * button listeners are attached only after that succeeds. An exception from `setDataSource` or
	 * `prepare` is just printed, and then none of the four buttons is wired.
	 */
	private void initiateMediaPlayer() {
		File rootFolder = new File(FileManager
				.getInstance(PlaybackActivity.this).getDefaultDirectoryPath());
		if (!rootFolder.exists()) {
			rootFolder.mkdirs();
		}
		audioFile = new File(rootFolder, mCurrentWajj.getFilename());
		if (!audioFile.exists()) {
			Toast.makeText(PlaybackActivity.this,
					"Could not locate file. Please repair.", Toast.LENGTH_LONG)
					.show();
		} else {
			player = new MediaPlayer();
			try {

				player.setDataSource(audioFile.getAbsolutePath());
				player.prepare();
				// The default on completion rewinds and resets the controls. `toggleRepeat` swaps
				// this listener.
				player.setOnCompletionListener(new OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						stopSound();
					}
				});
				playSound();

				playBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						playSound();
					}
				});

				pauseBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						pauseSound();
					}
				});

				stopBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						stopSound();
					}
				});

				repeatBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						toggleRepeat();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Converts the position to mm:ss. For example, 125000 ms gives 2 minutes and 125 − 120 = 5
	 * seconds, shown as "02:05". The ticker reposts itself every 100 ms without checking whether
	 * playback is running. Once the player is released, `getCurrentPosition` throws, the catch
	 * logs, and because `postDelayed` is skipped the loop ends.
	 */
	private Runnable updatePlayback = new Runnable() {

		@Override
		public void run() {
			try {
				int curTime = player.getCurrentPosition();
				int curMin = (int) TimeUnit.MILLISECONDS.toMinutes(curTime);
				int curSec = (int) (TimeUnit.MILLISECONDS.toSeconds(curTime) - (curMin * 60));

				curText.setText(String.format("%02d:%02d", curMin, curSec));

				seekBar.setProgress(curTime);
				playbackHandler.postDelayed(this, 100);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("Don't worry", "Playback ended");
			}
		}
	};

	/**
	 * Starts or resumes playback, then updates the buttons, labels and seek bar. The seek bar
	 * maximum is set only on the first play after open or stop. The seek listener is replaced on
	 * every call. Each call also posts the ticker.
	 */
	private void playSound() {
		player.start();

		playBtn.setEnabled(false);
		pauseBtn.setEnabled(true);
		stopBtn.setEnabled(true);

		int endTime = player.getDuration();
		int curTime = player.getCurrentPosition();

		if (!isWajjPlaying) {
			isWajjPlaying = true;
			seekBar.setMax(endTime);
		}

		// Minutes are not wrapped into hours. For example, 3723000 ms gives 62 minutes and 3
		// seconds, shown as "62:03".
		int endMin = (int) TimeUnit.MILLISECONDS.toMinutes(endTime);
		int endSec = (int) (TimeUnit.MILLISECONDS.toSeconds(endTime) - (endMin * 60));
		int curMin = (int) TimeUnit.MILLISECONDS.toMinutes(curTime);
		int curSec = (int) (TimeUnit.MILLISECONDS.toSeconds(curTime) - (curMin * 60));

		endText.setText(String.format("%02d:%02d", endMin, endSec));
		curText.setText(String.format("%02d:%02d", curMin, curSec));
		seekBar.setProgress(curTime);

		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags seek the player, so the ticker's own `setProgress` calls don't
				// feed back into `seekTo`.
				if (fromUser) {
					player.seekTo(progress);
				}
			}
		});

		playbackHandler.postDelayed(updatePlayback, 100);
	}

	private void pauseSound() {
		player.pause();

		playBtn.setEnabled(true);
		pauseBtn.setEnabled(false);
		Toast.makeText(PlaybackActivity.this, "Playback paused.",
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Rewinds before pausing so the next play starts from the beginning. Clearing `isWajjPlaying`
	 * makes the next `playSound` set the seek bar maximum again.
	 */
	private void stopSound() {
		player.seekTo(0);
		player.pause();

		stopBtn.setEnabled(false);
		playBtn.setEnabled(true);
		pauseBtn.setEnabled(false);

		isWajjPlaying = false;
		seekBar.setProgress(0);

		Toast.makeText(PlaybackActivity.this, "Playback stopped.",
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Swaps the completion listener. With repeat on, the end of the track seeks to zero and
	 * restarts directly, so `stopSound` is not reached and the controls stay in their playing
	 * state. The repeat button only gets this handler after the player has been prepared.
	 */
	private void toggleRepeat() {
		if (isRepeatEnabled) {
			isRepeatEnabled = false;
			repeatBtn.setImageResource(R.drawable.repeat_on);
			player.setOnCompletionListener(new OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					stopSound();
				}
			});

			Toast.makeText(PlaybackActivity.this, "Repeat: OFF",
					Toast.LENGTH_LONG).show();
		} else {
			isRepeatEnabled = true;
			repeatBtn.setImageResource(R.drawable.repeat_off);

			player.setOnCompletionListener(new OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.seekTo(0);
					mp.start();
				}
			});

			Toast.makeText(PlaybackActivity.this, "Repeat: ON",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the three buttons up again by id. Delete and redownload both call `disablePlayback`
	 * first, so the player has let go of the file before it is removed or overwritten. Nothing
	 * shown here re-enables playback afterwards.
	 */
	private void initiateRepair() {
		Button deleteButton = (Button) findViewById(R.id.delete_btn);
		Button repairButton = (Button) findViewById(R.id.repair_btn);
		Button shareButton = (Button) findViewById(R.id.share_btn);

		deleteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(PlaybackActivity.this)
						.setTitle(mCurrentWajj.getTitle())
						.setMessage(
								"আপনি কি এই ওয়াজের অডিও ফাইলটি মুছে ফেলতে (delete)চান?"
										+ "\n\n"
										+ "আপনাকে ওয়াজটি শুনতে হলে পরবর্তীতে পুনরায় ফাইলটি ডাউনলোড করতে হবে।")
						.setCancelable(false)
						.setPositiveButton("Delete",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {

										disablePlayback();
										// `File.delete` reports failure with false rather than an
										// exception, for example when the file is already gone.
										if (audioFile.delete()) {
											Toast.makeText(
													PlaybackActivity.this,
													"File successfully deleted.",
													Toast.LENGTH_LONG).show();
										} else {
											Toast.makeText(
													PlaybackActivity.this,
													"Could not delete file. Try again.",
													Toast.LENGTH_LONG).show();
										}
									}
								})
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								}).create().show();
			}
		});

		repairButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				new AlertDialog.Builder(PlaybackActivity.this)
						.setTitle(mCurrentWajj.getTitle())
						.setMessage(
								"আপনি Redownload-এর মাধ্যমে ত্রুটিপূর্ণ বা অসম্পূর্ণ অডিও ফাইল "
										+ "মেরামত করতে পারেন।\n\n"
										+ "আপনার বর্তমান ফাইলটি মুছে গিয়ে নতুন করে ডাউনলোড করতে চান?")
						.setPositiveButton("Redownload",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0,
											int arg1) {

										disablePlayback();
										// The same `audioFile` is passed on, so the download
										// overwrites the file in place.
										handleDownload(audioFile);
									}
								})
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								}).create().show();
			}
		});

		shareButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A file Uri of the audio file for the share intent.
				Uri myUri = Uri.fromFile(audioFile);
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("audio/*");
				sharingIntent.putExtra(Intent.EXTRA_STREAM, myUri);
				startActivity(Intent.createChooser(sharingIntent, "Share Via:"));
			}
		});
	}

	/**
	 * There are three outcomes. With no network, an info dialog appears. While a download is
	 * already running, another info dialog appears. Otherwise a progress dialog is built,
	 * `isDownloading` is set and `FileDownloader` starts.
	 */
	private void handleDownload(final File file) {
		if (!isNetworkAvailable()) {
			new AlertDialog.Builder(PlaybackActivity.this)
					.setTitle(mCurrentWajj.getTitle())
					.setMessage(
							"ডাউনলোড করার জন্য ইন্টারনেট প্রয়োজন। দয়া করে ইন্টারনেট কানেকশন চালু করুন।")
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							}).create().show();
		} else if (isDownloading) {
			new AlertDialog.Builder(PlaybackActivity.this)
					.setTitle(mCurrentWajj.getTitle())
					.setMessage(
							"একটি ফাইল ডাউনলোড চলছে। দয়া করে কিছুক্ষণ পর এই ওয়াজটি ডাউনলোড করুন।")
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							}).create().show();
		} else {
			View dialogView = getLayoutInflater().inflate(
					R.layout.download_progress_dialog, null);
			downloadProgressText = (TextView) dialogView
					.findViewById(R.id.progress_text);
			downloadProgressText.setText("Connecting...");
			fileSizeText = (TextView) dialogView.findViewById(R.id.file_size_text);
			fileSizeText.setText("File Size: Calculating");
			downloadProgressBar = (ProgressBar) dialogView.findViewById(R.id.progress_bar);
			downloadProgressBar.setProgress(0);

			downloadProgress = new AlertDialog.Builder(PlaybackActivity.this)
					.setTitle(mCurrentWajj.getTitle())
					.setCancelable(false)
					.setView(dialogView)
					.create();
			downloadProgress.show();

			// Must be true before `execute`, because the background loop drops data and deletes
			// the file as soon as it reads false.
			isDownloading = true;
			
			((Button)dialogView.findViewById(R.id.cancel_download_btn))
				.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Deletes the file at once and clears the flag. The background loop sees
						// the flag on its next chunk, deletes again and returns false, so
						// `onPostExecute` shows the failure toast.
						File bnWajjFolder = new File(FileManager.getInstance(PlaybackActivity.this).getDefaultDirectoryPath());
						if (!bnWajjFolder.exists()) {
							bnWajjFolder.mkdirs();
						}
						File f = new File(bnWajjFolder, mCurrentWajj.getFilename());
						f.delete();
						
						isDownloading = false;
						downloadProgress.dismiss();
					}
				});
			
			Log.d("Bangla Waj", "Going to download file.");
			new FileDownloader().execute(file);
		}
	}

	/**
	 * Streams the item's download link into the file given to `execute`, reading 1 KB at a time.
	 * It returns true only when the stream reaches its end with no cancel and no exception.
	 */
	private class FileDownloader extends AsyncTask<File, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(File... f) {
			try {
				File downloadFile = f[0];
				// The source address comes from the current item. The `File` argument only names
				// the destination.
				URL url = new URL(mCurrentWajj.getDownloadlink());
				Log.e("URL", mCurrentWajj.getDownloadlink());

				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.setRequestMethod("GET");
				connection.setDoOutput(false);
				connection.connect();

				InputStream is = connection.getInputStream();
				Log.d("Connected", "Connected to the first url");

				FileOutputStream fos = new FileOutputStream(downloadFile);
				// `getContentLength` returns -1 when the server sends no length. The value is used
				// only for the progress display.
				int totalSize = connection.getContentLength();
				int downloadSize = 0;

				byte[] buffer = new byte[1024];
				int len = 0;

				while ((len = is.read(buffer)) > 0) {
					// Checked once per 1 KB chunk, so a cancel takes effect on the next read. The
					// bytes read just before the check are not written, and the partial file is
					// removed.
					if (isDownloading) {
						fos.write(buffer, 0, len);
					} else {
						fos.close();
						downloadFile.delete();
						return false;
					}
					// Progress is published after every written chunk.
					downloadSize += len;
					// Delivers (bytes received, total bytes) to `onProgressUpdate` on the UI
					// thread.
					publishProgress(downloadSize, totalSize);
				}
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
				// Any I/O or URL failure removes the partial file and frees the flag before
				// reporting false.
				f[0].delete();
				isDownloading = false;
				return false;
			}

			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Skips updates once the download is cancelled, so the dismissed dialog is not
			// refreshed.
			if (isDownloading) {
				// For example, a total of 2048000 bytes divided by 1048576 shows as "1.95MB".
				fileSizeText.setText(String.format("File Size: %.2fMB", (values[1] * 1.0) / (1024 * 1024)));
				// Integer percentage of bytes received. For example, 512000 of 2048000 bytes gives
				// 25. The multiply happens in long, so large files don't overflow.
				int progress = (int) ((values[0]*100L)/values[1]);
				downloadProgressBar.setProgress(progress);
				downloadProgressText.setText(String.format(
						"%02d%% (%.2f/%.2fMB)", progress,
						(values[0] * 1.0) / (1024 * 1024),
						(values[1] * 1.0) / (1024 * 1024)));
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread for both outcomes and clears the flag so another download can
			// start. The finished file is not reopened here, so the released player stays
			// released.
			isDownloading = false;
			downloadProgress.dismiss();
			if (result) {
				Toast.makeText(PlaybackActivity.this, "Download Complete.",
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(PlaybackActivity.this, "Could not download file",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Returns true only when an active network exists and reports itself connected.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		if ((netInfo == null) || !netInfo.isConnected()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * The try keeps a null player, from a file that was missing at open, from stopping the
	 * controls below being disabled. Disabling the buttons and seek bar stops handlers from
	 * calling into the released player.
	 */
	private void disablePlayback() {
		try {
			player.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		playBtn.setEnabled(false);
		pauseBtn.setEnabled(false);
		stopBtn.setEnabled(false);
		repeatBtn.setEnabled(false);
		seekBar.setEnabled(false);
	}
}
