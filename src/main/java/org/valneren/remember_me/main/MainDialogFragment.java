/*
 * Builds the main screen's alert dialogs, choosing one of several kinds by the integer dialog id
 * that newInstance stores in the arguments along with a verse id. onCreateDialog reads those
 * arguments, loads what it needs from the verse and label DAOs and the default preferences, and
 * wires button listeners that write data and then call back into MainActivity or the ListNavigator
 * to redraw tabs, lists or the navigation drawer. Some listeners open a follow-up dialog through
 * activity.displayDialog, so the labels and new-label dialogs hand the user back and forth.
 * onStart rescales the message and button text by the activity's zoom factor each time the dialog
 * is shown.
 */
package org.valneren.remember_me.main;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.text.DateFormat;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.valneren.remember_me.Broadcast;
import org.valneren.remember_me.Constants;
import org.valneren.remember_me.R;
import org.valneren.remember_me.db.DeleteTask;
import org.valneren.remember_me.db.LabelDAO;
import org.valneren.remember_me.db.VerseDAO;
import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.entities.Verse;
import org.valneren.remember_me.file.InstallExamplesTask;
import org.valneren.remember_me.utils.Tools;
import org.valneren.remember_me.view.FontCacheSpan;

/**
 * The instance is retained across configuration changes (see onCreateDialog), so mDialogId,
 * mVerseId and the recorded text sizes survive rotation.
 */
public class MainDialogFragment extends DialogFragment {

	/**
	 * Selects which dialog to build; it stays -1 until onCreateDialog reads the arguments, so an
	 * earlier onCancel matches no case.
	 */
	private int mDialogId = -1;
	/**
	 * The verse the dialog acts on; label dialogs also use it as the single target when no list
	 * items are checked.
	 */
	private long mVerseId = -1;
	
	/**
	 * View ids whose text onStart scales; index i pairs with mOriginalTextSizes[i], so both arrays
	 * must keep the same length and order.
	 */
	private int[] mTextIds = { 
			android.R.id.message,
			android.R.id.button1,
			android.R.id.button2,
			android.R.id.button3,
	};
	/**
	 * Unscaled pixel sizes recorded on the first onStart; 0 marks a size not yet recorded.
	 */
	private float[] mOriginalTextSizes = new float[4];
	private final int checkMarkId;

	/**
	 * Ids passed to newInstance; each selects one case in onCreateDialog, and an id with no case
	 * falls through to the error dialog.
	 */
	public static final int DIALOG_TODUE = 2;
	public static final int DIALOG_DELETE = 3;
	public static final int DIALOG_DELETE_ALL = 4;
	public static final int DIALOG_EXAMPLE_VERSES = 6;
	public static final int DIALOG_TTS = 7;
	public static final int DIALOG_NEW_LABEL = 9;
	private static final int DIALOG_DISPLAY = 10;
	public static final int DIALOG_LABELS = 11;
	public static final int DIALOG_ORDER = 15;
	public static final int DIALOG_RATING = 16;
	public static final int DIALOG_PLAYING = 17;
	public static final int DIALOG_EULA = 18;
	
	public MainDialogFragment() {
		checkMarkId = Tools.getCheckMarkForDevice();
	}

	/**
	 * Fills dialogData with the preference key, option array resource and default index for the
	 * list's sort order. The known list reuses the due options and default, and any unrecognised
	 * tag gets the settings for the all list.
	 */
	private void setDialogOrderData(String currentList, Map<String, Object> dialogData) {
		if (currentList.equals(VersesList.NEW)) {
			dialogData.put("prefName", "order_new_pref");
			dialogData.put("arrayNo", R.array.order_new_options);
			dialogData.put("defaultOrder", "1");
		} else if (currentList.equals(VersesList.DUE)) {
			dialogData.put("prefName", "order_due_pref");
			dialogData.put("arrayNo", R.array.order_due_options);
			dialogData.put("defaultOrder", "3");
		} else if (currentList.equals(VersesList.KNOWN)) {
			dialogData.put("prefName", "order_remembered_pref");
			dialogData.put("arrayNo", R.array.order_due_options);
			dialogData.put("defaultOrder", "3");
		} else {
			dialogData.put("prefName", "order_all_pref");
			dialogData.put("arrayNo", R.array.order_new_options);
			dialogData.put("defaultOrder", "1");
		}
	}

	private CharSequence truncate(CharSequence label) {
		if (label.length() > 24) {
			CharSequence prefix = label.subSequence(0, 23);
			return prefix + "\u2026";
		} else {
			return label;
		}
	}

	public int getDialogId() {
		return mDialogId;
	}

	/**
	 * Runs on back press, an outside touch or the rating dialog's neutral button. For the labels
	 * dialog it ends the action mode, and for the rating dialog it adds 5 to the stored
	 * num_of_app_starts count. The rating's negative button dismisses rather than cancels, so it
	 * adds nothing.
	 */
	public void onCancel(DialogInterface dialog) {
		switch (mDialogId) {
		case DIALOG_LABELS:
			((MainActivity) getActivity()).finishActionMode();
			break;
		case DIALOG_RATING: {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			prefs.edit().putInt("num_of_app_starts", prefs.getInt("num_of_app_starts", 0) + 5).commit();
			break;
		}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final MainActivity activity = (MainActivity) getActivity();
		final ListNavigator listNav = activity.getListNavigator();
		final VerseDAO verseDao = VerseDAO.getInstance();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		mDialogId = getArguments().getInt("dialog_id");
		mVerseId = getArguments().getLong("verse_id");

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Retaining the instance keeps the fragment and its fields across configuration changes;
		// onDestroyView checks this flag.
		setRetainInstance(true);

		switch (mDialogId) {
		case DIALOG_EULA:
			builder.setTitle(R.string.eula_title)
			.setMessage(R.string.eula_text)
			.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					activity.displayDialog(DIALOG_EXAMPLE_VERSES);
				}
			});
			// The EULA can only be left through Accept, which then offers the example verses.
			setCancelable(false);
			return builder.create();

		case DIALOG_RATING:
			builder.setTitle(R.string.rate)
			.setMessage(R.string.dialog_rating_message)
			.setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.valneren.remember_me"));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// No app store on the device
						Log.v("rm.MainDialogFragment", e.toString());
					}
				}
			})
			.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Calls cancel rather than dismiss so that onCancel runs and bumps the start
					// count.
					dialog.cancel();
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Do nothing
				}
			});
			return builder.create();

		// The playing dialog falls through to the display case; it differs only in the font and
		// line spacing that onStart applies.
		case DIALOG_PLAYING:

		case DIALOG_DISPLAY: {
			Verse verse = verseDao.read(mVerseId);
			if (verse != null) {
				CharSequence title = verse.reference;
				CharSequence message = getTextFromVersePassage(verse);
				builder.setTitle(title).setMessage(message);
				return builder.create();
			}
			// A missing verse breaks out to the generic error dialog at the end.
			break;
		}

		case DIALOG_LABELS: {
			final LabelDAO labelDao = LabelDAO.getInstance();
			final List<String> allLabels = labelDao.readAllOfAccount();
			// Holds one extra slot for the new-label entry that getLabelIds appends to allLabels.
			boolean[] checkedItems = new boolean[allLabels.size() + 1];
			final long[] ids = getLabelIds(listNav, allLabels, checkedItems);

			builder.setTitle(R.string.menu_sets)
			.setMultiChoiceItems(allLabels.toArray(new String[allLabels.size()]), checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					// allLabels now ends with the appended new-label entry, so its last index
					// opens the name-entry dialog instead of toggling a label.
					if (which == allLabels.size() - 1) {
						dismiss();
						activity.displayDialog(DIALOG_NEW_LABEL);
					} else {
						String label = allLabels.get(which);
						// A ticked label is added to every target verse and an unticked one is
						// removed from every target. This matches getLabelIds, which shows a label
						// as ticked only when all targets carry it.
						if (isChecked) {
							for (long id : ids) {
								labelDao.add(id, allLabels.get(which), true);
							}
							activity.getNavigationDrawer().onDataSetChanged();
						} else {
							for (long id : ids) {
								labelDao.remove(id, allLabels.get(which));
							}
							activity.getNavigationDrawer().buildNav();
						}
						// If the changed label is the one the tabs are filtered by, the tabs are
						// rebuilt; otherwise only the lists are refreshed.
						if (label.equals(Account.getCurrent().selectedLabel)) {
							activity.updateTabs(false, true);
						} else {
							listNav.refreshLists();
						}
					}
				}
			});
			return builder.create();
		}

		case DIALOG_TTS:
			builder.setTitle(R.string.dialog_tts_title)
			.setMessage(R.string.dialog_tts_question)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					try {
						intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
						startActivityForResult(intent, 21);
					} catch (ActivityNotFoundException e) {
						Tools.showToast(activity, R.string.no_tts);
					}
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Do nothing
				}
			});
			return builder.create();

		case DIALOG_EXAMPLE_VERSES:
			builder.setTitle(R.string.dialog_example_title)
			.setMessage(R.string.dialog_example_question)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					new InstallExamplesTask(activity).execute();
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Do nothing
				}
			});
			return builder.create();

		case DIALOG_TODUE: {
			final Verse verse = verseDao.read(mVerseId);
			if (verse != null) {
				// The move_to_due string takes the verse's due value, rendered by
				// Tools.daysString, as its format argument; the Formatter is closed once its text
				// has been copied out.
				Formatter sb = new Formatter();
				sb.format(getString(R.string.move_to_due), Tools.daysString(activity, verse.due));

				builder.setTitle(verse.reference)
				.setMessage(sb.toString())
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						verse.moveToDue();
						activity.updateTabs(false, false);
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				});
				sb.close();
				return builder.create();
			}
			break;
		}

		case DIALOG_NEW_LABEL: {
			final EditText editText = new EditText(activity);
			editText.setInputType(InputType.TYPE_CLASS_TEXT);

			LinearLayout layout = new LinearLayout(getActivity());
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Converts 20 dp to pixels for the current density, for example 40 px at a density of
			// 2.
			int margins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
			layoutParams.setMargins(margins, 0, margins, 0);
			editText.setLayoutParams(layoutParams);
			layout.addView(editText);
			builder.setTitle(R.string.enter_set_name)
			.setView(layout)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String label = editText.getText().toString().trim();
					// A blank or whitespace-only name adds nothing, but the labels dialog is still
					// reopened below.
					if (label.length() > 0) {
						// Checked list items take precedence; with none checked, the dialog's own
						// verse is labelled.
						long[] verseIds = listNav.getCurrentListView().getCheckedItemIds();
						if (verseIds.length == 0) {
							verseIds = new long[] { mVerseId };
						}
						for (long verseId : verseIds) {
							LabelDAO labelDao = LabelDAO.getInstance();
							// Skips verses that already carry the label so it is not added twice.
							if (!labelDao.hasLabel(verseId, label)) {
								labelDao.add(verseId, label, true);
							}
							activity.getNavigationDrawer().buildNav();
						}
					}
					activity.displayDialog(DIALOG_LABELS);
				}
			});

			return builder.create();
		}

		case DIALOG_DELETE: {
			final Verse verse = verseDao.read(mVerseId);
			if (verse != null) {
				Formatter sb = new Formatter();
				sb.format(getResources().getString(R.string.delete_question), verse.reference);

				builder.setTitle(R.string.delete_dialog)
				.setMessage(sb.toString())
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Marks the verse deleted rather than removing it, then clears the
						// activity's clicked id and broadcasts that verse data changed.
						verseDao.markDeleted(verse, true);
						activity.setClickedId(-1);
						Broadcast.send(Broadcast.ACTION_DATA_VERSES_CHANGED);
						activity.finishActionMode();
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				sb.close();
				return builder.create();
			}
			break;
		}

		case DIALOG_DELETE_ALL:
			builder.setTitle(R.string.delete_dialog)
			.setMessage(R.string.delete_all_question)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					VersesList currentListView = listNav.getCurrentListView();
					long[] selectedIds = currentListView.getCheckedItemIds();
					// Deletes the checked items, or every item in the current list when nothing is
					// checked, through a DeleteTask.
					long[] ids = (selectedIds.length > 0) ? selectedIds : currentListView.getAllItemIds();
					new DeleteTask(activity, ids).execute();
					activity.setClickedId(-1);
					activity.finishActionMode();
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			return builder.create();

		case DIALOG_ORDER: {
			String currentListTag = listNav.getCurrentListTag();
			final SharedPreferences.Editor orderEditor = prefs.edit();
			Map<String, Object> dialogData = new HashMap<>();
			setDialogOrderData(currentListTag, dialogData);
			// The stored preference is the chosen option's index as a string, so curOrder doubles
			// as the preselected row. For the due list with nothing stored, "3" selects the fourth
			// option.
			int arrayNo = (int) dialogData.get("arrayNo");
			final String prefName = (String) dialogData.get("prefName");
			String defaultOrder = (String) dialogData.get("defaultOrder");
			final int curOrder = Integer.parseInt(prefs.getString(prefName, defaultOrder));
			final String curListTag = currentListTag;
			String[] orderOptions = getResources().getStringArray(arrayNo);

			final ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.list_item_checked, orderOptions);
			builder.setTitle(R.string.order_by)
			.setSingleChoiceItems(adapter, curOrder, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Stores the clicked row index, so row 2 becomes "2". It then rebuilds the
					// list that was current when the dialog opened and closes the dialog.
					orderEditor.putString(prefName, "" + whichButton);
					orderEditor.commit();
					listNav.buildList(curListTag);
					MainDialogFragment.this.dismiss();
				}
			});

			return builder.create();
		}

		}

		// Reached for an unknown id or for a verse that no longer exists.
		builder.setMessage(R.string.error);
		return builder.create();
	}

	/**
	 * Works out the target verses, which are the checked ones or else mVerseId alone. It sets
	 * checkedItems[i] true only if every target carries allLabels[i]: with two targets where label
	 * A is on both and B on one, A is ticked and B is not. It then appends the new-label entry to
	 * allLabels, so checkedItems must be sized one larger than the list before the call.
	 */
	private long[] getLabelIds(final ListNavigator listNav, final List<String> allLabels, boolean[] checkedItems) {
		long[] verseIds;
		LabelDAO labelDao = LabelDAO.getInstance();
		verseIds = listNav.getCurrentListView().getCheckedItemIds();
		if (verseIds.length == 0) {
			verseIds = new long[] { mVerseId };
		}
		for (int i = 0; i < allLabels.size(); i++) {
			checkedItems[i] = true;
			for (long id : verseIds) {
				List<String> labels = labelDao.readAllOfVerse(id);
				if (!labels.contains(allLabels.get(i))) {
					checkedItems[i] = false;
					break;
				}
			}
		}
		// Add option to create new Set.
		allLabels.add("[" + getString(R.string.new_label) + "]");
		checkedItems[checkedItems.length - 1] = false;
		return verseIds;
	}

	/**
	 * Appends to the passage, in small text, the verse's labels joined by commas after the
	 * menu_sets title, as in "title: Psalms, Morning". It also appends the committed date in the
	 * default locale's format, and leaves out either part when it is absent.
	 */
	private CharSequence getTextFromVersePassage(Verse verse) {
		LabelDAO labelDao = LabelDAO.getInstance();
		CharSequence message = verse.passage;
		List<String> labelList = labelDao.readAllOfVerse(mVerseId);
		if ((labelList != null) && (labelList.size() > 0)) {
			String labels = "";
			for (String label : labelList) {
				if (!labels.equals(""))
					labels += ", ";
				labels += label;
			}
			labels = getString(R.string.menu_sets) + ": " + labels;
			message = TextUtils.concat(message, Html.fromHtml("<small><br><br>" + labels + "</small>"));
		}
		if (verse.committed != null)
			message = TextUtils.concat(message, Html.fromHtml("<small><br><br>" + getString(R.string.committed_on) + " " + DateFormat.getDateInstance().format(verse.committed) + "</small>"));
		return message;
	}

	@Override
	public void onDestroyView() {
		// Clearing the dismiss message keeps a retained dialog from being dismissed when its view
		// is destroyed on a configuration change.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();
		final MainActivity activity = (MainActivity) getActivity();

		AlertDialog d = (AlertDialog) getDialog();
		if (d != null) {

			for (int i = 0; i < mTextIds.length; i++) {
				TextView text = d.findViewById(mTextIds[i]);
				if (text != null) {
					// Recording each size only once makes every onStart scale from the original. A
					// 16 px button at zoom 1.5 is then 24 px every time rather than growing on
					// each restart.
					if (mOriginalTextSizes[i] == 0) {
						mOriginalTextSizes[i] = text.getTextSize();
					}
					text.setTextSize(TypedValue.COMPLEX_UNIT_PX, mOriginalTextSizes[i] * activity.getZoomFactor());
				}
			}

			// The playing dialog shows the passage in the font picked by the font preference; the
			// modulo keeps an out-of-range stored index inside Constants.FONTS.
			if (mDialogId == DIALOG_PLAYING) {
				TextView text = d.findViewById(android.R.id.message);
				int index = activity.mPrefs.getInt("font", 0);
				text.setTypeface(FontCacheSpan.get(Constants.FONTS[index % Constants.FONTS.length], activity));
				text.setLineSpacing(0, 1.2f);
			}
		}
	}

	/**
	 * Stores both ids in the arguments bundle so they are restored with the fragment and read back
	 * in onCreateDialog.
	 */
	public static MainDialogFragment newInstance(int dialogId, long verseId) {
		MainDialogFragment mdf = new MainDialogFragment();
		Bundle args = new Bundle();
		args.putInt("dialog_id", dialogId);
		args.putLong("verse_id", verseId);
		mdf.setArguments(args);
		return mdf;
	}

}
