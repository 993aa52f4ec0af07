package org.valneren.remember_me.scores;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the verses-changed broadcast that ScoreActivity registers it for and lets the
 * activity reload its tabs.
 */
public class ScoresUpdateReceiver extends BroadcastReceiver {

    private static final String DEBUG_TAG = "rm.ScoresUpdateReceiver";
    private ScoreActivity mActivity;

    /**
     * No-argument form with no activity attached; onReceive then does nothing.
     */
    public ScoresUpdateReceiver() {

        Log.v(DEBUG_TAG, "Verses changed, but no ScoreActivity.");
    }

    public ScoresUpdateReceiver(ScoreActivity activity) {

        mActivity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (mActivity == null || intent == null || intent.getAction() == null) {
            return;
        }
        Log.v(DEBUG_TAG, "Received: " + intent.getAction());
        mActivity.refresh();
    }
}
