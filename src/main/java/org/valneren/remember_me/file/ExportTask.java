/*
 * Writes every verse of the cursor to a text file named after the current account, in an app
 * directory on external storage, and shows progress per verse. Each verse becomes a block of "X:
 * value" lines with one-letter headings, followed by a blank line. The cursor is opened in the
 * constructor, sets the progress maximum in onPreExecute, is walked in doInBackground and is
 * closed in onPostExecute. The background step returns the message that onPostExecute displays.
 */
package org.valneren.remember_me.file;

import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;

import org.valneren.remember_me.R;
import org.valneren.remember_me.db.LabelDAO;
import org.valneren.remember_me.db.VerseDAO;
import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.entities.Verse;
import org.valneren.remember_me.main.MainActivity;
import org.valneren.remember_me.main.VersesList;
import org.valneren.remember_me.utils.Tools;
import org.valneren.remember_me.view.ProgressAsyncTask;

public class ExportTask extends ProgressAsyncTask<Object, Integer, String> {
	private static final String DEBUG_TAG = "rm.ExportTask";

	/**
	 * The cursor is opened when the task is built and closed only in onPostExecute, so it must
	 * stay valid for the whole run of the task.
	 */
	private Cursor mCursor;

	public ExportTask(final MainActivity activity, final String path) {
		super(activity);
		mCursor = VerseDAO.getInstance().query(VersesList.ALL);
	}

	@Override
	protected void onPreExecute() {
		showBar(false);
		setMax(mCursor.getCount());
		setText(R.string.exporting);
	}

	@Override
	protected String doInBackground(Object... params) {
		String result;

		MainActivity activity = (MainActivity) getActivity();
		String dirName = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + activity.getString(R.string.dir_name);
		// The file name comes from the account description: " My Verses " is trimmed, its
		// whitespace becomes underscores and it is lower-cased, giving "my_verses.txt".
		String fileName = Account.getCurrent().description.trim()
				.replaceAll("\\s", "_").toLowerCase()
				+ ".txt";

		try {
			int count = 0;

			// An empty cursor writes no file and leaves count at 0, so the plural success message
			// is built with 0.
			if (mCursor.moveToFirst()) {
				File dir = new File(dirName);
				if (!dir.exists()) {
					dir.mkdir();
				}
				File file = new File(dir, fileName);

				PrintWriter printer = new PrintWriter(file);
				do {
					Verse verse = VerseDAO.getInstance().read(
							mCursor.getLong(mCursor.getColumnIndexOrThrow("_id")));
					String string;

					string = verse.reference;
					if (string != null && string.length() > 0) {
						printer.println("R: " + string);
					}
					string = verse.source;
					if (string != null && string.length() > 0) {
						printer.println("Q: " + string);
					}
					string = verse.topic;
					if (string != null && string.length() > 0) {
						printer.println("T: " + string);
					}
					string = verse.passage;
					if (string != null && string.length() > 0) {
						printer.println("P: " + string);
					}
					string = Tools.formatSQL(verse.review);
					if (string != null && string.length() > 0) {
						printer.println("V: " + string);
					}
					// A negative level is left out, so the L line appears only for a level of 0 or
					// more.
					if (verse.level >= 0) {
						printer.println("L: " + Integer.toString(verse.level));
					}
					string = Tools.formatSQL(verse.due);
					if (string != null && string.length() > 0) {
						printer.println("D: " + string);
					}
					string = Tools.formatSQL(verse.committed);
					if (string != null && string.length() > 0) {
						printer.println("C: " + string);
					}
					List<String> labels = LabelDAO.getInstance().readAllOfVerse(verse.db_id);
					if (labels.size() > 0) {
						// Each label is followed by "; ", so labels a and b give "S: a; b; ", with
						// a trailing separator that the import side removes by splitting on ";"
						// and trimming.
						String list = "";
						for (String label : labels) {
							list += label + "; ";
						}
						printer.println("S: " + list);
					}
					// The blank line ends one verse's block.
					printer.println();

					publishProgress(++count);
				} while (mCursor.moveToNext());
				printer.flush();
				printer.close();
			}
			// Exactly one exported verse selects the singular message, which takes only the file
			// name.
			if (count == 1) {
				result = activity.getResources().getString(
						R.string.export_success_1, fileName);
			} else {
				result = activity.getResources().getString(
						R.string.export_success, count, fileName);
			}

		} catch (Exception e) {
			// Any exception during writing ends the export, and the failure message replaces the
			// success text.
			Log.v(DEBUG_TAG, e.toString());
			result = activity.getString(R.string.export_failed);
		}

		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		mCursor.close();
		hideBar();
		displayResult(result);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		setProgress(values[0]);
	}

}
