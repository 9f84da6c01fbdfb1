/*
 * Runs each user job end to end through the real activities, using AppHost to tap by visible text,
 * settle the looper and follow launches. Downloads and list updates reach the local server through
 * the proxy set in startHost. A test that reassigns http.proxyPort reaches a closed port or its
 * own HttpServer instead. File checks go through file(), which follows FileManager's current
 * default folder, so chooseFolder must run before the download it is meant to affect.
 */
package com.jalralin.banglawajj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jalralin.banglawajj.db.DatabaseHelper;
import com.jalralin.banglawajj.tools.FileManager;
import com.jalralin.banglawajj.utils.Wajj;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.cylabex.DirectoryPicker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** One test a job, through the activities as the app joins them. */
public class JobsTest extends AppHost {
	/**
	 * Tests tap AUTHOR and TITLE as visible text, so both must match what the app lists.
	 */
	static final String AUTHOR = "মুফতি রফিকুল ইসলাম", TITLE = "তওবার দরজা", FILE = "wajj_005.wav";
	static final String RECENT = "সর্বশেষ সংযোজিত ওয়াজসমূহ", UPDATE = "ওয়াজের লিস্ট আপডেট করুন";
	/**
	 * Relative to the working directory; it is the reference that saved files are compared to byte
	 * for byte.
	 */
	static final File SERVED = new File("stubs/server/files", FILE);

	File file() {
		// Asked anew on each call, so it follows a folder changed by chooseFolder or the directory
		// menu.
		return new File(FileManager.getInstance(RuntimeEnvironment.getApplication()).getDefaultDirectoryPath(), FILE);
	}

	void startMain() {
		// -1: started as a launcher would, with no result expected.
		launch(MainActivity.class, new Intent(Intent.ACTION_MAIN), -1);
	}

	void startPlayback() {
		Wajj.setApplicationWajj(new Wajj(AUTHOR, TITLE, "31 KB", "http://media.example/wajj/" + FILE, FILE));
		// Launched with no intent; the test relies on the wajj set just before.
		launch(PlaybackActivity.class, null, -1);
	}

	@Test
	public void startShowsOneButtonPerAuthorThenRecentAndUpdate() throws Exception {
		startMain();
		Set<String> expected = new LinkedHashSet<>();
		// Expected buttons are each distinct author in the bundled data.xml in first-seen order,
		// then RECENT and UPDATE; the LinkedHashSet drops repeats and keeps that order.
		Matcher author = Pattern.compile("<author>(.*)</author>").matcher(
				new String(Files.readAllBytes(new File("src/main/assets/data.xml").toPath()), "UTF-8"));
		while (author.find()) expected.add(author.group(1));
		expected.add(RECENT);
		expected.add(UPDATE);
		LinearLayout buttons = front().findViewById(R.id.author_btns);
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < buttons.getChildCount(); i++) shown.add(((Button) buttons.getChildAt(i)).getText().toString());
		assertEquals(new ArrayList<>(expected), shown);
		assertEquals(View.GONE, front().findViewById(R.id.ad).getVisibility());
	}

	@Test
	public void updateListReplacesTheTableAndAsksForARestart() throws Exception {
		startMain();
		tap(UPDATE);
		finishWork();
		Cursor rows = DatabaseHelper.getInstance(front()).executeQuery("SELECT * FROM WAJJ_TABLE");
		// The served list must have replaced the table with its rows.
		assertEquals(10, rows.getCount());
		rows.close();
		assertTrue(screen().contains("পুনরায় চালু করুন"));
		taps("OK");
		// Confirming the alert must finish the last activity, leaving front() null.
		assertEquals(null, front());
	}

	@Test
	public void failedFetchOnTheRecentScreenGivesTheErrorToast() throws Exception {
		// Binding port 0 and closing it gives a port with nothing listening, so a fetch through
		// that proxy is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		startMain();
		taps(RECENT, UPDATE);
		finishWork();
		assertEquals("Error in updating data.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutNetworkUpdateAndDownloadGiveTheirAlerts() throws Exception {
		startMain();
		setOnline(false);
		taps(UPDATE);
		assertTrue(screen().contains("ইন্টারনেট সংযোগ প্রয়োজন"));
		taps("OK", AUTHOR, TITLE, "Download");
		assertTrue(screen().contains("ডাউনলোড করার জন্য ইন্টারনেট প্রয়োজন"));
		// No task was ever queued: both alerts came before any background work started.
		assertEquals(0, background.getTaskCount());
	}

	@Test
	public void downloadWritesTheServersFileThenATapOpensPlayback() throws Exception {
		startMain();
		taps(AUTHOR, TITLE, "Download");
		finishWork();
		assertEquals("Download Complete.", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(Files.readAllBytes(SERVED.toPath()), Files.readAllBytes(file().toPath()));
		taps(TITLE);
		assertTrue(front() instanceof PlaybackActivity);
	}

	/** A folder chosen earlier: the partial file lies there. */
	void chooseFolder() {
		FileManager.getInstance(RuntimeEnvironment.getApplication())
				.setDefaultDirectoryPath(new File(Environment.getExternalStorageDirectory(), "Chosen").getPath());
	}

	void waitForPartialFile() throws Exception {
		// Up to 100 settle rounds, about 2 s, for the download to write some bytes, so the Cancel
		// that follows hits a transfer in progress.
		for (int i = 0; i < 100 && file().length() == 0; i++) settle(0, 0);
		assertTrue(file().length() > 0);
	}

	@Test
	public void cancelOnTheRecentScreenStopsTheDownloadAndDeletesThePartialFile() throws Exception {
		chooseFolder();
		startMain();
		taps(RECENT, TITLE + " - " + AUTHOR, "Download");
		waitForPartialFile();
		taps("Cancel");
		finishWork();
		assertFalse(file().exists());
		// cancelled while the dialog still says "Connecting...": the task must not write it later
		CountDownLatch connecting = new CountDownLatch(1);
		// Holds the single background thread, so the next download task queues behind it and
		// Cancel lands before it starts; counting down afterwards lets that task run.
		background.execute(() -> {
			try {
				connecting.await();
			} catch (InterruptedException e) {
			}
		});
		taps(TITLE + " - " + AUTHOR, "Download", "Cancel");
		connecting.countDown();
		finishWork();
		assertFalse(file().exists());
	}

	@Test
	public void aDownloadOver21MBShowsItsTruePercentage() throws Exception {
		// 22 << 20 = 23068672 bytes, sent as 352 blocks of 64 KiB; the bar must still end at 100.
		int size = 22 << 20;
		HttpServer big = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		big.createContext("/", exchange -> {
			// Declares the exact length, so the response carries a content length the progress can
			// be measured against.
			exchange.sendResponseHeaders(200, size);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int sent = 0; sent < size; sent += 1 << 16) out.write(new byte[1 << 16]);
			}
		});
		big.start();
		System.setProperty("http.proxyPort", String.valueOf(big.getAddress().getPort()));
		startMain();
		taps(RECENT, TITLE + " - " + AUTHOR, "Download");
		finishWork();
		big.stop(0);
		assertEquals(size, file().length());
		assertEquals(100, ((RecentActivity) front()).downloadProgressBar.getProgress());
	}

	@Test
	public void duringADownloadASecondOneIsRefusedAndBackAsksBeforeStopping() throws Exception {
		chooseFolder();
		startMain();
		taps(AUTHOR, TITLE, "Download");
		waitForPartialFile();
		// the progress dialog is modal: these reach the activity directly, as no tap can
		find(front().getWindow().getDecorView(), "রমজানের ফজিলত").performClick();
		taps("Download");
		assertTrue(screen().contains("একটি ফাইল ডাউনলোড চলছে"));
		taps("OK");
		front().onBackPressed();
		taps("স্থগিত করুন");
		assertTrue(front() instanceof MainActivity);
		// Stopping through back removes the partial file at once; the failure toast comes only
		// after the cancelled task ends.
		assertFalse(file().exists());
		finishWork();
		assertEquals("Could not download file", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void playbackPlaysPausesStopsRepeatsSharesAndDeletes() throws Exception {
		file().getParentFile().mkdirs();
		Files.copy(SERVED.toPath(), file().toPath());
		startPlayback();
		PlaybackActivity playback = (PlaybackActivity) front();
		assertTrue(playback.player.isPlaying());
		// The end time comes from durationOf applied to the served file through the media info
		// provider.
		assertEquals("00:04", playback.endText.getText().toString());
		// One second of real and looper time moves the position text to 00:01.
		settle(1000, 1000);
		assertEquals("00:01", playback.curText.getText().toString());
		taps("Pause");
		assertFalse(playback.player.isPlaying());
		assertTrue(playback.playBtn.isEnabled());
		taps("Play", "Stop");
		assertEquals("Playback stopped.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, playback.seekBar.getProgress());
		assertFalse(playback.stopBtn.isEnabled());
		taps("Repeat");
		assertEquals(R.drawable.repeat_off, shadowOf(playback.repeatBtn.getDrawable()).getCreatedFromResId());
		taps("শেয়ার করুন");
		// The share tap sends a wrapping intent outside the app; the SEND intent itself rides in
		// its EXTRA_INTENT.
		Intent send = sentOutside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("audio/*", send.getType());
		assertEquals(Uri.fromFile(file()), send.getParcelableExtra(Intent.EXTRA_STREAM));
		taps("ডিলিট", "Delete");
		assertFalse(file().exists());
		assertFalse(playback.playBtn.isEnabled());
	}

	@Test
	public void missingFileAsksForRepairAndRepairDownloadsIt() throws Exception {
		startPlayback();
		// No file was copied, so opening playback reports it missing.
		assertEquals("Could not locate file. Please repair.", ShadowToast.getTextOfLatestToast());
		taps("মেরামত", "Redownload");
		waitForPartialFile();
		taps("Cancel");
		finishWork();
		assertFalse(file().exists());
		assertEquals("Could not download file", ShadowToast.getTextOfLatestToast());
		// A second repair after the cancelled one must download the file in full.
		taps("মেরামত", "Redownload");
		finishWork();
		assertArrayEquals(Files.readAllBytes(SERVED.toPath()), Files.readAllBytes(file().toPath()));
	}

	@Test
	public void directoryMenuSavesTheChosenFolderAndMovesTheFiles() throws Exception {
		startMain();
		File old = file();
		old.getParentFile().mkdirs();
		Files.copy(SERVED.toPath(), old.toPath());
		taps("Directory");
		// Leaving the first picker without choosing must save no dir preference.
		back();
		settle(0, 0);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(front()).contains("dir"));
		taps("Directory", "Music");
		assertTrue(front() instanceof DirectoryPicker);
		taps("Choose Music");
		finishWork();
		// The default folder sits directly inside Music, the folder chosen in the picker, and the
		// move must leave the old folder removed.
		File music = old.getParentFile().getParentFile();
		assertEquals(music.getAbsolutePath(), PreferenceManager.getDefaultSharedPreferences(front()).getString("dir", null));
		assertTrue(new File(music, FILE).exists());
		assertFalse(old.getParentFile().exists());
	}

	@Test
	public void aboutShowsItsDialogAndMoreAppsOpensTheStoreOutsideTheApp() throws Exception {
		startMain();
		taps("About");
		assertTrue(screen().contains("বাংলাদেশের প্রখ্যাত বক্তা"));
		taps("OK", "More apps");
		assertEquals(Intent.ACTION_VIEW, sentOutside.get(0).getAction());
		assertTrue(sentOutside.get(0).getDataString().startsWith("http://play.google.com/store/"));
	}
}
