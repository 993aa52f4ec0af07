/*
 * Checks the model that blurs a verse's words step by step: a fresh model shows every token, each
 * hideAnother call blurs more of them, a tapped blurred word is divulged once and cleared by the
 * next step, and showAll returns to the unblurred state. The steps run on one model in order,
 * because each assertion depends on the blur state the previous call left.
 */
package org.valneren.remember_me.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.valneren.remember_me.App;
import org.valneren.remember_me.TestState;
import org.valneren.remember_me.entities.Verse;

@RunWith(RobolectricTestRunner.class)
public class ObfuscateModelTest {

    @Before
    public void setUp() {
        TestState.reset();
    }

    @Test
    public void hideAnotherBlursWordsUntilNoneAreLeft() {
        Verse verse = new Verse();
        verse.passage = "In the beginning God created the heaven and the earth.";
        verse.reference = "Gen 1:1";
        ObfuscateModel model = new ObfuscateModel(App.getCtx(), verse, true);
        int count = model.getTokens().length;
        // A null list stands for "show every token"; an empty list, seen later, means every word
        // is blurred.
        assertNull(model.getWordsToShow());
        assertFalse(model.hasPrevious());
        assertTrue(model.hasNext(3));

        model.hideAnother(3);
        List<Integer> shown = model.getWordsToShow();
        assertEquals(count - 3, shown.size());
        assertTrue(model.hasPrevious());
        assertTrue(model.hasNext(3));

        // A tapped word is divulged once; the next step only blurs it again
        int blurred = 0;
        // Finds the first index missing from the shown list, which is a blurred word; three were
        // just blurred, so one exists.
        while (shown.contains(blurred))
            blurred++;
        // The first tap returns the blurred token's text, and a second tap on the same word
        // returns null.
        assertEquals(model.getTokens()[blurred], model.selectWord(blurred));
        assertNull(model.selectWord(blurred));
        assertEquals(Collections.singletonList(blurred), model.getDivulgedWords());
        model.hideAnother(3);
        assertTrue(model.getDivulgedWords().isEmpty());
        assertEquals(count - 3, model.getWordsToShow().size());

        // Asking for as many words as there are tokens blurs whatever is left, so hasNext turns
        // false until showAll.
        model.hideAnother(count);
        assertTrue(model.getWordsToShow().isEmpty());
        assertFalse(model.hasNext(3));
        model.showAll();
        assertNull(model.getWordsToShow());
        assertTrue(model.hasNext(3));
    }
}
