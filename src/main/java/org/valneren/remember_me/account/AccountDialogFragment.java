package org.valneren.remember_me.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.valneren.remember_me.R;
import org.valneren.remember_me.entities.Account;

/**
 * Dialogs of the account screen, chosen by the "dialog_id" argument. DIALOG_REMOVE (1) asks before
 * the edited account, which is the current one, is deleted.
 */
public class AccountDialogFragment extends DialogFragment {

  public static final int DIALOG_REMOVE = 1;
  private static final String DEBUG_TAG = "rm.AccountDialogFragment";

  public static AccountDialogFragment newInstance(int dialogId) {
    AccountDialogFragment frag = new AccountDialogFragment();
    Bundle args = new Bundle();
    args.putInt("dialog_id", dialogId);
    frag.setArguments(args);
    return frag;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Activity activity = getActivity();
    // The id comes from newInstance and survives recreation with the arguments; a fragment built
    // without arguments throws here.
    int dialogId = getArguments().getInt("dialog_id");
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

    switch (dialogId) {
      case DIALOG_REMOVE:
        // The dialog is built each time it is created, so the question always names the account
        // that is current at that moment.
        final Account account = Account.getCurrent();
        builder.setTitle(R.string.remove_account)
            .setMessage(getString(R.string.remove_account_question, account.description))
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                // account is captured when the dialog is built, so the click deletes that account
                // even if the current one changes in between.
                Log.v(DEBUG_TAG, "Removing account " + account.rowId);
                // delete() makes another account current (a new default one if none is left)
                account.delete();
                // Finishing directly skips the save that back and home navigation do.
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
              }
            })
            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                // User cancelled the dialog
              }
            });
        return builder.create();
    }
    // An unknown id falls back to DialogFragment's default dialog.
    Log.v(DEBUG_TAG, "Unknown dialog " + dialogId);
    return super.onCreateDialog(savedInstanceState);
  }
}
