/*
 * Turns media-button broadcasts from headsets and remotes into calls on the MediaSessionCompat
 * callback held by the TtsSession singleton. Hardware buttons then reach the same handlers as the
 * session's own controls. Each button press is acted on once, on key-down.
 */
package org.valneren.remember_me.tts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.view.KeyEvent;

public class RemoteControlResponder extends BroadcastReceiver {

    private static final String DEBUG_TAG = "rm.RCResponder";

    @Override
    public void onReceive(Context context, Intent intent) {

        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent ke = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Fetched before the key is checked, so each branch below uses the same callback
            // instance.
            final MediaSessionCompat.Callback dispatcher = TtsSession.getInstance().getCallback();

            // Key-up events are ignored, so one press fires only one action.
            if (ke.getAction() == KeyEvent.ACTION_DOWN) {
                int kc = ke.getKeyCode();
                switch (kc) {
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        Log.v(DEBUG_TAG, "Pause pressed.");
                        dispatcher.onPause();
                        return;
                    // Play/pause and the headset button call onPlay, not a toggle. What happens
                    // while playback is already running depends on the callback's onPlay.
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                        dispatcher.onPlay();
                        return;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        Log.v(DEBUG_TAG, "Play pressed.");
                        dispatcher.onPlay();
                        return;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        Log.v(DEBUG_TAG, "Stop pressed.");
                        dispatcher.onStop();
                        return;
                    // Fast forward and rewind are treated as moving to the next or previous item,
                    // not as seeking within one.
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        Log.v(DEBUG_TAG, "Next pressed.");
                        dispatcher.onSkipToNext();
                        return;
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        Log.v(DEBUG_TAG, "Previous pressed.");
                        dispatcher.onSkipToPrevious();
                        return;
                    // All other keys are ignored.
                    default:
                }
            }
        }
    }

}
