/*
 * Checks the eight-digit bible order codes BookCodeGenerator makes from references, for English
 * names and abbreviations and under a German account language.
 */
package org.valneren.remember_me.db;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.valneren.remember_me.TestState;
import org.valneren.remember_me.entities.Account;

/**
 * The bible order code: two digits of book, three of chapter, three of verse.
 */
@RunWith(RobolectricTestRunner.class)
public class BookCodeGeneratorTest {

	@Before
	public void setUp() {
		TestState.reset();
	}

	@Test
	public void codes() {
		BookCodeGenerator generator = BookCodeGenerator.getInstance();
		// A full name and an abbreviation give one code: John 3:16 is book 43, chapter 003, verse
		// 016.
		assertEquals("43003016", generator.code("John 3:16"));
		assertEquals("43003016", generator.code("jn 3:16"));
		// A leading book number is not the chapter
		assertEquals("62001009", generator.code("1 John 1:9"));
		assertEquals("12005001", generator.code("2 Kings 5:1"));
		assertEquals("19023000", generator.code("Ps 23"));
		// Only the first verse of a range counts, and an unknown book gets 00 while its chapter
		// and verse are kept.
		assertEquals("45008028", generator.code("Romans 8:28-30"));
		assertEquals("00004005", generator.code("Unknown 4:5"));
		assertEquals("00000000", generator.code(""));
	}

	@Test
	public void codesFollowTheAccountLanguage() {
		Account account = Account.getCurrent();
		// The language is read from the saved current account, so German names and abbreviations
		// map to the same codes as English ones.
		account.setStrLocale("de");
		account.save(false);
		assertEquals("43003016", BookCodeGenerator.getInstance().code("Johannes 3:16"));
		assertEquals("01001001", BookCodeGenerator.getInstance().code("1 Mo 1:1"));
	}
}
