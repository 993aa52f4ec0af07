/*
 * Builds the list of language codes offered to the user and their display names. LANGUAGES,
 * EXAMPLES and DEFAULT_BIBLES have 28 entries each. The list from getLanguages can have extra
 * entries put before and after them, so its indexes do not match these arrays. Both lists are
 * built once per instance and cached.
 */
package org.valneren.remember_me.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.valneren.remember_me.App;
import org.valneren.remember_me.Constants;
import org.valneren.remember_me.R;

public class LanguageManager {

    public static final String[] LANGUAGES = {
        "af",
        "ar",
        "cs",
        "da",
        "de",
        "en",
        "es",
        "fi",
        "fr",
        "hr",
        "hu",
        "in",
        "it",
        "ko",
        "mk",
        "nl",
        "pt",
        "ro",
        "ru",
        "sr",
        "sv",
        "vi",
        "zh_TW",
        "zh_HK",
        "zh_CN",
        "iw",
        "el",
        "la",
    };

    public static final String[] EXAMPLES = {
        "Joh 3:16-17",
        "يوحنا 3 : 16",
        "Jn 3,16-17",
        "Joh 3:16-17",
        "Joh 3,16-17",
        "Jn 3:16-17",
        "Juan 3:16-17",
        "Joh 3:16-17",
        "Jn 3:16-17",
        "Ivanu 3:16-17",
        "János 3:16-17",
        "Yohanes 3:16-17",
        "Giov 3:16-17",
        "요한복음 3:16-17",
        "Јован 3:16",
        "Jh 3:16-17",
        "João 3:16-17",
        "Ioan 3:16-17",
        "Иоанна 3:16",
        "Јовану 3:16",
        "Joh 3:16-17",
        "1Gi 3:16-17",
        "約翰福音3:16-17",
        "約翰福音3:16-17",
        "约翰福音3:16-17",
        "ישעיה 61 : 1 - 2",
        "ΙΩΑΝΝΗΝ 3:16-17",
        "Ioannes 3:16-17",
    };

    public static final String[] DEFAULT_BIBLES = {
        "NLV",
        "NAV",
        "CSP",
        "BPH",
        "LUT",
        "NIV",
        "NVIE",
        "FB92",
        "BDS",
        "CKK",
        "KAR",
        "BIMK",
        "CEI",
        "KSV",
        "MKB",
        "HTB",
        "AA",
        "VDCC",
        "RUS",
        "SBERV",
        "SFB",
        "RVV11",
        "CNV",
        "CNV",
        "CNVS",
        "BHS",
        "NA28",
        "LVB",
    };

    private List<String> mLanguages;
    private List<String> mLanguagesVerbose;

    private String mCurrentLocale;

    public LanguageManager(String currentLocale) {
        mCurrentLocale = currentLocale;
    }

    /**
     * The device default is put at the front first, then the current locale is put in front of it,
     * so the current locale ends up at index 0. Example: default "en_US", current "pt_BR" gives
     * ["pt_BR", "en_US", "af", …, "la", other]. A code already in the list is not added twice. The
     * cached mutable list is returned itself.
     */
    public List<String> getLanguages() {
        if (mLanguages == null) {
            mLanguages = new ArrayList<String>(Arrays.asList(LANGUAGES));
            if (!mLanguages.contains(Locale.getDefault().toString())) {
                mLanguages.add(0, Locale.getDefault().toString());
            }
            if (!mLanguages.contains(mCurrentLocale)) {
                mLanguages.add(0, mCurrentLocale);
            }
            if (!mLanguages.contains(Constants.LANGUAGE_CODE_OTHER)) {
                mLanguages.add(Constants.LANGUAGE_CODE_OTHER);
            }
        }
        return mLanguages;
    }

    /**
     * Matches getLanguages index for index. A code like "zh_TW" splits into language and country.
     * Any other token count, for example a default locale like "sr_RS_#Latn", keeps only the
     * language part. Names use the default locale at first build and are not refreshed afterwards.
     */
    public List<String> getLanguagesVerbose() {
        if (mLanguagesVerbose == null) {
            mLanguagesVerbose = new ArrayList<>();
            for (String language : getLanguages()) {
                String[] tokens = language.split("_");
                if (language.equals(Constants.LANGUAGE_CODE_OTHER)) {
                    mLanguagesVerbose.add(App.getRes().getString(R.string.other));
                } else if (tokens.length == 2) {
                    mLanguagesVerbose.add(new Locale(tokens[0], tokens[1]).getDisplayName());
                } else {
                    mLanguagesVerbose.add(new Locale(tokens[0]).getDisplayName());
                }
            }
        }

        return mLanguagesVerbose;
    }
}
