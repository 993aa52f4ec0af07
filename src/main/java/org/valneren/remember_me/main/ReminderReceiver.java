/*
 * Posts the app's reminder notification when a broadcast with the REMIND action arrives. Sound,
 * light and vibration come from the default shared preferences. Tapping the notification opens
 * MainActivity with player_on set to false.
 */
package org.valneren.remember_me.main;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import org.valneren.remember_me.R;

/**
 * Receiver listening to reminder notification events
 * 通知接收器
 */
public class ReminderReceiver extends BroadcastReceiver {
	public static final String
		ACTION			= "rm.intent.action.REMIND";
	/**
	 * A fixed id, so each new reminder replaces the one already shown instead of stacking.
	 */
	public static final int
		REMINDER_ID		= R.id.notification_main_column_container;

	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {
		// The action is compared case-insensitively; a null intent or action is ignored.
		if (intent != null && intent.getAction() != null &&
			ACTION.compareToIgnoreCase(intent.getAction()) == 0) {
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "rm_notification_reminder_v1");
			
			builder.setSound(Uri.parse(prefs.getString("reminder_ringtone_pref", "")));// 指定 铃声
			builder.setWhen(System.currentTimeMillis());
			if (prefs.getBoolean("reminder_flashlight_pref", true)) {
				// ARGB color, on for 300 ms and off for 1000 ms.
				builder.setLights(0xffb83d38, 300, 1000);// 灯光
			}
			// 震动
			int notificationFlags = prefs.getBoolean("reminder_vibrate_pref", true) ? NotificationCompat.DEFAULT_VIBRATE : 0;
			
			Intent notificationIntent = new Intent(context, MainActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);// 增加标记
			notificationIntent.putExtra("player_on", false);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across reminders
			// and refreshes its extras.
			builder.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));// Intent
			
			builder.setContentTitle(context.getString(R.string.app_name));
			builder.setSmallIcon(R.drawable.stat_notify_rm);// 通知条上的小图标
			
			// Only the vibration default can be turned on here; sound and lights come from the
			// explicit setters above.
			builder.setDefaults(notificationFlags);// 震动
			
			notificationManager.notify(REMINDER_ID, builder.build());
		}
	}

}
