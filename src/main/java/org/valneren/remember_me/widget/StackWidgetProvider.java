/*
 * Hosts a stack widget whose items come from StackWidgetService. getRemoteViews builds each
 * widget's views: a remote adapter bound to the widget id, an empty view, a click template for
 * FlashcardActivity that item fill-in intents complete, and a click on the empty view that opens
 * MainActivity. onUpdate rebuilds the views for each widget. onAppWidgetOptionsChanged first saves
 * the widget's minimum size under per-widget keys that the item factory reads, then rebuilds.
 */
package org.valneren.remember_me.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import org.valneren.remember_me.R;
import org.valneren.remember_me.flashcards.FlashcardActivity;
import org.valneren.remember_me.main.MainActivity;

/**
 Stack widget provider.  The widget's minimum width and height are stored in
 the preferences whenever its options change, so that the item layout can be
 chosen to fit its size.
*/
public class StackWidgetProvider extends AppWidgetProvider {
	private static String DEBUG_TAG = "rm.AppWidgetProvider";

	/**
	 * Key prefixes; the widget id is appended, for example widget_width_7 for widget 7.
	 */
	public static final String PREF_WIDTH  = "widget_width_";
	public static final String PREF_HEIGHT = "widget_height_";
 
	@SuppressLint("NewApi")
	private RemoteViews getRemoteViews(Context context, int appWidgetId) {

		Intent intent = new Intent(context, StackWidgetService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Using the intent's own URI as its data makes the intents for different widget ids
		// unequal, so each widget gets its own adapter.
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

		final RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.stackwidget);
		rv.setRemoteAdapter(appWidgetId, R.id.stack_view, intent);
		// The empty view is shown while the adapter has no items.
		rv.setEmptyView(R.id.stack_view, R.id.empty_view);
 
		// clicking items in stack widget
		final Intent onClickIntent = new Intent(context, FlashcardActivity.class);
		onClickIntent.putExtra("launched_from_widget", true);
		onClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        onClickIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
		final PendingIntent onClickPendingIntent = PendingIntent.getActivity(context,
		        0,
		        onClickIntent,
		        PendingIntent.FLAG_UPDATE_CURRENT);
 
		rv.setPendingIntentTemplate(R.id.stack_view, onClickPendingIntent);

    	// clicking the empty view launches the main activity
        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent mainPendingIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.empty_view, mainPendingIntent);

		return rv;
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
		int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
		
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putInt(PREF_WIDTH+appWidgetId, minWidth);
		editor.putInt(PREF_HEIGHT+appWidgetId, minHeight);
		// commit writes synchronously, so the sizes are stored before the views are rebuilt and
		// the factory reads them.
		editor.commit();
		Log.v(DEBUG_TAG,"new widget width/height: "+minWidth+"/"+minHeight);
		
		try {
			// The widget's views are cleared first, and any NullPointerException from this call is
			// swallowed.
			appWidgetManager.updateAppWidget(appWidgetId, null);
		} catch(NullPointerException e) {
			// ignored
		}
		appWidgetManager.updateAppWidget(appWidgetId, getRemoteViews(context, appWidgetId));
	}   
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
		}
	}
	
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {

        for(int widgetId : appWidgetIds) {
        	// Every widget id in the batch gets a freshly built adapter and click setup.
        	appWidgetManager.updateAppWidget(widgetId, getRemoteViews(context, widgetId));
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
    
}
