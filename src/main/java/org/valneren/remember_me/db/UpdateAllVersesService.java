/*
 * Starts one worker thread that reads every verse of an account and writes it back with
 * update(verse, false). While the worker runs, mRunning makes new starts ignored. The account
 * comes from the "account_id" extra, or the current account when the id is 0. Once finished,
 * whether the work succeeded or failed, the service stops itself and broadcasts that verse data
 * changed.
 */
package org.valneren.remember_me.db;

import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import org.valneren.remember_me.Broadcast;
import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.entities.Verse;
import org.valneren.remember_me.main.VersesList;
import org.valneren.remember_me.sync.NotifyingService;

/**
 * This service regenerates text for all verses
 *
 */
public class UpdateAllVersesService extends NotifyingService {

	private long mAccountId;


	private static final String DEBUG_TAG = "rm.UpdateAllService";

	boolean mRunning;

	@Override
	public void allVersionsStart(Intent intent, int startId) {
		// A null intent, or one that arrives while the worker runs, starts nothing.
		if (intent != null && !mRunning) {
			mRunning = true;
			if (intent.hasExtra("account_id")) {
				mAccountId = intent.getLongExtra("account_id", 0);
			}
			if (0 == mAccountId) {
				mAccountId = Account.getCurrent().rowId;
			}
			Thread thr = new Thread(null, new ServiceWorker(), "UpdateService");
			thr.start();
		}
	}


	/**
	 * Rewrites every verse of the account on a background thread.
	 */
	private class ServiceWorker implements Runnable {

		private void update() {
			VerseDAO dao = VerseDAO.getInstance();
			Cursor cursor = dao.query(mAccountId, VersesList.ALL, dao.getFieldString(VerseDAO.ALL_FIELDS));
			long verseId;
			Verse verse;
			if (cursor.moveToFirst()) {
				do {
					// Each verse is read again in full by its id instead of from the cursor row,
					// and a null result is skipped.
					verseId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
					verse = dao.read(mAccountId, verseId);
					if (verse != null) {
						dao.update(verse, false);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}


		@Override
		public void run() {
			// Exceptions are only logged. The finally block still clears the flag, stops the
			// service and sends the broadcast, so a failed run can be started again.
			try {
				long start = System.currentTimeMillis();
				update();
				long time = System.currentTimeMillis() - start;
				Log.v(DEBUG_TAG, "UpdateService ran for " + time + "ms.");
			} catch (Exception e) {
				Log.v(DEBUG_TAG, e.toString());
			} finally {
				mRunning = false;

				// Done with our work...  stop the service!
				UpdateAllVersesService.this.stopSelf();
				Broadcast.send(Broadcast.ACTION_DATA_VERSES_CHANGED);
			}
		}// /Run

	}//class ServiceWorker
}//class UpdateAllVersesService
