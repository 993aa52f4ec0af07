/*
 * Relays the app's broadcasts to MainActivity. getFilter names the actions it handles, and
 * onReceive dispatches each one to the activity's TTS player, refresh layout, progress display,
 * tabs or account handling. The move-to-new, move-to-due and review-correct actions change the
 * verse named by the intent extras and then send the data-changed broadcast, which this receiver
 * also handles by updating the tabs. Nothing is handled until the activity's mTtsPlayer is set.
 */
package org.valneren.remember_me.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import org.valneren.remember_me.Broadcast;
import org.valneren.remember_me.entities.Verse;
import org.valneren.remember_me.utils.Tools;

public class MainReceiver extends BroadcastReceiver {
	private static final String DEBUG_TAG = "rm." + MainReceiver.class.getSimpleName();
	/**
	 * Set only by the one-argument constructor; onReceive reads it on every call.
	 */
	private MainActivity mMainActivity;

	public MainReceiver() {
		Log.v(DEBUG_TAG, "Message from Speaker, but no TtsPlayer.");
	}

	/**
	 * Every action that onReceive handles must be listed here for a receiver registered with this
	 * filter to get it.
	 */
	protected IntentFilter getFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Broadcast.ACTION_SPEAKER_STATE_CHANGED);
		filter.addAction(Broadcast.ACTION_SPEAKER_VERSE_CHANGED);
		filter.addAction(Broadcast.ACTION_SPEAKER_INFO);
		filter.addAction(Broadcast.ACTION_DATA_VERSES_CHANGED);
		filter.addAction(Broadcast.ACTION_CANCEL_REFRESH);
		filter.addAction(Broadcast.ACTION_SHOW_REFRESH);
		filter.addAction(Broadcast.ACTION_SET_PROGRESS);
		filter.addAction(Broadcast.ACTION_MOVE_TO_NEW);
		filter.addAction(Broadcast.ACTION_REVIEW_CORRECT);
		filter.addAction(Broadcast.ACTION_MOVE_TO_DUE);
		filter.addAction(Broadcast.ACTION_CURRENT_ACCOUNT_CHANGED);
		return filter;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts that arrive before the TTS player exists are dropped, including the data,
		// refresh and progress ones.
		if ((mMainActivity.mTtsPlayer == null) || (intent == null) || (intent.getAction() == null)) {
			return;
		}
		Log.d(DEBUG_TAG, "Received: " + intent.getAction());

		if (intent.getAction().equalsIgnoreCase(Broadcast.ACTION_SPEAKER_INFO)) {
			String info = intent.getStringExtra("info");
			Tools.showToast(mMainActivity, info);
		} else if (intent.getAction().equalsIgnoreCase(Broadcast.ACTION_SPEAKER_STATE_CHANGED)) {
			mMainActivity.mTtsPlayer.onStateChanged();
		} else if (intent.getAction().equalsIgnoreCase(Broadcast.ACTION_SPEAKER_VERSE_CHANGED)) {
			mMainActivity.mTtsPlayer.onVerseChanged();
		} else if (intent.getAction().equalsIgnoreCase(Broadcast.ACTION_DATA_VERSES_CHANGED)) {
			mMainActivity.updateTabs(false, true);
		} else if (intent.getAction().equalsIgnoreCase(Broadcast.ACTION_CANCEL_REFRESH)) {
			mMainActivity.mRefreshLayout.setRefreshing(false);
		} else if (intent.getAction().equalsIgnoreCase(Broadcast.ACTION_SHOW_REFRESH)) {
			mMainActivity.mRefreshLayout.setRefreshing(true);
		} else if (intent.getAction().equalsIgnoreCase(Broadcast.ACTION_SET_PROGRESS)) {
			// Missing extras default to 0.
			int max = intent.getIntExtra("max", 0);
			int progress = intent.getIntExtra("progress", 0);
			mMainActivity.setProgress(max, progress);
		} else if (intent.getAction().equalsIgnoreCase(Broadcast.ACTION_CURRENT_ACCOUNT_CHANGED)) {
			mMainActivity.onAccountChanged();
		}

		else {
			// Reached only for the three verse actions. Missing ids default to 0, and if
			// Verse.find returns null the broadcast is ignored.
			long accountId = intent.getLongExtra("account_id", 0);
			long verseId = intent.getLongExtra("verse_id", 0);
			Verse verse = Verse.find(accountId, verseId);
			if (verse != null) {
				if (intent.getAction().equals(Broadcast.ACTION_MOVE_TO_NEW)) {
					verse.moveToNew();
				} else if (intent.getAction().equals(Broadcast.ACTION_MOVE_TO_DUE)) {
					verse.moveToDue();
				} else if (intent.getAction().equals(Broadcast.ACTION_REVIEW_CORRECT)) {
					verse.reviewCorrect(mMainActivity);
				}
				// Sent only after a verse was found and changed, so the tabs are rebuilt.
				Broadcast.send(Broadcast.ACTION_DATA_VERSES_CHANGED);
			}
		}
	}

	public MainReceiver(MainActivity mainActivity) {
		mMainActivity = mainActivity;
	}

}
