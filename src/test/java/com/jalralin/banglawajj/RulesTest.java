/*
 * Checks, on the same host setup, the data rules the jobs rely on. They cover how DBInitiator
 * loads an XML list into WAJJ_TABLE, how Wajj rows are written and the failure flag of
 * executeDMLQuery. They also cover FileManager's folder move and RecentActivity's ordering and
 * file-name check. rows turns any query into a grid of strings, so a whole table compares in one
 * assertion.
 */
package com.jalralin.banglawajj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalralin.banglawajj.db.DatabaseHelper;
import com.jalralin.banglawajj.tools.DBInitiator;
import com.jalralin.banglawajj.tools.FileManager;
import com.jalralin.banglawajj.utils.Wajj;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules that the jobs rest on. */
public class RulesTest extends AppHost {
	final Application app = RuntimeEnvironment.getApplication();

	String[][] rows(String sql) {
		// try-with-resources closes the cursor that executeQuery leaves to its caller; the array
		// is sized from getCount, then each row is read column by column as strings.
		try (Cursor cursor = DatabaseHelper.getInstance(app).executeQuery(sql)) {
			String[][] rows = new String[cursor.getCount()][];
			for (int i = 0; cursor.moveToNext(); i++) {
				rows[i] = new String[cursor.getColumnCount()];
				for (int c = 0; c < rows[i].length; c++) rows[i][c] = cursor.getString(c);
			}
			return rows;
		}
	}

	boolean initiate(String xml) throws Exception {
		return DBInitiator.getInstance(app).initiateDatabase(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@Test
	public void initiateDatabaseErasesFirstThenAddsARowPerFilenameCarryingMissingFieldsOver() throws Exception {
		// A row written before the import must be gone after it, showing the table is erased
		// first.
		new Wajj("old", "old", "1", "old", "old.wav").writeToDB(app);
		assertTrue(initiate("<list><w><author>A</author><title>T1</title><filesize>1 KB</filesize>"
				+ "<downloadlink>L1</downloadlink><filename>f1</filename></w>"
				+ "<w><title>T2</title><filename>f2</filename></w></list>"));
		// The second entry has no author, size or link and takes them from the one before: A, 1 KB
		// and L1.
		assertArrayEquals(new String[][] { { "A", "T1", "1 KB", "L1", "f1" }, { "A", "T2", "1 KB", "L1", "f2" } },
				rows("SELECT * FROM WAJJ_TABLE"));
		// The last closing tag is cut short, so parsing fails and initiateDatabase returns false.
		assertFalse(initiate("<list><w><author>A</author></w"));
	}

	@Test
	public void writeToDBKeepsSingleQuotes() {
		// Quotes inside values must survive the insert unchanged.
		assertTrue(new Wajj("O'Neil", "It's", "1", "l", "f").writeToDB(app));
		assertArrayEquals(new String[] { "O'Neil", "It's" }, rows("SELECT author, title FROM WAJJ_TABLE")[0]);
	}

	@Test
	public void executeDMLQueryIsFalseForAStatementThatFails() {
		assertFalse(DatabaseHelper.getInstance(app).executeDMLQuery("INSERT INTO NO_SUCH_TABLE VALUES (1)"));
	}

	@Test
	public void moveFileMovesAFolderTreeAndDeletesTheSource() throws Exception {
		File source = new File(app.getCacheDir(), "from");
		new File(source, "sub").mkdirs();
		Files.write(new File(source, "a.wav").toPath(), new byte[] { 1, 2 });
		Files.write(new File(source, "sub/b.wav").toPath(), new byte[] { 3 });
		File target = new File(app.getCacheDir(), "to");
		FileManager.getInstance(app).moveFile(source, target);
		assertFalse(source.exists());
		assertArrayEquals(new byte[] { 1, 2 }, Files.readAllBytes(new File(target, "a.wav").toPath()));
		assertArrayEquals(new byte[] { 3 }, Files.readAllBytes(new File(target, "sub/b.wav").toPath()));
	}

	@Test
	public void recentListsByFilenameDescendingAndRefusesAFilenameThatLeavesTheFolder() throws Exception {
		new Wajj("A", "first", "1", "l", "w1.wav").writeToDB(app);
		// Written between the others: order follows filename descending, not insert order, so
		// w2.wav, then w1.wav, then ../x.wav, as '.' sorts below 'w'.
		new Wajj("B", "escape", "1", "l", "../x.wav").writeToDB(app);
		new Wajj("C", "second", "1", "l", "w2.wav").writeToDB(app);
		LinearLayout buttons = launch(RecentActivity.class, null, -1).findViewById(R.id.author_btns);
		assertEquals("second - C", ((TextView) buttons.getChildAt(0)).getText().toString());
		assertEquals("first - A", ((TextView) buttons.getChildAt(1)).getText().toString());
		assertEquals("escape - B", ((TextView) buttons.getChildAt(2)).getText().toString());
		// Tapping the row whose filename leaves the download folder must give a toast and open no
		// dialog.
		taps("escape - B");
		assertEquals("Invalid file name.", ShadowToast.getTextOfLatestToast());
		assertNull(frontDialog());
	}
}
