/*
 * Builds one of four alert dialogs about the verse currently held by LearnActivity's model, picked
 * by the dialog id that newInstance stores in the fragment arguments. Deleting the verse or moving
 * it to due sends a broadcast and finishes the activity. Each label toggle in the sets dialog
 * updates the verse, refreshes the activity's info bar and broadcasts a verses-changed event. The
 * sets dialog and the new-set dialog open each other through the activity's displayDialog, so
 * after naming a set the user lands back on a freshly read list.
 */
package org.valneren.remember_me.learn;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Formatter;
import java.util.List;

import org.valneren.remember_me.Broadcast;
import org.valneren.remember_me.R;
import org.valneren.remember_me.db.LabelDAO;
import org.valneren.remember_me.entities.Verse;
import org.valneren.remember_me.utils.Tools;

public class LearnDialogFragment extends DialogFragment {

    /**
     * Public ids let the activity ask for a dialog; DIALOG_NEW_SET is private because it is only
     * opened from inside the sets list.
     */
    public static final int DIALOG_DELETE  = 0;
    private static final int DIALOG_NEW_SET = 1;

    public static final int DIALOG_SETS = 2;
    public static final int DIALOG_TODUE = 3;
    /**
     * Stays -1 until onCreateDialog reads the arguments, so getDialogId returns -1 for a fragment
     * whose dialog has not been built yet.
     */
    private int mDialogId = -1;
    /**
     * Read from the arguments and used only to look up which labels the verse already has.
     */
    private long mVerseId = -1;

    // helper methods

    private void getLabelIds(List<String> labels, boolean[] checked) {
        // array of checked pressed-on labels
        List<String> verseLabels = LabelDAO.getInstance().readAllOfVerse(mVerseId);
        // Marks each account label that the verse already carries; checked must be one slot longer
        // than labels. For example, labels [A, B] with the verse in B gives checked [false, true,
        // false] and labels [A, B, "[new]"].
        for (int i = 0; i < labels.size(); i++) {
            checked[i] = verseLabels.contains(labels.get(i));
        }
        // Appending here makes the create-new entry the last list item, at index labels.size() - 1
        // after the add.
        labels.add("[" + getString(R.string.new_label) + "]");
        checked[checked.length - 1] = false;
    }

    // Return an instance of LearnDialogFragment showing dialog_id dialog,
    // when dialog created (in onCreateDialog()) passes verse_id to it
    public static LearnDialogFragment newInstance(int dialog_id, long verse_id) {
        // The ids travel in the arguments bundle rather than in fields because the framework
        // rebuilds fragments from their arguments.
        LearnDialogFragment frag = new LearnDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dialog_id", dialog_id);
        args.putLong("verse_id", verse_id);
        frag.setArguments(args);
        return frag;
    }

    public int getDialogId() { return mDialogId; }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        final LearnActivity activity = (LearnActivity)getActivity();
        // The verse comes from the activity's model and is not looked up by mVerseId.
        final Verse verse = activity.mModel.getVerse();

        mDialogId = getArguments().getInt("dialog_id");
        mVerseId = getArguments().getLong("verse_id");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // preserve for rotation
        setRetainInstance(true);

        switch (mDialogId) {
            case DIALOG_DELETE:
                // "are you sure you want to delete ..." - get id of current phrase
                Formatter msg = new Formatter();
                // The string resource is a format pattern; the verse reference is substituted into
                // it, and the Formatter is closed once its text has been passed to the builder.
                msg.format(getResources().getString(R.string.delete_question), verse.reference);
                builder.setTitle(R.string.delete_dialog)
                        .setMessage(msg.toString())
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Delete and send changed broadcast
                                verse.delete();
                                // The broadcast lets other screens reload their lists, and the
                                // activity closes because the verse it shows no longer exists.
                                Broadcast.send(Broadcast.ACTION_DATA_VERSES_CHANGED);
                                activity.finish();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // User cancelled the dialog
                            }
                        });
                msg.close();
                return builder.create();
            case DIALOG_NEW_SET:
                // dialog to create a new set by entering a title

                // Set an EditText view to get user input
                final EditText input = new EditText(activity);

                // requires these not-so-obvious definitions and settings for proper display:
                input.setInputType(InputType.TYPE_CLASS_TEXT);

                // to give some margins
                LinearLayout linearLayout = new LinearLayout(getActivity());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // Converts 20dp to pixels for the left and right margins of the text field; at a
                // density of 2.0 this gives 40px.
                int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        20, getResources().getDisplayMetrics());
                lp.setMargins(margin, 0, margin, 0);
                input.setLayoutParams(lp);
                linearLayout.addView(input);

                builder.setTitle(R.string.enter_set_name)
                        .setView(linearLayout)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog,
                                            final int which) {

                                        // verify if ok, add set/label to list
                                        final String newSet = input.getText().toString().trim();
                                        // Empty or whitespace-only names and names the verse
                                        // already has are ignored; in every case the sets list is
                                        // shown again.
                                        if (newSet.length() > 0 && ! verse.hasLabel(newSet)) {
                                            verse.addLabel(newSet);
                                            activity.mInfoBar.setInfo();
                                            Broadcast.send(Broadcast.ACTION_DATA_VERSES_CHANGED);
                                        }
                                        // In any case return to the list dialog
                                        activity.displayDialog(DIALOG_SETS);
                                    }
                                });
                return builder.create();

            case DIALOG_SETS:
                // a list of titles of sets with check-boxes to add (mark) this verse to

                // array of labels read from db; last item is for creating new
                final List<String> allSets = LabelDAO.getInstance().readAllOfAccount();

                // array of pressed-on states of items, as displayed (checked or unchecked)
                final boolean[] isChecked = new boolean[allSets.size() + 1];
                // Fills isChecked and also appends the create-new entry to allSets, so the array
                // handed to setMultiChoiceItems contains it.
                getLabelIds(allSets, isChecked);

                builder.setTitle(R.string.menu_sets)
                        .setMultiChoiceItems(allSets.toArray(new String[allSets.size()]),
                                isChecked, new DialogInterface.OnMultiChoiceClickListener() {

                                    @Override
                                    public void onClick(final DialogInterface dialog,
                                            final int which, final boolean checked) {

                                        // The last index is the appended create-new entry. With
                                        // two stored sets, allSets has size 3 and which == 2 opens
                                        // the name dialog. This list is dismissed first so the two
                                        // dialogs are not stacked.
                                        if (which == allSets.size() - 1) {
                                            dismiss();
                                            activity.displayDialog(DIALOG_NEW_SET);
                                        }
                                        else {
                                            // check or uncheck current label, according to
                                            // previous state and user's click
                                            if (checked) {
                                                // checked is the item's state after the click, so
                                                // true adds the label and false removes it.
                                                verse.addLabel(allSets.get(which));
                                            }
                                            else {
                                                verse.removeLabel(allSets.get(which));
                                            }
                                            // only to recreate the info after the change
                                            activity.mInfoBar.setInfo();
                                            Broadcast.send(Broadcast.ACTION_DATA_VERSES_CHANGED);
                                        }
                                    }
                                });
                return builder.create();

            case DIALOG_TODUE:
                if (verse == null) {
                    builder.setMessage(R.string.error);
                    return builder.create();
                }

                final Formatter msg2 = new Formatter();
                // The due value is turned into a days phrase by Tools.daysString and inserted into
                // the format pattern of the question.
                msg2.format(getString(R.string.move_to_due), Tools.daysString(activity, verse.due));
                builder.setTitle(verse.reference)
                    .setMessage(msg2.toString())
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Only the account and verse id are sent with the action; the move
                            // itself is carried out by whatever receives the broadcast.
                            Broadcast.send(verse.db_account, verse.db_id,
                                    Broadcast.ACTION_MOVE_TO_DUE);
                            activity.finish();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                        // User cancelled the dialog
                        }
                    });
                msg2.close();
                return builder.create();

            default:
                // An id that matches none of the cases gets a dialog showing just an error
                // message.
                builder.setMessage(R.string.error);
                return builder.create();
        }
    }

    @Override // workaround to avoid restoring the dismiss message when rotating
    public void onDestroyView() {
        // Because onCreateDialog set the instance to be retained, the dismiss message is cleared
        // before the view is destroyed. This keeps the dialog from being dismissed when its view
        // is torn down on rotation.
        if (getDialog() != null && getRetainInstance()) getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

}
