/*
 * Tests CardView's drag handling by calling onTouchEvent directly with synthetic MotionEvents on a
 * card inflated from flashcard_passage and added to the activity's card area. The state passed
 * with the heading listener decides the axis. On the question side only vertical movement counts,
 * more than 200 px from the touch-down point; on the answer side only horizontal movement counts,
 * more than 100 px. On a finished card nothing is reported. Both listeners append to lists that
 * each test compares against the expected sequence.
 */
package org.valneren.remember_me.flashcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.valneren.remember_me.R;
import org.valneren.remember_me.TestState;
import org.valneren.remember_me.main.VersesList;

/**
 * CardView: the heading a drag gives on each side of a card, and when a card leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class CardViewTest {

    /**
     * Every heading reported, in order, including the UNDECIDED of the first move and the CENTER
     * on release.
     */
    private final List<Integer> mHeadings = new ArrayList<>();
    /**
     * Headings a card left with; empty means the card snapped back.
     */
    private final List<Integer> mLeaving = new ArrayList<>();
    private FlashcardActivity mCards;

    @Before
    public void setUp() {
        TestState.reset();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FlashcardActivity.class)
                .putExtra("list", VersesList.NEW);
        // The activity only provides a context and a card_area to hold the test cards.
        mCards = Robolectric.buildActivity(FlashcardActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void questionSideMovesUpAndDown() {
        CardView card = card(0);
        // Touch-down at (500, 500) sets the origin that all later offsets are measured from.
        touch(card, MotionEvent.ACTION_DOWN, 500, 500);
        // A 300 px horizontal move on the question side still reports only UNDECIDED, and the move
        // to y 700 (dy 200) stays at the threshold.
        touch(card, MotionEvent.ACTION_MOVE, 800, 500);
        touch(card, MotionEvent.ACTION_MOVE, 800, 700);
        assertEquals(Arrays.asList(CardView.UNDECIDED), mHeadings);
        // dy 201 passes the threshold and gives BOTTOM; y 300 (dy -200) returns to UNDECIDED.
        touch(card, MotionEvent.ACTION_MOVE, 800, 701);
        touch(card, MotionEvent.ACTION_MOVE, 800, 300);
        assertEquals(Arrays.asList(CardView.UNDECIDED, CardView.BOTTOM, CardView.UNDECIDED), mHeadings);
        // dy -300 gives TOP, and releasing there makes the card leave upward and report CENTER
        // last.
        touch(card, MotionEvent.ACTION_MOVE, 800, 200);
        touch(card, MotionEvent.ACTION_UP, 800, 200);
        assertEquals(Arrays.asList(CardView.TOP), mLeaving);
        assertEquals(CardView.CENTER, (int) mHeadings.get(mHeadings.size() - 1));

        // a leaving card takes no more touches
        assertFalse(card.onTouchEvent(event(MotionEvent.ACTION_DOWN, 500, 500)));
    }

    @Test
    public void answerSideMovesLeftAndRight() {
        CardView card = card(1);
        touch(card, MotionEvent.ACTION_DOWN, 500, 500);
        // dy 400 is ignored on the answer side, while dx 101 gives RIGHT, dx -101 gives LEFT and
        // dx -50 gives UNDECIDED again.
        touch(card, MotionEvent.ACTION_MOVE, 600, 900);
        touch(card, MotionEvent.ACTION_MOVE, 601, 900);
        touch(card, MotionEvent.ACTION_MOVE, 399, 100);
        touch(card, MotionEvent.ACTION_MOVE, 450, 100);
        assertEquals(Arrays.asList(CardView.UNDECIDED, CardView.RIGHT, CardView.LEFT, CardView.UNDECIDED),
                mHeadings);
        // let go undecided: the card snaps back and stays
        touch(card, MotionEvent.ACTION_UP, 450, 100);
        // Releasing while undecided reports no leaving, and CENTER is still the last heading
        // reported.
        assertTrue(mLeaving.isEmpty());
        assertEquals(CardView.CENTER, (int) mHeadings.get(mHeadings.size() - 1));

        touch(card, MotionEvent.ACTION_DOWN, 500, 500);
        // A fresh gesture with dx 150 clears the 100 px threshold and leaves RIGHT.
        touch(card, MotionEvent.ACTION_MOVE, 650, 500);
        touch(card, MotionEvent.ACTION_UP, 650, 500);
        assertEquals(Arrays.asList(CardView.RIGHT), mLeaving);
    }

    @Test
    public void finishedCardHasNoHeading() {
        CardView card = card(2);
        touch(card, MotionEvent.ACTION_DOWN, 500, 500);
        // Moves of 400 px on both axes report nothing on a finished card, yet touch() still sees
        // each event consumed.
        touch(card, MotionEvent.ACTION_MOVE, 900, 900);
        touch(card, MotionEvent.ACTION_MOVE, 100, 100);
        touch(card, MotionEvent.ACTION_UP, 100, 100);
        assertTrue(mHeadings.isEmpty());
        assertTrue(mLeaving.isEmpty());
    }

    /**
     * A card of the given state (0 question, 1 answer, 2 finished) in the card area
     */
    private CardView card(int state) {
        // The passage layout's root is a CardView, so the same inflated view serves all three
        // states.
        CardView card = (CardView) View.inflate(mCards, R.layout.flashcard_passage, null);
        // The state argument picks which headings the card can report.
        card.setOnHeadingChangedListener(mHeadings::add, state);
        // The animation argument is ignored; only the heading is kept.
        card.setOnLeavingListener((heading, animation) -> mLeaving.add(heading));
        ((ViewGroup) mCards.findViewById(R.id.card_area)).addView(card, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added with MATCH_PARENT so the card takes the card area's size.
        return card;
    }

    private static MotionEvent event(int action, float x, float y) {
        // Down time and event time are both 0 and the meta state is 0; each event is a new pooled
        // object.
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    private static void touch(CardView card, int action, float x, float y) {
        // Each event must be consumed, which a leaving card no longer does.
        assertTrue(card.onTouchEvent(event(action, x, y)));
    }
}
