package org.valneren.remember_me.widget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViewsService;

/**
 * The service named by the stack widget's adapter intent. Every widget gets its own factory, since
 * StackWidgetProvider makes each widget's intent distinct through its data URI.
 */
@SuppressLint("NewApi")
public class StackWidgetService extends RemoteViewsService {
	private static final String DEBUG_TAG = "rm.StackWidgetService";

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		// The id reads as INVALID_APPWIDGET_ID when the intent has no widget id.
		Log.v(DEBUG_TAG, "factory for widget " + intent.getIntExtra(
				AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
		// The application context, since the factory may outlive this service call; the intent
		// lets the factory read its widget id.
		return new StackRemoteViewsFactory(getApplicationContext(), intent);
	}
}
