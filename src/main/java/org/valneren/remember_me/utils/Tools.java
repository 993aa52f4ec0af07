package org.valneren.remember_me.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.valneren.remember_me.App;
import org.valneren.remember_me.R;

/**
 * Static helpers: dates as stored in the database, word counts, spoken references, toasts and
 * themes.
 */
public class Tools {
    private static final String DEBUG_TAG = "rm.Tools";

    /** Format of dates in the database, exports and sync. */
    private static final String SQL_DATE = "yyyy-MM-dd";
    /**
     * A fixed 24-hour day. Days across a summer time change are 23 or 25 hours long, so daysString
     * rounds rather than divides exactly.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    private static final int BEGINNING_WORDS = 3;
    private static final int BEGINNING_LETTERS = 4;
    private static final long VIBRATE_MILLIS = 60;

    /** A word: a run of letters (with their combining marks) or digits. */
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{M}\\p{N}]+");
    /** Where every letter is a word: each letter, or a run of digits. */
    private static final Pattern LETTER = Pattern.compile("\\p{L}|\\p{N}+");
    /** A number followed by ':' (chapter and verse); the verse number may still be to come. */
    private static final Pattern CHAPTER_VERSE = Pattern.compile("(\\p{N})\\s*[:\uff1a]\\s*(?=\\p{N}|$)");
    /** A number followed by a dash (verse range); the last number may still be to come. */
    private static final Pattern RANGE = Pattern.compile("(\\p{N})\\s*[-\u2010\u2013\u2014\u301c]\\s*(?=\\p{N}|$)");

    /** The themes ThemeActivity offers, by the index stored as "theme_pref". */
    private static final int[] THEMES = {
        R.style.AppTheme_Light,
        R.style.AppTheme_Dark,
        R.style.AppTheme_BlueGrey,
        R.style.AppTheme_Colour,
    };
    /**
     * An index into THEMES, here AppTheme_Colour; it must stay below THEMES.length.
     */
    private static final int DEFAULT_THEME = 3;

    // region dates

    /**
     * Today at 00:00, so that it equals a date read back from the database.
     */
    public static Date today() {
        return midnight(Calendar.getInstance()).getTime();
    }

    /**
     * The day dayOffset days from today (negative: in the past), at 00:00.
     */
    public static Date getDate(int dayOffset) {
        Calendar calendar = midnight(Calendar.getInstance());
        // add() rolls over months and years, so an offset of -1 on the first of a month gives the
        // last day of the month before.
        calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
        return calendar.getTime();
    }

    public static String formatSQL(Date date) {
        if (date == null) {
            return null;
        }
        return sqlFormat().format(date);
    }

    /**
     * Reads a "yyyy-MM-dd" date; a time after it is ignored. Null, blank or bad text gives null.
     */
    public static Date parseSQL(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        if (trimmed.length() == 0) {
            return null;
        }
        // With a ParsePosition the parse returns null on failure instead of throwing, and stops at
        // the first character it cannot use.
        ParsePosition position = new ParsePosition(0);
        Date date = sqlFormat().parse(trimmed, position);
        int end = position.getIndex();
        // Accepted only if all text was read, or what follows begins with whitespace or 'T'. So
        // "yyyy-MM-dd HH:mm" and "yyyy-MM-ddTHH:mm" pass, but "yyyy-MM-ddx" fails.
        if (date == null || (end < trimmed.length()
                && !Character.isWhitespace(trimmed.charAt(end)) && trimmed.charAt(end) != 'T')) {
            Log.v(DEBUG_TAG, "Not a date: " + text);
            return null;
        }
        return date;
    }

    public static boolean equalsIncludeNull(Date date1, Date date2) {
        // Two nulls are equal. Date.equals compares milliseconds, so both dates must sit at the
        // same time of day, as today() and getDate give.
        return (date1 == null) ? date2 == null : date1.equals(date2);
    }

    /**
     * A readable distance from today to the date, e.g. "today", "in 3 days" or "2 days ago".
     */
    public static String daysString(Context context, Date date) {
        Resources res = context.getResources();
        if (date == null) {
            return res.getString(R.string.days_none);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Both sides are at midnight, so millis is a whole number of days unless a summer time
        // change lies between.
        long millis = midnight(calendar).getTimeInMillis() - today().getTime();
        // Rounding absorbs the hour that a change to or from summer time adds or removes.
        int days = (int) Math.round(millis / (double) DAY_MILLIS);
        // Across a spring change a day is 23 hours: 82,800,000 / 86,400,000 = 0.958, which rounds
        // to 1.
        if (days == 0) {
            return res.getString(R.string.days_today);
        } else if (days == 1) {
            return res.getString(R.string.days_tomorrow);
        } else if (days == -1) {
            return res.getString(R.string.days_yesterday);
        } else if (days > 0) {
            // The first days picks the plural form and the second fills the number in the string.
            return res.getQuantityString(R.plurals.days_in, days, days);
        } else {
            // Negated so the plural gets a positive count: -3 days uses the form for 3.
            return res.getQuantityString(R.plurals.days_ago, -days, -days);
        }
    }

    /**
     * Changes the given calendar in place and returns it; its date and time zone are kept.
     */
    private static Calendar midnight(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private static SimpleDateFormat sqlFormat() {
        // Locale.US keeps the digits ASCII whatever the device language; a new instance each
        // time because SimpleDateFormat is not thread safe.
        SimpleDateFormat format = new SimpleDateFormat(SQL_DATE, Locale.US);
        // Non-lenient, so month 13 or day 32 fails to parse instead of rolling into the next month
        // or year.
        format.setLenient(false);
        return format;
    }

    // endregion
    // region numbers and text

    /**
     * Null, blank or bad text gives -1, the level of a new verse.
     */
    public static int parseInt(String text) {
        if (text == null) {
            return -1;
        }
        try {
            // Blank text trims to "" and throws. A number outside the int range, such as
            // "3000000000", also throws, so it gives -1 too.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Null, blank or bad text gives 0.
     */
    public static long parseLong(String text) {
        if (text == null) {
            return 0;
        }
        try {
            // A number outside the long range gives 0 as well, the same as a stored 0.
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The number of words in text: runs of letters or digits. In Chinese, Japanese and Korean each
     * letter counts as a word.
     */
    public static int wordCount(String locale, String text) {
        if (text == null) {
            return 0;
        }
        String lang = language(locale);
        // A null locale gives "" and so the WORD pattern. LETTER counts each letter and each run
        // of digits: "ab12" counts as 3.
        Pattern pattern = (lang.equals("zh") || lang.equals("ja") || lang.equals("ko")) ? LETTER : WORD;
        Matcher matcher = pattern.matcher(text);
        int count = 0;
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    /**
     * The passage up to the end of its third word; in Chinese and Japanese, of its fourth letter.
     * A shorter passage is returned whole.
     */
    public static String beginning(String locale, String passage) {
        if (passage == null) {
            return "";
        }
        // Trimmed first so the cut below starts at the first visible character.
        String text = passage.trim();
        String lang = language(locale);
        boolean letters = lang.equals("zh") || lang.equals("ja");
        int limit = letters ? BEGINNING_LETTERS : BEGINNING_WORDS;
        Matcher matcher = (letters ? LETTER : WORD).matcher(text);
        int count = 0;
        while (matcher.find()) {
            if (++count == limit) {
                // Cut at the end of the limit-th match, so punctuation after it is dropped: "In
                // the beginning, God" gives "In the beginning".
                return text.substring(0, matcher.end());
            }
        }
        // Fewer words than the limit: the whole trimmed passage, trailing punctuation included.
        return text;
    }

    /**
     * Text of a reference as it is spoken in the given locale. With expandBook a book abbreviation
     * at the start becomes the book's name (R.array.abbreviations holds one regular expression
     * per book, R.array.abbr_values the names). A ':' after a number is spoken as "verse" and a
     * dash after a number as "to", e.g. "Jn 3:16-17" becomes "John 3 verse 16 to 17".
     */
    public static String verbose(Context context, Locale locale, String text, boolean expandBook) {
        if (text == null) {
            return null;
        }
        // Resources for the spoken locale, built from a copied configuration so the context's own
        // locale is not changed.
        Resources res = localizedResources(context, locale);
        String result = text;
        if (expandBook) {
            // As in the editor: Chinese types the English abbreviations.
            Resources abbrRes = (locale != null && locale.getLanguage().startsWith("zh"))
                    ? localizedResources(context, new Locale("en")) : res;
            // Abbreviations and names are matched by index, so the two arrays must list the books
            // in the same order.
            result = expandBook(result, abbrRes.getStringArray(R.array.abbreviations),
                    res.getStringArray(R.array.abbr_values));
        }
        // quoteReplacement keeps a '$' or '\' in the translated word literal. $1 puts back the
        // digit and the lookahead leaves the next number alone, so "3:16" gives "3 verse 16".
        result = CHAPTER_VERSE.matcher(result)
                .replaceAll("$1 " + Matcher.quoteReplacement(res.getString(R.string.spoken_verse)) + " ");
        result = RANGE.matcher(result)
                .replaceAll("$1 " + Matcher.quoteReplacement(res.getString(R.string.spoken_range)) + " ");
        // Each replacement adds a space on both sides; this collapses the doubles and drops the
        // trailing one left when text ends with ':' or a dash.
        return result.replaceAll("\\s+", " ").trim();
    }

    /**
     * Replaces the longest abbreviation found at the start of text (after spaces or a
     * right-to-left mark) by its book name. An abbreviation may end with a dot and must be followed
     * by the end, a space or a digit.
     */
    private static String expandBook(String text, String[] abbreviations, String[] names) {
        // The longest match wins by end position. On a tie the earlier book in the array keeps it.
        int bestEnd = -1;
        int bestStart = 0;
        String bestName = null;
        // Stops at the shorter array, so an abbreviation without a name is never used.
        for (int i = 0; i < abbreviations.length && i < names.length; i++) {
            Pattern pattern;
            try {
                // The abbreviation is a regular expression, grouped so an alternation stays
                // inside. The lookahead accepts "Mt 5" and "Mt5" but not "Mtx".
                pattern = Pattern.compile("^[\\s\u200f]*((?:" + abbreviations[i] + ")\\.?)(?=$|\\s|\\p{N})",
                        Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            } catch (PatternSyntaxException e) {
                // A bad expression skips only that book.
                Log.v(DEBUG_TAG, "Bad abbreviation: " + abbreviations[i]);
                continue;
            }
            Matcher matcher = pattern.matcher(text);
            // end(1) includes the optional dot, so "Mt." ends after "Mt" and wins over it.
            if (matcher.find() && matcher.end(1) > bestEnd) {
                bestStart = matcher.start(1);
                bestEnd = matcher.end(1);
                bestName = names[i];
            }
        }
        if (bestName == null) {
            return text;
        }
        String rest = text.substring(bestEnd);
        // "Mt5" becomes "Matthew 5".
        if (rest.length() > 0 && Character.isDigit(rest.charAt(0))) {
            rest = " " + rest;
        }
        // Leading spaces or a right-to-left mark before the abbreviation are kept before the name.
        return text.substring(0, bestStart) + bestName + rest;
    }

    private static Resources localizedResources(Context context, Locale locale) {
        if (locale == null) {
            return context.getResources();
        }
        Configuration conf = new Configuration(context.getResources().getConfiguration());
        conf.setLocale(locale);
        return context.createConfigurationContext(conf).getResources();
    }

    /** The language part of a locale string such as "zh_TW"; "" for null. */
    private static String language(String locale) {
        if (locale == null) {
            return "";
        }
        // Splitting on '_' or '-' makes both "zh_TW" and "zh-Hant" give "zh". Locale.ROOT keeps
        // the lower-casing independent of the device language. "" gives "".
        return locale.split("[_-]")[0].toLowerCase(Locale.ROOT);
    }

    // endregion
    // region device

    @SuppressWarnings("deprecation")
    public static boolean connected() {
        Context context = App.getCtx();
        // Without an application context nothing can be asked, so this counts as offline.
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // isConnected is false while a network is only connecting.
        return info != null && info.isConnected();
    }

    public static void showToast(Context context, int resId) {
        // Unlike the String overload, context must not be null here.
        showToast(context, context.getString(resId));
    }

    /**
     * Shows the text in a long toast; null or empty text shows nothing.
     */
    public static void showToast(Context context, String text) {
        if (context == null || text == null || text.length() == 0) {
            return;
        }
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * A short buzz, e.g. for a wrong word or an expanded abbreviation.
     */
    @SuppressWarnings("deprecation")
    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) {
            return;
        }
        // VibrationEffect exists only from API 26 (O); older devices use the deprecated
        // millisecond call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(VIBRATE_MILLIS, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(VIBRATE_MILLIS);
        }
    }

    /**
     * Makes the application resources answer in the given locale, until it is set back (usually
     * to Locale.getDefault()).
     */
    @SuppressWarnings("deprecation")
    public static void setResourceLocale(Locale locale) {
        // updateConfiguration changes the shared application resources, so every later lookup
        // through them uses this locale until it is set back.
        Resources res = App.getRes();
        Configuration conf = new Configuration(res.getConfiguration());
        conf.setLocale(locale);
        res.updateConfiguration(conf, res.getDisplayMetrics());
    }

    // endregion
    // region look

    /**
     * The colour the context's theme gives the attribute; transparent if the theme has none.
     */
    public static int getColorFromAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // true follows references through to the final value.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return Color.TRANSPARENT;
        }
        // A literal colour in the theme: data holds the ARGB value.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        if (value.resourceId == 0) {
            return Color.TRANSPARENT;
        }
        // A colour resource or a colour state list, whose default colour is taken.
        return ContextCompat.getColor(context, value.resourceId);
    }

    /**
     * Height in pixels of the status bar plus the action bar, i.e. where the content starts.
     */
    public static int getVerticalOffset(Activity activity) {
        Resources res = activity.getResources();
        int offset = 0;
        // getIdentifier gives 0 when the platform has no such dimension, and then the status bar
        // adds nothing.
        int statusBarId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarId > 0) {
            offset += res.getDimensionPixelSize(statusBarId);
        }
        TypedValue value = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            // actionBarSize is a dimension in complex form, turned into pixels for this display.
            offset += TypedValue.complexToDimensionPixelSize(value.data, res.getDisplayMetrics());
        }
        return offset;
    }

    /**
     * Drawable id of the check mark beside a chosen item.
     */
    public static int getCheckMarkForDevice() {
        return android.R.drawable.checkbox_on_background;
    }

    /**
     * Sets the theme stored as "theme_pref" (an index into the themes ThemeActivity offers,
     * default 3); call before super.onCreate and setContentView. Returns the index used.
     */
    public static int applyCurrentTheme(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        int index = DEFAULT_THEME;
        try {
            index = prefs.getInt("theme_pref", DEFAULT_THEME);
        } catch (ClassCastException e) {
            Log.v(DEBUG_TAG, e.toString());
        }
        // An index outside THEMES, even one stored earlier, falls back to the default.
        if (index < 0 || index >= THEMES.length) {
            index = DEFAULT_THEME;
        }
        activity.setTheme(THEMES[index]);
        return index;
    }

    /**
     * Colours the status bar with the theme's dark primary colour.
     */
    public static void tweakGraphics(Activity activity) {
        Window window = activity.getWindow();
        // setStatusBarColor takes effect only with this flag set; both need API 21.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getColorFromAttr(activity, R.attr.colorPrimaryDark));
    }

    // endregion
}
