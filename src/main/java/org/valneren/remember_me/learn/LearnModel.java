package org.valneren.remember_me.learn;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.Nullable;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.entities.Verse;
import org.valneren.remember_me.utils.Tools;

public class LearnModel {
	private final String DEBUG_TAG = "rm.LearnModel";
	protected Context mContext;
	protected Locale mLocale;
	private Verse mVerse;
	protected String[] mTokens;
	protected int mPassageLength;
	private int mCurrentLength;
	private Pattern mWordPattern;
	private String mOrdinalsPattern;

	/**
	 * Tokens hold the passage words first, then the reference words starting at index
	 * mPassageLength. A null verse leaves mLocale, mTokens and mWordPattern unset, so no other
	 * method may be called on such a model.
	 */
	public LearnModel(Context context, Verse verse, boolean includeReference) {
		mContext = context;
		mVerse = verse;
		if (mVerse == null)
			return;
		initLangSpecifics();
		String[] words = tokenize(mVerse.passage, mLocale);
		mPassageLength = words.length;
		if (includeReference) {
			String reference = mVerse.reference;
			if (mLocale.getLanguage().matches("(ar|he|iw)"))
				reference = "\u200F" + reference;
			String[] refWords = tokenize(reference);
			mTokens = new String[words.length + refWords.length];
			for (int i = 0; i < refWords.length; i++)
				mTokens[words.length + i] = refWords[i];
			// The blank line after the last passage word visually separates the reference; it also
			// makes that word count as a line end for removeLine and revealNext. An empty passage
			// would throw here, since words.length - 1 is -1.
			words[words.length - 1] += "\n\n";
		} else
			mTokens = new String[words.length];
		for (int i = 0; i < words.length; i++)
			mTokens[i] = words[i];
	}

	/*
	 * Get random words from full mTokens array. Never exceeds passage.
	 */
	private List<String> getRandomWords(int amount, int from, int to) {
		// If start index from is before the verse, base should be 0, otherwise
		// it should be passage length (i.e. start of reference).
		int base = from < mPassageLength ? 0 : mPassageLength;
		// Search scope stays inside one section: either the passage or the reference, never mixing
		// the two.
		int top = to > mPassageLength ? mTokens.length : mPassageLength;
		LinkedHashSet<String> set = new LinkedHashSet<String>();
		// Add results.
		for (int i = from; i < to; i++)
			if (mWordPattern.matcher(mTokens[i].trim()).find())
				set.add(strip(mTokens[i]));
		// Remove current word.
		set.remove(strip(mTokens[mCurrentLength]));
		// Adjust to requested count (by adding more or shrinking down).
		if (set.size() <= amount) {
			// Fetch from preceding part of the array. But only if
			// anyway base isn't the full array already.
			if (from > base && top <= mPassageLength)
				// Here we recursively call this method again, but this time
				// with new start or end parameters.
				set.addAll(getRandomWords(//
						amount - set.size(),// expected results count
						base,
						// New "to" (in case "from" was not already 0) is
						// previous "from", if you know what that means.
						from));
		} else {
			// Since LinkedHashSet does not support get(i) we have to transform
			// it into a list.
			List<String> list = new ArrayList<String>(set);
			// Shrink down to get requested elements count.
			set = new LinkedHashSet<String>();
			// Picks up to amount distinct words uniformly at random; with amount 0 or less the
			// result is empty.
			while (amount > 0 && list.size() > 0) {
				set.add(list.remove((int) Math.floor(list.size() * Math.random())));
				amount--;
			}
		}
		return new ArrayList<String>(set);
	}

	/*
	 * Set language specific variables.
	 */
	private void initLangSpecifics() {
		// mLocale must be set before tokenizing, because tokenize(String, Locale) and the word
		// pattern both depend on it.
		mLocale = Account.getCurrent().getLocale();
		String lang = mLocale.getLanguage();
		if (lang.matches("(ar|he|iw)"))
			// Arabic/Hebrew word pattern is far more complex.
			mWordPattern = Pattern.compile("[\\S&&[^\u05C0\u05C3\u05F4\u05F3\u061F.\u061B\u060C\u05BE\\u200F]]+");
		else
			mWordPattern = Pattern.compile("[\\p{L}\\p{N}]+");
		// Set ordinals pattern (otherwise consecutive cardinals are used).
		if (lang.equals("en"))
			mOrdinalsPattern = "\\d+(st|nd|rd|th)";
		else if (lang.equals("de"))
			mOrdinalsPattern = "\\d+\\.";
		else if (lang.equals("fr"))
			mOrdinalsPattern = "\\d+(er|re|e)";
		else if (lang.equals("ru"))
			mOrdinalsPattern = "\\d+-(я|e)";
		else if (lang.equals("sv"))
			mOrdinalsPattern = "\\d+(a|e)";
	}

	/*
	 * Get position of previous word from current position.
	 */
	private int lastWordPos(int from) {
		// Returns -1 when no word precedes from; callers must check for a negative result.
		while (from >= 0 && !mWordPattern.matcher(mTokens[from]).find())
			from--;
		return from;
	}

	/*
	 * Get position of next word from current position.
	 */
	private int nextWordPos(int from) {
		// Returns mTokens.length when no word follows, which callers treat as "all revealed".
		while (from < mTokens.length && !mWordPattern.matcher(mTokens[from]).find())
			from++;
		return from;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private static String removeDiacriticalMarks(String string) {
		// NFD splits accented letters into base plus combining mark, so stripping marks lets typed
		// "e" match "é".
		return Normalizer.normalize(string, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}

	/*
	 * Split verse into meaningful parts depending on language. Matches line
	 * breaks as well as punctuations.
	 */
	private String[] tokenize(String passage, Locale locale) {
		String lang = locale.getLanguage();
		if (lang.equals("zh")) {
			return tokenizeZH(passage);
		} else if (lang.matches("(ar|he|iw)")) {
			return tokenizeIW(passage);
		} else {
			return tokenize(passage);
		}
	}

	private String[] tokenizeIW(String passage) {
		// Aim is to prevent breaking units with apostrophes.
		return tokenize(passage, "[\\S&&[^\u05BE]]+(\u05BE|\\s*)");
	}

	private String[] tokenizeZH(String passage) {
		// Each Chinese token is a single letter or digit with its surrounding punctuation, but
		// opening quotes are excluded from the trailing part so they attach to the following
		// character.
		return tokenize(passage, "[\\P{L}&&\\P{N}]*" +
				"[\\p{L}\\p{N}]" +
				"[\\P{L}&&\\P{N}&&\\S&&[^\"\u300A\u3008\u300C\u300E\u301E\u301F\u201E\u201C\u00AB\u2039\u201A\u2018\u3014\u3018]]*" +
				"\\s*");
	}

	protected void clearCurrentLength() {
		mCurrentLength = 0;
	}

	protected int getCurrentLength() {
		return mCurrentLength;
	}

	protected String getCurrentWord() {
		return strip(mTokens[mCurrentLength]);
	}

	protected String getLanguage() {
		return mLocale.getLanguage();
	}

	protected String[] getSample(int amount) {
		// If current position is already in reference, use top boundary.
		int top = mCurrentLength < mPassageLength ? mPassageLength : mTokens.length;
		// One slot is reserved for the current word, added below, so the sample holds at most
		// amount entries with the answer included. Sorting hides the answer's position.
		List<String> selection = getRandomWords(amount - 1, mCurrentLength, top);
		selection.add(strip(mTokens[mCurrentLength]));
		Collections.sort(selection);
		return selection.toArray(new String[selection.size()]);
	}

	protected String[] getTokens() {
		return mTokens;
	}

	protected Verse getVerse() {
		return mVerse;
	}

	protected boolean hasNext(int currentSegment) {
		// currentSegment is not used; the result depends only on the position.
		return mCurrentLength < mTokens.length;
	}

	protected boolean hasPrevious() {
		int pos = mCurrentLength;
		// Because pos starts at mCurrentLength, which never exceeds mTokens.length, this loop body
		// does not run and the result is simply mCurrentLength > 0.
		while (pos > mTokens.length && //
				mTokens[pos].trim().matches("^[\\P{L}&&\\P{N}]+$"))
			pos--;
		return pos > 0;
	}

	protected void hideAll() {
		mCurrentLength = nextWordPos(0);
	}

	/*
	 * Autocomplete input of current segment.
	 */
	@Nullable
	protected String nextWordIfStartsWith(String input) {
		// The input is tokenized the same way as the verse, and the first token whose stripped
		// form prefixes the current word wins. An empty input yields no tokens and returns null.
		String[] tokens = tokenize(input, mLocale);
		if (tokens.length == 0)
			return null;
		String result = null;
		for (String token : tokens) {
			if (mCurrentLength < mTokens.length) {
				String startsWith = strip(token);
				String currentWord = strip(mTokens[mCurrentLength]);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					startsWith = removeDiacriticalMarks(startsWith);
					currentWord = removeDiacriticalMarks(currentWord);
				}
				// Input that is only punctuation strips to nothing and matches no word.
				if (startsWith.length() > 0 && currentWord.startsWith(startsWith)) {
					result = mTokens[mCurrentLength++];
					break;
				}
			}
		}
		if (result != null)
			mCurrentLength = nextWordPos(mCurrentLength);
		return result;
	}

	/*
	 * Hide all words back to the start of the current line.
	 */
	protected void removeLine(int currentSegment) {
		int position = lastWordPos(mCurrentLength - 1);
		if (position < 0) {
			// No words to hide.
			return;
		}
		// Goes one past the last word so the do-while first lands on that word, then walks back
		// until the previous token ends a line. For example, if words 5 to 8 form the current line
		// and the position is 9, the position ends at 5.
		mCurrentLength = position + 1;
		// Chinese line break is mapped to whitespace (might not be a
		// line break).
		String lineBreak = mLocale.getLanguage().equals("zh") ? ".*\\s.*" : ".*\\n\\s*";
		do
			mCurrentLength--;
		while (mCurrentLength > 0 && !mTokens[mCurrentLength - 1].matches(lineBreak));
		mCurrentLength = nextWordPos(mCurrentLength);
	}

	/*
	 * Reveal next word. Current index automatically advances. mCurrentLength
	 * might be equal to mTokens.length when done.
	 */
	@Nullable
	public String revealNext(boolean allUntilNextLine) {
		return revealNext(!allUntilNextLine ? LearnActivity.WORD : LearnActivity.LINE);
	}

	/*
	 * Save relevant values to bundle. Useful when activity gets left. Note we
	 * save verse ID rather than complete verse.
	 */
	protected void save(Bundle outState) {
		outState.putLong("verse_id", mVerse.db_id);
		outState.putInt("index", mCurrentLength);
		// "level" stores the same index as "index".
		outState.putInt("level", mCurrentLength);
		if (mTokens != null)
			outState.putStringArray("tokens", mTokens);
		// The key is named "ref_length" but holds the passage length, which is the index where the
		// reference begins.
		outState.putInt("ref_length", mPassageLength);
	}

	/*
	 * Reveal all words.
	 */
	protected void showAll() {
		mCurrentLength = mTokens.length;
	}

	/*
	 * Strip non-word characters from word.
	 */
	public String strip(String token) {
		Matcher matcher = mWordPattern.matcher(token.toLowerCase());
		// Returns the first word-pattern run in lowercase; a token with none yields "".
		return matcher.find() ? matcher.group() : "";
	}

	/*
	 * Form input mTokens (if this is what has been decided upon) into natural
	 * sentences.
	 */
	protected String verbose(String userInput) {
		String result;
		// Only reference tokens are turned into spoken form. The first reference token, at
		// mPassageLength + 1 after its reveal, is passed true and later ones false.
		if (mCurrentLength <= mPassageLength) {
			result = userInput;
		} else if (mCurrentLength == mPassageLength + 1) {
			result = Tools.verbose(mContext, mLocale, userInput, true);
		} else {
			result = Tools.verbose(mContext, mLocale, userInput, false);
		}
		return result;
	}

	/*
	 * Reveal next word to type.
	 */
	@Nullable
	protected String revealNext(int size) {
		if (mCurrentLength < mTokens.length) {
			String result = mTokens[mCurrentLength++];
			// Append the rest of the line if requested.
			if (size == LearnActivity.LINE)
				while (mCurrentLength < mTokens.length &&
						!mTokens[mCurrentLength - 1].matches(".*\\n\\s*")) {
					result += mTokens[mCurrentLength++];
				}
			else if (size == LearnActivity.ALL) {
				// Append all remaining tokens.
				while (mCurrentLength < mTokens.length)
					result += mTokens[mCurrentLength++];
			}
			mCurrentLength = nextWordPos(mCurrentLength);
			return result;
		}
		return null;
	}

	/*
	 * Split verse into meaningful parts depending on language. Matches line
	 * breaks as well as punctuations.
	 */
	private String[] tokenize(String text) {
		String pattern;
		if (mOrdinalsPattern != null)
			// Set e.g. paragraphs, using ordinals pattern before main pattern.
			pattern = "(" + mOrdinalsPattern + "\\s*|" +//
					"[\\P{L}&&\\P{N}&&\\S]*" +// potential punctuation
					"[\\p{L}\\p{N}]*" +// potential "'" and initial
					"\\S" + // actual word
					"[\\P{L}&&\\P{N}&&\\S]*" + // special chars at end
					"\\s*)";
		else
			pattern = "[\\P{L}&&\\P{N}&&\\S]*" + // potential punctuation
					"[\\p{L}\\p{N}]*" + // potential "'" and initial
					"\\S" + // actual word
					"[\\P{L}&&\\P{N}&&\\S]*" + // special chars at end
					"\\s*";
		return tokenize(text, pattern);
	}

	private String[] tokenize(String text, String pattern) {
		List<String> matches = new ArrayList<String>();
		Matcher matcher = Pattern.compile(pattern).matcher(text);
		// Do not mistake digits for words: Set pattern for digits.
		Pattern numbers;
		if (mOrdinalsPattern != null)
			// Set e.g. paragraphs, using ordinals pattern before main pattern.
			numbers = Pattern.compile("(" + mOrdinalsPattern + "\\s*|" +//
					"[\\P{L}&&\\P{N}]*" +// initial punctuation
					"\\p{N}+" +// digits
					"[\\P{L}&&\\P{N}]*)" // special chars at end
			);
		else
			numbers = Pattern.compile("[\\P{L}&&\\P{N}]*" +// initial punctuation
					"\\p{N}+" +// digits
					"[\\P{L}&&\\P{N}]*" // special chars at end
			);
		while (matcher.find())
			tokenize(matcher.group(), numbers, matches);
		return matches.toArray(new String[matches.size()]);
	}

	private void tokenize(String match, Pattern digits, List<String> result) {
		Matcher matcher = digits.matcher(match);
		// Digits are split from a match so numbers such as verse numbers become separate tokens. A
		// leading number is cut off and the remainder is tokenized again. A number later in the
		// match splits it in two, and any text after that number is tokenized again.
		if (matcher.find()) {
			// When the digits are at the start of the match, cut them off in
			// order for the rest to be treated as an independent local token.
			if (matcher.start() == 0) {
				result.add(matcher.group());
				// Only if the digits were not at the end.
				if (matcher.end() < match.length())
					tokenize(match.substring(matcher.end()), digits, result);
			} else {
				result.add(match.substring(0, matcher.start()));
				result.add(matcher.group());
				if (matcher.end() < match.length())
					tokenize(match.substring(matcher.end()), digits, result);
			}
		} else
			result.add(match);
	}

	/*
	 * CONSTRUCTORS
	 */
	protected LearnModel(Context context, Bundle inState) {
		// Runs before the restored fields are assigned, relying on Account.getCurrent() for the
		// locale. This path does not set mOrdinalsPattern differently from construction, so
		// restored tokens keep their original split.
		initLangSpecifics();
		mContext = context;
		mCurrentLength = inState.getInt("index");
		mVerse = Verse.find(inState.getLong("verse_id"));
		mTokens = inState.getStringArray("tokens");
		mPassageLength = inState.getInt("ref_length");
	}
}
