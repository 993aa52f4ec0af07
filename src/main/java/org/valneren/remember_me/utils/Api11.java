package org.valneren.remember_me.utils;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.os.Build;
import android.util.Log;

/**
 * Calls that exist only from API 11 (Honeycomb), kept apart so older devices never load them.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class Api11 {
    private static final String DEBUG_TAG = "rm.Api11";

    /**
     * Tells the collection view viewId of the given widgets to reload its data.
     */
    public static void notifyAppWidgetViewDataChanged(AppWidgetManager awm, int[] ids, int viewId) {
        // A null manager or no widget ids means there is nothing to notify, so both the log and
        // the call are skipped.
        if (awm == null || ids == null || ids.length == 0) {
            return;
        }
        Log.v(DEBUG_TAG, "Widget data changed: " + ids.length + " widget(s).");
        // Each widget's RemoteViewsFactory then gets onDataSetChanged for the collection view
        // viewId.
        awm.notifyAppWidgetViewDataChanged(ids, viewId);
    }
}
