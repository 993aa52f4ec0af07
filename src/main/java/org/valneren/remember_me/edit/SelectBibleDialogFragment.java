/*
 * Builds a single-choice dialog of the Bible versions stored for the current account's locale,
 * with a first entry that opens the language dialog instead. Picking a version passes its key
 * through the activity's updateBible and writes the result into the source field. Either choice
 * then closes this dialog.
 */
package org.valneren.remember_me.edit;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.valneren.remember_me.R;
import org.valneren.remember_me.entities.Account;

public class SelectBibleDialogFragment extends DialogFragment {

	@SuppressLint("Range")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		final VerseEditActivity editor = (VerseEditActivity) getActivity();
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		Account account = Account.find(editor.mAccountId);
		String locale = account.getStrLocale();

		Cursor cursor = editor.sLookupDb.fetchVersions(locale);

		// Build a given array of versions to populate the list of versions.
		final String[] names = new String[cursor.getCount() + 1];
		// Slot 0 of both arrays is the language entry, so each is one longer than the row count;
		// with 3 versions, the rows fill positions 1 to 3.
		final String[] keys = new String[cursor.getCount() + 1];
		names[0] = getString(R.string.choose_language);
		keys[0] = "";
		int cursorPos = 0;
		int listPos = 0;
		// Stays -1, so nothing is pre-checked, unless a key equals the source field's text
		// exactly.
		int checked = -1;
		if (cursor.moveToFirst()) {
			while (true) {
				listPos = cursorPos + 1;
				String key = cursor.getString(cursor.getColumnIndexOrThrow(LookupDbAdapter.VERSION_KEY));
				String description = cursor.getString(cursor.getColumnIndexOrThrow(LookupDbAdapter.NAME));

				// Check the version currently in the 'source' field.
				if (key != null) {
					if (key.equals(editor.mForm.source.getText().toString())) {
						checked = listPos;
					}
				}
				keys[listPos] = key;
				names[listPos] = description;
				// The loop stops when moveToNext fails, and listPos stays cursorPos plus one.
				if (cursor.moveToNext()) cursorPos++;
				else break;
			}
		}

		// Clean up after fetching versions from the db.
		cursor.close();

		ArrayAdapter<String> adapter = new ArrayAdapter<>(
				getContext(),
				R.layout.list_item_checked,
				names);

		builder.setTitle(R.string.choose_bible).setSingleChoiceItems(
																		adapter,
																		checked,
																		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int listPosition) {
				// Position 0 is the language entry, whose key is empty.
				if (listPosition == 0) {
					SelectLanguageDialogFragment languageDialog = new SelectLanguageDialogFragment();
					languageDialog.show(editor.getSupportFragmentManager(),"selectLanguage");
				}
				else {
					String version = keys[listPosition];
					// Put the chosen version in the 'source' field.
					editor.mForm.source.setText(editor.updateBible(version));
				}
				SelectBibleDialogFragment.this.dismiss();
			}
		});

		return builder.create();
	}
}
