/*
 * Checks the TtsSession singleton under Robolectric: the media actions it advertises in each
 * playback state, the notification it posts while a verse is active, and how stopping empties the
 * playlist tag, position and verse. The second test saves a session, drops the singleton through
 * reflection and checks that the next instance reads the saved state back. Each test starts with
 * TestState.reset.
 */
package org.valneren.remember_me.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.media.session.PlaybackStateCompat;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.valneren.remember_me.R;
import org.valneren.remember_me.TestState;
import org.valneren.remember_me.entities.Verse;

@RunWith(RobolectricTestRunner.class)
public class TtsSessionTest {

    /**
     * Skip actions that every expected mask in these tests includes, whatever the playback state,
     * so they are OR-ed into each expected value.
     */
    private static final long NEXT_PREV =
            PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;

    @Before
    public void setUp() {
        TestState.reset();
    }

    @Test
    public void actionsFollowTheStateAndStopClearsTheSession() {
        Verse verse = TestState.verse("John 3:16", "For God so loved the world", 0);
        TtsSession session = TtsSession.getInstance();
        // A fresh session starts stopped and offers play and skip, but not pause or stop.
        assertEquals(PlaybackStateCompat.STATE_STOPPED, session.getPlaybackState());
        assertEquals(PlaybackStateCompat.ACTION_PLAY | NEXT_PREV, actions(session));

        // State, tag, position and verse are all set before the notification is read, and its
        // title is the verse's reference.
        session.setPlaybackState(PlaybackStateCompat.STATE_PLAYING);
        session.setCurrentPlaylistTag("due");
        session.setCurrentPos(1);
        session.setCurrentVerse(verse);
        // Playing replaces play with pause and adds stop.
        assertEquals(PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP | NEXT_PREV,
                actions(session));
        Notification shown = notification();
        assertEquals("John 3:16", shown.extras.getString(Notification.EXTRA_TITLE));
        // The second notification action is labelled by state: Stop while playing and Play when
        // paused.
        assertEquals("Stop", shown.actions[1].title);
        // Only the playing notification is ongoing, so the user cannot swipe it away.
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        session.setPlaybackState(PlaybackStateCompat.STATE_PAUSED);
        // Pausing brings back play and keeps stop.
        assertEquals(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_STOP | NEXT_PREV,
                actions(session));
        shown = notification();
        assertEquals("Play", shown.actions[1].title);
        assertFalse((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Stopping cancels the notification, so the shadow finds none under NOTIFICATION_ID.
        session.setPlaybackState(PlaybackStateCompat.STATE_STOPPED);
        assertNull(session.getCurrentPlaylistTag());
        assertEquals(0, session.getCurrentPos());
        // The cleared verse is an object with db_id -1, not null, so reading the field does not
        // throw.
        assertEquals(-1, session.getCurrentVerse().db_id); // no verse
        assertNull(notification());
        // A stopped session stays at position 0
        session.setCurrentPos(1);
        assertEquals(0, session.getCurrentPos());
    }

    @Test
    public void savedStateIsRestoredByTheNextSession() throws ReflectiveOperationException {
        Verse verse = TestState.verse("John 3:16", "For God so loved the world", 0);
        TtsSession session = TtsSession.getInstance();
        session.setPlaybackState(PlaybackStateCompat.STATE_PAUSED);
        session.setCurrentPlaylistTag("due");
        session.setCurrentPos(1);
        session.setCurrentVerse(verse);
        // Persists the paused state, tag "due", position 1 and the verse, which newSession's
        // instance must then load.
        session.saveSessionState();

        session = newSession();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session.getPlaybackState());
        assertEquals("due", session.getCurrentPlaylistTag());
        assertEquals(1, session.getCurrentPos());
        assertEquals(verse.db_id, session.getCurrentVerse().db_id);
        // Restoring also posts the notification again, titled with the restored verse.
        assertEquals("John 3:16", notification().extras.getString(Notification.EXTRA_TITLE));

        // A stopped session is saved and restored as empty
        session.setPlaybackState(PlaybackStateCompat.STATE_STOPPED);
        // Saving after a stop must overwrite the earlier paused state.
        session.saveSessionState();
        session = newSession();
        assertEquals(PlaybackStateCompat.STATE_STOPPED, session.getPlaybackState());
        assertNull(session.getCurrentPlaylistTag());
        assertEquals(-1, session.getCurrentVerse().db_id); // no verse
    }

    /**
     * Reads the mask from the controller's playback state, which is what media controllers see,
     * not from a field of the session.
     */
    private static long actions(TtsSession session) {
        return session.getController().getPlaybackState().getActions();
    }

    /**
     * Returns null when TtsSession has no notification posted under its ID.
     */
    private static Notification notification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(TtsSession.NOTIFICATION_ID);
    }

    /** The session a new process builds: the old one is released and dropped. */
    private static TtsSession newSession() throws ReflectiveOperationException {
        // Releases the old instance before the static field is cleared. After clearing,
        // getInstance would build a new one instead.
        TtsSession.getInstance().release();
        // sInstance is the private static singleton field. Setting it to null through reflection
        // forces getInstance to construct, and so restore, a fresh session.
        Field instance = TtsSession.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        return TtsSession.getInstance();
    }
}
