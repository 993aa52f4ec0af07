/*
 * Tests CardController by building controllers by hand around one verse that has a topic and a
 * source, inside a flashcard activity started on an empty NEW deck. The controller reports state 0
 * after getQuestion, 1 after getAnswer and 2 for a finished card built from a null verse. The
 * boolean passed to the constructor picks which side shows the reference page. The marks test
 * drives onHeadingChanged and reads where the fade on each of the activity's four mark images
 * ends. setUp resets TestState and makes the verse anew, so each test starts from the same
 * unmodified verse.
 */
package org.valneren.remember_me.flashcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.valneren.remember_me.App;
import org.valneren.remember_me.R;
import org.valneren.remember_me.TestState;
import org.valneren.remember_me.entities.Verse;
import org.valneren.remember_me.main.VersesList;

/**
 * CardController: which card each side shows, the state it reports, and the marks it fades.
 */
@RunWith(RobolectricTestRunner.class)
public class CardControllerTest {

    /**
     * Serves as the controllers' context and holds the mark images img_prev, img_next, img_wrong
     * and img_correct that the controllers animate.
     */
    private FlashcardActivity mCards;
    /**
     * Level 0 verse with topic "Love" and source "KJV"; topicsFollowThePreferences changes its
     * topic in place.
     */
    private Verse mVerse;

    @Before
    public void setUp() {
        TestState.reset();
        mVerse = TestState.verse("John 3:16", "For God so loved the world", 0);
        mVerse.topic = "Love";
        mVerse.source = "KJV";
        // an empty deck: the controllers below are made by hand
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FlashcardActivity.class)
                .putExtra("list", VersesList.NEW);
        // setup() runs create, start and resume, and idling the main looper runs their posted work
        // before any controller is built.
        mCards = Robolectric.buildActivity(FlashcardActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sidesAndStates() {
        // With true, the question is the reference page, so showsRefPage is true in state 0 and
        // false in state 1.
        CardController cards = new CardController(mCards, mVerse, true);
        assertEquals(mVerse.db_id, cards.getId());
        View question = cards.getQuestion();
        assertEquals(0, cards.getState());
        assertTrue(cards.showsRefPage());
        assertEquals("John 3:16", text(question, R.id.reference));
        assertEquals("KJV", text(question, R.id.source));
        // Under default preferences the reference question keeps its topic view invisible but its
        // record button visible.
        assertEquals(View.INVISIBLE, question.findViewById(R.id.topic).getVisibility());
        assertEquals(View.VISIBLE, question.findViewById(R.id.btn_record).getVisibility());
        // The reference-first answer appends a blank line, the reference and the source to the
        // passage, giving "\nFor God so loved the world\n\nJohn 3:16\nKJV\n".
        View answer = cards.getAnswer();
        assertEquals(1, cards.getState());
        assertFalse(cards.showsRefPage());
        // the answer passage names its reference and source
        assertEquals("\nFor God so loved the world\n\nJohn 3:16\nKJV\n", text(answer, R.id.passage));
        // getCurrent returns the answer just shown, while getNext returns a new reference card and
        // sets the state back to 0.
        assertEquals(R.id.passage, idOf(cards.getCurrent()));
        assertEquals(R.id.reference, idOf(cards.getNext()));
        assertEquals(0, cards.getState());

        CardController inverse = new CardController(mCards, mVerse, false);
        // The inverse question is the bare passage wrapped in newlines, with no reference or
        // source appended.
        assertEquals("\nFor God so loved the world\n", text(inverse.getQuestion(), R.id.passage));
        assertEquals(0, inverse.getState());
        assertFalse(inverse.showsRefPage());
        answer = inverse.getAnswer();
        assertEquals(1, inverse.getState());
        assertTrue(inverse.showsRefPage());
        // The inverse answer is the reference page, showing the topic and hiding the record button
        // with GONE rather than INVISIBLE.
        assertEquals(View.VISIBLE, answer.findViewById(R.id.topic).getVisibility());
        assertEquals("Love", text(answer, R.id.topic));
        assertEquals(View.GONE, answer.findViewById(R.id.btn_record).getVisibility());

        // A null verse gives the finished card: state 2, id -1, the finished string in the
        // reference view, the source invisible and no record button.
        CardController finished = new CardController(mCards, null, true);
        View end = finished.getQuestion();
        assertEquals(2, finished.getState());
        assertEquals(-1, finished.getId());
        assertEquals(mCards.getString(R.string.finished), text(end, R.id.reference));
        assertEquals(View.GONE, end.findViewById(R.id.btn_record).getVisibility());
        assertEquals(View.INVISIBLE, end.findViewById(R.id.source).getVisibility());
    }

    @Test
    public void topicsFollowThePreferences() {
        // commit() writes synchronously, so the preferences hold before the controller is built.
        // topic_first_pref swaps the topic into the reference view, and incl_reference false drops
        // the reference and source from the answer.
        App.getPrefs().edit().putBoolean("topic_first_pref", true).putBoolean("show_topic_pref", true)
                .putBoolean("incl_reference", false).commit();
        CardController cards = new CardController(mCards, mVerse, true);
        View question = cards.getQuestion();
        assertEquals("Love", text(question, R.id.reference));
        assertEquals("John 3:16", text(question, R.id.topic));
        assertEquals(View.VISIBLE, question.findViewById(R.id.topic).getVisibility());
        assertEquals("\nFor God so loved the world\n", text(cards.getAnswer(), R.id.passage));

        // a verse with no topic shows its beginning, which a tap cannot switch
        App.getPrefs().edit().clear().commit();
        // The preferences were cleared to their defaults above, so the rest of this test runs as
        // under setUp.
        mVerse.topic = "";
        CardController untitled = new CardController(mCards, mVerse, false);
        assertFalse(untitled.hasTopic());
        View answer = untitled.getAnswer();
        // Without a topic the topic view shows the passage's first three words and an ellipsis,
        // U+2026, and toggleTopic leaves it unchanged because hasTopic is false.
        assertEquals("For God so\u2026", text(answer, R.id.topic));
        assertEquals(View.VISIBLE, answer.findViewById(R.id.topic).getVisibility());
        untitled.toggleTopic();
        assertEquals("For God so\u2026", text(answer, R.id.topic));

        mVerse.topic = "Love";
        CardController titled = new CardController(mCards, mVerse, false);
        assertTrue(titled.hasTopic());
        answer = titled.getAnswer();
        // With a topic, the first toggle switches to the passage's beginning and the second
        // switches back to "Love".
        titled.toggleTopic();
        assertEquals("For God so\u2026", text(answer, R.id.topic));
        titled.toggleTopic();
        assertEquals("Love", text(answer, R.id.topic));
    }

    @Test
    public void marksFollowTheHeading() {
        // The marks belong to the activity layout, not to the card views, so one lookup serves
        // every controller.
        View prev = mCards.findViewById(R.id.img_prev);
        View next = mCards.findViewById(R.id.img_next);
        View wrong = mCards.findViewById(R.id.img_wrong);
        View correct = mCards.findViewById(R.id.img_correct);
        CardController cards = new CardController(mCards, mVerse, true);

        // question side: only the skip marks light up
        cards.getQuestion();
        // On the question side UNDECIDED leaves the correct mark invisible. BOTTOM fades in
        // img_next, TOP fades in img_prev, and UNDECIDED or CENTER fades them back to 0.
        cards.onHeadingChanged(CardView.UNDECIDED);
        assertEquals(View.INVISIBLE, correct.getVisibility());
        cards.onHeadingChanged(CardView.BOTTOM);
        assertEquals(1f, endAlpha(next), 0.001);
        cards.onHeadingChanged(CardView.UNDECIDED);
        assertEquals(0f, endAlpha(next), 0.001);
        cards.onHeadingChanged(CardView.TOP);
        assertEquals(1f, endAlpha(prev), 0.001);
        cards.onHeadingChanged(CardView.CENTER);
        assertEquals(0f, endAlpha(prev), 0.001);
        // The wrong mark is never shown for a question heading.
        assertEquals(View.INVISIBLE, wrong.getVisibility());

        // answer side: both marks show faintly, the chosen one fully
        cards.getAnswer();
        // On the answer side UNDECIDED shows both marks at 0.1, RIGHT or LEFT fades the chosen
        // mark to 1 and the other to 0, and CENTER hides both.
        cards.onHeadingChanged(CardView.UNDECIDED);
        assertEquals(0.1f, endAlpha(wrong), 0.001);
        assertEquals(0.1f, endAlpha(correct), 0.001);
        cards.onHeadingChanged(CardView.RIGHT);
        assertEquals(1f, endAlpha(correct), 0.001);
        assertEquals(0f, endAlpha(wrong), 0.001);
        cards.onHeadingChanged(CardView.LEFT);
        assertEquals(1f, endAlpha(wrong), 0.001);
        assertEquals(0f, endAlpha(correct), 0.001);
        cards.onHeadingChanged(CardView.UNDECIDED);
        assertEquals(0.1f, endAlpha(wrong), 0.001);
        assertEquals(0.1f, endAlpha(correct), 0.001);
        cards.onHeadingChanged(CardView.CENTER);
        assertEquals(0f, endAlpha(wrong), 0.001);
        assertEquals(0f, endAlpha(correct), 0.001);
    }

    /**
     * The view with this id must be a TextView inside the card; otherwise the cast or the call
     * fails.
     */
    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /**
     * Which kind of card this is: reference or passage
     */
    private static int idOf(View card) {
        // A card counts as a reference card whenever it has no passage view.
        return card.findViewById(R.id.passage) != null ? R.id.passage : R.id.reference;
    }

    /**
     * Alpha the view's fade ends at
     */
    private static float endAlpha(View view) {
        // Fails with a NullPointerException if no animation is set. Asking for time 0 starts the
        // animation, and time 10000 ms is then taken as past its end, so the alpha returned is the
        // final one.
        Animation animation = view.getAnimation();
        Transformation t = new Transformation();
        animation.getTransformation(0, t);
        animation.getTransformation(10000, t);
        return t.getAlpha();
    }
}
