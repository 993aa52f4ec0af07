/*
 * Checks SyncQueue using the helpers and session of SyncTest. Before login the queue ignores
 * additions. Afterwards it keeps one item per verse plus an account item. PostService either posts
 * each item to the StubServer rule or drops it once its verse or its login is gone. Each test
 * resets state and takes the queue singleton.
 */
package org.valneren.remember_me.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.valneren.remember_me.sync.SyncTest.SESSION;
import static org.valneren.remember_me.sync.SyncTest.edit;
import static org.valneren.remember_me.sync.SyncTest.login;
import static org.valneren.remember_me.sync.SyncTest.run;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.valneren.remember_me.TestState;
import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.host.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SyncQueueTest {

	@Rule
	public StubServer server = new StubServer();

	private Account mAccount;
	private SyncQueue mQueue;

	@Before
	public void setUp() {
		TestState.reset();
		mAccount = Account.getCurrent();
		mQueue = SyncQueue.getInstance();
	}

	@Test
	public void onlyLoggedInAccountsQueueAndTheAccountItemPostsTheSettings() throws Exception {
		mQueue.addVerse(mAccount.rowId, 5);
		mQueue.addAccount(mAccount.rowId);
		// The account is not logged in yet, so neither call leaves an item.
		assertTrue(mQueue.isEmpty());

		login(mAccount);
		mQueue.addVerse(mAccount.rowId, 5);
		mQueue.addVerse(mAccount.rowId, 5);
		mQueue.addAccount(mAccount.rowId);
		// The duplicate verse 5 is stored once, and the account item appears with verse id -1.
		assertEquals(Arrays.asList(5L, -1L), verseIds());
		// remove reports true only when an item was there.
		assertTrue(mQueue.remove(mAccount.rowId, 5));
		assertFalse(mQueue.remove(mAccount.rowId, 5));
		assertEquals(Arrays.asList(-1L), verseIds());

		mAccount.reviewLimit = 42;
		mAccount.dailyGoal = 7;
		mAccount.save(true);
		run(PostService.class);
		Map<String, String> values = StubServer.account(SESSION);
		assertEquals("42", values.get("review_limit"));
		assertEquals("7", values.get("goal"));
		assertEquals(mAccount.getStrLocale(), values.get("lang"));
		// The posted settings are the account's current values, with db_modified as a decimal
		// string, and a successful post empties the queue.
		assertEquals(Long.toString(mAccount.db_modified), values.get("db_modified"));
		assertTrue(mQueue.isEmpty());
	}

	@Test
	public void itemsOfGoneVersesAndLoggedOutAccountsAreDroppedUnsent() throws Exception {
		login(mAccount);
		mQueue.addVerse(mAccount.rowId, 999);
		edit("John 3:16", "", "For God so loved the world");
		// The cookie is cleared on the account object only, without a save, before the post runs.
		mAccount.cookie = null;
		run(PostService.class);

		assertTrue(mQueue.isEmpty());
		assertTrue(StubServer.requests().isEmpty());
	}

	private List<Long> verseIds() {
		List<Long> ids = new ArrayList<>();
		// Every row must belong to the test account, and the cursor is closed before returning.
		Cursor cursor = mQueue.cursor();
		while (cursor.moveToNext()) {
			assertEquals(mAccount.rowId, mQueue.getAccountId(cursor));
			ids.add(mQueue.getVerseId(cursor));
		}
		cursor.close();
		return ids;
	}
}
