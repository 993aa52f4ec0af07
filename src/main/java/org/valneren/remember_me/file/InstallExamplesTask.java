/*
 * Copies the example files from an asset folder into the app's directory on external storage, then
 * opens the file picker so the user can choose one. onPreExecute runs first: it creates an empty
 * destination file for each asset not already present as a file and records it in newFiles.
 * doInBackground then copies each recorded asset into its file and shows the file name as
 * progress. A null result means success, and any other result is an error message to display.
 */
package org.valneren.remember_me.file;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;

import org.valneren.remember_me.Constants;
import org.valneren.remember_me.R;
import org.valneren.remember_me.view.ProgressAsyncTask;

public class InstallExamplesTask extends ProgressAsyncTask<Object, String, String> {

	private static final String DEBUG_TAG = "rm.InstallExamplesTask";

	private AssetManager am;

	/**
	 * Holds only the files created in this run, so examples that already exist are never
	 * overwritten.
	 */
	private List<File> newFiles;

	private String srcDirName;

	public InstallExamplesTask(Activity activity) {
		super(activity);
	}

	@Override
	protected void onPreExecute() {

		// Create destination files
		File dstDir = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + getActivity().getString(R.string.dir_name));
		srcDirName = getActivity().getString(R.string.src_dir_name);

		if (!dstDir.isDirectory()) {
			dstDir.mkdir();
		}

		try {
			am = getActivity().getAssets();

			newFiles = new ArrayList<File>();
			String[] files = am.list(srcDirName);
			for (String file : files) {
				File dstFile = new File(dstDir, file);
				if (!dstFile.isFile()) {
					dstFile.createNewFile();
					newFiles.add(dstFile);
				}
			}
		} catch (IOException e) {
			Log.v(DEBUG_TAG, e.toString());
			// Can't do better
			this.cancel(true);
		}
		showBar(true);
	}

	@Override
	protected String doInBackground(Object... params) {
		try {
			for (File dstFile : newFiles) {
				publishProgress(dstFile.getName());
				InputStream inStream = am.open(srcDirName + "/" +dstFile.getName());
				FileOutputStream outStream = new FileOutputStream(dstFile);
				int ch;
				// The copy is done one byte at a time, until read returns -1 at the end of the
				// asset.
				while ((ch = inStream.read()) > -1) {
					outStream.write(ch);
				}
				outStream.flush();
				inStream.close();
				outStream.close();
			}
			// A null result tells onPostExecute there is nothing to report.
			return null;
		} catch (IOException e) {
			Log.v(DEBUG_TAG, e.toString());
			return getActivity().getString(R.string.no_example_verses);
		}
	}

	@Override
	protected void onPostExecute(String msg) {
		hideBar();
		if (msg != null) {
			displayResult(msg);
		}
		
		// Show file picker
		Intent intent = new Intent(getActivity(), FilePicker.class);
		// The picker is opened even after a copy error, and its result comes back to the activity
		// under Constants.ACTIVITY_FILE.
		getActivity().startActivityForResult(intent, Constants.ACTIVITY_FILE);
		getActivity().overridePendingTransition(R.anim.fade_in, R.anim.hold);
	}

	@Override
	protected void onProgressUpdate(String... values) {
		Formatter formatter = new Formatter();

		// The "installing" text is a format string, and the file name passed to publishProgress
		// fills it.
		formatter.format(getActivity().getString(R.string.installing), values[0]);
		setText(formatter.toString());
		formatter.close();
	}

}
