/*
 * Lets the user walk down from external storage through sorted subfolders and hand the folder on
 * screen back to the caller. showDirectory is the only place that changes the shown folder. It
 * updates mDir, the title, the choose button label and mSubDirs together, so a row position
 * indexes mSubDirs, and the button returns the folder whose children are listed.
 */
package net.cylabex;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

/**
 * Folder chooser: lists the subfolders of the folder shown, starting at external storage; a
 * tapped row opens that folder, and the choose button returns the folder shown as "chosenDir".
 */
public class DirectoryPicker extends ListActivity {
	public static final String CHOSEN_DIRECTORY = "chosenDir";
	private File mDir;
	private File[] mSubDirs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chooser_list);
		findViewById(R.id.btnChoose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				// Reads mDir when the button is tapped, so the result is the folder shown last,
				// not the starting one.
				result.putExtra(CHOSEN_DIRECTORY, mDir.getAbsolutePath());
				setResult(RESULT_OK, result);
				finish();
			}
		});
		showDirectory(Environment.getExternalStorageDirectory());
	}

	private void showDirectory(File dir) {
		mDir = dir;
		setTitle(dir.getAbsolutePath());
		((Button) findViewById(R.id.btnChoose)).setText("Choose " + dir.getName());
		mSubDirs = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isDirectory();
			}
		});
		// listFiles gives null when the folder can't be read or isn't a directory; an empty array
		// then shows an empty list instead of failing.
		if (mSubDirs == null) mSubDirs = new File[0];
		// Sorting comes before the names are built, so names[i] and mSubDirs[i] stay aligned for
		// onListItemClick.
		Arrays.sort(mSubDirs);
		String[] names = new String[mSubDirs.length];
		for (int i = 0; i < mSubDirs.length; i++) names[i] = mSubDirs[i].getName();
		setListAdapter(new ArrayAdapter<String>(this, R.layout.list_item, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		showDirectory(mSubDirs[position]);
	}
}
