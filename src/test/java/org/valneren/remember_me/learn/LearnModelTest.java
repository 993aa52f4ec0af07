package org.valneren.remember_me.learn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.valneren.remember_me.App;
import org.valneren.remember_me.TestState;
import org.valneren.remember_me.entities.Verse;

/**
 * Tokens and reveal position of the learn screen's model, for the default account's English.
 */
@RunWith(RobolectricTestRunner.class)
public class LearnModelTest {

    @Before
    public void setUp() {
        // Runs before every test, so each one starts from the same reset state whatever ran before
        // it.
        TestState.reset();
    }

    /**
     * Only the passage and reference are set on the verse. withReference decides whether the
     * reference's tokens follow the passage.
     */
    private static LearnModel model(String passage, String reference, boolean withReference) {
        Verse verse = new Verse();
        verse.passage = passage;
        verse.reference = reference;
        return new LearnModel(App.getCtx(), verse, withReference);
    }

    @Test
    public void tokenizeKeepsLineEndsAndAddsReference() {
        String passage = "Jesus wept.\nThen said the Jews, \"Behold how he loved him!\"";
        assertArrayEquals(new String[] {"Jesus ", "wept.\n", "Then ", "said ", "the ", "Jews, ", "\"Behold ",
                "how ", "he ", "loved ", "him!\"\n\n", "John ", "11:", "35"},
                model(passage, "John 11:35", true).getTokens());
        // Without the reference the passage ends as written
        String[] tokens = model(passage, "John 11:35", false).getTokens();
        // 11 tokens: the passage alone, without the "\n\n" and the three reference tokens seen
        // above.
        assertEquals(11, tokens.length);
        assertEquals("him!\"", tokens[10]);
        // Numbers are split from the words they touch; ordinals stay whole
        assertArrayEquals(new String[] {"On ", "the ", "3rd ", "day ", "7", "men ", "came.\n\n", "1 ", "Cor ", "15:", "3"},
                model("On the 3rd day 7men came.", "1 Cor 15:3", true).getTokens());
    }

    @Test
    public void revealNextByWordLineOrAll() {
        // "-- " has no letters or digits, so it is a token that the reveal position steps over.
        LearnModel model = model("Jesus wept.\nThen said -- the Jews.", "John 11:35", true);
        model.hideAll();
        assertEquals(0, model.getCurrentLength());
        assertFalse(model.hasPrevious());

        // 1 reveals a word and 0 reveals a line; 2 reveals whatever is left, as the steps below
        // show.
        assertEquals("Jesus ", model.revealNext(1));
        assertEquals("wept.\n", model.revealNext(true));
        assertEquals("Then ", model.revealNext(false));
        // The position skips a token without letters or digits
        assertEquals("said ", model.revealNext(1));
        // The current word is given without its trailing space.
        assertEquals("the", model.getCurrentWord());
        // A line runs to the blank line before the reference
        assertEquals("the Jews.\n\n", model.revealNext(0));
        assertEquals("John 11:35", model.revealNext(2));
        // Once everything is shown there is no next step, and revealNext returns null rather than
        // an empty string.
        assertFalse(model.hasNext(1));
        assertNull(model.revealNext(1));
    }

    @Test
    public void typedPrefixRevealsWordIgnoringCaseAndAccents() {
        LearnModel model = model("Café olé, Élan -- naïve", "Ps 1:1", true);
        model.hideAll();
        // A prefix that fits no word, and an empty prefix, both return null and leave the position
        // at 0.
        assertNull(model.nextWordIfStartsWith("x"));
        assertNull(model.nextWordIfStartsWith(""));
        assertEquals(0, model.getCurrentLength());

        // Case and accents are ignored both ways: "CAF" fits "Café", "ole" fits "olé", and "e"
        // fits "Élan".
        assertEquals("Café ", model.nextWordIfStartsWith("CAF"));
        assertEquals("olé, ", model.nextWordIfStartsWith("ole"));
        assertEquals("Élan ", model.nextWordIfStartsWith("e"));
        // The first typed word that fits counts
        assertEquals("naïve\n\n", model.nextWordIfStartsWith("x nai"));
        assertEquals("Ps ", model.nextWordIfStartsWith("p"));
        // Reference tokens are matched too. "2" does not fit "1", so nothing moves until "1" is
        // typed.
        assertEquals("1:", model.nextWordIfStartsWith("1"));
        assertNull(model.nextWordIfStartsWith("2"));
        assertEquals("1", model.nextWordIfStartsWith("1"));
        assertFalse(model.hasNext(5));
    }

    @Test
    public void removeLineHidesBackToLineStart() {
        LearnModel model = model("Jesus wept.\nThen said the Jews.", "John 11:35", true);
        model.hideAll();
        // At position 0 there is nothing to remove, and the length stays 0.
        model.removeLine(5);
        assertEquals(0, model.getCurrentLength());

        model.revealNext(1);
        model.revealNext(1);
        model.revealNext(1);
        // Within a line: back to its first word
        model.removeLine(5);
        // After "Jesus ", "wept.\n" and "Then " the length is 3. "Then " starts the line, so 2
        // tokens stay.
        assertEquals(2, model.getCurrentLength());
        // At a line start: the whole line before
        model.removeLine(5);
        assertEquals(0, model.getCurrentLength());
        // The reference is a line of its own
        model.showAll();
        model.removeLine(5);
        // The 6 passage tokens stay, up to "Jews.\n\n". Only "John ", "11:" and "35" are hidden.
        assertEquals(6, model.getCurrentLength());
        assertTrue(model.hasPrevious());
    }
}
