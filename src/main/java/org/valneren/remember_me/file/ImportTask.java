/*
 * Reads a text file in the "X: value" format that the export writes and adds each verse it holds
 * to the current account. A line that starts with a heading letter closes the previous field and
 * opens a new one. Lines without a heading are joined to the open field with newlines. An R
 * heading closes the verse being built and starts a new one. A verse is stored only if no live
 * verse with the same reference and source already exists. The count of stored verses drives the
 * progress text and the final message, and a broadcast afterwards reports that the verse data has
 * changed.
 */
package org.valneren.remember_me.file;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.valneren.remember_me.Broadcast;
import org.valneren.remember_me.R;
import org.valneren.remember_me.db.LabelDAO;
import org.valneren.remember_me.db.VerseDAO;
import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.entities.Verse;
import org.valneren.remember_me.main.MainActivity;
import org.valneren.remember_me.view.ProgressAsyncTask;

public class ImportTask extends ProgressAsyncTask<File, Integer, String> {

	private static final String DEBUG_TAG = "rm.ImportTask";

	/**
	 * Counts only the verses actually stored, so verses skipped as duplicates do not appear in the
	 * progress or the result message.
	 */
	private int count = 0;

	public ImportTask(MainActivity activity) {
		super(activity);
	}

	private void saveVerse(String[] fields) {
		VerseDAO verseDAO = VerseDAO.getInstance();

		// fields holds the values in heading order R, Q, T, P, V, L, D, C, S; index 8 holds the labels.
		Verse imported = new Verse(Account.getCurrent().rowId,
				fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], fields[6], fields[7]);
		Verse verse = verseDAO.read(imported.reference, imported.source);
		// Verses are matched on reference and source. A match marked "deleted" is replaced, while
		// any other match is kept and the import skips it.
		if (verse == null || verse.db_status.equals("deleted")) {
			imported.db_modified = System.currentTimeMillis();
			// The returned row id is the one the labels are attached to.
			long id = verseDAO.update(imported, true);
			if (fields[8] != null) {
				LabelDAO labelDAO = LabelDAO.getInstance();
				String[] labels = fields[8].split(";");
				for (String s : labels) {
					labelDAO.add(id, s.trim(), true);
				}
			}
			publishProgress(++count);
		}
		
	}

	@Override
	protected void onPreExecute() {
		showBar(true);
	}

	@Override
	protected String doInBackground(File... params) {
		File file = params[0];

		// This pattern matches at a line start: any run of characters that are neither letters nor
		// digits, then one heading letter, a colon and a space. For example, it matches "  R: " in
		// "  R: John 3:16".
		String headingDelimiter = "(?m)^[\\P{L}&&\\P{N}]*["
				+ "RQTPVLDCS" + "]: ";
		String noHeading = "[^" + "RQTPVLDCS" + "]";

		// Data fields of a verse
		String fields[] = null;

		// Current heading's characters
		String heading = null;

		// Value of current heading
		String text = null;

		int column = -1;

		String msg;
		try {
			Scanner scanner = new Scanner(file);
			while (scanner.hasNextLine()) {

				String line = scanner.findInLine(headingDelimiter);

				if (line != null) {
					// Removing every character outside the heading letters leaves just the letter,
					// because the leading run holds no letters.
					heading = line.replaceAll(noHeading, "");
					if (column >= 0 && fields != null) {
						fields[column] = text.trim();
					}
					text = null;
					// The heading letter's place in "RQTPVLDCS" picks the slot in fields, from 0
					// for R to 8 for S.
					column = "RQTPVLDCS".indexOf(heading.charAt(0));
				}

				// A reference heading closes the previous verse, which is saved only if it has a
				// reference value.
				if (column == 0) {
					// New verse starts here
					if (fields != null && fields[0] != null) {
						saveVerse(fields);
					}
					fields = new String[9];
				}

				// The first line of a field starts its text, and each later line without a heading
				// is added after a newline.
				if (text == null) {
					text = "";
				} else {
					text += "\n";
				}

				try {
					text += scanner.nextLine();
				} catch (NoSuchElementException e) {
					// Can't do better
					Log.v(DEBUG_TAG, e.toString());
				}
			}

			// The end of the file closes the last field and saves the last verse, because no
			// further R heading will do it.
			if (fields != null) {
				fields[column] = text.trim();
				saveVerse(fields);
			}
			scanner.close();
			if (count == 1) {
				msg = getActivity().getString(
				R.string.import_success_1);
			} else {
				msg = getActivity().getString(
					R.string.import_success, count);
			}

		} catch (FileNotFoundException e) {
			Log.v(DEBUG_TAG, e.toString());
			msg = getActivity().getString(
					R.string.import_failed);
		}
		return msg;
	}

	@Override
	protected void onPostExecute(String msg) {
		hideBar();
		displayResult(msg);
		Broadcast.send(Broadcast.ACTION_DATA_VERSES_CHANGED);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		setText(String.format(
				getActivity().getString(R.string.importing), values[0]));
	}

}
