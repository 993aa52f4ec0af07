package org.valneren.remember_me;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * The application: keeps the application context for code that has no Context of its own.
 */
public class App extends Application {

  private static final String DEBUG_TAG = "rm.App";

  /** Channel of playback, recording and sync notifications. */
  private static final String CHANNEL_MAIN = "rm_notification_v2";
  /** Channel of the daily reminder. */
  private static final String CHANNEL_REMINDER = "rm_notification_reminder_v1";

  /**
   * Set in onCreate; until then getCtx returns null, and getRes and getPrefs throw a
   * NullPointerException.
   */
  private static Context sContext;

  @Override
  public void onCreate() {
    super.onCreate();
    // The application context lives as long as the process, so keeping it in a static field holds
    // on to no activity.
    setCtx(getApplicationContext());
    createNotificationChannels();
    Log.v(DEBUG_TAG, "Application created.");
  }

  public static Context getCtx() {
    return sContext;
  }

  /**
   * Replaces the context that every static accessor of this class uses.
   */
  public static void setCtx(Context context) {
    sContext = context;
  }

  public static Resources getRes() {
    return sContext.getResources();
  }

  public static SharedPreferences getPrefs() {
    return PreferenceManager.getDefaultSharedPreferences(sContext);
  }

  /**
   * True only while the app runs in a test harness; scores then show no toasts.
   */
  public static boolean isTest() {
    return ActivityManager.isRunningInTestHarness();
  }

  /**
   * From API 26 a notification posted to a channel that does not exist is not shown. Creating an
   * existing channel again only updates its name.
   */
  private void createNotificationChannels() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) {
      return;
    }
    // Playback and sync post ongoing notifications often, so they make no sound.
    NotificationChannel main = new NotificationChannel(CHANNEL_MAIN, getString(R.string.app_name),
        NotificationManager.IMPORTANCE_LOW);
    // No launcher badge for the frequent ongoing notifications.
    main.setShowBadge(false);
    // The importance applies only when the channel is first created; after that the user's setting
    // stays, whatever this code passes.
    nm.createNotificationChannel(main);

    NotificationChannel reminder = new NotificationChannel(CHANNEL_REMINDER,
        getString(R.string.reminder), NotificationManager.IMPORTANCE_DEFAULT);
    nm.createNotificationChannel(reminder);
  }
}
