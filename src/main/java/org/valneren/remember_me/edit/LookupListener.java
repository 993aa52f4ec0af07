package org.valneren.remember_me.edit;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import org.valneren.remember_me.Constants;
import org.valneren.remember_me.R;
import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.utils.Tools;

/**
 * Click handler that checks connectivity, the reference and the Bible data, then opens the passage
 * in BibleWebActivity.
 */
public class LookupListener implements View.OnClickListener {

	private final String DEBUG_TAG = "rm.LookupListener";

	private VerseEditActivity editor;

	public LookupListener(VerseEditActivity editor) {
		super();
		this.editor = editor;
	}

	/**
	 * Returns true only when online, a reference is entered, and the stored Bible data for the
	 * account's language is at least as new as the available update; otherwise it starts a check
	 * or an update and returns false.
	 */
	@SuppressLint("LogNotTimber")
	private boolean readyForRetrieval() {
		boolean result = false;
		Account account = Account.find(editor.mAccountId);
		String strLanguage = account.getStrLanguage();
		// -1 means no update check has stored a number yet.
		int available = editor.mPrefs.getInt("bibles_update_available", -1);
		int updated = editor.mPrefs.getInt("bibles_update_" + strLanguage, -1);

		// If there's no internet, tell the user.
		if (!Tools.connected()) {
			Tools.showToast(editor, R.string.no_internet);
		}
		// If the user has not specified a reference, tell them to.
		else if (editor.mForm.reference.getText().toString().trim().length() == 0) {
			Tools.showToast(editor, R.string.reference_needed);
		}
		else {
			// If no available update number is known, check for an update before retrieving.
			if (available < 0) {
				// Tell the user about the poor connection before kicking off another check.
				Tools.showToast(editor, R.string.no_connection);
				new CheckForUpdateTask(editor).execute();
			} else {
				// If the bibles are outdated, update them now.
				if (available > updated) {
					// The update runs asynchronously, so this click does not retrieve.
					new UpdateBiblesTask(editor, strLanguage, true).execute();
				} else {
					result = true;
				}
			}
		}
		return result;
	}

	public void onClick(View view) {
		if (readyForRetrieval()) {
			retrieve();
		}
	}

	public void retrieve() {
		// Checked again because retrieve is public and can be called without onClick.
		if (readyForRetrieval()) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(editor);
			Account account = Account.getCurrent();
			String locale = account.getStrLocale();
			String version;
			String reference;

			// Get parameters from preferences/user.
			version = editor.mForm.source.getText().toString().trim();
			// An empty source field falls back to the per-locale preference, then to the locale's
			// default Bible.
			if (version.equals("")) {
				version = prefs.getString("bible_version_" + account.getStrLocale(),
						BibleVersion.getDefaultBible(locale));
			}
			BibleVersion theVersion = editor.sLookupDb.getVersion(version);
			if (theVersion == null) {
				// updateBible may return a different key, which is then looked up again.
				version = editor.updateBible(version);
				theVersion = editor.sLookupDb.getVersion(version);
			}
			reference = editor.mForm.reference.getText().toString();

			// Prepare a grammatically sensible message to send the user if the bible is unusable.
			String message = "";

			// If the version isn't recognized, notify the user.
			if (theVersion == null) {
				message = editor.getString(R.string.not_recognized, version);
			}
			// It exists, so let's get the URI.
			else {
				String uri = theVersion.getURI(reference);
				// If the URI doesn't exist, the reference wasn't understood. Notify the user.
				if (uri == null) {
					message = editor.getString(R.string.not_recognized, reference);
				}
				// It worked. Show the user the bible.
				else {
					// Preserve what the user has selected as the version for later reference.
					editor.mForm.source.setText(version);

					// Show the passage in our Bible Web Activity.
					Intent intent = new Intent(editor, BibleWebActivity.class);
					intent.putExtra("bible", version);
					intent.putExtra("reference", reference);
					intent.putExtra("uri", uri);
					editor.startActivityForResult(intent, Constants.ACTIVITY_BIBLE_WEB);

					// Use an enter animation that deemphasizes this activity.
					editor.overridePendingTransition(R.anim.fade_in,R.anim.hold);
				}
			}
			if (!message.equals("")) {
				Tools.showToast(editor, message);
			}
		}
	}
}
