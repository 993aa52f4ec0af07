/*
 * Keeps pending sync entries in one shared table, each tied to a table id and a verse id, with an
 * int type stored in the score column. Callers add entries with create, check the queue with count
 * or isEmpty, and read it through query. They remove entries one at a time or by table id, and
 * both deletes report whether any row went. Only count and isEmpty are synchronized on the
 * instance.
 */
package org.valneren.remember_me.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SyncItemDAO {

	private static SyncItemDAO sInstance;

	protected static String SYNC_TABLE = "sync_items";

	private static final String DEBUG_TAG = "rm.SyncItemDAO";


	private SyncItemDAO() {
	}

	public static SyncItemDAO getInstance() {
		if (sInstance == null) {
			sInstance = new SyncItemDAO();
		}
		return sInstance;
	}

	public synchronized int count() {
		SQLiteDatabase db = VersesDbAdapter.getInstance().getDb();
		Cursor cursor = db.rawQuery(" SELECT COUNT(*) FROM " + SYNC_TABLE, null);
		int length = 0;
		if (cursor.moveToFirst()) {
			length = cursor.getInt(0);
		}
		cursor.close();
		return length;
	}

	public void create(long tableId, long verseId, int type) {
		SQLiteDatabase db = VersesDbAdapter.getInstance().getDb();

		ContentValues args = new ContentValues();
		args.put("verse_id", verseId);
		args.put("table_id", tableId);
		args.put("score", type);

		// If the row breaks a unique constraint of the table, the old row is replaced, so the
		// latest type wins.
		db.insertWithOnConflict(SYNC_TABLE, null, args, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public boolean delete(long tableId, long verseId) {
		SQLiteDatabase db = VersesDbAdapter.getInstance().getDb();

		return db.delete(SYNC_TABLE, "table_id = ? AND verse_id = ?", new String[] { "" + tableId, "" + verseId }) > 0;
	}

	public synchronized boolean isEmpty() {
		SQLiteDatabase db = VersesDbAdapter.getInstance().getDb();
		// Reads at most one row, which is enough to tell whether the table is empty without
		// counting.
		Cursor cursor = db.rawQuery(" SELECT * FROM " + SYNC_TABLE + " LIMIT 1", null);
		boolean empty = !cursor.moveToFirst();
		cursor.close();
		return empty;
	}

	public Cursor query() {
		// The caller owns the returned cursor and must close it.
		return VersesDbAdapter.getInstance().getDb().rawQuery(" SELECT * FROM " + SYNC_TABLE, null);
	}

	public boolean delete(long tableId) {
		// Removes every entry for that table id, whatever its verse.
		return VersesDbAdapter.getInstance().getDb().delete(SYNC_TABLE, "table_id = ? ", new String[] { "" + tableId }) > 0;
	}

}
