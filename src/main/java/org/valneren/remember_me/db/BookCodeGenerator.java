package org.valneren.remember_me.db;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.valneren.remember_me.App;
import org.valneren.remember_me.R;
import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.utils.Tools;

/**
 * Turns a reference string into a nine digit sort code: two digits for the book, three for the
 * chapter and three for the verse.
 */
public class BookCodeGenerator {
    private static BookCodeGenerator sInstance;
    private final Pattern PATTERN_NUMBERS = Pattern.compile("\\p{N}+"); // \p{N} is any kind of numeric character in any script
    private Map<Pattern, String> mBookPatterns;
    private Locale mLocale;

    private BookCodeGenerator() {
    }

    public static BookCodeGenerator getInstance() {
        if (sInstance == null) {
            sInstance = new BookCodeGenerator();
        }
        return sInstance;
    }

    private Map<Pattern, String> getPatterns() {
        Locale locale = Account.getCurrent().getLocale();
        // The patterns are rebuilt only when the current account's locale differs from the one
        // they were built for.
        if (mLocale == null || !mLocale.equals(locale)) {
            mLocale = locale;
            boolean changeRes = !(mLocale.equals(Locale.getDefault()));
            // when we lookup bible book name abbreviations, use the account locale, not the system locale
            if (changeRes)
                Tools.setResourceLocale(mLocale);

            String[] abbreviations = App.getRes().getStringArray(R.array.abbreviations);
            String[] abbr_values = App.getRes().getStringArray(R.array.abbr_values);
            String[] book_nums = App.getRes().getStringArray(R.array.book_nums);
            // set resources back to the user locale otherwise they won't work
            if (changeRes)
                Tools.setResourceLocale(Locale.getDefault());

            mBookPatterns = new HashMap<>();
            for (int i = 0; i < abbreviations.length; i++) {
                // A pattern matches an abbreviation with an optional dot, or the full value in
                // lower case, optionally after "nach ", followed by the end, a space or a digit.
                Pattern pattern = Pattern.compile("^([Nn]ach\\s+)?(" + abbreviations[i] + "\\.?|" + abbr_values[i].toLowerCase()
                        + ")($|\\s|\\d).*");
                mBookPatterns.put(pattern, book_nums[i]);
            }
        }

        return mBookPatterns;
    }

    public String code(String ref) {
        // Book code stays 00 when no book pattern matches.
        String bookNum = "00"; // bible book number, stays zero when no book pattern matches
        String chNum = "000"; // chapter number
        String vsNum = "000"; // verse number
        String strRef = ref.trim();

        if (strRef.length() > 0) {
            // Find pattern with which the reference matches
            Map<Pattern, String> mapBookPatterns = getPatterns();
            for (Map.Entry<Pattern, String> entry : mapBookPatterns.entrySet()) {
                // Match with the reference converted to lower case
                Matcher m = entry.getKey().matcher(strRef.toLowerCase());
                // Patterns are tried in HashMap order, so if two patterns match the same reference
                // either book may be chosen.
                if (m.find()) {
                    // For example, a book number of 1 becomes 01.
                    bookNum = String.format("%02d", Integer.parseInt(entry.getValue()));
                    break;
                }
            }

            // Extract chapter and verse numbers from the rest of the string
            String strNums = ref.substring(1);
            // Find numeric characters
            Matcher m = PATTERN_NUMBERS.matcher(strNums);
            if (m.find()) {
                // For example, chapter 3 becomes 003; a number above 999 gives more digits and
                // breaks the fixed width, and a very long digit run throws NumberFormatException.
                chNum = String.format("%03d", Integer.parseInt(m.group()));
            }
            // The second run of digits is the verse; with none, the verse stays 000.
            if (m.find()) {
                vsNum = String.format("%03d", Integer.parseInt(m.group()));
            }
        }
        return bookNum + chNum + vsNum;
    }
}
