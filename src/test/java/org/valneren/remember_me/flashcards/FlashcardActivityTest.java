/*
 * Runs the whole flashcard flow through MainActivity. A test picks a list tab, clicks the
 * flashcard button and builds FlashcardActivity from the intent main started. It then dispatches
 * real touch sequences at the centre of the shown card and advances the main looper clock so
 * animations and posted work complete. A receiver registered in setUp counts VERSES_CHANGED
 * broadcasts, which tests compare with the stores they expect. The checks cover stored verse
 * levels and due dates, the progress bar, the result code and the record button's control of
 * RecordService.
 */
package org.valneren.remember_me.flashcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.valneren.remember_me.Broadcast;
import org.valneren.remember_me.R;
import org.valneren.remember_me.TestState;
import org.valneren.remember_me.entities.Verse;
import org.valneren.remember_me.main.MainActivity;
import org.valneren.remember_me.main.VersesList;
import org.valneren.remember_me.utils.Tools;
import org.valneren.remember_me.view.BothProgressBar;

/**
 * The flashcard job: decks started from the main screen's flashcard button, the marks they store
 * and the recorder the reference card drives.
 */
@RunWith(RobolectricTestRunner.class)
public class FlashcardActivityTest {

    /**
     * Count of VERSES_CHANGED broadcasts received during one test.
     */
    private int mChanges;

    @Before
    public void setUp() {
        TestState.reset();
        // Registered before any activity starts, so every change broadcast of the test is counted.
        Broadcast.register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mChanges++;
            }
        }, new IntentFilter("entities.action.VERSES_CHANGED"));
    }

    @Test
    public void dueDeckFromTheMainScreen() {
        Verse first = TestState.verse("Genesis 1:1", "In the beginning God created the heaven and the earth.", 0);
        Verse second = TestState.verse("John 3:16", "For God so loved the world", 0);
        // Both verses were made with 0, and the DUE list offers them as a two-card deck.
        MainActivity main = startMain(VersesList.DUE);
        FlashcardActivity cards = startCards(main);

        assertEquals("Genesis 1:1", text(cards, R.id.reference));
        // A downward swipe on a question shows the answer passage, and a swipe right then marks
        // the verse correct and brings up the next question.
        swipe(cards, 0, 300);
        assertTrue(text(cards, R.id.passage).contains("In the beginning God created"));
        swipe(cards, 300, 0);
        assertEquals("John 3:16", text(cards, R.id.reference));
        swipe(cards, 0, 300);
        // The second verse is marked wrong with a swipe left after its answer.
        swipe(cards, -300, 0);

        Verse known = Verse.find(first.db_id);
        assertTrue(known.due.after(Tools.today()));
        // A correct mark from level 0 stores level 2 with a due date after today; the wrong mark
        // keeps the verse due today at level 0.
        assertEquals(2, known.level);
        Verse wrong = Verse.find(second.db_id);
        assertEquals(Tools.today(), wrong.due);
        assertEquals(0, wrong.level);
        // One broadcast for each marked verse gives 2.
        assertEquals(2, mChanges);
        BothProgressBar progress = cards.findViewById(R.id.deck_progress);
        // Two cards in the deck, one counted on each side of the bar.
        assertEquals(2, progress.getMax());
        assertEquals(1, progress.getProgressLeft());
        assertEquals(1, progress.getProgressRight());
        assertEquals(cards.getString(R.string.finished), text(cards, R.id.reference));

        // a tap on the finished card closes the deck; the main screen counts the moved verse
        tap(cards, card(cards));
        // The tap on the finished card ends the activity with RESULT_OK.
        assertTrue(cards.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cards).getResultCode());
        // The result is handed to main with the intent main started for it, and idling lets main
        // refresh its lists: one verse moved to KNOWN and one still in DUE.
        shadowOf(main).receiveResult(shadowOf(main).peekNextStartedActivityForResult().intent,
                Activity.RESULT_OK, null);
        idle(0);
        assertEquals(1, main.getListNavigator().getListViewByTag(VersesList.KNOWN).count());
        assertEquals(1, main.getListNavigator().getListViewByTag(VersesList.DUE).count());
    }

    @Test
    public void knownDeckIsAQuizAndGoesBack() {
        Verse first = TestState.verse("Genesis 1:1", "In the beginning", 5);
        Verse second = TestState.verse("John 3:16", "For God so loved the world", 8);
        // Verses made with 5 and 8 show in the KNOWN list rather than DUE.
        FlashcardActivity cards = startCards(startMain(VersesList.KNOWN));

        swipe(cards, 0, 300);
        swipe(cards, 300, 0);
        // up on a question goes back to the previous verse, marked again the other way
        swipe(cards, 0, -300);
        // After the upward swipe the first verse's reference is shown again.
        assertEquals("Genesis 1:1", text(cards, R.id.reference));
        swipe(cards, 0, 300);
        swipe(cards, -300, 0);
        swipe(cards, 0, 300);
        swipe(cards, -300, 0);

        // The quiz keeps both due dates at 5 and 8 days away, stores level 1 for the first verse
        // and sends no change broadcast.
        assertEquals(Tools.formatSQL(Tools.getDate(5)), Tools.formatSQL(Verse.find(first.db_id).due));
        assertEquals(1, Verse.find(first.db_id).level);
        assertEquals(Tools.formatSQL(Tools.getDate(8)), Tools.formatSQL(Verse.find(second.db_id).due));
        assertEquals(0, mChanges);
        BothProgressBar progress = cards.findViewById(R.id.deck_progress);
        assertEquals(0, progress.getProgressLeft());
        assertEquals(2, progress.getProgressRight());
        assertEquals(cards.getString(R.string.finished), text(cards, R.id.reference));
        assertEquals(View.GONE, card(cards).findViewById(R.id.btn_record).getVisibility());
        // Unlike the due deck, closing this deck leaves RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cards).getResultCode());
    }

    @Test
    public void recordingStartsAndStopsTheService() {
        Verse verse = TestState.verse("John 3:16", "For God so loved the world", 0);
        Application app = RuntimeEnvironment.getApplication();
        // With no swipes made, the deck's first card is this verse's reference card.
        FlashcardActivity cards = startCards(startMain(VersesList.DUE));

        // the start chime plays first, then the service is started for the shown verse
        tap(cards, card(cards).findViewById(R.id.btn_record));
        // 500 ms lets the chime finish before the service start is checked.
        idle(500);
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(RecordService.class.getName(), started.getComponent().getClassName());
        // The started intent carries the shown verse's id as start_id, with 0 as the default if it
        // is missing.
        assertEquals(verse.db_id, started.getLongExtra("start_id", 0));
        // The service is created and started by hand with flags 0 and start id 1, so that
        // inProgress reflects a running recording.
        ServiceController<RecordService> service = Robolectric.buildService(RecordService.class, started)
                .create().startCommand(0, 1);
        assertTrue(RecordService.inProgress());

        // A second tap on the record button asks for the service to stop, and destroying it turns
        // inProgress off.
        tap(cards, card(cards).findViewById(R.id.btn_record));
        assertEquals(RecordService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        idle(0);
        assertFalse(RecordService.inProgress());
        // Once recording stops, the play-recording button is visible.
        View play = cards.findViewById(R.id.btn_play_recording);
        assertEquals(View.VISIBLE, play.getVisibility());

        // a broken recorder hides the record button and stops the service
        Broadcast.send(Broadcast.ACTION_RECORDER_BROKEN);
        // Idling delivers the broadcast; the button is then INVISIBLE and one more stop request is
        // seen.
        idle(0);
        assertEquals(View.INVISIBLE, card(cards).findViewById(R.id.btn_record).getVisibility());
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    private static MainActivity startMain(String list) {
        // Idling after setup runs main's posted work before a list is chosen, and again after
        // choosing it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        main.getListNavigator().setCurrentListByTag(list);
        idle(0);
        return main;
    }

    /**
     * Clicks the main screen's flashcard button and starts the deck it asks for
     */
    private static FlashcardActivity startCards(MainActivity main) {
        main.findViewById(R.id.btn_flashcards).performClick();
        // Main must have started the flashcard screen for a result; the intent's component is
        // checked before it is built.
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(FlashcardActivity.class.getName(), intent.getComponent().getClassName());
        FlashcardActivity cards = Robolectric.buildActivity(FlashcardActivity.class, intent).setup().get();
        // 100 ms lets the deck's first card appear in card_area.
        idle(100);
        return cards;
    }

    private static void idle(long ms) {
        // Advances the main looper clock by ms and runs every task due by then; 0 runs only tasks
        // due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static View card(FlashcardActivity cards) {
        // The shown card is taken as child 0 of card_area.
        return ((ViewGroup) cards.findViewById(R.id.card_area)).getChildAt(0);
    }

    /**
     * The view with this id must be a TextView on the shown card.
     */
    private static String text(FlashcardActivity cards, int id) {
        return ((TextView) card(cards).findViewById(id)).getText().toString();
    }

    /**
     * Drags the shown card by (dx, dy) and lets go
     */
    static void swipe(FlashcardActivity cards, int dx, int dy) {
        View card = card(cards);
        int[] location = new int[2];
        card.getLocationOnScreen(location);
        // The gesture starts at the card's centre in screen coordinates, so it lands on the card
        // whatever its position.
        float x = location[0] + card.getWidth() / 2f;
        float y = location[1] + card.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Going through the activity routes the events through the real view hierarchy. The three
        // events are 10 ms apart and end at the offset point.
        cards.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        cards.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        cards.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // 500 ms lets the card's leave or snap-back animation end and the next card appear.
        idle(500);
    }

    /**
     * Package-private and static so other tests in this package can reuse the helper.
     */
    static void tap(Activity activity, View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float x = location[0] + view.getWidth() / 2f;
        float y = location[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up 30 ms apart at the same point make a tap, dispatched through the activity
        // rather than performClick so touch handling on the way runs too.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
        idle(0);
    }
}
