/*
 * Checks the date, number, word and reference helpers in Tools: day-based dates and their SQL text
 * form, parsing that falls back to defaults, word counts per language, and turning a verse
 * reference into words for speech. Expected resource-dependent strings are read from the app's
 * resources rather than written out.
 */
package org.valneren.remember_me.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.valneren.remember_me.R;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    @Test
    public void todaySurvivesTheDatabaseFormat() {
        // today() must hold nothing that the date-only SQL text drops, or the round trip would
        // return a different Date.
        Date today = Tools.today();
        // Verse.reviewCorrect compares a stored review date with today().
        assertEquals(today, Tools.parseSQL(Tools.formatSQL(today)));
        assertEquals(today, Tools.getDate(0));
    }

    @Test
    public void getDateCountsDaysFromToday() {
        // Expected dates come from Calendar day arithmetic on today(): +1 gives 1, then -7 gives
        // -6, then +400 gives 394.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(Tools.today());
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(calendar.getTime(), Tools.getDate(1));
        calendar.add(Calendar.DAY_OF_MONTH, -7);
        assertEquals(calendar.getTime(), Tools.getDate(-6));
        calendar.add(Calendar.DAY_OF_MONTH, 400);
        assertEquals(calendar.getTime(), Tools.getDate(394));
    }

    @Test
    public void sqlDatesRoundTripAndBadTextGivesNull() {
        assertEquals("2024-02-29", Tools.formatSQL(Tools.parseSQL("2024-02-29")));
        // Surrounding spaces are trimmed before parsing.
        assertEquals("2023-12-31", Tools.formatSQL(Tools.parseSQL(" 2023-12-31 ")));
        assertNull(Tools.formatSQL(null));
        assertNull(Tools.parseSQL(null));
        assertNull(Tools.parseSQL(""));
        assertNull(Tools.parseSQL("   "));
        assertNull(Tools.parseSQL("tomorrow"));
        // February 30, month 13 and trailing characters are rejected, so parsing is strict and
        // does not roll invalid dates over.
        assertNull(Tools.parseSQL("2023-02-30"));
        assertNull(Tools.parseSQL("2023-13-01"));
        assertNull(Tools.parseSQL("2023-01-01x"));
    }

    @Test
    public void datesCompareWithNulls() {
        // Two nulls count as equal, and one null against a date counts as unequal.
        assertTrue(Tools.equalsIncludeNull(null, null));
        assertFalse(Tools.equalsIncludeNull(null, Tools.today()));
        assertFalse(Tools.equalsIncludeNull(Tools.today(), null));
        assertTrue(Tools.equalsIncludeNull(Tools.today(), Tools.getDate(0)));
        assertFalse(Tools.equalsIncludeNull(Tools.today(), Tools.getDate(1)));
    }

    @Test
    public void badNumbersGiveTheDefaults() {
        assertEquals(3, Tools.parseInt("3"));
        // Spaces are trimmed, but a decimal such as "2.5" is rejected.
        assertEquals(5, Tools.parseInt(" 5 "));
        // -1 is the level of a new verse
        assertEquals(-1, Tools.parseInt(null));
        assertEquals(-1, Tools.parseInt(""));
        assertEquals(-1, Tools.parseInt("two"));
        assertEquals(-1, Tools.parseInt("2.5"));

        // parseLong falls back to 0, unlike parseInt's -1.
        assertEquals(1700000000123L, Tools.parseLong("1700000000123"));
        assertEquals(0, Tools.parseLong(null));
        assertEquals(0, Tools.parseLong(""));
        assertEquals(0, Tools.parseLong("12ab"));
    }

    @Test
    public void wordsAreRunsOfLettersOrDigits() {
        // Punctuation splits words: "Jn 3:16" gives Jn, 3 and 16.
        assertEquals(10, Tools.wordCount("en", "In the beginning, God created the heavens and the earth."));
        assertEquals(3, Tools.wordCount("en", "Jn 3:16"));
        // The dash counts as no word, and the accented "créa" stays one word: Au, commencement,
        // Dieu, créa.
        assertEquals(4, Tools.wordCount("fr", "Au commencement — Dieu créa"));
        assertEquals(0, Tools.wordCount("en", " - "));
        assertEquals(0, Tools.wordCount("en", null));
    }

    @Test
    public void chineseCountsEachLetter() {
        String passage = "神爱世人，甚至将他的独生子赐给他们";
        // Both Chinese codes count each character, which is 16 here, while the full-width comma
        // counts as none.
        assertEquals(16, Tools.wordCount("zh_CN", passage));
        assertEquals(16, Tools.wordCount("zh_TW", passage));
        // Without a spaced language the same text is one run of letters per clause.
        assertEquals(2, Tools.wordCount("en", passage));
    }

    @Test
    public void beginningIsTheFirstWordsOrLetters() {
        // Leading spaces are dropped and the first three words are taken. Shorter text comes back
        // whole with its punctuation, and Chinese gives the four characters before the comma.
        assertEquals("For God so", Tools.beginning("en", "  For God so loved the world"));
        assertEquals("Jesus wept.", Tools.beginning("en", "Jesus wept."));
        assertEquals("神爱世人", Tools.beginning("zh_CN", "神爱世人，甚至将他的独生子赐给他们"));
    }

    @Test
    public void referencesAreSpokenWithBookNameAndWords() {
        // The book name and the spoken words are read from resources, so the expected text follows
        // whatever the app's strings are.
        Context context = RuntimeEnvironment.getApplication();
        String john = bookName(context, 43);
        String verse = context.getString(R.string.spoken_verse);
        String to = context.getString(R.string.spoken_range);

        // Worked case: "Jn 3:16-17" with the flag becomes book 43's name, 3, the verse word, 16,
        // the range word and 17. The colon turns into the verse word and the dash into the range
        // word.
        assertEquals(john + " 3 " + verse + " 16 " + to + " 17",
                Tools.verbose(context, Locale.ENGLISH, "Jn 3:16-17", true));
        // Without the flag the book stays as written.
        assertEquals("Jn 3 " + verse + " 16", Tools.verbose(context, Locale.ENGLISH, "Jn 3:16", false));
        // Spaced separators, and a token typed on its own in the learning screen.
        assertEquals("61 " + verse + " 1 " + to + " 2", Tools.verbose(context, Locale.ENGLISH, "61 : 1 - 2", false));
        // A colon with nothing after it still becomes the verse word.
        assertEquals("3 " + verse, Tools.verbose(context, Locale.ENGLISH, "3:", false));
        // A word that is no abbreviation is left alone.
        assertEquals("Jnx", Tools.verbose(context, Locale.ENGLISH, "Jnx", true));
    }

    /** The name of the book with the given number (1 to 66), through R.array.book_nums. */
    private static String bookName(Context context, int number) {
        // book_nums and abbr_values are read as parallel arrays, and numbers are trimmed before
        // parsing. A missing number throws, so the test fails with a named book.
        String[] nums = context.getResources().getStringArray(R.array.book_nums);
        String[] names = context.getResources().getStringArray(R.array.abbr_values);
        for (int i = 0; i < nums.length; i++) {
            if (Integer.parseInt(nums[i].trim()) == number) {
                return names[i];
            }
        }
        throw new AssertionError("No book " + number);
    }
}
