/*
 * Checks how a BibleVersion builds a passage address from the site, replacement, version and book
 * rows that LookupDbAdapter stores. The reference's book name is mapped to the version's book
 * code. The rest of the reference goes through the site's replacement rules, and the pieces fill
 * the site's templates. A book without a code, or an unrecognized name, gives null.
 */
package org.valneren.remember_me.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.valneren.remember_me.TestState;

/**
 * Web addresses of passages, built from lookup data as UpdateBiblesTask stores it.
 */
@RunWith(RobolectricTestRunner.class)
public class BibleVersionTest {

	@Before
	public void setUp() {
		TestState.reset();
	}

	@Test
	public void addressesOfKnownAndUnknownBooks() {
		LookupDbAdapter db = LookupDbAdapter.getInstance();
		// With these templates, "John 3:16" becomes JHN.3.16 once the numbers rule turns ":" into
		// ".".
		db.createSite("site", "https://bible.example", "{home}/read/{tag}/{pattern}", "{book}.{numbers}", "UTF-8");
		db.createRepl("site", String.valueOf(LookupDbAdapter.TYPE_WITH_NUMBERS), ":", ".");
		// Removes the trailing dot that the {book}.{numbers} pattern would leave for a bare book,
		// as in the "John" case below.
		db.createRepl("site", String.valueOf(LookupDbAdapter.TYPE_NO_NUMBERS), "\\.$", "");
		// Removes whitespace, which turns the book code "1 JN" into 1JN.
		db.createRepl("site", String.valueOf(LookupDbAdapter.TYPE_ANYWAY), "\\s+", "");
		db.createVersion("NIV", "site", "en_books", "New International Version", "en", "niv");
		db.createBooks("en_books", "43", "JHN");
		db.createBooks("en_books", "62", "1 JN");
		BibleVersion niv = db.getVersion("niv");
		// A lookup by the full locale en_US still finds the version stored for language "en".
		assertEquals("https://bible.example/read/niv/JHN.3.16", db.getVersions("en_US").get(0).getURI("John 3:16"));

		assertEquals("https://bible.example/read/niv/JHN.3.16-17", niv.getURI("John 3:16-17"));
		assertEquals("https://bible.example/read/niv/1JN.4", niv.getURI("1 John 4"));
		assertEquals("https://bible.example/read/niv/JHN", niv.getURI("John"));
		// A book the version has no code for, and no book at all.
		assertNull(niv.getURI("Genesis 1:1"));
		assertNull(niv.getURI("Hezekiah 1:1"));
	}
}
