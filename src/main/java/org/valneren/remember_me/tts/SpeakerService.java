/*
 * A foreground service that reads a playlist of verses aloud with Android TextToSpeech. Each start
 * intent reopens a cursor over the playlist named in the shared TtsSession, loads the verse at the
 * given or saved position, and then runs the requested action. Playing speaks the verse in chunks
 * followed by a silence that carries a numbered utterance id. When that silence completes, next()
 * picks the following verse according to the audio mode. Engine setup is asynchronous, so a play
 * request made before onInit is deferred. A partial wake lock is held only while playing.
 */
package org.valneren.remember_me.tts;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;

import org.valneren.remember_me.Broadcast;
import org.valneren.remember_me.Constants;
import org.valneren.remember_me.R;
import org.valneren.remember_me.db.VerseDAO;
import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.entities.Verse;
import org.valneren.remember_me.utils.Tools;

public class SpeakerService extends Service
        implements TextToSpeech.OnUtteranceCompletedListener, TextToSpeech.OnInitListener {

    private static final String DEBUG_TAG = "rm.SpeakerService";

    public static final String ACTION_PLAY = "org.valneren.remember_me.intent.action.PLAY";
    public static final String ACTION_PAUSE = "org.valneren.remember_me.intent.action.PAUSE";
    public static final String ACTION_STOP = "org.valneren.remember_me.intent.action.STOP";
    public static final String ACTION_PREV = "org.valneren.remember_me.intent.action.PREV";
    public static final String ACTION_NEXT = "org.valneren.remember_me.intent.action.NEXT";
    public static final String ACTION_TOGGLE = "org.valneren.remember_me.intent.action.TOGGLE";
    public static final String ACTION_PLAY_ONE = "org.valneren.remember_me.intent.action.PLAY_ONE";

    /**
     * Values read from the "audio_mode" preference. next() treats any unknown value as
     * MODE_PLAY_LIST.
     */
    public static final int MODE_REPEAT_LIST = 0;
    public static final int MODE_REPEAT_SINGLE = 1;
    public static final int MODE_PLAY_SINGLE = 2;
    public static final int MODE_PLAY_LIST = 3;

    private TextToSpeech tts;
    private static final int PAUSE_LENGTH = 2; // length of pause between verses in seconds
    /**
     * True only between a successful onInit and shutdown. Until then, play requests are deferred
     * through startOnInit.
     */
    private boolean ready = false;

    private Cursor mCursor;
    private Verse mVerse;
    private VerseDAO sDbHelper;

    TtsSession mSession;

    private PowerManager.WakeLock mWakeLock;
    private PhoneStateListener mPhoneStateListener;

    /**
     * Overrides the audio mode for a single verse. next() clears it after pausing.
     */
    private boolean mPlayOne = false;

    private boolean startOnInit = false;

    private HashMap<String, String> params = new HashMap<>();
    /**
     * Incremented once per recited verse. Only completion of the latest id advances playback, so a
     * silence that finishes after a skip or pause does not move on.
     */
    private int mCurrentUtteranceId;

    public static class LanguageNotSpokenException extends RuntimeException {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A request with no intent or no action does nothing. A playlist that cannot be opened, or has
     * no rows, stops the service.
     */
    private void allVersionsStart(Intent intent, int startId) {
        Log.i("SpeakerService", "Received start id " + startId + ": " + intent);
        if (intent == null) {
            return;
        }
        if (intent.getAction() == null) {
            return;
        }

        if (!initDataCursor(intent)) {
            finish();
            return;
        }
        // The verse is loaded before the action runs, so play and skip start from the cursor's
        // current row.
        updateVerseFromCursor();
        doAction(intent);
    }

    private void doAction(Intent intent) {
        if (intent.getAction() == null){
        } else if (intent.getAction().equals(ACTION_STOP)) {
            finish();
        } else if (intent.getAction().equals(ACTION_PAUSE)) {
            pause();
        } else if (intent.getAction().equals(ACTION_PLAY)) {
            prepareToResume();
        } else if (intent.getAction().equals(ACTION_PLAY_ONE)) {
            // Set before resuming so next() can read it when this verse ends.
            mPlayOne = true;
            prepareToResume();
        } else if (intent.getAction().equals(ACTION_PREV)) {
            skipToPrev();
        } else if (intent.getAction().equals(ACTION_NEXT)) {
            skipToNext();
        } else if (intent.getAction().equals(ACTION_TOGGLE)) {
            if (mSession.isPlaying())
                pause();
            else
                prepareToResume();
        }
    }

    /**
     * Only marks the session stopped and stops the service. Releasing the cursor, the listener,
     * the wake lock and the engine is left to onDestroy.
     */
    private void finish() {
        mSession.setPlaybackState(PlaybackStateCompat.STATE_STOPPED);
        stopSelf();
    }

    @NonNull
    private String getTextToSpeak(Locale verseLocale) {
        String reference = Tools.verbose(this, verseLocale, mVerse.reference, false);
        String textToSpeak = reference;

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (!TextUtils.isEmpty(mVerse.topic)) {
            boolean topicFirst = sharedPrefs.getBoolean("topic_first_pref", false);
            boolean inclTopic = sharedPrefs.getBoolean("show_topic_pref", false);
            if (topicFirst) {
                textToSpeak = mVerse.topic;
                if (inclTopic)
                    textToSpeak += ". " + reference;
            } else if (inclTopic) {
                textToSpeak += "! " + mVerse.topic;
            }
        }

        // The periods and newlines added here mark the chunk boundaries used by speakInChunks.
        textToSpeak += "\n\n" + mVerse.passage;

        if (sharedPrefs.getBoolean("incl_reference", true))
            textToSpeak += "\n\n" + reference;

        return textToSpeak;
    }

    /**
     * A "list" extra replaces the session's playlist tag and takes its position from "pos".
     * Without it, the saved tag and position are reused. A position past the last row leaves the
     * cursor off every row, and updateVerseFromCursor then ends the service.
     */
    private boolean initDataCursor(Intent intent) {
        int position = -1;
        if (intent.hasExtra("list")) {
            mSession.setCurrentPlaylistTag(intent.getStringExtra("list"));
            position = intent.getIntExtra("pos", -1);
        }
        if (mCursor != null) mCursor.close();
        if (mSession.getCurrentPlaylistTag() != null) {
            if ((mCursor = sDbHelper.query(mSession.getCurrentPlaylistTag())).getCount() > 0) {
                if (position >= 0) mCursor.moveToPosition(position);
                else mCursor.moveToPosition(mSession.getCurrentPos());
                return true;
            }
        }
        return false;
    }

    /**
     * Runs after a verse's closing silence completes. Repeat-list wraps to the first verse,
     * play-list stops after the last one, repeat-single speaks the same verse again, and
     * play-single pauses.
     */
    private void next() {
        int mode;
        if (mPlayOne) {
            mode = MODE_PLAY_SINGLE;
        } else {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(SpeakerService.this);
            mode = sharedPrefs.getInt("audio_mode", MODE_REPEAT_LIST);
        }

        switch (mode) {
            case MODE_REPEAT_LIST:
                // moveToNext fails only at the end, and moveToFirst then fails only on an empty
                // cursor.
                if (mCursor.moveToNext() || (mCursor.moveToFirst())) {
                    updateVerseFromCursor();
                    updateSessionFromVerse();
                    recite();
                } else {
                    finish();
                }
                break;
            case MODE_REPEAT_SINGLE:
                recite();
                break;
            case MODE_PLAY_SINGLE:
                pause();
                mPlayOne = false;
                break;
            case MODE_PLAY_LIST:
            default:
                if (mCursor.moveToNext()) {
                    updateVerseFromCursor();
                    updateSessionFromVerse();
                    recite();
                } else {
                    finish();
                }
        }

    }

    /**
     * The pause_pref value is in seconds, for example "3" becomes 3000 ms. A value that is not a
     * number falls back to PAUSE_LENGTH.
     */
    private void playSilenceWithUtteranceId() {
        int pauseLength;
        try {
            SharedPreferences sharedPrefs =
                    PreferenceManager.getDefaultSharedPreferences(SpeakerService.this);
            pauseLength = Integer.parseInt(sharedPrefs.getString("pause_pref",
                    Integer.toString(PAUSE_LENGTH)));
        }
        catch (NumberFormatException e) {
            Log.v(DEBUG_TAG, e.toString());
            pauseLength = PAUSE_LENGTH;
        }

        // Incremented before use, so the id sent matches the value onUtteranceCompleted compares
        // against.
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(++mCurrentUtteranceId));
        tts.playSilence(pauseLength * 1000, TextToSpeech.QUEUE_ADD, params);
    }

    private void prepareToResume() {
        // The engine is not initialised yet, so onInit starts playback later.
        if (!ready) {
            startOnInit = true;
        } else {
            // Pausing first lets resume start the requested verse also while already playing.
            pause();
            resume();
        }
    }

    private void recite() {

        if (tts == null || mVerse == null) {
            finish();
            return;
        }

        // The language comes from the current account, the same locale resume used to set up the
        // engine.
        String textToSpeak = getTextToSpeak(
                Account.getCurrent().getLocale());

        // The first chunk is spoken with QUEUE_FLUSH, which drops any speech or silence still
        // queued from an earlier verse.
        speakInChunks(textToSpeak);
        playSilenceWithUtteranceId();
    }

    private void sendLanguageNotSpokenMessage(Locale verseLocale) {
        Formatter fmt = new Formatter();
        // The "other" language code has no useful display name, so a generic word is used in the
        // message.
        String verseLang = verseLocale.getLanguage().equals(Constants.LANGUAGE_CODE_OTHER) ? getResources().getString(R.string.language) : verseLocale.getDisplayName();
        fmt.format(getResources().getString(R.string.language_not_available), verseLang);
        Intent intent = new Intent(Broadcast.ACTION_SPEAKER_INFO);
        intent.putExtra("info", fmt.toString());
        fmt.close();
        Broadcast.send(intent);
    }

    /**
     * zh-HK and zh-MO are tried as Cantonese ("yue") for the same country first, and fall back to
     * zh for that country when it is not available.
     */
    public static void setTtsLanguage(TextToSpeech tts, Locale verseLocale)
            throws LanguageNotSpokenException {
        if (verseLocale.getLanguage().equals("zh") &&
                (verseLocale.getCountry().equals("HK") || verseLocale.getCountry().equals("MO")))
            verseLocale = new Locale("yue", verseLocale.getCountry());
        setTtsLanguageIfAvailable(tts, verseLocale);
    }

    private static void setTtsLanguageIfAvailable(TextToSpeech tts, Locale toTest)
            throws LanguageNotSpokenException {
        int result = tts.isLanguageAvailable(toTest);
        // LANG_AVAILABLE is 0 and the country and variant matches are higher, so any non-negative
        // result is accepted. Missing data and unsupported languages are negative.
        if (result >= TextToSpeech.LANG_AVAILABLE) {
            try {
                tts.setLanguage(toTest);
            } catch (IllegalArgumentException e) {
                throw new LanguageNotSpokenException();
            }
        } else if (toTest.getLanguage().equals("yue")) {
            // Recursion ends here, because the retried locale is no longer "yue".
            setTtsLanguageIfAvailable(tts, new Locale("zh", toTest.getCountry()));
        } else {
            throw new LanguageNotSpokenException();
        }
    }

    private void shutdown() {
        // Cleared first, so a completion arriving during teardown cannot call next().
        ready = false;
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }

    private void skipToNext() {
        // Wraps in both directions. While paused it only moves the position. While playing, recite
        // restarts speech at the new verse.
        if (mCursor.moveToNext() || mCursor.moveToFirst()) {
            updateVerseFromCursor();
            updateSessionFromVerse();
        }
        if (mSession.isPlaying())
            recite();
    }

    private void skipToPrev() {
        if (mCursor.moveToPrevious() || mCursor.moveToLast()) {
            updateVerseFromCursor();
            updateSessionFromVerse();
        }
        if (mSession.isPlaying())
            recite();
    }

    private void speakInChunks(String textToSpeak) {
        // Splits on ".", "。" and newlines, with a 700 ms silence after every chunk except the
        // first and the last. For example "A. B\n\nC" gives "A", " B", "" and "C": A, then B and
        // silence, then an empty chunk and silence, then C. None of these calls passes an
        // utterance id.
        String[] chunks = textToSpeak.split("[\\.。\n]");
        int len = chunks.length;
        for (int i = 0; i < len; i++) {
            if (i == 0) {
                tts.speak(chunks[i], TextToSpeech.QUEUE_FLUSH, null);
            } else if (i < len - 1) {
                tts.speak(chunks[i], TextToSpeech.QUEUE_ADD, null);
                tts.playSilence(700, TextToSpeech.QUEUE_ADD, null);
            } else {
                tts.speak(chunks[i], TextToSpeech.QUEUE_ADD, null);
            }
        }
    }

    private void updateSessionFromVerse() {
        // The position is stored in the session so that a later start without "pos", or a resume
        // with no cursor, begins at this verse.
        mSession.setCurrentPos(mCursor.getPosition());
        mSession.setCurrentVerse(mVerse);
    }

    private void updateVerseFromCursor() {
        long verseId;
        try {
            verseId = mCursor.getLong(mCursor.getColumnIndex("_id"));
        }
        catch (CursorIndexOutOfBoundsException e) {
            finish();
            return;
        }
        // The database is read only when the row points to a different verse than the one already
        // loaded.
        if (mVerse == null || mVerse.db_id != verseId) {
            mVerse = sDbHelper.read(verseId);
        }
        if (mVerse == null) finish();
    }

    @Override
    public void onCreate() {
        Log.i("SpeakerService", "Created " + this.toString());

        // Initialisation finishes later in onInit. Until then tts exists but ready is false.
        tts = new TextToSpeech(this, this);
        sDbHelper = VerseDAO.getInstance();

        // Init wake lock
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Acquired in resume and released in pause and onDestroy.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");

        // Reg phone listener
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        mPhoneStateListener = new PhoneListener(this);
        // Unregistered in onDestroy with LISTEN_NONE.
        telMgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // Start foreground
        mSession = TtsSession.getInstance();
        startForeground(TtsSession.NOTIFICATION_ID, mSession.mNotification);
    }

    @Override
    public void onDestroy() {
        Log.i("SpeakerService", "Destroyed " + this.toString());

        if (mCursor != null) mCursor.close();
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
                .listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        shutdown();

        // Runs after the engine is shut down, storing the session's tag and position for the next
        // run.
        mSession.saveSessionState();
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            if (tts != null) {
                tts.setOnUtteranceCompletedListener(this);
                ready = true;
                // Starts a play request that arrived before the engine was ready.
                if (startOnInit) {
                    startOnInit = false;
                    resume();
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Update notification
        startForeground(TtsSession.NOTIFICATION_ID, mSession.mNotification);

        allVersionsStart(intent, startId);
        // If the system restarts a sticky service, it may pass a null intent, which
        // allVersionsStart ignores.
        return Service.START_STICKY;
    }

    @Override
    public void onUtteranceCompleted(String uttId) {
        // Only the closing silence of a verse is sent with an utterance id, and that id is always
        // a number.
        long utteranceId = Long.parseLong(uttId);

        if (ready && mSession.isPlaying() && mCurrentUtteranceId == utteranceId)
            next();
    }

    protected void pause() {
        // tts.stop also clears the queue, so the closing silence never completes and next() is not
        // called. Without an engine, nothing changes.
        if (tts != null) {
            tts.stop();
            mSession.setPlaybackState(PlaybackStateCompat.STATE_PAUSED);

            if (mWakeLock.isHeld())
                mWakeLock.release();
        }
    }

    protected void resume() {
        // Does nothing while already playing, which is why prepareToResume pauses first.
        if (!mSession.isPlaying() && tts != null) {
            if (mCursor == null) {
                mCursor = sDbHelper.query(mSession.getCurrentPlaylistTag());
                mCursor.moveToPosition(mSession.getCurrentPos());
            }

            final Locale verseLocale = Account.getCurrent().getLocale();
            try {
                // The language is checked on every resume. If the account's locale cannot be
                // spoken, the user gets an info broadcast and the service stops.
                SpeakerService.setTtsLanguage(tts, verseLocale);
                // Set before recite, so the completion check in onUtteranceCompleted sees the
                // session as playing.
                mSession.setPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                updateSessionFromVerse();
                recite();

                if (!mWakeLock.isHeld())
                    mWakeLock.acquire();
            } catch (LanguageNotSpokenException e) {
                sendLanguageNotSpokenMessage(verseLocale);
                finish();
            }
        }
    }

}
