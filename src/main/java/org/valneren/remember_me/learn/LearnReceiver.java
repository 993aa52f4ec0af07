package org.valneren.remember_me.learn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import org.valneren.remember_me.Broadcast;
import org.valneren.remember_me.tts.TtsSession;

/*
 * Class that reacts to active TTS session state changes.
 */
public class LearnReceiver extends BroadcastReceiver {
	private static final String DEBUG_TAG = "rm.LearnReceiver";
	private LearnActivity mLearnActivity;

	@Override
	public void onReceive(Context context, @SuppressWarnings("NullableProblems") Intent intent) {
		// The receiver listens to one action only. Any other intent is ignored.
		if (intent.getAction().equalsIgnoreCase(Broadcast.ACTION_SPEAKER_STATE_CHANGED)) {
			// Change play symbol.
			mLearnActivity.invalidateOptionsMenu();
			// Activate button(s).
			if (TtsSession.getInstance().getPlaybackState() != PlaybackStateCompat.STATE_PLAYING)
				// Activate buttons which have been deactivated in activity.
				mLearnActivity.activateTts();
			else
				// Deactivate buttons which could cause trouble if pressed.
				mLearnActivity.stopTts();
		}
	}

	/*
	 * Register broadcast receiver (to interact with screen if user e.g. clicks
	 * play/stop button).
	 */
	public void register() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Broadcast.ACTION_SPEAKER_STATE_CHANGED);
		// Registration goes through Broadcast rather than the context. unregister must use the
		// same path.
		Broadcast.register(this, filter);
	}

	/*
	 * Unregister broadcast receiver.
	 */
	public void unregister() {
		Broadcast.unregister(this);
	}

	/*
	 * Create receiver (to interact with activity screen if user e.g. clicks
	 * stop button).
	 */
	public LearnReceiver(LearnActivity learnActivity) {
		mLearnActivity = learnActivity;
	}

	/**
	 * No-argument form with mLearnActivity left null; onReceive would fail on it if a state change
	 * arrives.
	 */
	public LearnReceiver() {
		Log.v(DEBUG_TAG, "Message from Speaker, but no Activity.");
	}
}
