/*
 * Checks how LabelDAO stores and reads verse labels: through the verse's own methods, through a
 * semicolon-separated string, and per account. Verses are made through TestState, so they belong
 * to the current account unless another account's id is given; each test then compares the DAO's
 * lists, strings and counts with what was added.
 */
package org.valneren.remember_me.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.valneren.remember_me.Constants;
import org.valneren.remember_me.TestState;
import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.entities.Verse;

@RunWith(RobolectricTestRunner.class)
public class LabelDAOTest {

	private LabelDAO mDao;

	@Before
	public void setUp() {
		TestState.reset();
		// The DAO is a singleton that reset() drops, so it is fetched again after every reset.
		mDao = LabelDAO.getInstance();
	}

	@Test
	public void theAccountsLabelsAreThoseOfItsActiveVerses() {
		Verse john = TestState.verse("John 3:16", "For God so loved the world", null);
		john.addLabel("Love");
		john.addLabel("Gospel");
		TestState.verse("Psalm 23:1", "The Lord is my shepherd", 0).addLabel("Love");
		// A verse stored as deleted, as a sync brings it, with its labels
		Verse gone = new Verse(Account.getCurrent().rowId);
		gone.reference = "Mark 1:1";
		gone.passage = "The beginning of the gospel";
		gone.db_status = Verse.STATUS_DELETED;
		gone.labels = "Old;";
		gone.save(false);

		// A deleted verse's labels stay readable for that verse but are left out of the account's
		// list, which holds active verses' labels sorted and merged: Love, on two verses, appears
		// once.
		assertEquals(Arrays.asList("Old"), mDao.readAllOfVerse(gone.db_id));
		assertEquals(Arrays.asList("Gospel", "Love"), mDao.readAllOfAccount());
		assertEquals(Arrays.asList("Gospel", "Love"), Account.getCurrent().getLabels());
	}

	@Test
	public void addFromAStringReplacesTheVersesLabels() {
		Verse john = TestState.verse("John 3:16", "For God so loved the world", null);
		long account = john.db_account;

		// The string is split on semicolons, trimmed, with empty parts and duplicates dropped: "
		// b; a; ;b;" gives a and b, read back sorted and written out as "a; b; ".
		mDao.add(account, john.db_id, " b; a; ;b;");
		assertEquals(Arrays.asList("a", "b"), mDao.readAllOfVerse(john.db_id));
		assertEquals("a; b; ", mDao.readAsString(account, john.db_id));
		// Each add replaces the verse's labels, and a string of only separators and spaces clears
		// them.
		mDao.add(account, john.db_id, "c");
		assertEquals(Arrays.asList("c"), john.getLabels());
		mDao.add(account, john.db_id, " ; ");
		assertEquals(new ArrayList<String>(), john.getLabels());

		// Saving a verse with a labels string replaces them too; without one they stay
		john.labels = "x; y;";
		john.save(false);
		assertEquals(Arrays.asList("x", "y"), john.getLabels());
		// A null labels field leaves the stored labels untouched on save.
		john.labels = null;
		john.save(false);
		assertEquals(Arrays.asList("x", "y"), john.getLabels());

		// A verse of another account, as a sync stores it, gets its labels in that account
		Account other = new Account(new ContentValues());
		other.save(false);
		Verse mark = new Verse(other.rowId);
		mark.reference = "Mark 1:1";
		mark.passage = "The beginning of the gospel";
		mark.labels = "Gospel;";
		mark.save(false);
		assertEquals(Arrays.asList("Gospel"), mDao.readAllOfVerse(other.rowId, mark.db_id));
	}

	@Test
	public void hasLabelAndCountInTheCurrentAccount() {
		Verse john = TestState.verse("John 3:16", "For God so loved the world", null);
		Verse psalm = TestState.verse("Psalm 23:1", "The Lord is my shepherd", 0);
		john.addLabel("Love");
		john.addLabel(" Love ");
		psalm.addLabel("Love");
		// The apostrophe in "it's" must be matched as plain text by hasLabel and count.
		psalm.addLabel("it's");

		assertTrue(mDao.hasLabel(john.db_id, "Love"));
		assertTrue(psalm.hasLabel("it's"));
		assertFalse(john.hasLabel("it's"));
		assertEquals(2, mDao.count("Love"));
		assertEquals(1, mDao.count("it's"));
		assertEquals(0, mDao.count("Hope"));

		ContentValues values = new ContentValues();
		values.put(Constants.DESCRIPTION, "Second");
		Account second = new Account(values);
		second.save(false);
		// Counts cover only the current account: after the switch Love counts 0 until a verse of
		// the second account gets it.
		second.setCurrent();
		assertEquals(0, mDao.count("Love"));
		TestState.verse("Romans 8:28", "All things work together for good", null).addLabel("Love");
		assertEquals(1, mDao.count("Love"));
		// Switching back by row id makes the first account current again for the removal checks.
		Account.setCurrent(john.db_account);

		// Removing a label from one verse leaves it on the other verse and leaves the verse's
		// other labels in place.
		psalm.removeLabel("Love");
		assertEquals(1, mDao.count("Love"));
		assertFalse(psalm.hasLabel("Love"));
		assertEquals(Arrays.asList("it's"), psalm.getLabels());
	}
}
