/*
 * Tests listening through TtsSession and SpeakerService. The harness holds at most one
 * ServiceController in service: deliverStarts builds it from the first start and passes every
 * later start to it, and settle destroys it once it has stopped itself. spokenSeen marks how much
 * of the last engine's spoken list has been read. An action that starts the service needs
 * deliverStarts, the first start also needs engineReady before anything is spoken, and verseDone
 * moves past the current verse. setUp clears the shadows, the recorded silence id and
 * MainActivity.sTtsOk, so no engine state carries over between tests.
 */
package org.valneren.remember_me.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.valneren.remember_me.App;
import org.valneren.remember_me.R;
import org.valneren.remember_me.TestState;
import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.entities.Verse;
import org.valneren.remember_me.main.MainActivity;
import org.valneren.remember_me.main.VersesList;

/**
 * Listening to a list: the listen button starts SpeakerService through TtsSession, and the test
 * plays the device: it hands each service start to one running service, calls the engine's
 * onInit, and reports the end of each verse's trailing silence to the utterance listener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeakerServiceTest.ShadowEngine.class)
public class SpeakerServiceTest {

    /** Robolectric's engine, which also keeps the id of the last silence queued. */
    @Implements(TextToSpeech.class)
    public static class ShadowEngine extends ShadowTextToSpeech {
        /**
         * It is static so that verseDone can read it; setUp clears it between tests.
         */
        static String lastSilenceId;

        @Implementation
        protected int playSilentUtterance(long durationInMs, int queueMode, String utteranceId) {
            // A null id is ignored so that it cannot overwrite the last named silence. Nothing is
            // queued, and SUCCESS is returned.
            if (utteranceId != null) lastSilenceId = utteranceId;
            return TextToSpeech.SUCCESS;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<SpeakerService> service;
    private int spokenSeen;
    private int startId;

    @Before
    public void setUp() {
        TestState.reset();
        ShadowTextToSpeech.reset();
        ShadowEngine.lastSilenceId = null;
        MainActivity.sTtsOk = false;
    }

    @Test
    public void listenButtonSpeaksTheDueListAndPanelAndMediaKeysControlIt() {
        // The due list is in Bible order: Psalm 23:1 first
        Verse first = TestState.verse("Psalm 23:1", "The LORD is my shepherd. I shall not want", 0);
        first.topic = "Shepherd";
        first.save(false);
        TestState.verse("John 3:16", "For God so loved the world", 0);
        // With topics shown, the first verse's reference is spoken with "! Shepherd" after it.
        App.getPrefs().edit().putBoolean("show_topic_pref", true).commit();

        MainActivity activity = startMain();
        View panel = activity.findViewById(R.id.player_control);
        assertEquals(View.GONE, panel.getVisibility());
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        View listen = activity.findViewById(R.id.btn_listen);
        assertEquals(View.VISIBLE, listen.getVisibility());
        // Only US is available here. The click starts the service, but the engine is ready only
        // once engineReady calls onInit.
        listen.performClick();
        deliverStarts();
        engineReady();

        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.button_menu).getVisibility());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, TtsSession.getInstance().getPlaybackState());
        assertNotNull(notification());
        // A verse is spoken as its reference (with the topic), then the passage split at its
        // period, and then the reference again. The second chunk keeps its leading space.
        assertEquals(listOf("Psalm 23 verse 1! Shepherd", "The LORD is my shepherd", " I shall not want",
                "Psalm 23 verse 1"), spoken());

        // Closing the first verse's silence moves on to the next verse in list order.
        verseDone();
        assertEquals(listOf("John 3 verse 16", "For God so loved the world", "John 3 verse 16"), spoken());
        // The audio mode chosen in the toolbar menu applies to the verse that follows
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.menu_audio_mode).isVisible());
        // The repeat-single mode is set while John 3:16 plays, so the next verseDone speaks John
        // 3:16 again.
        menu.performIdentifierAction(R.id.audio_repeat_single, 0);
        verseDone();
        assertEquals(listOf("John 3 verse 16", "For God so loved the world", "John 3 verse 16"), spoken());

        // The panel: pause, next and previous (nothing is spoken while paused), play again
        activity.findViewById(R.id.btn_play_pause).performClick();
        deliverStarts();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, TtsSession.getInstance().getPlaybackState());
        // Next from John 3:16, the last verse, goes to Psalm 23:1, and previous comes back;
        // nothing is spoken while paused.
        activity.findViewById(R.id.btn_next).performClick();
        deliverStarts();
        assertEquals("Psalm 23:1", TtsSession.getInstance().getCurrentVerse().reference);
        activity.findViewById(R.id.btn_prev).performClick();
        deliverStarts();
        assertEquals("John 3:16", TtsSession.getInstance().getCurrentVerse().reference);
        assertEquals(listOf(), spoken());
        // Playing again restarts the current verse from its reference.
        activity.findViewById(R.id.btn_play_pause).performClick();
        deliverStarts();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, TtsSession.getInstance().getPlaybackState());
        assertEquals(listOf("John 3 verse 16", "For God so loved the world", "John 3 verse 16"), spoken());

        // Media keys: play/pause (acted on after the double-click window), next, stop
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // Idling for 500 ms lets the play/pause window run out so that the key takes effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        deliverStarts();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, TtsSession.getInstance().getPlaybackState());
        mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        deliverStarts();
        assertEquals("Psalm 23:1", TtsSession.getInstance().getCurrentVerse().reference);
        mediaKey(KeyEvent.KEYCODE_MEDIA_STOP);
        deliverStarts();
        // Stop hides the panel and removes the notification.
        assertEquals(PlaybackStateCompat.STATE_STOPPED, TtsSession.getInstance().getPlaybackState());
        assertEquals(View.GONE, panel.getVisibility());
        assertNull(notification());
    }

    @Test
    public void unsupportedLanguageShowsToastAndStops() {
        TestState.verse("John 3:16", "For God so loved the world", 0);
        MainActivity activity = startMain();
        // Only German is available, so onInit in engineReady finds the account language
        // unsupported.
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
        activity.findViewById(R.id.btn_listen).performClick();
        deliverStarts();
        engineReady();

        assertEquals(app.getString(R.string.language_not_available,
                Account.getCurrent().getLocale().getDisplayName()), ShadowToast.getTextOfLatestToast());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, TtsSession.getInstance().getPlaybackState());
        assertEquals(View.GONE, activity.findViewById(R.id.player_control).getVisibility());
        // service is null, so no SpeakerService is left in the harness.
        assertNull(service);
    }

    @Test
    public void nextVerseFollowsTheAudioMode() {
        TestState.verse("Psalm 23:1", "The LORD is my shepherd", 0);
        TestState.verse("John 3:16", "For God so loved the world", 0);
        // No MainActivity runs in this test, so sTtsOk is set to true by hand before the session
        // plays.
        MainActivity.sTtsOk = true;
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        TtsSession session = TtsSession.getInstance();

        // Repeat list wraps from the last verse to the first
        play(SpeakerService.MODE_REPEAT_LIST, 1);
        verseDone();
        assertPlaying("Psalm 23:1", "Psalm 23 verse 1");
        // Repeat one speaks the same verse again
        play(SpeakerService.MODE_REPEAT_SINGLE, 0);
        verseDone();
        assertPlaying("Psalm 23:1", "Psalm 23 verse 1");
        // Play one pauses on the verse
        play(SpeakerService.MODE_PLAY_SINGLE, 0);
        verseDone();
        // Play-one pauses and leaves the verse current.
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session.getPlaybackState());
        assertEquals("Psalm 23:1", session.getCurrentVerse().reference);
        // Play list goes on to the next verse and stops after the last
        play(SpeakerService.MODE_PLAY_LIST, 0);
        verseDone();
        assertPlaying("John 3:16", "John 3 verse 16");
        verseDone();
        // After the last verse in play-list mode the session stops and the service has been
        // destroyed.
        assertEquals(PlaybackStateCompat.STATE_STOPPED, session.getPlaybackState());
        assertNull(service);

        // Playing a single verse (the learn screen) pauses after it whatever the mode; the next
        // play follows the mode again
        session.playOne(VersesList.DUE, 0);
        deliverStarts();
        engineReady();
        verseDone();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session.getPlaybackState());
        // The mode pref is still play-list from the previous play call, so after the resumed Psalm
        // 23:1 the next verse follows.
        session.play();
        deliverStarts();
        assertEquals("Psalm 23 verse 1", spoken().get(0));
        verseDone();
        assertPlaying("John 3:16", "John 3 verse 16");

        // Playing a verse of the list while the list plays speaks that verse
        session.play(VersesList.DUE, 0);
        deliverStarts();
        assertPlaying("Psalm 23:1", "Psalm 23 verse 1");
    }

    /** From stopped, plays the due list from pos in the given audio mode. */
    private void play(int mode, int pos) {
        // Stopping first and delivering that start lets a service that stopped itself be destroyed
        // before the new play, so engineReady is needed again. The final spoken() call drops the
        // first verse's chunks, so the caller sees only what comes after.
        TtsSession.getInstance().stop();
        deliverStarts();
        App.getPrefs().edit().putInt("audio_mode", mode).commit();
        TtsSession.getInstance().play(VersesList.DUE, pos);
        deliverStarts();
        engineReady();
        spoken();
    }

    private void assertPlaying(String reference, String spokenReference) {
        assertEquals(PlaybackStateCompat.STATE_PLAYING, TtsSession.getInstance().getPlaybackState());
        assertEquals(reference, TtsSession.getInstance().getCurrentVerse().reference);
        assertEquals(spokenReference, spoken().get(0));
    }

    private MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Answers the voice-data check the activity launched with a pass result, then idles so the
        // activity can act on it.
        shadowOf(activity).receiveResult(new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA),
                TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Hands every service start to the one running SpeakerService, as the system does. */
    private void deliverStarts() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The controller is built from the first start. Later starts go to the same instance,
            // each with the next start id.
            if (service == null)
                service = Robolectric.buildService(SpeakerService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
            settle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A service that stopped itself is destroyed, as the system does. */
    private void settle() {
        // spokenSeen goes back to 0 because the next service's engine starts a new spoken list.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
            spokenSeen = 0;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void engineReady() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Calls the init listener of the last engine created with SUCCESS, as a device engine
        // would once bound.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        settle();
    }

    /** The engine reports the end of the silence that closes the verse. */
    private void verseDone() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Passes the recorded silence id to onDone as the end of the verse, then settles in case
        // the service stopped itself.
        shadowOf(tts).getUtteranceProgressListener().onDone(ShadowEngine.lastSilenceId);
        settle();
    }

    /** The non-empty chunks spoken since the last call. */
    private List<String> spoken() {
        // Reads only the entries of the last engine's list past spokenSeen and drops empty
        // strings. spokenSeen then moves to the end, so each chunk is returned once.
        ShadowTextToSpeech shadow = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        List<String> all = shadow.getSpokenTextList();
        List<String> chunks = new ArrayList<>();
        for (String s : all.subList(spokenSeen, all.size()))
            if (!s.isEmpty()) chunks.add(s);
        spokenSeen = all.size();
        return chunks;
    }

    private static List<String> listOf(String... s) {
        return Arrays.asList(s);
    }

    private void mediaKey(int keyCode) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // Only a key-down event is sent, as a media-button broadcast; idling lets the receiver and
        // the session act on it.
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the notification posted under the id R.id.number, or null when there is none.
        return shadowOf(nm).getNotification(R.id.number);
    }
}
