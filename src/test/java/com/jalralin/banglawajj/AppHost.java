/*
 * Drives the app's activities under Robolectric. launch pushes an activity controller onto a stack
 * together with its request code. follow starts what the front activity asked for and unwinds
 * finished activities, delivering their results. settle advances the main looper beside the
 * one-thread executor that AsyncTasks run on. Each test first runs startHost, which clears the
 * app's static singletons, routes HTTP to a local server through proxy properties, points storage
 * at a temp folder and makes MediaPlayer report real durations. tap, back, screen and screenshot
 * then act on or report the front activity and any dialog it shows.
 */
package com.jalralin.banglawajj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalralin.banglawajj.db.DatabaseHelper;
import com.jalralin.banglawajj.tools.DBInitiator;
import com.jalralin.banglawajj.tools.FileManager;
import com.jalralin.banglawajj.utils.Wajj;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.WajjServer;

/**
 * The host's part, which Android does on a device: starts the activity that an intent names,
 * hands results back, runs the main looper beside the app's background work, switches the
 * network, and tells the media player the facts of an audio file (the device decoder's part).
 * As on a device, a dialog in front is modal: taps and back reach it alone, and a disabled view
 * takes no tap. Launcher and the tests share it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppHost {
	/**
	 * Static, so one server outlives each test instance and is built only once per JVM; Launcher
	 * can stop it.
	 */
	static WajjServer server;
	/**
	 * One thread and an unbounded queue run AsyncTasks one after another; its task counts are how
	 * settle tells whether background work is still pending.
	 */
	final ThreadPoolExecutor background = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());
	/**
	 * Stack of live activities with the front one on top; requestCodes is pushed and popped in
	 * step with it, so its top belongs to the front activity.
	 */
	final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
	final Deque<Integer> requestCodes = new ArrayDeque<>();
	/**
	 * Intents that named no component, meant for another app; screen prints them once and clears
	 * the list.
	 */
	final List<Intent> sentOutside = new ArrayList<>();
	/**
	 * The connected network seen at start, kept so setOnline(true) can restore it after going
	 * offline.
	 */
	NetworkInfo network;
	/**
	 * The toast screen last reported, so each toast is printed only once.
	 */
	Toast shownToast;

	@Before
	public void startHost() throws Exception {
		// the app keeps its singletons in statics, which outlive a test here
		for (Class<?> type : new Class<?>[] { FileManager.class, DBInitiator.class, DatabaseHelper.class }) {
			// Each non-final static is closed first if it is AutoCloseable, such as an open
			// DatabaseHelper, then nulled, so the next getInstance builds a fresh object on this
			// test's storage.
			for (Field field : type.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
					field.setAccessible(true);
					if (field.get(null) instanceof AutoCloseable) ((AutoCloseable) field.get(null)).close();
					field.set(null, null);
				}
			}
		}
		// Starts each test with no application-wide wajj set.
		Wajj.setApplicationWajj(null);
		if (server == null) server = new WajjServer();
		// HTTP connections that honour the standard proxy properties go to the local server
		// whatever host a link names; tests that reassign the port imitate a dead or different
		// server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		// AsyncTasks run on background instead of Robolectric's paused executor, so they progress
		// in real time while settle turns the looper.
		ShadowPausedAsyncTask.overrideExecutor(background);
		// one shared storage, as on a device: Music lies under the external storage folder
		Path storage = RuntimeEnvironment.getTempDirectory().create("storage");
		ShadowEnvironment.setExternalStorageDirectory(storage);
		ShadowEnvironment.setExternalStoragePublicDirectory(storage);
		// The shadow player's dataSource field holds the path given to it; that file's length
		// becomes the duration, with 0 as the preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
				durationOf(new File((String) ReflectionHelpers.getField(source, "dataSource"))), 0));
		// as a device's player: a call in a wrong state fails, e.g. reading a released player throws
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(
				ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		// Captured during setup, before any test can go offline.
		network = connectivity().getActiveNetworkInfo();
	}

	static int durationOf(File audio) {
		try {
			AudioFileFormat format = AudioSystem.getAudioFileFormat(audio);
			// Milliseconds from frame count and frame rate, multiplied as a long before dividing:
			// 88200 frames at 22050 frames/s gives 88200*1000/22050 = 4000 ms. Anything the Java
			// sound API can't read fails as not audio.
			return (int) (format.getFrameLength() * 1000L / (long) format.getFormat().getFrameRate());
		} catch (Exception e) {
			throw new IllegalArgumentException("not audio: " + audio, e);
		}
	}

	static ConnectivityManager connectivity() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	void setOnline(boolean online) {
		// Offline means no active network info at all; online puts back the one captured at start.
		shadowOf(connectivity()).setActiveNetworkInfo(online ? network : null);
	}

	Activity front() {
		// Null once every activity has finished.
		return activities.isEmpty() ? null : activities.peek().get();
	}

	<T extends Activity> T launch(Class<T> type, Intent intent, int requestCode) {
		// Pauses the old front before the new one runs through create, start and resume, the order
		// a device uses.
		if (!activities.isEmpty()) activities.peek().pause();
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		activities.push(controller);
		// -1 marks a start without a result request, and follow delivers no result for it.
		requestCodes.push(requestCode);
		return controller.get();
	}

	/** Starts the activity an intent of the app names, and returns from one that finished. */
	void follow() throws ClassNotFoundException {
		// Handles one event per pass until the front activity has neither started anything nor is
		// finishing; an activity it launches may start another, which the next pass picks up.
		while (front() != null) {
			ShadowActivity.IntentForResult started = shadowOf(front()).getNextStartedActivityForResult();
			if (started != null) {
				ComponentName component = started.intent.getComponent();
				// No component means an implicit intent for another app; it is recorded, not
				// started.
				if (component == null) sentOutside.add(started.intent);
				else launch(Class.forName(component.getClassName()).asSubclass(Activity.class), started.intent,
						started.requestCode);
			} else if (front().isFinishing()) {
				ActivityController<? extends Activity> done = activities.pop();
				int requestCode = requestCodes.pop();
				// The finished activity is torn down before the one beneath gets onActivityResult,
				// and that one is resumed only after the result.
				done.pause().stop().destroy();
				// The last activity finished, so the app has closed and nothing is resumed.
				if (front() == null) return;
				if (requestCode >= 0) shadowOf(front()).callOnActivityResult(requestCode,
						shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
				activities.peek().resume();
			} else {
				return;
			}
		}
	}

	/**
	 * Runs the main looper in step with the clock for at least minMillis, then until the
	 * background work ends or maxMillis have passed.
	 */
	void settle(long minMillis, long maxMillis) throws Exception {
		long start = System.currentTimeMillis();
		long elapsed;
		do {
			// Sleeps real time so the background thread can run, then moves the looper clock by
			// the same 20 ms; settle(1000, 1000) makes about 50 such rounds, and settle(0, 0)
			// still makes one.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			follow();
			elapsed = System.currentTimeMillis() - start;
		} while (elapsed < minMillis
				|| (background.getCompletedTaskCount() < background.getTaskCount() && elapsed < maxMillis));
		// A last idle runs whatever is already due without moving the clock further.
		shadowOf(Looper.getMainLooper()).idle();
		follow();
	}

	/** Taps each text in turn, letting the main looper run after each. */
	void taps(String... texts) throws Exception {
		for (String text : texts) {
			tap(text);
			settle(0, 0);
		}
	}

	/** Lets the background work finish. */
	void finishWork() throws Exception {
		settle(0, 30000);
	}

	Dialog frontDialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Goes from the newest shown dialog down and returns the first still showing whose owner,
		// unwrapped through ContextWrappers down to an Activity, is the front activity; dialogs
		// over covered activities are skipped.
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog dialog = shown.get(i);
			Context owner = dialog.getContext();
			while (owner instanceof ContextWrapper && !(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
			if (dialog.isShowing() && owner == front()) return dialog;
		}
		return null;
	}

	void tap(String text) throws Exception {
		Dialog dialog = frontDialog();
		// With a dialog in front, only its window is searched, so views of the activity behind
		// can't be reached.
		View view = find((dialog == null ? front().getWindow() : dialog.getWindow()).getDecorView(), text);
		if (view == null) {
			// a dialog in front hides the options menu too
			Menu menu = dialog == null ? optionsMenu() : null;
			for (int i = 0; menu != null && i < menu.size(); i++) {
				// Titles must match exactly; the menu is rebuilt on each call through optionsMenu.
				if (text.equals(menu.getItem(i).getTitle().toString())) {
					front().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
					return;
				}
			}
			throw new AssertionError("nothing to tap shows the text: " + text);
		}
		if (!view.isEnabled()) throw new AssertionError("the view that shows the text is disabled: " + text);
		// A row of a list goes through performItemClick, so the adapter view's item listener fires
		// as a touch on the row would.
		if (view.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view.getParent();
			int position = list.getPositionForView(view);
			list.performItemClick(view, position, list.getItemIdAtPosition(position));
		} else {
			view.performClick();
		}
	}

	/** The options menu, as the action bar's overflow would show it. */
	Menu optionsMenu() {
		// PopupMenu only supplies an empty Menu to fill; onCreateOptionsMenu returning false means
		// the activity shows no menu.
		Menu menu = new PopupMenu(front(), front().getWindow().getDecorView()).getMenu();
		return front().onCreateOptionsMenu(menu) ? menu : null;
	}

	void back() {
		Dialog dialog = frontDialog();
		// A dialog that can't be cancelled swallows back.
		if (dialog == null) front().onBackPressed();
		else if (shadowOf(dialog).isCancelable()) dialog.cancel();
	}

	static View find(View view, String text) {
		// Hidden views and their subtrees never match; a view matches by its text or its content
		// description, and the depth-first search returns the first hit.
		if (!view.isShown()) return null;
		if ((view instanceof TextView && text.equals(((TextView) view).getText().toString()))
				|| text.equals(String.valueOf(view.getContentDescription()))) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	/** What the screen in front shows. */
	String screen() {
		if (front() == null) return "(the app has closed)\n";
		StringBuilder out = new StringBuilder("== " + front().getTitle() + "\n");
		// Only the content area is described; the title already heads the output on its own line.
		describe(front().getWindow().getDecorView().findViewById(android.R.id.content), out);
		Menu menu = optionsMenu();
		for (int i = 0; menu != null && i < menu.size(); i++) out.append("  menu: ").append(menu.getItem(i).getTitle()).append('\n');
		Dialog dialog = frontDialog();
		if (dialog != null) {
			out.append("-- dialog\n");
			describe(dialog.getWindow().getDecorView(), out);
		}
		// Compared by identity, so a toast already reported is not printed again by the next
		// screen.
		if (ShadowToast.getLatestToast() != shownToast) {
			shownToast = ShadowToast.getLatestToast();
			out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		// Cleared after printing, so each screen lists only intents sent since the one before.
		for (Intent intent : sentOutside) out.append("sent outside the app: ").append(intent.toUri(0)).append(' ').append(intent.getExtras()).append('\n');
		sentOutside.clear();
		return out.toString();
	}

	static void describe(View view, StringBuilder out) {
		if (!view.isShown()) return;
		String state = view.isEnabled() ? "" : " (disabled)";
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			CharSequence text = ((TextView) view).getText();
			// Brackets mark clickable text, as in "  [OK]"; plain text is only indented, and
			// disabled views get " (disabled)".
			out.append(view.isClickable() ? "  [" + text + "]" : "  " + text).append(state).append('\n');
		} else if (view instanceof ImageView && view.getContentDescription() != null) {
			// Prints the resource entry name the drawable was made from, so an image button reads
			// like "  [Repeat] repeat_off".
			int image = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
			out.append("  [").append(view.getContentDescription()).append("] ")
					.append(view.getResources().getResourceEntryName(image)).append(state).append('\n');
		} else if (view instanceof ProgressBar) {
			ProgressBar bar = (ProgressBar) view;
			out.append("  bar ").append(bar.getProgress()).append('/').append(bar.getMax()).append(state).append('\n');
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			describe(((ViewGroup) view).getChildAt(i), out);
		}
	}

	void screenshot(File file) throws IOException {
		View root = front().getWindow().getDecorView();
		// Draws the activity at its laid-out size; a dialog in front is drawn over it afterwards.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		Dialog front = frontDialog();
		if (front != null) {
			View dialog = front.getWindow().getDecorView();
			// Dims the activity behind with translucent black before the dialog is drawn.
			canvas.drawColor(0x99000000);
			// Centres the dialog: on a 480-wide screen a 400-wide dialog starts at x = 40.
			canvas.translate((root.getWidth() - dialog.getWidth()) / 2f, (root.getHeight() - dialog.getHeight()) / 2f);
			dialog.draw(canvas);
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
