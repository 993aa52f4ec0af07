package org.valneren.remember_me.flashcards;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.AppCompatImageView;

import org.valneren.remember_me.R;

/**
 * Image button on the flashcard screen that starts and stops recording. Its state lives in
 * statics, so every instance shares one activity and one pair of chime players.
 */
public class RecordButton extends AppCompatImageView {

    // Class to record spoken input
    // Shows record button on the carousel and animates it to flash when recording
    // Plays notifications sounds for when recording starts and stops

    private static FlashcardActivity sFlashcard;
    private static MediaPlayer sStartRecSound;
    private static MediaPlayer sStopRecSound;

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This int overload takes 0..255, so 170 draws the button dimmed while idle and 255 draws
        // it fully opaque while recording.
        setAlpha(170);
        // The view must be inflated inside a FlashcardActivity, or this cast throws.
        sFlashcard = (FlashcardActivity)context;
        setSoundInstances();
    }

    /**
     * Called from outside once the recording has been saved, not when stop is tapped.
     */
    static void playStopSound() {
        // stop sound is played after recording is finished saved, so is here:
        if (sStopRecSound != null) {
            sStopRecSound.start();
        }
    }

    private static void setSoundInstances() {
        // The players are created only once and then reused by every later button instance.
        if (sStartRecSound == null) {
            sStartRecSound = MediaPlayer.create(sFlashcard, R.raw.start_chime);
            sStartRecSound.setVolume(0.2f, 0.2f);
        }
        if (sStopRecSound == null) {
            sStopRecSound = MediaPlayer.create(sFlashcard, R.raw.stop_chime);
            sStopRecSound.setVolume(0.2f, 0.2f);
        }
    }

    /**
     * Restores the idle state when the recorder fails, so the screen is not left showing a
     * flashing button.
     */
    void onRecBroken() {
        // if speech recorder broken, stop animation and hide button
        clearAnimation();
        // hide the button because it doesn't look clickable, although it is clickable
        setVisibility(INVISIBLE);
        sFlashcard.onRecord(false);
    }

    /**
     * Stop is chosen from RecordService.inProgress(), not from this view's state. If the start
     * chime could not be created, a tap while idle does nothing.
     */
    void onSingleTap() {
        // toggle between recording from mic or stop (and save) recording
        if (!RecordService.inProgress()) {
            if (sStartRecSound != null) {
                sStartRecSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    // Don't know why I have to wait a bit before actually starting recording
                    // after the end of sound	(even though the event says it has completed)
                    // Probably still playing something in background when listener activates
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        (new Handler()).postDelayed(new Runnable() {
                            public void run() {
                                startFlashing();
                                sFlashcard.onRecord(true);
                            }
                        }, 100);
                    }
                });
                // Recording begins only in the completion listener above, after the chime has
                // played.
                sStartRecSound.start();	// actually takes a little time while starting up
                // and only then will the listener be activated
            }
        }
        else {
            stopFlashing();
            sFlashcard.onRecord(false);
        }
    }

    void startFlashing() {
        Animation alphaAnim = AnimationUtils.loadAnimation(sFlashcard, R.anim.flashing);
        setAlpha(255);
        setSelected(true);
        startAnimation(alphaAnim);
    }

    void stopFlashing() {
        clearAnimation();
        setAlpha(170);
        setSelected(false);
    }
}
