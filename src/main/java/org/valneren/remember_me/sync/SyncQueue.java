/*
 * Wraps the sync-items table as a lazily created singleton. Callers add verse or account entries
 * for logged-in accounts. PostService reads the entries through the cursor and column helpers and
 * removes each one once handled, and the start methods launch the foreground services.
 */
package org.valneren.remember_me.sync;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.core.content.ContextCompat;

import org.valneren.remember_me.App;
import org.valneren.remember_me.db.SyncItemDAO;
import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.utils.Tools;

/**
 * Interface to Sync Queue table
 *
 */
public class SyncQueue {

	private static final String DEBUG_TAG = "rm.SyncQueue";
	private static String SYNC_TABLE = "sync_items";

	private static SyncQueue sInstance;
	private SyncItemDAO mDao; 

	private SyncQueue() {
		mDao = SyncItemDAO.getInstance();
	}

	public static SyncQueue getInstance() {
		if (sInstance == null) {
			sInstance = new SyncQueue();
		}
		return sInstance;
	}

	public void add(long accountId, long verseId, int score) {
		Account account = Account.find(accountId);
		// Entries for an account that is not logged in are dropped, so nothing is queued for it.
		if (account.isLoggedIn()) {
			mDao.create(accountId, verseId, score);
		}
	}

	public void addAccount(long accountId) {
		// A verse id of -1 marks an account-settings entry; PostService posts settings for any
		// negative id.
		add(accountId, -1, 0);
	}

	public void addVerse(long accountId, long verseId) {
		add(accountId, verseId, 0);
	}

	public Cursor cursor() {
		return mDao.query();
	}

	public long getVerseId(Cursor cursor) {
		return cursor.getLong(cursor.getColumnIndexOrThrow("verse_id"));
	}

	public long getAccountId(Cursor cursor) {
		return cursor.getLong(cursor.getColumnIndexOrThrow("table_id"));
	}

	public int getScore(Cursor cursor) {
		return cursor.getInt(cursor.getColumnIndexOrThrow("score"));
	}

	public boolean isEmpty() {
		return mDao.isEmpty();
	}

	public boolean remove(long accountId, long verseId) {
		return mDao.delete(accountId, verseId);
	}

	public boolean remove(long itemId) {
		return mDao.delete(itemId);
	}

	public int size() {
		return mDao.count();
	}

	public void startPost() {
		// The post service starts only when something is queued and Tools reports a connection.
		if (!isEmpty() && Tools.connected()) {
			Intent intent = new Intent(App.getCtx(), PostService.class);
			ContextCompat.startForegroundService(App.getCtx(), intent);
		}		
	}

	/**
	 * Calls the Sync Service on the supplied account
	 */
	public void startSync(Context ctx, long accountId, boolean failSilently) {
		// Passes the account id as table_id and the flag as fail_silently. Unlike startPost, this
		// method does not check the queue or connectivity first.
		Intent intent = new Intent(ctx, SyncService.class);
		intent.putExtra("table_id", accountId);
		intent.putExtra("fail_silently", failSilently);
		ContextCompat.startForegroundService(ctx, intent);
	}

}
