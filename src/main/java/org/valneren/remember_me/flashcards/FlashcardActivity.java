package org.valneren.remember_me.flashcards;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.valneren.remember_me.Broadcast;
import org.valneren.remember_me.R;
import org.valneren.remember_me.db.VerseDAO;
import org.valneren.remember_me.db.VersesDbAdapter;
import org.valneren.remember_me.entities.Verse;
import org.valneren.remember_me.main.VersesList;
import org.valneren.remember_me.utils.Tools;
import org.valneren.remember_me.view.BothProgressBar;
import org.valneren.remember_me.view.ZoomActivity;
import org.valneren.remember_me.widget.SingleWidgetProvider;

/**
 * Goes through a deck of verses as flashcards. The question side moves down to turn to the answer
 * and up to go back to the previous verse; the answer side moves right when known and left when
 * not, then the next verse's question follows. After the last verse a finished card shows.
 * Extras: "list" (a VersesList tag) or "verses_array" (verse ids), "start_id", "inverse" (passage
 * first), "as_quiz" (marks are not stored; default for every list but DUE),
 * "launched_from_widget".
 */
public class FlashcardActivity extends ZoomActivity implements CardView.OnLeavingListener {
    private static final String DEBUG_TAG = "rm.FlashcardActivity";

    /**
     * One controller per verse of the deck, then the controller of the finished card
     */
    private final List<CardController> mControllers = new ArrayList<>();
    /**
     * Verses of the deck in order, by the same index as mControllers and mResults; the finished
     * card has no entry.
     */
    private final List<Verse> mVerses = new ArrayList<>();
    /**
     * Latest mark of each verse of the deck: 1 correct, -1 wrong, 0 none yet
     */
    private int[] mResults = new int[0];
    /**
     * Position of the shown card's controller in mControllers
     */
    private int mIndex;
    /**
     * True shows the reference on the question side; the "inverse" extra makes it false.
     */
    private boolean mRefFirst = true;
    private boolean mAsQuiz;
    private boolean mLaunchedFromWidget;
    /**
     * Set once a mark has been stored, so the main screen refreshes its lists
     */
    private boolean mChanged;
    /**
     * Verse whose recording was saved last; 0 when there is none to play
     */
    private long mRecordedId;

    private FrameLayout mCardArea;
    private View mCard;
    /**
     * Cards still playing their leaving animation
     */
    private final List<View> mLeaving = new ArrayList<>();
    private BothProgressBar mProgress;
    private View mPlayButton;
    /**
     * Record button last tapped or shown flashing, told when the recorder breaks
     */
    private RecordButton mRecordingButton;
    /**
     * Released on completion, before the next play and in onDestroy.
     */
    private MediaPlayer mPlayer;
    private GestureDetector mTapDetector;
    private final Receiver mReceiver = new Receiver();

    // region lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Tools.applyCurrentTheme(this);
        super.onCreate(savedInstanceState);
        Tools.tweakGraphics(this);
        setContentView(R.layout.activity_flashcard);

        mCardArea = findViewById(R.id.card_area);
        mProgress = findViewById(R.id.deck_progress);
        mPlayButton = findViewById(R.id.btn_play_recording);
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playRecording();
            }
        });
        mTapDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return onSingleTap(e);
            }
        });
        // Registered in onCreate and unregistered in onDestroy, so recorder broadcasts arrive
        // while paused too.
        mReceiver.register();

        if (savedInstanceState != null)
            restore(savedInstanceState);
        else
            load(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A widget tap while the screen is on top (single top) starts the new deck here.
        setIntent(intent);
        load(intent);
    }

    @Override
    protected void onPause() {
        // The widgets follow the reviews; a widget's quiz also gets a new verse this way.
        if (mChanged || mLaunchedFromWidget)
            updateWidgets();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mReceiver.unregister();
        releasePlayer();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Only ids are saved; restore reads the verses again, and any deleted in between are
        // dropped.
        long[] ids = new long[mVerses.size()];
        for (int i = 0; i < ids.length; i++)
            ids[i] = mVerses.get(i).db_id;
        state.putLongArray("deck", ids);
        state.putIntArray("results", mResults);
        state.putInt("index", mIndex);
        // Only the answer side needs saving; every other card restores as its question or the
        // finished card.
        state.putBoolean("answer", current().getState() == 1);
        state.putBoolean("ref_first", mRefFirst);
        state.putBoolean("as_quiz", mAsQuiz);
        state.putBoolean("launched_from_widget", mLaunchedFromWidget);
        state.putBoolean("changed", mChanged);
        state.putLong("recorded_id", mRecordedId);
        super.onSaveInstanceState(state);
    }

    private void restore(Bundle state) {
        mRefFirst = state.getBoolean("ref_first", true);
        mAsQuiz = state.getBoolean("as_quiz");
        mLaunchedFromWidget = state.getBoolean("launched_from_widget");
        mChanged = state.getBoolean("changed");
        mRecordedId = state.getLong("recorded_id");
        // The caller is told again after recreation that marks were stored.
        if (mChanged)
            setResult(RESULT_OK);

        List<Long> ids = new ArrayList<>();
        long[] deck = state.getLongArray("deck");
        if (deck != null)
            for (long id : deck)
                ids.add(id);
        mIndex = buildDeck(ids, state.getIntArray("results"), state.getInt("index"));
        CardController controller = current();
        // Only a verse card has an answer side; the finished card (state 2) shows its own view.
        showFirst(state.getBoolean("answer") && controller.getState() != 2
                ? controller.getAnswer() : controller.getQuestion());
    }

    /**
     * Builds the deck from the extras and shows the question of its start card
     */
    private void load(Intent intent) {
        Bundle extras = (intent != null && intent.getExtras() != null) ? intent.getExtras() : new Bundle();
        String list = extras.getString("list");
        mRefFirst = !extras.getBoolean("inverse", false);
        // Marks are stored by default only when reviewing the DUE list.
        mAsQuiz = extras.getBoolean("as_quiz", !VersesList.DUE.equals(list));
        mLaunchedFromWidget = extras.getBoolean("launched_from_widget", false);
        long startId = extras.getLong("start_id", 0);
        Log.v(DEBUG_TAG, "list " + list + ", start " + startId + ", quiz " + mAsQuiz
                + (mLaunchedFromWidget ? ", from widget" : ""));

        List<Long> ids = new ArrayList<>();
        long[] array = extras.getLongArray("verses_array");
        // verses_array takes precedence over list.
        if (array != null) {
            for (long id : array)
                ids.add(id);
        } else if (list != null) {
            // COMMITTED is the quiz: a random pick of the committed verses
            Cursor cursor = VerseDAO.getInstance().query(list, VersesList.COMMITTED.equals(list));
            int column = cursor.getColumnIndexOrThrow("_id");
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
                ids.add(cursor.getLong(column));
            cursor.close();
        }

        int start = 0;
        if (startId > 0) {
            // startId boxes to Long, so indexOf matches the list's ids by value.
            start = ids.indexOf(startId);
            // e.g. the random quiz did not pick the verse the widget showed
            if (start < 0) {
                // Put first so the deck opens on the verse that was asked for.
                ids.add(0, startId);
                start = 0;
            }
        }
        // A new deck has no marks yet.
        mIndex = buildDeck(ids, null, start);
        showFirst(current().getQuestion());
    }

    /**
     * Makes a controller for each verse that still exists, and one for the finished card.
     *
     * @return position of the first kept verse at or after start (the finished card if none)
     */
    private int buildDeck(List<Long> ids, int[] results, int start) {
        List<Integer> kept = new ArrayList<>();
        int index = -1;

        mControllers.clear();
        mVerses.clear();
        for (int i = 0; i < ids.size(); i++) {
            Verse verse = Verse.find(ids.get(i));
            if (verse == null)
                continue;
            // The first existing verse at or after start becomes the shown one, so a deleted start
            // verse moves on to the next.
            if (i >= start && index < 0)
                index = mVerses.size();
            mVerses.add(verse);
            mControllers.add(new CardController(this, verse, mRefFirst));
            // Marks are taken by their old position, so they stay with their verses when earlier
            // ones are dropped.
            kept.add((results != null && i < results.length) ? results[i] : 0);
        }
        // The finished card always uses the reference layout: the passage layout needs a passage.
        mControllers.add(new CardController(this, null, true));

        mResults = new int[kept.size()];
        for (int i = 0; i < mResults.length; i++)
            mResults[i] = kept.get(i);

        mProgress.setVisibility(mVerses.isEmpty() ? View.GONE : View.VISIBLE);
        mProgress.setMax(mVerses.size());
        updateProgress();
        // E.g. ids [5, 7, 9] with verse 7 deleted and start 1 give index 1 (verse 9). An empty
        // deck gives 0, the finished card.
        return index < 0 ? mVerses.size() : index;
    }

    // endregion
    // region cards

    private CardController current() {
        // mIndex runs from 0 to mVerses.size(); the last value is the finished card.
        return mControllers.get(mIndex);
    }

    private void showFirst(View card) {
        // Cards still animating from the old deck or state are dropped at once.
        for (View v : mLeaving)
            v.clearAnimation();
        mLeaving.clear();
        mCardArea.removeAllViews();
        show(card);
    }

    /**
     * Puts the card below the cards that are still leaving
     */
    private void show(View card) {
        mCard = card;
        // Index 0 places the card under the leaving cards, which stay on top until their animation
        // ends.
        mCardArea.addView(card, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        updateRecordViews();
    }

    /**
     * The card let go of plays its leaving animation while the next one shows.
     *
     * @see CardView.OnLeavingListener
     */
    @Override
    public void onLeaving(int heading, Animation animation) {
        final View leaving = mCard;
        CardController controller = current();
        View next = null;

        // State 0 is the question side, 1 the answer side and 2 the finished card, which no move
        // leaves.
        if (controller.getState() == 0) {
            if (heading == CardView.BOTTOM) {
                next = controller.getAnswer();
            } else if (heading == CardView.TOP) {
                // back to the previous verse; the first one shows its question again
                if (mIndex > 0)
                    mIndex--;
                next = current().getQuestion();
            }
        } else if (controller.getState() == 1) {
            if (heading == CardView.RIGHT || heading == CardView.LEFT) {
                // Right means known and left means not. The index may reach the finished card.
                mark(heading == CardView.RIGHT);
                mIndex++;
                next = current().getQuestion();
            }
        }
        // Other headings keep the card's current side.
        if (next == null)
            next = controller.getCurrent();

        // a card still leaving from an earlier move is dropped at once
        for (View v : mLeaving) {
            v.clearAnimation();
            mCardArea.removeView(v);
        }
        mLeaving.clear();
        mLeaving.add(leaving);
        show(next);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
            }

            @Override
            public void onAnimationEnd(Animation a) {
                // removed after the drawing pass that ended the animation
                mCardArea.post(new Runnable() {
                    @Override
                    public void run() {
                        mLeaving.remove(leaving);
                        leaving.clearAnimation();
                        mCardArea.removeView(leaving);
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });
        leaving.startAnimation(animation);
    }

    /**
     * Records the mark of the shown verse. Unless this is a quiz the verse is reviewed, but only
     * when its mark changes, so going back and marking it the same again does not review it twice.
     */
    private void mark(boolean correct) {
        int result = correct ? 1 : -1;

        // mIndex equals mResults.length only on the finished card, which has no mark.
        if (mIndex >= mResults.length || mResults[mIndex] == result)
            return;
        mResults[mIndex] = result;
        if (!mAsQuiz) {
            Verse verse = mVerses.get(mIndex);
            if (correct)
                verse.reviewCorrect(this);
            else
                verse.reviewWrong();
            mChanged = true;
            // Tells the caller to refresh its lists.
            setResult(RESULT_OK);
            Broadcast.send(Broadcast.ACTION_DATA_VERSES_CHANGED);
        }
        // The progress follows the marks in quizzes too, although nothing is stored.
        updateProgress();
    }

    private void updateProgress() {
        int correct = 0;
        int wrong = 0;

        for (int result : mResults) {
            if (result > 0)
                correct++;
            else if (result < 0)
                wrong++;
        }
        if (mProgress.getProgressLeft() != correct)
            mProgress.setProgressLeft(correct);
        if (mProgress.getProgressRight() != wrong)
            mProgress.setProgressRight(wrong);
    }

    // endregion
    // region taps

    // CardView takes every touch to move the card, so taps are found here before it sees them.
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The detector only watches; the event still goes on to CardView for dragging.
        if (mTapDetector != null)
            mTapDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    private boolean hits(View view, MotionEvent e) {
        if (view == null || view.getVisibility() != View.VISIBLE)
            return false;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float x = e.getRawX();
        float y = e.getRawY();
        return x >= location[0] && x < location[0] + view.getWidth()
                && y >= location[1] && y < location[1] + view.getHeight();
    }

    /**
     * A tap on the record button records, one on the topic switches it with the passage's
     * beginning, and one on the finished card closes the screen.
     */
    private boolean onSingleTap(MotionEvent e) {
        // Taps are ignored during a pinch zoom.
        if (mCard == null || isZooming())
            return false;
        CardController controller = current();

        if (controller.getState() == 2) {
            if (hits(mCard, e)) {
                finish();
                return true;
            }
            return false;
        }
        RecordButton record = mCard.findViewById(R.id.btn_record);
        if (hits(record, e)) {
            // Remembered so a later recorder-broken broadcast reaches this button, even after the
            // card has changed.
            mRecordingButton = record;
            record.onSingleTap();
            return true;
        }
        if (controller.hasTopic() && hits(mCard.findViewById(R.id.topic), e)) {
            controller.toggleTopic();
            return true;
        }
        return false;
    }

    // endregion
    // region recording

    /**
     * Called by RecordButton: starts RecordService for the shown verse, or stops it
     */
    void onRecord(boolean start) {
        Intent intent = new Intent(this, RecordService.class);

        if (start) {
            // The service's notification reopens this deck at the recorded verse.
            Bundle extras = (getIntent() != null && getIntent().getExtras() != null)
                    ? new Bundle(getIntent().getExtras()) : new Bundle();
            extras.putLong("start_id", current().getId());
            intent.putExtras(extras);
            // the new recording overwrites the last one
            mRecordedId = 0;
            updateRecordViews();
            Log.v(DEBUG_TAG, "recording " + current().getId());
            // From API 26 the service must call startForeground soon after this, or the system
            // stops the app.
            ContextCompat.startForegroundService(this, intent);
        } else {
            Log.v(DEBUG_TAG, "recording stopped");
            stopService(intent);
        }
    }

    /**
     * Shows the play button on the recorded verse's cards, and a flashing record button on the
     * verse being recorded.
     */
    private void updateRecordViews() {
        long id = current().getId();

        // Shown only for the verse recorded last, and not while a recording runs, since that
        // recording replaces the last one.
        mPlayButton.setVisibility(mRecordedId != 0 && mRecordedId == id && !RecordService.inProgress()
                ? View.VISIBLE : View.GONE);
        RecordButton record = (mCard != null) ? (RecordButton) mCard.findViewById(R.id.btn_record) : null;
        if (record != null && record.getVisibility() == View.VISIBLE
                && RecordService.inProgress() && RecordService.getRecordedId() == id) {
            record.startFlashing();
            mRecordingButton = record;
        }
    }

    private void playRecording() {
        // Stops any playback still running, so taps do not overlap.
        releasePlayer();
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(RecordService.getFileName());
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    releasePlayer();
                }
            });
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException | RuntimeException e) {
            Log.v(DEBUG_TAG, e.toString());
            // A failed setup frees the player at once.
            releasePlayer();
        }
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    // endregion

    /**
     * Home screen widgets show the first due verse or a random committed one; the single widget
     * is only updated on request.
     */
    private void updateWidgets() {
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        // The single widgets are updated here directly; the others are updated through
        // VersesDbAdapter.
        int[] ids = manager.getAppWidgetIds(new ComponentName(this, SingleWidgetProvider.class));
        if (ids != null && ids.length > 0)
            new SingleWidgetProvider().onUpdate(this, manager, ids);
        VersesDbAdapter.getInstance().updateWidget();
    }

    /**
     * Reacts to the recorder's broadcasts
     */
    private class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // equalsIgnoreCase returns false for a null action, so such intents are ignored.
            if (Broadcast.ACTION_RECORDER_BROKEN.equalsIgnoreCase(action)) {
                RecordButton button = mRecordingButton;
                // Falls back to the shown card's button. With no button at all, the service is
                // stopped directly.
                if (button == null && mCard != null)
                    button = mCard.findViewById(R.id.btn_record);
                if (button != null)
                    button.onRecBroken();
                else
                    onRecord(false);
                mRecordingButton = null;
            } else if (Broadcast.ACTION_RECORDING_SAVED.equalsIgnoreCase(action)) {
                RecordButton.playStopSound();
                // A missing extra gives 0, which hides the play button.
                mRecordedId = intent.getLongExtra("recorded_id", 0);
                mRecordingButton = null;
                updateRecordViews();
            }
        }

        public void register() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Broadcast.ACTION_RECORDER_BROKEN);
            filter.addAction(Broadcast.ACTION_RECORDING_SAVED);
            Broadcast.register(this, filter);
        }

        public void unregister() {
            Broadcast.unregister(this);
        }
    }
}
