/*
 * Handles the midnight alarm action. With a MainActivity attached it refreshes that activity's
 * tabs. A receiver built with the no-argument constructor has none, so it updates the widget
 * through the database adapter instead.
 */
package org.valneren.remember_me.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.valneren.remember_me.db.VersesDbAdapter;

public class DateChangedReceiver extends BroadcastReceiver {
    public static final String ACTION = "rm.intent.action.MIDNIGHT";
    private static final String DEBUG_TAG = "rm.DateChangedReceiver";
    /**
     * Stays null unless passed in; it picks which refresh path onReceive takes.
     */
    private MainActivity mMainActivity;

    public DateChangedReceiver() {
        super();
        Log.v(DEBUG_TAG, "Date changed, but no Remember Me.");
    }

    public DateChangedReceiver(MainActivity mainActivity) {
        super();
        this.mMainActivity = mainActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            // A compareToIgnoreCase result of 0 means the action equals ACTION when case is
            // ignored.
            if (ACTION.compareToIgnoreCase(intent.getAction()) == 0) {
                if (mMainActivity != null) {
                    mMainActivity.updateTabs(true, true);
                } else {
                    VersesDbAdapter.getInstance().updateWidget();
                }
                Log.v(DEBUG_TAG, "Date changed.");
            }
        }
    }

}
