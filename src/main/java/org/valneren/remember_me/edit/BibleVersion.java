package org.valneren.remember_me.edit;

import android.database.Cursor;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.valneren.remember_me.db.BookCodeGenerator;
import org.valneren.remember_me.utils.LanguageManager;

/**
 * A Bible version of the lookup database, which builds the web address of a passage from its
 * site's templates and replacements.
 * <p>
 * The site's pattern_template holds {book} (the book's code in the version's books) and {numbers}
 * (chapter and verses as typed, e.g. "3:16-17"). The replacements of the site are regular
 * expressions applied to the filled pattern: those of TYPE_WITH_NUMBERS when the reference names
 * a verse, those of TYPE_NO_NUMBERS when it names a chapter or a book only, then those of
 * TYPE_ANYWAY. The site's url_template holds {pattern} (the result, percent-encoded in the site's
 * charset), {tag} (the version's tag) and {home} (the site's home).
 */
public class BibleVersion {

	private static final String DEBUG_TAG = "rm.BibleVersion";

	/**
	 * \p{N} matches any Unicode digit, so chapter and verse numbers written in other scripts count
	 * too.
	 */
	private static final Pattern PATTERN_NUMBERS = Pattern.compile("\\p{N}+");

	/**
	 * The language of the version, e.g. "en".
	 */
	public String localeString;

	private String mName;
	private String mTag;
	private String mSiteKey;
	private String mBooksKey;

	public BibleVersion(String name, String language, String tag, String siteKey, String booksKey) {
		mName = name;
		localeString = language;
		mTag = tag;
		mSiteKey = siteKey;
		mBooksKey = booksKey;
	}

	/**
	 * Index into LanguageManager's parallel arrays: the full locale, else its language, else
	 * English.
	 */
	private static int languageIndex(String locale) {
		List<String> languages = Arrays.asList(LanguageManager.LANGUAGES);
		int i = -1;
		if (locale != null) {
			i = languages.indexOf(locale);
			if (i < 0) {
				// E.g. "pt_BR" tries "pt_BR", then "pt", then "en". This relies on "en" being in
				// LANGUAGES; otherwise the callers index the arrays with -1.
				i = languages.indexOf(locale.split("_")[0]);
			}
		}
		if (i < 0) {
			i = languages.indexOf("en");
		}
		return i;
	}

	public static String getDefaultBible(String locale) {
		return LanguageManager.DEFAULT_BIBLES[languageIndex(locale)];
	}

	public static String getExample(String locale) {
		return LanguageManager.EXAMPLES[languageIndex(locale)];
	}

	/**
	 * @param locale "xx" or "xx_YY"
	 */
	public static Locale createAvailableLocale(String locale) {
		// locale must not be null; any part after the second, such as a variant, is ignored.
		String[] parts = locale.split("_");
		return (parts.length > 1) ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
	}

	/**
	 * @param reference e.g. "John 3:16-17"
	 * @return the web address of the passage in this version, or null when the book, the version's
	 * code for it or its site is unknown
	 */
	public String getURI(String reference) {
		if (reference == null || reference.trim().length() == 0) {
			return null;
		}
		String ref = reference.trim();
		// The generated code starts with the two-digit book number, and "00" means the book was
		// not recognised.
		int bookNum = Integer.parseInt(BookCodeGenerator.getInstance().code(ref).substring(0, 2));
		if (bookNum == 0) {
			Log.v(DEBUG_TAG, "Book not recognised: " + ref);
			return null;
		}
		LookupDbAdapter db = LookupDbAdapter.getInstance();

		String bookCode = null;
		Cursor cursor = db.fetchBook(mBooksKey, String.valueOf(bookNum));
		// Only the first matching row is used.
		if (cursor.moveToFirst()) {
			bookCode = cursor.getString(cursor.getColumnIndexOrThrow(LookupDbAdapter.BOOK_CODE));
		}
		cursor.close();
		if (bookCode == null) {
			Log.v(DEBUG_TAG, mName + " has no code for book " + bookNum);
			return null;
		}

		String urlTemplate = null;
		String patternTemplate = "";
		String home = "";
		String charset = null;
		cursor = db.fetchSite(mSiteKey);
		if (cursor.moveToFirst()) {
			// trim turns a null column into "", so a site without a pattern template or home still
			// builds a URL.
			urlTemplate = trim(cursor.getString(cursor.getColumnIndexOrThrow(LookupDbAdapter.URL_TEMPLATE)));
			patternTemplate = trim(cursor.getString(cursor.getColumnIndexOrThrow(LookupDbAdapter.PATTERN_TEMPLATE)));
			home = trim(cursor.getString(cursor.getColumnIndexOrThrow(LookupDbAdapter.HOME)));
			charset = trim(cursor.getString(cursor.getColumnIndexOrThrow(LookupDbAdapter.CHARSET)));
		}
		cursor.close();
		if (urlTemplate == null || urlTemplate.length() == 0) {
			Log.v(DEBUG_TAG, "Unknown site: " + mSiteKey);
			return null;
		}

		// Chapter and verses start at the first number after the book's first character, as in
		// BookCodeGenerator, so "1 John 3:16" gives "3:16".
		String numbers = "";
		boolean withVerse = false;
		Matcher m = PATTERN_NUMBERS.matcher(ref);
		if (ref.length() > 1 && m.find(1)) {
			numbers = ref.substring(m.start()).trim();
			// A second number after the chapter means a verse is named: "John 3" gives false,
			// "John 3:16" gives true.
			withVerse = m.find();
		}

		// E.g. with template "{book}.{numbers}", code "JHN" and "3:16", the pattern is "JHN.3:16".
		// The type-specific replacements run before the TYPE_ANYWAY ones.
		String pattern = patternTemplate.replace("{book}", trim(bookCode)).replace("{numbers}", numbers);
		pattern = replace(db, pattern, withVerse ? LookupDbAdapter.TYPE_WITH_NUMBERS : LookupDbAdapter.TYPE_NO_NUMBERS);
		pattern = replace(db, pattern, LookupDbAdapter.TYPE_ANYWAY);

		// The pattern is inserted last, so {home} or {tag} are never replaced inside it.
		return urlTemplate.replace("{home}", home)
				.replace("{tag}", trim(mTag))
				.replace("{pattern}", encode(pattern, charset));
	}

	/**
	 * Applies the site's replacements of one type; a broken expression is skipped.
	 */
	private String replace(LookupDbAdapter db, String text, int type) {
		Cursor cursor = db.fetchRepls(mSiteKey, type);
		if (cursor.moveToFirst()) {
			do {
				String pattern = cursor.getString(cursor.getColumnIndexOrThrow(LookupDbAdapter.PATTERN));
				String replacement = cursor.getString(cursor.getColumnIndexOrThrow(LookupDbAdapter.REPL));
				try {
					// The replacement is regex replacement text, so "$1" inserts a group; an
					// invalid group reference throws and is skipped.
					text = text.replaceAll(pattern, replacement);
				} catch (RuntimeException e) {
					Log.v(DEBUG_TAG, e.toString());
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return text;
	}

	/**
	 * Percent-encodes spaces, controls, non-ASCII and the characters a URL may not hold, in the
	 * given charset (UTF-8 when unknown); everything else, such as "+", ":" and "%", stays.
	 */
	private static String encode(String text, String charset) {
		Charset cs;
		try {
			// A null or unknown charset name throws IllegalArgumentException, so such a site falls
			// back to UTF-8.
			cs = Charset.forName(charset);
		} catch (RuntimeException e) {
			cs = Charset.forName("UTF-8");
		}
		StringBuilder builder = new StringBuilder();
		int i = 0;
		while (i < text.length()) {
			int c = text.codePointAt(i);
			int n = Character.charCount(c);
			// E.g. a space gives "%20", and "é" in UTF-8 gives "%C3%A9".
			if (c > 0x20 && c < 0x7f && "\"<>\\^`{|}".indexOf(c) < 0) {
				builder.appendCodePoint(c);
			} else {
				// A supplementary code point spans two chars; encoding both together keeps its
				// bytes whole.
				for (byte b : text.substring(i, i + n).getBytes(cs)) {
					// & 0xff turns the signed byte into 0 to 255, so it prints as exactly two hex
					// digits.
					builder.append(String.format("%%%02X", b & 0xff));
				}
			}
			i += n;
		}
		return builder.toString();
	}

	private static String trim(String text) {
		return (text == null) ? "" : text.trim();
	}
}
