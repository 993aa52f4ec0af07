/*
 * Checks how LanguageManager orders its language codes from the JVM default locale and the account
 * language passed to its constructor, and that the verbose names line up with the codes by index.
 * The tests change the default locale, so it is saved before each test and restored after it,
 * keeping the change from leaking into other tests.
 */
package org.valneren.remember_me.utils;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.valneren.remember_me.R;

@RunWith(RobolectricTestRunner.class)
public class LanguageManagerTest {

    /**
     * Default locale captured before each test and put back after it.
     */
    private Locale mDefault;

    @Before
    public void saveDefault() {
        mDefault = Locale.getDefault();
    }

    @After
    public void restoreDefault() {
        Locale.setDefault(mDefault);
    }

    @Test
    public void languageArraysAreParallel() {
        // The three arrays are paired by index, so their lengths must match.
        assertEquals(LanguageManager.LANGUAGES.length, LanguageManager.EXAMPLES.length);
        assertEquals(LanguageManager.LANGUAGES.length, LanguageManager.DEFAULT_BIBLES.length);
    }

    @Test
    public void unlistedLocalesComeFirstAndOtherLast() {
        Locale.setDefault(new Locale("th"));
        // Worked case: account "ja" and device "th" are both unlisted. The result is ja, then th,
        // then every listed code, then "ot": the account language comes before the device
        // language.
        List<String> languages = new LanguageManager("ja").getLanguages();

        List<String> expected = new ArrayList<>(Arrays.asList("ja", "th"));
        expected.addAll(Arrays.asList(LanguageManager.LANGUAGES));
        expected.add("ot");
        assertEquals(expected, languages);
    }

    @Test
    public void listedLocalesAreNotRepeated() {
        Locale.setDefault(Locale.GERMAN);
        List<String> expected = new ArrayList<>(Arrays.asList(LanguageManager.LANGUAGES));
        expected.add("ot");
        // German and zh_TW are both already listed, so nothing is put in front of the listed
        // codes.
        assertEquals(expected, new LanguageManager("zh_TW").getLanguages());

        // The same unlisted locale as device and account language is added once.
        Locale.setDefault(new Locale("th"));
        // "th" as both device and account language yields a single leading "th".
        expected.add(0, "th");
        assertEquals(expected, new LanguageManager("th").getLanguages());
    }

    @Test
    public void verboseNamesFollowTheCodes() {
        Locale.setDefault(Locale.ENGLISH);
        LanguageManager manager = new LanguageManager("en");
        List<String> codes = manager.getLanguages();
        List<String> names = manager.getLanguagesVerbose();

        // Names are parallel to codes, so a code's index finds its name.
        assertEquals(codes.size(), names.size());
        assertEquals("German", names.get(codes.indexOf("de")));
        // A code with a region gives the region in parentheses.
        assertEquals("Chinese (Taiwan)", names.get(codes.indexOf("zh_TW")));
        // The "ot" entry is named from the app's string resource rather than from a Locale.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.other),
                names.get(codes.indexOf("ot")));
    }
}
