package org.valneren.remember_me.entities;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.valneren.remember_me.App;
import org.valneren.remember_me.R;
import org.valneren.remember_me.utils.Tools;

public class Score {
    private static final int VOLUME = 65;

    private static MediaPlayer sGoalSound;

    public static void playGoalSound() {
        AudioManager audioManager = (AudioManager) App.getCtx().getSystemService(Context.AUDIO_SERVICE);
        // Silent and vibrate ringer modes get no sound.
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            // A sound still playing is released before its player is replaced.
            if (sGoalSound != null) sGoalSound.release();
            sGoalSound = MediaPlayer.create(App.getCtx(), R.raw.hallelujah);
            sGoalSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Releases the player and drops the static reference once playback finishes.
                    mp.release();
                    sGoalSound = null;
                }
            });

            // Maps a linear 0-100 setting to a logarithmic gain, where 65 gives 1 -
            // ln(35)/ln(100), about 0.23.
            float volume = (float) (1 - (Math.log(100 - VOLUME) / Math.log(100)));
            sGoalSound.setVolume(volume, volume);
            sGoalSound.start();
        }
    }

    public static void showScoreToast(Activity activity, int points, boolean goalReached) {

        // Skip if scores are turned off or when running tests
        boolean showScores = App.getPrefs().getBoolean("show_scores_pref", true);
        // Nothing is shown while scores are off or while the app runs in test mode.
        if (!showScores || App.isTest()) return;

        // Inflate the toast layout from XML, using the activity as context
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.score_toast, (ViewGroup) activity.findViewById(R.id.toast_layout_root));

        // Display the score, highlighted if the goal is reached
        TextView score = layout.findViewById(R.id.text);
        score.setText('+' + Integer.toString(points));
        if (goalReached) {
            score.setBackgroundResource(R.drawable.bg_toast_score_highlight);
            score.setTextColor(App.getRes().getColor(R.color.white));
        }

        // Create toast and show -- top right, just below action bar
        Toast toast = new Toast(activity.getApplicationContext());
        // Placed 8px from the right and 16px below the offset returned by Tools.getVerticalOffset.
        toast.setGravity(Gravity.TOP | Gravity.RIGHT, 8, Tools.getVerticalOffset(activity) + 16);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }
}
