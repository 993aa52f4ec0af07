/*
 * Hosts every settings screen. The intent action picks which preference XML to load, and a null or
 * unknown action shows the main header list. onCreate then attaches listeners to those known
 * preferences that the loaded XML contains, so each lookup is null-checked. The listeners restart
 * the app on a theme change, update due dates on a postpone change, broadcast a clamped zoom
 * factor, and schedule or cancel the daily reminder alarm through setAlarm and cancelAlarm.
 * setContentView wraps each layout in a shared frame, while finish, onStart and the home button
 * set fade transitions.
 */
package org.valneren.remember_me.pref;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import java.util.Calendar;

import org.valneren.remember_me.Broadcast;
import org.valneren.remember_me.R;
import org.valneren.remember_me.db.UpdateAllDueDatesTask;
import org.valneren.remember_me.main.MainActivity;
import org.valneren.remember_me.main.ReminderReceiver;
import org.valneren.remember_me.utils.Tools;
import org.valneren.remember_me.view.AppCompatPreferenceActivity;

public class SettingsActivity extends AppCompatPreferenceActivity {

	private static final String DEBUG_TAG = "rm.SettingsActivity";

	/**
	 * Actions naming the sub-screens; onCreate matches the launching intent's action against them.
	 */
	static final String ACTION_PREFS_GENERAL = "org.valneren.remember_me.pref.PREFS_GENERAL";
	static final String ACTION_PREFS_REMINDER = "org.valneren.remember_me.pref.PREFS_REMINDER";
	static final String ACTION_PREFS_FLASHCARDS = "org.valneren.remember_me.pref.PREFS_FLASHCARDS";
	static final String ACTION_PREFS_AUDIO = "org.valneren.remember_me.pref.PREFS_AUDIO";
	static final String ACTION_PREFS_EDITOR = "org.valneren.remember_me.pref.PREFS_EDITOR";
	static final String ACTION_PREFS_LISTS = "org.valneren.remember_me.pref.PREFS_LISTS";
	static final String ACTION_PREFS_LISTS_ORDER = "org.valneren.remember_me.pref.PREFS_LISTS_ORDER";
	static final String ACTION_PREFS_PRACTICE = "org.valneren.remember_me.pref.PREFS_PRACTICE";

    /**
     * Default shared preferences, read by the reminder listener for the stored time.
     */
    private SharedPreferences mPrefs;
	/**
	 * True only for the header list, in which case onStart skips the fade-in.
	 */
	private boolean mIsMain;
	
	/**
	 * Builds a PendingIntent with the same action, package and request code as setAlarm, so
	 * AlarmManager finds and removes the alarm for that action.
	 */
	private static void cancelAlarm(Context context, String action) {
		// Must match the intent used in setAlarm so the pending alarm is found
		Intent i = new Intent(action).setPackage(context.getPackageName());
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
		AlarmManager manager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		manager.cancel(pi);
	}
	
	/**
	 * Enables or greys out the four reminder settings; every one of these keys must exist on the
	 * current screen, since the lookups are used directly.
	 */
	private void enableReminderAttributes(boolean wantEnabled) {
		findPreference("reminder_time_pref").setEnabled(wantEnabled);
		findPreference("reminder_ringtone_pref").setEnabled(wantEnabled);
		findPreference("reminder_vibrate_pref").setEnabled(wantEnabled);
		findPreference("reminder_flashlight_pref").setEnabled(wantEnabled);
	}
	
	/**
	 * Finishes this screen and relaunches MainActivity in a fresh task, clearing the old stack so
	 * every screen is recreated after a theme change.
	 */
	private void restartApp() {
       	finish();
        Intent i = new Intent(this, MainActivity.class);
      	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        overridePendingTransition(R.anim.fade_in, R.anim.hold);
	}
	
	/**
	 * Schedules a daily RTC_WAKEUP broadcast at hour:minute, after first cancelling any earlier
	 * alarm for the action. If that time has already passed today, it starts tomorrow: at 14:30
	 * with 13:00 requested, the first alarm fires at 13:00 the next day and then every 24 hours.
	 */
	public static void setAlarm(Context context, int hour, int minute, String action) {
		cancelAlarm(context, action);
		// Set alarm to go off every fixed interval
		Intent i = new Intent(action).setPackage(context.getPackageName());
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		// Zeroing seconds and milliseconds puts the alarm exactly on the minute.
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		if (cal.getTimeInMillis() < System.currentTimeMillis()) {
			cal.add(Calendar.DATE, 1);
		}
		final long interval = AlarmManager.INTERVAL_DAY;
		AlarmManager manager = (AlarmManager) context.getSystemService(ALARM_SERVICE);		
		manager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), interval, pi);
	}

	@Override
	public void finish() {
		super.finish();
		// Exit animation: this screen fades out while the one beneath holds.
		overridePendingTransition(R.anim.hold, R.anim.fade_out);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be applied before super.onCreate so that views are inflated with it.
		Tools.applyCurrentTheme(this);
		super.onCreate(savedInstanceState);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		final String action = getIntent().getAction();
		if (action != null && action.equals(ACTION_PREFS_GENERAL)) {
			addPreferencesFromResource(R.xml.settings_general);
			setTitle(R.string.pref_title);
		} else if (action != null && action.equals(ACTION_PREFS_REMINDER)) {
			addPreferencesFromResource(R.xml.settings_reminder);
			setTitle(R.string.reminder);
		} else if (action != null && action.equals(ACTION_PREFS_LISTS)) {
			addPreferencesFromResource(R.xml.settings_lists);
			setTitle(R.string.lists_pref_title);
		} else if (action != null && action.equals(ACTION_PREFS_LISTS_ORDER)) {
			addPreferencesFromResource(R.xml.settings_lists_order);
			setTitle(R.string.order_pref_title);
		} else if (action != null && action.equals(ACTION_PREFS_EDITOR)) {
			addPreferencesFromResource(R.xml.settings_editor);
			setTitle(R.string.edit_pref_title);
		} else if (action != null && action.equals(ACTION_PREFS_AUDIO)) {
			addPreferencesFromResource(R.xml.settings_audio);
			setTitle(R.string.audio_pref_title);
		} else if (action != null && action.equals(ACTION_PREFS_PRACTICE)) {
			addPreferencesFromResource(R.xml.settings_practice);
			setTitle(R.string.learn_pref_title);
		} else if (action != null && action.equals(ACTION_PREFS_FLASHCARDS)) {
			addPreferencesFromResource(R.xml.settings_flashcards);
			setTitle(R.string.flashcards_pref_title);
		} else {
			// Any other or missing action shows the header list and marks this as the main screen.
			mIsMain = true;
			addPreferencesFromResource(R.xml.pref_headers_legacy);
		}
		
		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// The up arrow arrives as android.R.id.home in onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		Preference themePref = findPreference("theme_pref");
		if (themePref != null) {
			themePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Returning true lets the preference store the new value.
					restartApp();
					return true;
				}
			});
		}
		
		Preference postponePref = findPreference("postpone_pref");
		if (postponePref != null) {
			postponePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// An empty or non-numeric value falls back to an offset of 0, and the due-date
					// update still runs.
					int offset = 0;
					try {
						String value = (String) newValue;
						if (value != null && value.trim().length() > 0) {
							offset = Integer.parseInt(value);
						}
					} catch (NumberFormatException e) {
						Log.v(DEBUG_TAG, e.toString());
					}
					// Starts the task that updates all due dates with this offset.
					new UpdateAllDueDatesTask(SettingsActivity.this, offset).execute();
					return true;
				}
			});
		}
		
		Preference zoomPref = findPreference("zoom_pref");
		if (zoomPref != null) {
			zoomPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					try {
						String value = (String) newValue;
						if (value != null && value.trim().length() > 0) {
							int percent = Integer.parseInt(value);
							// Turns percent into a factor clamped to 0.5–4.0: "150" gives 1.5,
							// "800" gives 4.0 and "20" gives 0.5.
							float zoom = percent / (float)100;
							zoom = Math.min(zoom, 4.0f);
							zoom = Math.max(zoom, 0.5f);
							final Intent i = new Intent(Broadcast.ACTION_ZOOMED).putExtra("factor", zoom);
							// The factor travels under the "factor" extra; an empty or unparsable
							// value sends nothing but is still saved.
							Broadcast.send(i);
						}
					} catch (NumberFormatException e) {
						Log.v(DEBUG_TAG, e.toString());
					}
					return true;
				}
			});
		}
		
		final CheckBoxPreference reminderPref = (CheckBoxPreference) findPreference("reminder_pref");
		if (reminderPref != null) {
			// Disable relevant attributes if reminder checkbox not checked
			if (reminderPref.isChecked()) {
				enableReminderAttributes(true);
			} else {
				enableReminderAttributes(false);
			}
			// Pref listener to auto-enable/disable based on checkbox
			reminderPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The checkbox reports its new state as a Boolean.
					boolean isChecked = ((Boolean)newValue).booleanValue();
					if (isChecked) {
						enableReminderAttributes(true);
						// Set a repeating reminder
						String s = mPrefs.getString("reminder_time_pref", "13:00");
						// Expects the "HH:mm" form that TimePreference writes, and defaults to
						// 13:00.
						String[] parts = s.split(":");
						int hour = Integer.parseInt(parts[0]);
						int minute = Integer.parseInt(parts[1]);
						SettingsActivity.setAlarm(SettingsActivity.this, hour, minute, ReminderReceiver.ACTION);
					} else {
						enableReminderAttributes(false);
						// Cancel reminders
						cancelAlarm(SettingsActivity.this, ReminderReceiver.ACTION);
					}
					return true;
				}
			});
		}
		
		Preference reminderTimePref = findPreference("reminder_time_pref");
		if (reminderTimePref != null) {
			// Shows the stored time; TimePreference updates this summary after each change.
			String summary = mPrefs.getString("reminder_time_pref", "13:00");
			reminderTimePref.setSummary(summary);
		}
		
		ColorPreference colorPref = (ColorPreference) findPreference("color_pref");
		if (colorPref != null) {
			// The same API check in ColorPreference.onBindView decides where the thumbnail is
			// looked up.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				// Allow color theme pref in Settings listing
				colorPref.setWidgetLayoutResource(R.layout.color_pref);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		switch (itemId) {
		// Up closes this screen and brings MainActivity forward, reusing its instance if it is
		// already in the stack; super is still called for every item.
		case android.R.id.home:
			this.finish();
			Intent i = new Intent(this, MainActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			overridePendingTransition(R.anim.fade_in, R.anim.hold);
			break;
		}
		return super.onOptionsItemSelected(item);
	}	
	
	@Override
	public void onStart() {
		super.onStart();
		// Use fade-in animation for screens other than main Settings list
		if (!mIsMain) {
			overridePendingTransition(R.anim.fade_in, R.anim.hold);
		}
	}
	
	@Override
	public void setContentView(int layoutResID) {
		// Inflates the shared frame with a throwaway LinearLayout as parent so its layout params
		// resolve, without attaching it.
		final ViewGroup root = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.preferences, new LinearLayout(this), false);
        final ViewGroup contentWrapper = root.findViewById(R.id.content_wrapper);
        // The requested layout goes inside content_wrapper, and the whole frame becomes the
        // content view.
        LayoutInflater.from(this).inflate(layoutResID, contentWrapper, true);
        super.setContentView(root);
	}

}
