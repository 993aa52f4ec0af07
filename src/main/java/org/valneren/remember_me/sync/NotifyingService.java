/*
 * Base for the sync services: it keeps them in the foreground with an ongoing sync notification
 * and routes every start request to the subclass's allVersionsStart. onCreate must run first,
 * since it creates the notification manager and the shared builder that the other methods reuse.
 * Subclasses post progress notes under the foreground notification id and failures under a
 * separate error id.
 */
package org.valneren.remember_me.sync;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import org.valneren.remember_me.R;
import org.valneren.remember_me.main.MainActivity;

/**
 * Implements the common notification and onStart elements of service
 *
 */
@SuppressLint("Registered")
public abstract class NotifyingService extends Service {

	NotificationManager notificationMgr;
	private NotificationCompat.Builder mBuilder;
	/**
	 * Separate ids let an error notice stay up beside the foreground one and be cancelled on its
	 * own.
	 */
	static final int ERROR_ID = R.id.notification_main_column;
	static final int NOTIFICATION_ID = R.id.notification_id;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The message argument is overwritten with the user name, and the notification uses
	 * the no-connection title; it replaces the shared builder.
	 */
	void displayErrorMessage(String username, String message) {
		// This builder replaces the shared one, so later progress notes keep its error icon.
		String user = NotifyingService.this.getString(R.string.user_name);
		message = user + ": " + username;
		String title = NotifyingService.this.getString(R.string.no_connection);
		Intent intent = new Intent(NotifyingService.this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(
				NotifyingService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder = new NotificationCompat.Builder(this, "rm_notification_v2")
			.setSmallIcon(android.R.drawable.stat_notify_error)
			.setWhen(System.currentTimeMillis())
			.setContentTitle(title)
			.setContentText(message)
			.setContentIntent(pendingIntent);
		notificationMgr.notify(ERROR_ID, mBuilder.build());
	}

	void displayNotificationMessage(String note) {

		Intent intent = new Intent(NotifyingService.this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(
				NotifyingService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentTitle(getString(R.string.sync_pref_title))
			.setContentText(note)
			.setContentIntent(pendingIntent);
		notificationMgr.notify(NOTIFICATION_ID, mBuilder.build());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(this, "rm_notification_v2")
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.setWhen(System.currentTimeMillis());
		// The service is promoted at once so that the foreground-start request that launched it is
		// met.
		startForeground(NOTIFICATION_ID, mBuilder.build());
	}


	@Override
	public void onStart(Intent intent, int startId) {
		allVersionsStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The service is promoted again on every start; START_STICKY asks the system to recreate
		// it if it is killed.
		startForeground(NOTIFICATION_ID, mBuilder.build());
		allVersionsStart(intent, startId);
		return START_STICKY;
	}

	public abstract void allVersionsStart(final Intent intent, final int startId);

}
