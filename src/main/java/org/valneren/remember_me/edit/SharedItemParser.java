/*
 * Turns shared text into a Verse and picks the layout by the host named on the last line:
 * bible.com, olivetree.com or ref.ly. Any other text is kept whole, with the title as topic and
 * the subject as reference. Parsing runs once in the constructor, and getVerse returns the result.
 */
package org.valneren.remember_me.edit;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.valneren.remember_me.entities.Verse;

public class SharedItemParser {

	private String mSubject;
	private String[] mLines;
	private Verse mVerse;
	private String mTitle;

	SharedItemParser(String title, String subject, String text) {

		mTitle = title;
		mSubject = subject;
		mLines = text.split("\\n");
		mVerse = new Verse();
		parse();
	}

	private void parse() {

		if (mLines.length > 2 && mLines[mLines.length-1].contains("//bible.com/")) {
			// Splits at the last whitespace only, so "John 3:16 ABC" gives reference "John 3:16"
			// and source "ABC".
			final String[] tokens = mLines[mLines.length-2].split("\\s(?=\\S+$)");
			if (tokens.length > 0) {
				mVerse.reference = tokens[0].replaceAll("(\u202d|\u202c)", "");
			}
			if (tokens.length > 1) {
				mVerse.source = tokens[1];
			}

			// Passage is all but the reference and source
			mVerse.passage = TextUtils.join("\n", Arrays.copyOfRange(mLines, 0, mLines.length - 2))
																												.replaceAll("  ", "\n");
		}
		else if (mLines.length > 1 && mLines[mLines.length-1].contains("//olivetree.com/")) {
			// The greedy match runs to the last colon, so "John 3:16 — 3:18" becomes "John
			// 3:16-18".
			mVerse.reference = mLines[0].replaceAll(" — .*:", "-").trim();

			// Takes the text between the last dot and a closing parenthesis at the end, so "(John
			// 3:16.ABC)" yields "ABC".
			Pattern pattern = Pattern.compile("\\.([^\\.]+)\\)$");
			Matcher matcher = pattern.matcher(mLines[mLines.length - 1]);
			if (matcher.find()) {
				mVerse.source = matcher.group(1);
			}
			// Passage is all but the reference line, without the quotes and trailing source
			mVerse.passage = TextUtils.join(
					"\n",
					Arrays.copyOfRange(mLines, 1, mLines.length))
					.replaceAll("(^\"\\s*|\\s*\"\\s*\\(.*\\)$)", "");
		}
		else if (mLines.length > 2 && mLines[mLines.length-1].contains("//ref.ly/")) {

			mVerse.reference = mSubject;
			Pattern pattern = Pattern.compile("(.*“|”.*)", Pattern.DOTALL);
			Matcher matcher = pattern.matcher(TextUtils.join("\n", mLines));
			mVerse.passage = matcher.replaceAll("");
		}
		else {
			mVerse.topic = mTitle;
			mVerse.reference = mSubject;
			mVerse.passage = TextUtils.join("\n", mLines);
		}
	}

	protected Verse getVerse() {

		return mVerse;
	}
}
