package com.jalralin.banglawajj;

import android.content.Intent;

import java.io.File;

import org.junit.Test;

/**
 * The start: launches MainActivity as Android does, with the stand-in server running, and
 * prints the screen; then, for each of -Dtaps="text;text;...", taps the view or menu item that
 * shows that text (or: back, wait, offline, online, server-down) and prints the screen again.
 * Saves target/screenshot.png of the last screen. Surefire's default patterns leave it out of
 * the test command.
 */
public class Launcher extends AppHost {

	@Test
	public void start() throws Exception {
		// The launcher category matches how a home screen starts the app.
		launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), -1);
		settle(0, 500);
		System.out.print(screen());
		for (String tap : System.getProperty("taps", "").split(";")) {
			// Empty entries are skipped, and once the app has closed, so is every remaining entry.
			if (tap.isEmpty() || front() == null) continue;
			System.out.println("> " + tap);
			if (tap.equals("back")) back();
			else if (tap.equals("offline") || tap.equals("online")) setOnline(tap.equals("online"));
			else if (tap.equals("server-down")) server.stop();
			else if (!tap.equals("wait")) {
				try {
					tap(tap);
				} catch (AssertionError e) {
					// A text with nothing to tap is printed, and the run goes on.
					System.out.println(e.getMessage());
				}
			}
			// "wait" gives at least a second and up to 30 for background work; any other entry
			// gives up to half a second.
			if (tap.equals("wait")) settle(1000, 30000);
			else settle(0, 500);
			System.out.print(screen());
		}
		// Nothing is drawn once the app has closed.
		if (front() != null) screenshot(new File("target/screenshot.png"));
	}
}
