/*
 * Keeps one media session that tracks text-to-speech playback of verses and sends every user
 * command to SpeakerService as an intent. Transport callbacks and the public play, pause, skip and
 * stop methods all go through startSpeaker, which starts the service in the foreground only when
 * MainActivity.sTtsOk is set. setCurrentVerse and setPlaybackState are the inputs that change what
 * is shown: they update the session metadata, broadcast change events and rebuild the
 * notification. The current list tag, position, verse and state are loaded from shared preferences
 * when the session is created and written back by saveSessionState.
 */
package org.valneren.remember_me.tts;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import org.valneren.remember_me.App;
import org.valneren.remember_me.Broadcast;
import org.valneren.remember_me.R;
import org.valneren.remember_me.db.VerseDAO;
import org.valneren.remember_me.entities.Verse;
import org.valneren.remember_me.main.MainActivity;

public class TtsSession extends MediaSessionCompat {
    /**
     * Created lazily by getInstance, so all callers share one session.
     */
    private static TtsSession sInstance;

    private static String DEBUG_TAG = "rm." + TtsSession.class.getSimpleName();

    /**
     * Fallback list used by startSpeaker when playback is stopped and no playlist is current.
     */
    private String mLastVisibleListTag;
    /**
     * A resource id used as the notification id, so showNotification replaces the same
     * notification and clearEverything cancels it.
     */
    static final int NOTIFICATION_ID = R.id.number;

    private Verse mCurrentVerse;
    /**
     * Placeholder with id 0 used instead of null, so buildNotification, saveSessionState and
     * setCurrentVerse can read db_id without a null check.
     */
    private Verse mEmptyVerse = new Verse(0L);
    private String mCurrentPlaylistTag;
    private int mCurrentPos;

    private Callback mCallback;
    private NotificationManager mNM;
    Notification mNotification;

    /**
     * mNM must be set before restoreSessionState, because restoring calls setPlaybackState, which
     * shows or cancels the notification. Restoring must also come before buildNotification, which
     * reads mCurrentVerse.
     */
    private TtsSession(final String tag) {
        super(App.getCtx(), tag, new ComponentName(App.getCtx(), RemoteControlResponder.class), null);
        mNM = (NotificationManager) App.getCtx().getSystemService(Context.NOTIFICATION_SERVICE);
        setFlags(FLAG_HANDLES_MEDIA_BUTTONS | FLAG_HANDLES_TRANSPORT_CONTROLS);
        mCallback = new MediaSessionCallback();
        setCallback(mCallback);
        restoreSessionState();
        mNotification = buildNotification();
    }

    private Notification buildNotification() {
        // Start activity intent
        Intent intent = new Intent(App.getCtx(), MainActivity.class);
        // These extras let MainActivity reopen the player on the current list, position and verse.
        intent.putExtra("player_on", true);
        intent.putExtra("list", mCurrentPlaylistTag);
        intent.putExtra("pos", mCurrentPos);
        intent.putExtra("id", mCurrentVerse.db_id);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // on each rebuild, so a tap always opens the latest verse.
        PendingIntent pi = PendingIntent.getActivity(App.getCtx(),
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String title = mCurrentVerse.reference;
        String subtitle = mCurrentVerse.topic;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.getCtx(), "rm_notification_v2")
                .setSmallIcon(R.drawable.stat_notify_musicplayer)
                .setWhen(System.currentTimeMillis()).setShowWhen(false)
                .setContentTitle(title)
                .setContentText(subtitle)
                .setContentIntent(pi)
                .setLocalOnly(true)
                .setOnlyAlertOnce(true);

        // Actions
        builder.addAction(R.drawable.ic_skip_previous_white_36px, "Previous", getPendingIntent(SpeakerService.ACTION_PREV));
        // The middle action is Stop or Play, so index 1 is always the toggle that compact view
        // shows with Next at index 2. Ongoing is set only while playing, so the user can't swipe
        // the notification away during playback.
        if (isPlaying()) {
            builder.addAction(R.drawable.ic_stop_white_36px, "Stop", getPendingIntent(SpeakerService.ACTION_STOP)).setOngoing(true);
        } else {
            builder.addAction(R.drawable.ic_play_arrow_white_36px, "Play", getPendingIntent(SpeakerService.ACTION_PLAY));
        }
        builder.addAction(R.drawable.ic_skip_next_white_36px, "Next", getPendingIntent(SpeakerService.ACTION_NEXT))
            .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                // show only the play/stop and next buttons in compact view
                .setShowActionsInCompactView(1, 2)
                .setMediaSession(getSessionToken()))
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setLargeIcon(BitmapFactory.decodeResource(App.getRes(), R.drawable.app_icon_large));

        return builder.build();
    }

    /**
     * Called only from the STOPPED branch of setPlaybackState: it empties the metadata and removes
     * the notification.
     */
    private void clearEverything() {
        mCurrentPos = 0;
        mCurrentVerse = mEmptyVerse;
        mCurrentPlaylistTag = null;
        updateVerseMetadata();
        mNM.cancel(NOTIFICATION_ID);
    }

    /**
     * The session is reactivated on every call, even if something deactivated it since the last
     * call.
     */
    public static TtsSession getInstance() {
        if (sInstance == null) {
            sInstance = new TtsSession("TtsSession");
        }
        if (!sInstance.isActive())
            sInstance.setActive(true);
        return sInstance;
    }

    /**
     * All buttons share request code 1. Their PendingIntents still differ because intent equality
     * includes the action.
     */
    private PendingIntent getPendingIntent(String action) {
        Intent intent = new Intent(App.getCtx(), SpeakerService.class);
        intent.setAction(action);
        return PendingIntent.getService(App.getCtx(), 1, intent, 0);
    }

    private void notifyStateChanged() {
        Broadcast.send(Broadcast.ACTION_SPEAKER_STATE_CHANGED);
    }

    private void notifyVerseChanged() {
        Broadcast.send(Broadcast.ACTION_SPEAKER_VERSE_CHANGED);
    }

    private void showNotification() {
        mNotification = buildNotification();
        mNM.notify(NOTIFICATION_ID, mNotification);
    }

    /**
     * A list tag is attached only when there is no state yet or playback is stopped; otherwise the
     * service goes on with its own list. Example: stopped, mCurrentPlaylistTag null after
     * clearEverything, last visible list "fav": the intent carries "fav" and "fav" also becomes
     * the current playlist. Nothing happens when sTtsOk is false.
     */
    private void startSpeaker(String action) {
        if (MainActivity.sTtsOk) {
            Intent intent = new Intent(App.getCtx(), SpeakerService.class);
            intent.setAction(action);
            PlaybackStateCompat playbackStateCompat = getController().getPlaybackState();

            if (playbackStateCompat == null || playbackStateCompat.getState() == PlaybackStateCompat.STATE_STOPPED) {
                if (mCurrentPlaylistTag == null) {
                    mCurrentPlaylistTag = mLastVisibleListTag;
                }
                intent.putExtra("list", mCurrentPlaylistTag);
            }
            ContextCompat.startForegroundService(App.getCtx(), intent);
        }
    }

    /**
     * Unlike the one-argument overload, this always sends an explicit list and position, whatever
     * the current state.
     */
    private void startSpeaker(String action, String listTag, int pos) {
        if (MainActivity.sTtsOk) {
            Intent intent = new Intent(App.getCtx(), SpeakerService.class);
            intent.setAction(action);
            intent.putExtra("list", listTag);
            intent.putExtra("pos", pos);
            ContextCompat.startForegroundService(App.getCtx(), intent);
        }
    }

    private void updateVerseMetadata() {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        if (mCurrentVerse != null) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, mCurrentVerse.reference);
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, mCurrentVerse.topic);
            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, mCurrentVerse.reference);
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, mCurrentVerse.topic);
        }
        setMetadata(builder.build());
    }

    protected MediaSessionCompat.Callback getCallback() {
        return mCallback;
    }

    public String getCurrentPlaylistTag() {
        return mCurrentPlaylistTag;
    }

    public int getCurrentPos() {
        return mCurrentPos;
    }

    public Verse getCurrentVerse() {
        return mCurrentVerse;
    }

    /**
     * Unlike isPlaying, this assumes a state exists. The constructor sets one through
     * restoreSessionState.
     */
    public int getPlaybackState() {
        return getController().getPlaybackState().getState();
    }

    /**
     * Null-safe, so buildNotification can call it before any state is set.
     */
    public boolean isPlaying() {
        return getController().getPlaybackState() != null && getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING;
    }

    public void pause() {
        startSpeaker(SpeakerService.ACTION_PAUSE);
    }

    public void play() {
        startSpeaker(SpeakerService.ACTION_PLAY);
    }

    public void play(String listTag, int nextPos) {
        startSpeaker(SpeakerService.ACTION_PLAY, listTag, nextPos);
    }

    public void playOne(String listTag, int nextPos) {
        startSpeaker(SpeakerService.ACTION_PLAY_ONE, listTag, nextPos);
    }

    /**
     * -1 is the verse id when nothing was saved. If no verse is found, the empty verse is used. On
     * a fresh session with no state, setPlaybackState always runs its switch: a saved STOPPED
     * state then calls clearEverything, which discards the list, position and verse just read,
     * while PAUSED or PLAYING shows the notification.
     */
    protected void restoreSessionState() {
        SharedPreferences prefs = App.getPrefs();
        mCurrentPlaylistTag = prefs.getString("session_list_tag", null);
        mCurrentPos = prefs.getInt("session_pos", 0);
        long verse_id = prefs.getLong("session_verse_id", -1);
        mCurrentVerse = VerseDAO.getInstance().read(verse_id);
        if (mCurrentVerse == null)
            mCurrentVerse = mEmptyVerse;
        setPlaybackState(prefs.getInt("session_state", PlaybackStateCompat.STATE_STOPPED));
    }

    protected void saveSessionState() {
        SharedPreferences.Editor ed = App.getPrefs().edit();
        ed.putInt("session_state", getController().getPlaybackState().getState());
        ed.putString("session_list_tag", mCurrentPlaylistTag);
        ed.putInt("session_pos", mCurrentPos);
        ed.putLong("session_verse_id", mCurrentVerse.db_id);
        // commit writes synchronously, so the values are stored before this returns.
        ed.commit();
    }

    public void setCurrentPlaylistTag(String tag) {
        mCurrentPlaylistTag = tag;
    }

    public void setCurrentPos(int pos) {
        // Ignored while stopped, so the position stays 0 after clearEverything until playback
        // starts again.
        if (getPlaybackState() == PlaybackStateCompat.STATE_STOPPED) {
            return;
        }

        mCurrentPos = pos;
    }

    public void setCurrentVerse(@NonNull Verse verse) {
        // Only a change of id counts. Example: a verse with id 5 replaced by another with id 5
        // only swaps the object, while 5 to 7 also broadcasts, updates metadata and redraws the
        // notification.
        long old_id = mCurrentVerse.db_id;
        mCurrentVerse = verse;
        if (old_id != verse.db_id) {
            notifyVerseChanged();
            updateVerseMetadata();
            showNotification();
        }
    }

    public void setLastVisibleListTag(final String tag) {
        mLastVisibleListTag = tag;
    }

    // Always set playbackstate with this method
    public void setPlaybackState(final int state) {
        // Setting the same state again does nothing, so there is no repeated broadcast or
        // notification. Each branch sets which actions are allowed: stopped offers play and skip
        // but not stop, paused offers play, and playing offers pause. Any other state value skips
        // every case but is still broadcast.
        if (getController().getPlaybackState() == null || state != getController().getPlaybackState().getState()) {
            switch (state) {
                case PlaybackStateCompat.STATE_STOPPED:
                    setPlaybackState(new PlaybackStateCompat.Builder().setActions(
                            PlaybackStateCompat.ACTION_PLAY
                                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS).setState(PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f).build());
                    Log.d(DEBUG_TAG, "PlaybackState: STATE_STOPPED");
                    clearEverything();
                    break;
                case PlaybackStateCompat.STATE_PAUSED:
                    setPlaybackState(new PlaybackStateCompat.Builder().setActions(
                            PlaybackStateCompat.ACTION_PLAY
                                | PlaybackStateCompat.ACTION_STOP
                                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS).setState(PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f).build());
                    Log.d(DEBUG_TAG, "PlaybackState: STATE_PAUSED");
                    showNotification();
                    break;
                case PlaybackStateCompat.STATE_PLAYING:
                    setPlaybackState(new PlaybackStateCompat.Builder().setActions(
                            PlaybackStateCompat.ACTION_PAUSE
                                | PlaybackStateCompat.ACTION_STOP
                                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS).setState(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f).build());
                    Log.d(DEBUG_TAG, "PlaybackState: STATE_PLAYING");
                    showNotification();
                    break;
            }
            notifyStateChanged();
        }
    }

    public void skipToNext() {
        startSpeaker(SpeakerService.ACTION_NEXT);
    }

    public void skipToPrev() {
        startSpeaker(SpeakerService.ACTION_PREV);
    }

    public void stop() {
        // Returning early avoids starting the service just to stop it.
        if (getPlaybackState() == PlaybackStateCompat.STATE_STOPPED)
            return;
        startSpeaker(SpeakerService.ACTION_STOP);
    }

    public void togglePlayPause() {
        startSpeaker(SpeakerService.ACTION_TOGGLE);
    }

    /**
     * Maps media-button and transport events onto the session's own commands.
     */
    private class MediaSessionCallback extends Callback {
        private static final String DEBUG_TAG = "rm.MediaSessionCallback";

        /**
         * Presses counted within the current 500 ms window, reset when the delayed runnable runs.
         */
        private int mNumClicks;

        // A second press within 500 ms counts as a double click and skips to the next verse
        private void onPlayPause() {
            mNumClicks++;
            // The Handler posts to the looper of the calling thread.
            Handler h = new Handler();
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (mNumClicks > 1) {
                        Log.v(DEBUG_TAG, "Double click.");
                        skipToNext();
                    } else {
                        Log.v(DEBUG_TAG, "Play/Pause pressed.");
                        togglePlayPause();
                    }
                    mNumClicks = 0;
                }
            };
            // Only the first press schedules the runnable. Later presses just raise the count, so
            // two or more presses inside the window give one skipToNext, and a single press gives
            // togglePlayPause.
            if (mNumClicks == 1) {
                h.postDelayed(r, 500);
            }
        }

        @Override
        public void onPause() {
            Log.v(DEBUG_TAG, "Pause pressed.");
            onPlayPause();
        }

        @Override
        public void onPlay() {
            Log.v(DEBUG_TAG, "Play pressed.");
            onPlayPause();
        }

        @Override
        public void onSkipToNext() {
            Log.v(DEBUG_TAG, "Next pressed.");
            skipToNext();
        }

        @Override
        public void onSkipToPrevious() {
            Log.v(DEBUG_TAG, "Previous pressed.");
            skipToPrev();
        }

        @Override
        public void onStop() {
            Log.v(DEBUG_TAG, "Stop pressed.");
            stop();
        }
    }
}
