/*
 * Edits the reminder time in a TimePicker dialog and stores it as a zero-padded "HH:mm" string
 * under "reminder_time_pref". onBindDialogView parses the stored string into the picker.
 * onDialogClosed writes it back, updates the summary and, when reminders are on, reschedules the
 * daily alarm through SettingsActivity.setAlarm.
 */
package org.valneren.remember_me.pref;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import org.valneren.remember_me.R;
import org.valneren.remember_me.main.ReminderReceiver;

@SuppressLint("DefaultLocale")
public class TimePreference extends DialogPreference {
	
	/**
	 * Set when the dialog binds and read when it closes.
	 */
	private TimePicker mPicker;

	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.reminder_time_pref);
	}

	@Override
	protected void onBindDialogView(View view) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Pref is stored as "HH:mm" string, but picker needs numerical hour & minutes
		String s = prefs.getString("reminder_time_pref", "13:00");
		String[] parts = s.split(":");
		// Assumes two colon-separated numbers, the form onDialogClosed writes.
		int hour = Integer.parseInt(parts[0]);
		int minute = Integer.parseInt(parts[1]);
		// Configure picker
		mPicker = (TimePicker) view;
		// The dialog's root view must be the TimePicker; 24-hour display follows the system
		// setting.
		boolean wantMilitary = DateFormat.is24HourFormat(getContext());
		mPicker.setIs24HourView(wantMilitary);
		mPicker.setCurrentHour(hour);
		mPicker.setCurrentMinute(minute);
		super.onBindDialogView(mPicker);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Cancel or back leaves the stored time and the alarm unchanged.
		if (!positiveResult) {
			return;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor editor = prefs.edit();
		// Formulate & store time in pref
		String time = String.format("%02d:%02d", mPicker.getCurrentHour(), mPicker.getCurrentMinute());
		// Zero-padding keeps the "HH:mm" form: 7 hours 5 minutes becomes "07:05".
		editor.putString("reminder_time_pref", time);
		editor.commit();
		// Update summary with currently set time
		setSummary(time);
		// Update any already-created reminder alarm for the new time, if reminders are turned on
		boolean isReminderOn = prefs.getBoolean("reminder_pref", false);
		if (isReminderOn) {
			// setAlarm cancels the old alarm first, so this replaces the reminder instead of
			// adding a second one.
			SettingsActivity.setAlarm(getContext(), mPicker.getCurrentHour(), mPicker.getCurrentMinute(), ReminderReceiver.ACTION);
		}
	}	

}
