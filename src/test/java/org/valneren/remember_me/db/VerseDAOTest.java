/*
 * Checks, on the host database, the queries behind the main screen's new, due, known and all
 * lists: which verses each list takes, how labels, the #today tag and searches filter them, how
 * the order preferences sort them, and how lists, labels and the sync queue keep to one account.
 * Verses are made with TestState.verse, which gives a due date only when an offset is passed, and
 * are read back through VerseDAO.query as lists of references by the refs helpers. One test also
 * writes database files of older versions and checks that opening them upgrades them.
 */
package org.valneren.remember_me.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.valneren.remember_me.App;
import org.valneren.remember_me.Constants;
import org.valneren.remember_me.TestState;
import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.entities.Verse;
import org.valneren.remember_me.main.VersesList;
import org.valneren.remember_me.sync.SyncQueue;
import org.valneren.remember_me.utils.Tools;

/**
 * The rules the main screen's lists rest on: VerseDAO.query's lists, filters and orders.
 */
@RunWith(RobolectricTestRunner.class)
public class VerseDAOTest {

	@Before
	public void setUp() {
		TestState.reset();
	}

	@Test
	public void aCommittedVerseIsDueAndAReviewedOneKnown() {
		// With scores off a review shows nothing, so it needs no screen
		App.getPrefs().edit().putBoolean("show_scores_pref", false).commit();
		// Without a due offset the verse is new and appears only in the first list.
		Verse verse = TestState.verse("John 3:16", "For God so loved the world", null);
		assertLists(Arrays.asList("John 3:16"), none(), none());

		// Committing moves the verse from new to due.
		assertTrue(verse.commit());
		assertLists(none(), Arrays.asList("John 3:16"), none());

		verse = Verse.find(verse.db_id);
		// The review runs on a copy read back from the database; a correct one makes the verse
		// known at level 1, due tomorrow, and listed under #today.
		assertTrue(verse.reviewCorrect(null));
		assertLists(none(), none(), Arrays.asList("John 3:16"));
		Verse known = Verse.find(verse.db_id);
		assertEquals(Tools.getDate(1), known.due);
		assertEquals(1, known.level);
		assertEquals(Arrays.asList("John 3:16"), refs(VersesList.ALL, "#today"));

		// A wrong review puts the known verse back in due, and moveToNew returns it to the new
		// list.
		assertTrue(known.reviewWrong());
		assertLists(none(), Arrays.asList("John 3:16"), none());
		known.moveToNew();
		assertLists(Arrays.asList("John 3:16"), none(), none());
	}

	@Test
	public void labelTodayAndSearchFilters() {
		Verse john = TestState.verse("John 3:16", "For God so loved the world", null);
		john.addLabel("Love");
		Verse psalm = TestState.verse("Psalm 23:1", "The Lord is my shepherd", 0);
		// Only the psalm is reviewed today; TestState dates the others' reviews yesterday or
		// leaves them unset, so #today and countReviewedToday find one verse.
		psalm.review = Tools.today();
		psalm.save(true);
		Verse romans = TestState.verse("Romans 8:28", "All things work together for good", 3);
		romans.topic = "Hope";
		romans.save(true);
		romans.addLabel("Love");
		// A label with an apostrophe and double quotes must reach the label query as text.
		romans.addLabel("it's \"quoted\"");

		assertEquals(Arrays.asList("John 3:16", "Romans 8:28"), refs(VersesList.ALL, "Love"));
		assertEquals(Arrays.asList("John 3:16"), refs(VersesList.NEW, "Love"));
		// Romans, due in three days, is known rather than due, and John is new, so Love gives no
		// due verse.
		assertEquals(none(), refs(VersesList.DUE, "Love"));
		assertEquals(Arrays.asList("Romans 8:28"), refs(VersesList.ALL, "it's \"quoted\""));
		assertEquals(Arrays.asList("Psalm 23:1"), refs(VersesList.ALL, "#today"));
		assertEquals(1, VerseDAO.getInstance().countReviewedToday());

		// The account's selected label is what the lists' own query uses
		Account.getCurrent().setSelectedLabel("Love");
		// The one-argument query takes the label from the account's selected label: Love keeps
		// only Romans among the known verses.
		assertEquals(Arrays.asList("Romans 8:28"), refs(VersesList.KNOWN));

		// A search looks in passage and topic, whatever label is chosen
		App.getPrefs().edit().putString("search_pref", "SHEPHERD").commit();
		// Matching ignores case: SHEPHERD finds the psalm.
		assertEquals(Arrays.asList("Psalm 23:1"), refs(VersesList.ALL));
		App.getPrefs().edit().putString("search_pref", "hope").commit();
		// With a search set the label argument is ignored: #today is passed, yet Romans, reviewed
		// yesterday, is found by its topic Hope.
		assertEquals(Arrays.asList("Romans 8:28"), refs(VersesList.ALL, "#today"));
		App.getPrefs().edit().putString("search_pref", "'").commit();
		// A lone apostrophe as search text matches nothing and the query still runs.
		assertEquals(none(), refs(VersesList.ALL, ""));
	}

	@Test
	public void orderCodes() {
		// Three due verses: Psalm at level 3 due today, Genesis at level 1 due yesterday, Mark at
		// level 5 due three days ago, with topics A, C and B.
		due("Psalm 1:1", "A", 3, 0);
		due("Genesis 1:1", "C", 1, -1);
		due("Mark 1:1", "B", 5, -3);
		// Sorting by reference text puts Mark before Psalm, while bible order puts Psalm before
		// Mark.
		List<String> byReference = Arrays.asList("Genesis 1:1", "Mark 1:1", "Psalm 1:1");
		List<String> byBook = Arrays.asList("Genesis 1:1", "Psalm 1:1", "Mark 1:1");

		// Default of the due list: due date, then level
		assertEquals(Arrays.asList("Mark 1:1", "Genesis 1:1", "Psalm 1:1"), refs(VersesList.DUE));
		// Each row is an order code and the expected references: 0 follows the reference text, 2
		// the topics A, B, C, and 3 the due dates oldest first, like the default.
		String[][] orders = {
				{ "0", "Genesis 1:1", "Mark 1:1", "Psalm 1:1" },
				{ "1", "Genesis 1:1", "Psalm 1:1", "Mark 1:1" },
				{ "2", "Psalm 1:1", "Mark 1:1", "Genesis 1:1" },
				{ "3", "Mark 1:1", "Genesis 1:1", "Psalm 1:1" },
				{ "4", "Genesis 1:1", "Psalm 1:1", "Mark 1:1" } };
		for (String[] order : orders) {
			App.getPrefs().edit().putString("order_due_pref", order[0]).commit();
			assertEquals("order " + order[0], Arrays.asList(order[1], order[2], order[3]), refs(VersesList.DUE));
		}
		// For code 5 only the set of references is compared, not their order.
		App.getPrefs().edit().putString("order_due_pref", "5").commit();
		assertEquals(new HashSet<>(byReference), new HashSet<>(refs(VersesList.DUE)));

		// The all list offers the new list's options; a code beyond them is bible order
		assertEquals(byBook, refs(VersesList.ALL));
		App.getPrefs().edit().putString("order_all_pref", "0").commit();
		assertEquals(byReference, refs(VersesList.ALL));
		App.getPrefs().edit().putString("order_all_pref", "4").commit();
		assertEquals(byBook, refs(VersesList.ALL));
	}

	@Test
	public void listsFollowTheCurrentAccount() {
		Account first = Account.getCurrent();
		TestState.verse("John 3:16", "For God so loved the world", null).addLabel("Love");
		// The selected label belongs to the first account and must come back when it is current
		// again.
		first.setSelectedLabel("Love");

		ContentValues values = new ContentValues();
		values.put(Constants.DESCRIPTION, "Second");
		Account second = new Account(values);
		second.save(false);
		second.setCurrent();
		assertEquals(second.rowId, Account.getCurrent().rowId);
		assertLists(none(), none(), none());
		TestState.verse("Psalm 23:1", "The Lord is my shepherd", null);
		assertLists(Arrays.asList("Psalm 23:1"), none(), none());
		// countAll counts only the current account's verses: one here, not the two stored so far.
		assertEquals(1, VerseDAO.getInstance().countAll());
		TestState.verse("Mark 1:1", "The beginning of the gospel", 0);

		// The static setCurrent also stores the row id under table_id in the preferences, as
		// asserted below.
		Account.setCurrent(first.rowId);
		assertEquals("Love", Account.getCurrent().selectedLabel);
		assertLists(Arrays.asList("John 3:16"), none(), none());
		assertEquals(first.rowId, App.getPrefs().getLong("table_id", 0));

		// The other account's verses, as its sync and its due list read them, stay its own
		List<Verse> all = VerseDAO.getInstance().readAll(second.rowId, -1);
		assertEquals(2, all.size());
		assertEquals(second.rowId, all.get(0).db_account);
		List<Verse> due = second.dueVerses();
		assertEquals("Mark 1:1", due.get(0).reference);
		assertEquals("The beginning of the gospel", due.get(0).passage);
		assertEquals(second.rowId, due.get(0).db_account);
	}

	/**
	 * The app opens a database of an older version upgraded: the verses table becomes the
	 * default account's, and the accounts and sync tables have every column.
	 */
	@Test
	public void olderDatabasesAreUpgraded() {
		// Version 2 files have no accounts table, version 7 files have a tables table with six
		// columns; both must be upgraded on open.
		for (int version : new int[] { 2, 7 }) {
			// Deletes the previous pass's file and drops the singletons, so the next getInstance
			// opens the file written here.
			VersesDbAdapter.getInstance().deleteDb("data");
			TestState.reset();
			SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(App.getCtx().getDatabasePath("data"), null);
			if (version > 2)
				old.execSQL("CREATE TABLE tables (_id integer primary key autoincrement, descr TEXT, lang TEXT, "
						+ "user TEXT, pw TEXT, active_set TEXT)");
			// The verses table takes AccountDAO.FIELDS_CREATE as its columns and holds one active
			// verse.
			old.execSQL("CREATE TABLE verses" + AccountDAO.FIELDS_CREATE);
			old.execSQL("CREATE TABLE verses_sets (verse_id INTEGER, setname TEXT)");
			old.execSQL("INSERT INTO verses (reference, passage, db_status) VALUES ('John 3:16', 'For God so loved the world', 'active')");
			old.setVersion(version);
			old.close();

			// Opening the adapter upgrades from the version set above; the old verse must then
			// count for the default account.
			VersesDbAdapter.getInstance();
			Account account = Account.getCurrent();
			assertEquals("version " + version, 1, account.getVerseCount());
			// Writing lastScoreSync and a sync item's score and reading them back checks that the
			// upgraded tables have these columns.
			account.lastScoreSync = 5;
			account.save(false);
			assertEquals(5, AccountDAO.getInstance().read(account.rowId).lastScoreSync);
			SyncItemDAO.getInstance().create(account.rowId, 1, 3);
			assertEquals(3, SyncQueue.getInstance().getScore(first(SyncQueue.getInstance().cursor())));
		}
	}

	/**
	 * Moves to the first row and returns the same cursor so it can be passed inline; the cursor is
	 * left open.
	 */
	private static Cursor first(Cursor cursor) {
		cursor.moveToFirst();
		return cursor;
	}

	@Test
	public void deleteMarksASyncedVerseAndRemovesAnUnsyncedOne() {
		Verse local = TestState.verse("John 3:16", "For God so loved the world", null);
		local.addLabel("Love");
		// Before the account has a username and cookie, markDeleted removes the verse and its
		// labels outright.
		assertTrue(VerseDAO.getInstance().markDeleted(local, true));
		assertNull(Verse.find(local.db_id));
		assertEquals(0, LabelDAO.getInstance().count("Love"));

		Account account = Account.getCurrent();
		account.username = "ann";
		account.cookie = "session=1";
		account.save(false);
		Verse synced = TestState.verse("Psalm 23:1", "The Lord is my shepherd", 0);
		synced.addLabel("Love");
		// With a username and cookie the verse stays, marked deleted with a modification time,
		// hidden from lists and counts, its labels gone and an entry queued for sync.
		assertTrue(VerseDAO.getInstance().markDeleted(synced, true));
		Verse marked = Verse.find(synced.db_id);
		assertNotNull(marked);
		assertEquals(Verse.STATUS_DELETED, marked.db_status);
		assertTrue(marked.db_modified > 0);
		assertEquals(0, LabelDAO.getInstance().count("Love"));
		assertEquals(none(), refs(VersesList.ALL));
		assertEquals(0, VerseDAO.getInstance().countAll());
		assertTrue(queued(account.rowId, synced.db_id));
	}

	// ---- helpers

	private static void due(String reference, String topic, int level, int dueOffset) {
		// Saved twice: TestState.verse stores the due verse, then topic and level are set and
		// saved again.
		Verse verse = TestState.verse(reference, reference + " passage", dueOffset);
		verse.topic = topic;
		verse.level = level;
		verse.save(true);
	}

	private static List<String> none() {
		return new ArrayList<>();
	}

	/**
	 * Checks the new, due and known lists together, each in its query order.
	 */
	private static void assertLists(List<String> fresh, List<String> due, List<String> known) {
		assertEquals(fresh, refs(VersesList.NEW));
		assertEquals(due, refs(VersesList.DUE));
		assertEquals(known, refs(VersesList.KNOWN));
	}

	private static List<String> refs(String tag) {
		return refs(VerseDAO.getInstance().query(tag));
	}

	private static List<String> refs(String tag, String label) {
		return refs(VerseDAO.getInstance().query(tag, label));
	}

	/**
	 * Reads the reference column of every row, then closes the cursor, so a cursor passed in
	 * cannot be used afterwards.
	 */
	private static List<String> refs(Cursor cursor) {
		List<String> refs = new ArrayList<>();
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
			refs.add(cursor.getString(cursor.getColumnIndexOrThrow("reference")));
		cursor.close();
		return refs;
	}

	private static boolean queued(long accountId, long verseId) {
		SyncQueue queue = SyncQueue.getInstance();
		Cursor cursor = queue.cursor();
		boolean found = false;
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
			found |= queue.getAccountId(cursor) == accountId && queue.getVerseId(cursor) == verseId;
		cursor.close();
		return found;
	}
}
