/*
 * Lets the user browse directories on external storage and returns a chosen file's path as the
 * "path" extra with RESULT_OK. Browsing starts in the app's directory and falls back to the
 * storage root. mDir holds the directory on screen, and listFiles rebuilds the rows from it with
 * ".." first and directories tagged. A click on row 0 moves to the parent directory. Any other row
 * is matched against a fresh, sorted listing of mDir, then either opens that directory or returns
 * that file.
 */
package org.valneren.remember_me.file;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.valneren.remember_me.R;
import org.valneren.remember_me.utils.Tools;
import org.valneren.remember_me.view.AppCompatListActivity;

public class FilePicker extends AppCompatListActivity {

	/**
	 * The directory being shown; each click re-lists it, so the rows and this directory must stay
	 * in step.
	 */
	private File mDir;

	private void listFiles() {
		File[] files = mDir.listFiles();
		
		// listFiles gives null when mDir cannot be listed, and the rows already on screen are then
		// left as they are.
		if (files == null) {
			return;
		}
		
		getSupportActionBar().setTitle(R.string.choose_file);
		getSupportActionBar().setSubtitle(mDir.getPath());

		List<String> list = new ArrayList<>();
		list.add("..");
		
		for (File file : files) {
			if (file.isDirectory()) {
				list.add(file.getName()
						+ " ("
						+ getResources().getString(
								R.string.directory) + ")");
			} else {
				list.add(file.getName());						
			}
		}
		
		// Rows after ".." are sorted by their text, which must match the order of Arrays.sort on the
		// files in onListItemClick, or a click maps to the wrong file.
		Collections.sort(list.subList(1, list.size()));
		
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
				R.layout.files_row, R.id.file_view, list);

		setListAdapter(adapter);		
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Tools.applyCurrentTheme(this);
		
		super.onCreate(savedInstanceState);
		Tools.tweakGraphics(this);
		
		setContentView(R.layout.file_picker);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		String state = Environment.getExternalStorageState();
		// Read-only media is accepted as well, because the picker only reads files.
		if (Environment.MEDIA_MOUNTED.equals(state)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// Can't read file if not mounted
			
			mDir = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + getString(R.string.dir_name));
			// If the app directory is missing the root of external storage is used, and if that is
			// missing too the activity ends with RESULT_CANCELED.
			if (!mDir.isDirectory()) {
				mDir = new File(Environment.getExternalStorageDirectory().getPath());
				if (!mDir.isDirectory()) {
					setResult(RESULT_CANCELED);
					finish();
				}
			}

			ListView listView = getListView();
			Resources res = getResources();
			listView.setDivider(res.getDrawable(R.drawable.divider_horizontal_bright));
			listFiles();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if (mDir == null) {
			setResult(RESULT_CANCELED);
			finish();
		}

		// Row 0 is "..", so row id n maps to the sorted file at n-1: for example, id 3 selects
		// files[2].
		if (id > 0 && mDir.isDirectory()) {
			File[] files = mDir.listFiles();
			
			// This check keeps the lookup inside the array when the directory now holds fewer
			// entries than the number of the clicked row.
			if (files == null || files.length < id) {
				return;
			}
			
			Arrays.sort(files);		
			File selected = files[(int) id - 1];
			
			if (selected.isDirectory()) {
				// The selected item is a directory: list this directory
				mDir = selected;
				listFiles();
			} else {
				// The selected item is a file: return as result
				Intent intent = new Intent();
				intent.putExtra("path", selected.getPath());
				setResult(RESULT_OK, intent);			
				finish();
			}
		} else {
			// At the file system root the parent is null, so the same directory is simply listed
			// again.
			File parent = mDir.getParentFile();
			if (parent != null) {
				mDir = parent;
			}
			listFiles();
		}
	}
}
