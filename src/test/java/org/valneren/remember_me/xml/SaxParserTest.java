/*
 * Tests how SaxParser reads the sync download that StubServer serves, and how SaxHandler reads XML
 * given to it directly. The setUp method resets the app state, sets the session and name cookies
 * for the sync host, and logs the account in. Each test then fills that session's server store
 * through the static StubServer methods and parses. Parsed account values go into the account
 * through overwrite.
 */
package org.valneren.remember_me.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.util.Xml;
import android.webkit.CookieManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.valneren.remember_me.TestState;
import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.entities.Verse;
import org.valneren.remember_me.host.StubServer;
import org.valneren.remember_me.utils.Tools;

/**
 * The sync download as xml.SaxParser reads it from the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SaxParserTest {

	/**
	 * since=0 asks for every verse, because the server sends only verses stored after since, in
	 * server milliseconds.
	 */
	private static final String URL = "https://api.example/synchronize?device=d1&since=0";

	@Rule
	public StubServer server = new StubServer();

	private Account mAccount;

	@Before
	public void setUp() {
		TestState.reset();
		mAccount = Account.getCurrent();
		// Without a session cookie the server answers 401. The value s1 selects the store that
		// putAccount and putVerse fill below.
		CookieManager.getInstance().setCookie("https://sync.example", "session=s1");
		// The name cookie is the only source of the username "Tester" that the first test expects.
		CookieManager.getInstance().setCookie("https://sync.example", "name=Tester");
		mAccount.login();
	}

	@Test
	public void versesAndAccountValuesAreRead() {
		StubServer.putAccount("s1", "lang", "de_DE", "review_frequency", "2.5", "review_limit", "30",
				"goal", "12", "db_modified", "777");
		// The ampersand and angle brackets reach the parser escaped by the server, so these
		// assertions check that they are unescaped.
		StubServer.putVerse("s1", "reference", "Psalm 23:1", "source", "KJV", "topic", "Shepherd & sheep",
				"passage", "The LORD is my shepherd; <I> shall not want.", "review", "2024-03-01", "level", "4",
				"due", "2024-03-17", "committed", "2024-01-02", "db_modified", "123", "db_status", "active",
				"sets", "Psalms; Comfort; ");
		// The server sorts by reference, ignoring case, so "John 1:1" comes before "Psalm 23:1"
		// and is element 0.
		StubServer.putVerse("s1", "reference", "John 1:1", "db_modified", "5", "db_status", "deleted");
		XmlParser parser = new SaxParser(URL);
		parser.parse(mAccount);

		List<Verse> verses = parser.getVerses();
		assertEquals(2, verses.size());
		Verse deleted = verses.get(0);
		assertEquals("John 1:1", deleted.reference);
		assertEquals("deleted", deleted.db_status);
		// A verse sent without a level reads as -1.
		assertEquals(-1, deleted.level);
		Verse psalm = verses.get(1);
		assertEquals(mAccount.rowId, psalm.db_account);
		assertEquals("KJV", psalm.source);
		assertEquals("Shepherd & sheep", psalm.topic);
		assertEquals("The LORD is my shepherd; <I> shall not want.", psalm.passage);
		assertEquals("2024-03-01", Tools.formatSQL(psalm.review));
		assertEquals("2024-03-17", Tools.formatSQL(psalm.due));
		assertEquals("2024-01-02", Tools.formatSQL(psalm.committed));
		assertEquals(4, psalm.level);
		assertEquals(123, psalm.db_modified);
		assertEquals("active", psalm.db_status);
		// The trailing "; " of the sets field is read back without its final space.
		assertEquals("Psalms; Comfort;", psalm.labels);

		ContentValues values = parser.getAccountValues();
		mAccount.overwrite(values);
		assertEquals("de_DE", mAccount.getStrLocale());
		assertEquals(2.5f, mAccount.reviewFrequency, 0);
		assertEquals(30, mAccount.reviewLimit);
		assertEquals(12, mAccount.dailyGoal);
		assertEquals(777, mAccount.db_modified);
		assertEquals("Tester", mAccount.username);
	}

	@Test
	public void indentedXmlIsTrimmed() throws Exception {
		SaxHandler handler = new SaxHandler(mAccount.rowId);
		// The whitespace text between the indented elements must not end up in the db_status
		// value.
		Xml.parse(new ByteArrayInputStream(("<sync>\n <verse>\n  <reference>John 1:1</reference>\n"
				+ "  <db_status>deleted</db_status>\n </verse>\n</sync>").getBytes(StandardCharsets.UTF_8)),
				Xml.Encoding.UTF_8, handler);
		assertEquals(Verse.STATUS_DELETED, handler.getVerses().get(0).db_status);
	}

	@Test
	public void noAccountElementGivesNoValuesAndAFailedDownloadThrows() {
		XmlParser parser = new SaxParser(URL);
		parser.parse(mAccount);
		assertEquals(0, parser.getVerses().size());
		// With no account values posted, the server sends no account element, so the parser yields
		// null rather than empty values.
		assertNull(parser.getAccountValues());

		// An account with no verses after it: the root's closing tag is no account field
		StubServer.putAccount("s1", "goal", "12");
		// The same parser object is reused for a second download.
		parser.parse(mAccount);
		assertEquals(1, parser.getAccountValues().size());

		// From here every request gets 503 with no body, so the parse throws.
		StubServer.failWith(503);
		try {
			parser.parse(mAccount);
			fail();
		} catch (RuntimeException e) {
			// SyncService shows the error for it
		}
	}
}
