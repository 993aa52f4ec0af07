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

    /**
     * DEBUG_TAG is the log tag for the received action.
     */
    private static final String DEBUG_TAG = "rm.ScoresUpdateReceiver";
    /**
     * A strong reference: while registered, the receiver keeps the activity alive, so the activity
     * must unregister it when it is done.
     */
    private final ScoreActivity mActivity;

    public ScoresUpdateReceiver(ScoreActivity activity) {

        mActivity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.v(DEBUG_TAG, "Received: " + intent.getAction());
        mActivity.refresh();
    }
}
