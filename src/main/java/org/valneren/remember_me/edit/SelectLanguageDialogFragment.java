/*
 * Lists the languages from LanguageManager for the current account's locale and, on a pick, stores
 * the chosen one as the account's locale. After saving, it refreshes the activity's reference
 * example, opens the Bible version dialog for the new language and starts UpdateAllVersesService
 * in the foreground for this account, then closes.
 */
package org.valneren.remember_me.edit;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import java.util.List;

import org.valneren.remember_me.App;
import org.valneren.remember_me.R;
import org.valneren.remember_me.db.UpdateAllVersesService;
import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.utils.LanguageManager;

/**
 * Dialog where we choose the language of the current account.
 */
public class SelectLanguageDialogFragment extends DialogFragment {

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		final VerseEditActivity activity = (VerseEditActivity) getActivity();
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final Account account = Account.find(activity.mAccountId);

		final LanguageManager manager = new LanguageManager(account.getStrLocale());
		final List<String> languages = manager.getLanguages();
		final List<String> languagesVerbose = manager.getLanguagesVerbose();
		// Stays -1 when the account's locale is not in the list, so nothing is pre-checked. List
		// positions match between languages and the verbose names shown.
		final int checked = languages.indexOf(account.getStrLocale());

		ArrayAdapter<String> adapter = new ArrayAdapter<>(
				getContext(),
				R.layout.list_item_checked,
				languagesVerbose
		);

		builder.setTitle(R.string.choose_language).setSingleChoiceItems(
				adapter,
				checked,
				new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int listPosition) {
			    account.setStrLocale(languages.get(listPosition));

					// Saved before the Bible dialog opens; that dialog looks the account up again
					// by id and lists versions for its locale.
					account.save(true);

					activity.setRefExample();

					activity.displaySelectBibleDialog();

					// Now, trigger update
					Intent updateAllIntent = new Intent(App.getCtx(), UpdateAllVersesService.class);
					updateAllIntent.putExtra("account_id", account.rowId);
					ContextCompat.startForegroundService(activity, updateAllIntent);

			    SelectLanguageDialogFragment.this.dismiss();
		    }
		});

		return builder.create();
	}
}
