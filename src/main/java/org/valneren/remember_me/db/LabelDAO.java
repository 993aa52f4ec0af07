package org.valneren.remember_me.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.valneren.remember_me.App;
import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.main.VersesList;
import org.valneren.remember_me.sync.SyncQueue;

public class LabelDAO {

	private DataCache mCache;

	private static LabelDAO sInstance;

	private static final String DEBUG_TAG = "rm.LabelDAO";

	private LabelDAO() {
		mCache = DataCache.getInstance();
	}

	public static LabelDAO getInstance() {
		if (sInstance == null) {
			sInstance = new LabelDAO();
		}
		return sInstance;
	}

	protected static String tableName() {
		return tableName(Account.getCurrent());
	}

	/**
	 * Sets the labels for the given verse
	 *
	 * @param accountId
	 *            the verse's account
	 * @param verseId
	 *            the verse
	 * @param labels
	 *            the labels to be set, semicolon delimited
	 */
	public void add(long accountId, long verseId, String labels) {
		// Existing labels are cleared first, so the string replaces the verse's labels rather than
		// adding to them. An empty or all-blank string leaves the verse with no labels.
		removeAll(accountId, verseId);
		// Entries are trimmed and blanks skipped, so "a; ;b;" yields the labels "a" and "b".
		for (String label : labels.split(";")) {
			if (label.trim().length() > 0) {
				// No sync is queued per label; the rows go to the verse's account's table, the
				// one removeAll cleared, and a label repeated in the string is added once.
				ContentValues args = new ContentValues();
				args.put("verse_id", verseId);
				args.put("setname", label.trim());
				VersesDbAdapter.getInstance().getDb().insertWithOnConflict(tableName(accountId),
						null, args, SQLiteDatabase.CONFLICT_IGNORE);
			}
		}
	}

	/**
	 * Counts the number of verses with the given label in the current account.
	 *
	 * @return the number of verses
	 */
	public int count(String label) {
		SQLiteDatabase db = VersesDbAdapter.getInstance().getDb();
		// Every row with the label counts once, so the result is the number of (verse, label) rows
		// in the current account.
		Cursor cursor = db.rawQuery(" SELECT verse_id FROM " + tableName()
				+ " WHERE setname = ? ", new String[] { label });
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	public boolean hasLabel(long verseId, String label) {
		SQLiteDatabase db = VersesDbAdapter.getInstance().getDb();
		Cursor cursor = db.rawQuery(" SELECT  verse_id FROM " + tableName()
				+ " WHERE verse_id = ? AND setname = ?  LIMIT 1", new String[] {
				"" + verseId, label });
		int count = cursor.getCount();
		cursor.close();
		return (count > 0);
	}

	/**
	 * Returns whether the account's selected label is empty
	 * 
	 * @return whether the account's selected label is empty
	 */
	public boolean labelIsEmpty() {
		SQLiteDatabase db = VersesDbAdapter.getInstance().getDb();
		Cursor cursor = db.rawQuery(" SELECT  verse_id FROM " + tableName()
				+ " WHERE setname = ?  LIMIT 1",
				new String[] { Account.getCurrent().selectedLabel });
		int count = cursor.getCount();
		cursor.close();
		return count == 0;
	}

	/**
	 * Returns a list of all labels being used with all the account's active
	 * verses.
	 * 
	 * @return collections being used with all the account's active verses, a
	 *         list
	 */
	public List<String> readAllOfAccount(Account account) {
		List<String> list = new ArrayList<String>();

		SQLiteDatabase db = VersesDbAdapter.getInstance().getDb();
		// Only labels attached to verses whose db_status is "active" are listed; DISTINCT keeps
		// each label once, sorted by name.
		Cursor cursor = db.rawQuery(" SELECT DISTINCT setname FROM "
				+ tableName(account) + " INNER JOIN "
				+ AccountDAO.tableName(account) + " ON "
				+ tableName(account) + ".verse_id = "
				+ AccountDAO.tableName(account) + "._id"
				+ " WHERE db_status = \"active\" ORDER BY setname", null);
		// On an empty result moveToFirst fails and isAfterLast is already true, so the loop is
		// skipped and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			list.add(cursor.getString(cursor.getColumnIndexOrThrow("setname")));
			cursor.moveToNext();
		}
		cursor.close();

		return list;
	}

	/**
	 * Returns a list of the labels for that verse. Only works if the verse is
	 * in the current account.
	 *
	 * @param verseId the verse
	 * @return the list of labels, a list
	 */
	public List<String> readAllOfVerse(long verseId) {
		return readAllOfVerse(Account.getCurrent().rowId, verseId);
	}

	/**
	 * Returns the labels of the given verse as a single string.
	 *
	 * @param accountId
	 *            the verse's account
	 * @param verseId
	 *            the verse whose labels are read
	 * @return the labels, semicolon delimited
	 */
	public String readAsString(long accountId, long verseId) {
		// Each label is followed by "; ", so two labels give "a; b; " and no labels give an empty
		// string. A database error is logged and whatever was built so far is returned.
		String labels = "";
		try {
			for (String label : readAllOfVerse(accountId, verseId)) {
				labels += label + "; ";
			}
		} catch (SQLiteException e) {
			Log.v(DEBUG_TAG, e.toString());
		}
		return labels;
	}

	public void remove(long verseId, String label) {
		remove(Account.getCurrent().rowId, verseId, label);
	}

	/**
	 * Deletes all labels for the given verse.
	 *
	 * @param accountId
	 *            the verse's account
	 * @param verseId
	 *            the verse to be labeled
	 */
	public void removeAll(long accountId, long verseId) {
		// The verse id is a long joined into the clause, so it cannot carry quotes. The delete
		// queues no sync.
		VersesDbAdapter.getInstance()
				.getDb()
				.delete(LabelDAO.tableName(accountId),
						"verse_id = " + verseId, null);
	}

	protected static String tableName(Account account) {
		return tableName(account.rowId);
	}

	/**
	 * Returns a list of labels used with that verse.
	 *
	 * @param accountId
	 *            the verse's account
	 * @param verseId
	 *            the verse
	 * @return the list of labels, a list
	 */
	public List<String> readAllOfVerse(long accountId, long verseId) {
		SQLiteDatabase db = VersesDbAdapter.getInstance().getDb();
		List<String> list = new ArrayList<String>();

		// Negative ids are treated as "no verse" and return an empty list without querying.
		if (verseId >= 0) {
			Cursor cursor = db
					.rawQuery(" SELECT DISTINCT setname FROM "
							+ tableName(accountId)
							+ " WHERE verse_id = ? ORDER BY setname",
							new String[] { "" + verseId });
			if (cursor.moveToFirst()) {
				do {
					list.add(cursor.getString(cursor
							.getColumnIndexOrThrow("setname")));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return list;
	}

	/**
	 * Adds a label to a verse in the current account
	 *
	 * @param verseId
	 *            the verse to be labeled
	 * @param label
	 *            the label to add
	 * @param doSync
	 *            whether to queue the verse for synchronization
	 */
	public void add(long verseId, String label, boolean doSync) {
		SQLiteDatabase db = VersesDbAdapter.getInstance().getDb();
		if (label.trim().length() > 0) {
			ContentValues args = new ContentValues();
			args.put("verse_id", verseId);
			args.put("setname", label.trim());
			try {
				// CONFLICT_FAIL raises SQLiteConstraintException when the row breaks a table
				// constraint. The exception is swallowed, so adding a label the verse already has
				// does nothing, and the timestamp and sync steps are skipped too.
				db.insertWithOnConflict(tableName(), null, args,
						SQLiteDatabase.CONFLICT_FAIL);
				if (doSync) {
					// The verse timestamp is refreshed before queueing so that the sync sends the
					// changed verse.
					VerseDAO.getInstance().newTimestamp(verseId);
					SyncQueue.getInstance().addVerse(Account.getCurrent().rowId, verseId);
					// Autosync defaults to on when the preference was never set.
					if (App.getPrefs().getBoolean("autosync_pref", true)) {
						SyncQueue.getInstance().startPost();
					}
				}
			} catch (SQLiteConstraintException e) {
				// do nothing
			}
		}
	}

	/**
	 * Removes the label from the verses.
	 * 
	 * @param versesList
	 *            The verses to remove the label from
	 * @param label
	 *            The label to remove
	 */
	public void remove(VersesList versesList, String label) {
		// The list's own cursor is moved and left open; the caller still owns it and its position
		// changes.
		Cursor cursor = versesList.cursor;
		long accountId = Account.getCurrent().rowId;
		if (cursor.moveToFirst()) {
			do {
				remove(accountId,
						cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
						label);
			} while (cursor.moveToNext());
		}
	}

	/**
	 * Deletes a label for the given verse.
	 *
	 * @param accountId
	 *            the verse's account
	 * @param verseId
	 *            the verse to be labeled
	 * @param label
	 *            the label to remove
	 */
	public void remove(long accountId, long verseId, String label) {
		VersesDbAdapter
				.getInstance()
				.getDb()
				.delete(tableName(accountId), "verse_id = ? AND setname = ?",
						new String[] { "" + verseId, label });
		// Timestamp and sync run even when the delete matched no row.
		VerseDAO.getInstance().newTimestamp(verseId);
		SyncQueue.getInstance().addVerse(accountId, verseId);
		if (App.getPrefs().getBoolean("autosync_pref", true)) {
			SyncQueue.getInstance().startPost();
		}
	}

	/**
	 * Returns a list of all labels being used with the current account's
	 * active verses.
	 *
	 * @return collections being used with this account, a list
	 */
	public List<String> readAllOfAccount() {
		return readAllOfAccount(Account.getCurrent());
	}

	protected static String tableName(long accountRowId) {
		// Called only for its side effect, the singleton gets created before the table name is
		// built.
		AccountDAO.getInstance();
		return AccountDAO.tableName(accountRowId) + "_sets";
	}

}
