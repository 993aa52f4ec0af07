/*
 * Tests Account's storage and current-account handling. It covers getCurrent creating and caching
 * the default account, login reading the sign-in cookies that CookieManager holds for the sync
 * host, overwrite merging ContentValues, and setCurrent broadcasting changes. values flattens an
 * Account into ContentValues under column names, so a saved copy and a read copy can be compared
 * field by field.
 */
package org.valneren.remember_me.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.webkit.CookieManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.valneren.remember_me.App;
import org.valneren.remember_me.Broadcast;
import org.valneren.remember_me.R;
import org.valneren.remember_me.TestState;
import org.valneren.remember_me.db.AccountDAO;
import org.valneren.remember_me.db.DataCache;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * The host whose cookies login reads; cookies sets them there.
	 */
	private static final String SYNC_HOST = "https://sync.example";

	@Before
	public void setUp() {
		TestState.reset();
	}

	/**
	 * The first getCurrent creates and stores the default account; later ones, also after a
	 * restart, find it again.
	 */
	@Test
	public void getCurrentCreatesTheDefaultAccount() {
		Account current = Account.getCurrent();
		assertEquals(App.getRes().getString(R.string.default_account), current.description);
		// The new account's row id is stored under table_id.
		assertEquals(current.rowId, App.getPrefs().getLong("table_id", 0));
		assertSame(current, Account.getCurrent());
		// Clearing the cached account makes getCurrent find it again through table_id, as after a
		// restart, without creating a second one.
		DataCache.getInstance().setAccount(null);
		assertEquals(current.rowId, Account.getCurrent().rowId);
		assertEquals(1, Account.all().size());
	}

	/**
	 * login takes the username and session from the sync host's cookies, and the settings sent
	 * with them only while the account has never synced; a new session restarts the sync.
	 */
	@Test
	public void loginReadsTheSignInCookies() {
		Account account = Account.getCurrent();
		account.username = "kept";
		// With no cookies set, login leaves the existing username untouched.
		account.login();
		assertEquals("kept", account.username);

		// The name cookie is quoted and holds an escaped character, which login decodes, as the
		// next assertion shows.
		cookies("session=abc", "name=\"J\\\\u00f6rg Smith\"", "locale=de_DE", "review_frequency=2.5",
				"review_limit=60", "goal=30");
		account.login();
		assertEquals("Jörg Smith", account.username);
		assertEquals("session=abc", account.cookie);
		assertTrue(account.isLoggedIn());
		assertEquals("de_DE", account.getStrLocale());
		assertEquals(2.5f, account.reviewFrequency, 0);
		assertEquals(60, account.reviewLimit);
		assertEquals(30, account.dailyGoal);
		// login clears the host's cookies, so each later cookies call starts from only what it
		// sets.
		assertNull(CookieManager.getInstance().getCookie(SYNC_HOST));

		// Synced since: the same session keeps the sync state and the account's own settings
		account.lastSync = 5;
		cookies("session=abc", "name=Jörg", "goal=99");
		account.login();
		assertEquals(5, account.lastSync);
		assertEquals(30, account.dailyGoal);
		// A different session resets lastSync to 0 so the sync starts over.
		cookies("session=xyz", "name=Jörg");
		account.login();
		assertEquals(0, account.lastSync);
		assertEquals("session=xyz", account.cookie);

		// A session without a name is no login
		cookies("session=def");
		// A session cookie without a name clears username and cookie and leaves the account logged
		// out.
		account.login();
		assertNull(account.username);
		assertNull(account.cookie);
		assertFalse(account.isLoggedIn());
	}

	/**
	 * overwrite takes only the values given (and not null); every field survives a save and read.
	 */
	@Test
	public void overwrite() {
		// Every field gets a value besides its default, so the save-and-read round trip checks
		// each column.
		Account account = new Account(0, "Home", "en_GB", "anna", null, "Psalms", 7, 8, 40);
		account.reviewFrequency = 1.5f;
		account.reviewLimit = 90;
		account.cookie = "session=abc";
		account.save(false);
		Account read = AccountDAO.getInstance().read(account.rowId);
		assertEquals(values(account), values(read));

		// Only goal changes: the null description is skipped and the lang value leaves the locale
		// as it was.
		ContentValues partial = new ContentValues();
		partial.put("goal", 25);
		partial.putNull("descr");
		partial.put("lang", "x");
		read.overwrite(partial);
		ContentValues expected = values(account);
		expected.put("goal", 25);
		assertEquals(expected, values(read));
	}

	/**
	 * setCurrent stores the id and broadcasts only when the current account changes; an unknown id
	 * changes nothing.
	 */
	@Test
	public void setCurrentBroadcastsOnlyOnAChange() {
		Account first = Account.getCurrent();
		Account second = new Account(0, "Work", "en", null, null, "", 0, 0, 50);
		second.save(false);
		// A one-element array, so the anonymous receiver can count.
		final int[] broadcasts = { 0 };
		Broadcast.register(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts[0]++;
			}
		}, new IntentFilter(Broadcast.ACTION_CURRENT_ACCOUNT_CHANGED));

		// Making the already-current account current sends no broadcast.
		first.setCurrent();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, broadcasts[0]);
		Account.setCurrent(second.rowId);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, broadcasts[0]);
		assertEquals(second.rowId, Account.getCurrent().rowId);
		assertEquals(second.rowId, App.getPrefs().getLong("table_id", 0));
		// An id with no account changes neither the current account nor the broadcast count.
		Account.setCurrent(second.rowId + 100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, broadcasts[0]);
		assertEquals(second.rowId, Account.getCurrent().rowId);
	}

	private static void cookies(String... cookies) {
		// Each cookie is set with its own setCookie call.
		for (String cookie : cookies)
			CookieManager.getInstance().setCookie(SYNC_HOST, cookie);
	}

	private static ContentValues values(Account account) {
		ContentValues values = new ContentValues();
		values.put("descr", account.description);
		values.put("lang", account.getStrLocale());
		values.put("user", account.username);
		values.put("active_set", account.selectedLabel);
		values.put("last_sync", account.lastSync);
		values.put("last_score_sync", account.lastScoreSync);
		values.put("review_frequency", account.reviewFrequency);
		values.put("review_limit", account.reviewLimit);
		values.put("cookie", account.cookie);
		values.put("goal", account.dailyGoal);
		return values;
	}
}
