package org.valneren.remember_me.edit;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Reads the number of the latest pericope patterns update from the patterns server and stores it
 * as "bibles_update_available"; the editor compares it with "bibles_update_" + language.
 */
class CheckForUpdateTask extends AsyncTask<Object, Object, Integer> {

	private static final String DEBUG_TAG = "rm.CheckForUpdateTask";

	/**
	 * Answers with the update number as plain text, e.g. "3".
	 */
	private static final String UPDATE_URL = "https://bible.app.example/patterns/update";

	private SharedPreferences mPrefs;

	public CheckForUpdateTask(VerseEditActivity activity) {
		// The application context means the running task keeps no reference to the activity.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
	}

	/**
	 * @return the update number, or null when the server cannot be read
	 */
	@Override
	protected Integer doInBackground(Object... params) {
		// doInBackground runs on a worker thread; the same network call on the main thread would
		// throw.
		try {
			HttpsURLConnection connection = (HttpsURLConnection) new URL(UPDATE_URL).openConnection();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(connection.getInputStream(), "UTF-8"));
			String line = reader.readLine();
			reader.close();
			if (line != null) {
				// A line that is not a number throws NumberFormatException and counts as a failed
				// check.
				return Integer.valueOf(line.trim());
			}
		} catch (IOException | RuntimeException e) {
			Log.v(DEBUG_TAG, e.toString());
		}
		return null;
	}

	/**
	 * A failed check stores nothing, so a lookup checks again.
	 */
	@Override
	protected void onPostExecute(Integer updateNum) {
		if (updateNum != null) {
			Log.v(DEBUG_TAG, "Patterns update available: " + updateNum);
			// onPostExecute runs on the main thread, and commit writes to disk before returning.
			mPrefs.edit().putInt("bibles_update_available", updateNum).commit();
		}
	}
}
