package org.valneren.remember_me.edit;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

import org.valneren.remember_me.R;

/**
 * Dialog with a date picker for the verse's commitment date; the activity supplies and receives
 * the date through OnDateChangedListener.
 */
public class VerseEditMoreFragment extends DialogFragment
		implements DatePickerDialog.OnDateSetListener {

	private static final String DEBUG_TAG = "rm.VerseEditMoreFragment";

	private static final String KEY_COMMITTED = "committed";

	/**
	 * Implemented by the activity that shows the dialog.
	 */
	public interface OnDateChangedListener {
		Date getDate(String key);

		void onDateChanged(String key, Date date);
	}

	private OnDateChangedListener getListener() {
		// Throws ClassCastException if the host activity does not implement OnDateChangedListener.
		return (OnDateChangedListener) requireActivity();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Without a date the picker starts at today.
		Calendar cal = Calendar.getInstance();
		// The date is read from the activity each time, so a recreated dialog shows the activity's
		// current value.
		Date date = getListener().getDate(KEY_COMMITTED);
		if (date != null) {
			cal.setTime(date);
		}
		DatePickerDialog dialog = new DatePickerDialog(requireActivity(), this,
				cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		dialog.setTitle(R.string.committed_on);
		return dialog;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
		// Only the day changes; the time of day of the old date is kept.
		Calendar cal = Calendar.getInstance();
		Date date = getListener().getDate(KEY_COMMITTED);
		if (date != null) {
			cal.setTime(date);
		}
		// month arrives 0-based from the picker and goes into Calendar unchanged.
		cal.set(year, month, dayOfMonth);
		Log.v(DEBUG_TAG, "Committed on " + cal.getTime());
		getListener().onDateChanged(KEY_COMMITTED, cal.getTime());
	}
}
