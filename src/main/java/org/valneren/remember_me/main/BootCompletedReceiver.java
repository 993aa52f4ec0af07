/*
 * Re-arms alarms after the device boots. If reminders are enabled, the reminder alarm is scheduled
 * at the stored time, and the DateChangedReceiver alarm is scheduled with 2 and 0 on every boot,
 * in the same argument order as the hour and minute of the reminder call.
 */
package org.valneren.remember_me.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.valneren.remember_me.pref.SettingsActivity;

public class BootCompletedReceiver extends BroadcastReceiver {
    private static final String ACTION = Intent.ACTION_BOOT_COMPLETED;
    private static final String DEBUG_TAG = "rm.BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            // Only the boot-completed action, compared ignoring case, is handled.
            if (intent.getAction().equalsIgnoreCase(ACTION)) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                if (prefs.getBoolean("reminder_pref", false)) {
                    // Stored as hour and minute separated by a colon: the default "13:00" splits
                    // into 13 and 0. A value without a colon or with non-numeric parts throws
                    // here.
                    String time = prefs.getString("reminder_time_pref", "13:00");
                    String[] split = time.split(":");
                    SettingsActivity.setAlarm(context, Integer.parseInt(split[0]), Integer.parseInt(split[1]), ReminderReceiver.ACTION);
                    Log.v(DEBUG_TAG, "Device booted. Alarm set.");
                }
                SettingsActivity.setAlarm(context, 2, 0, DateChangedReceiver.ACTION);
            }
        }
    }

}
