/*
 * Runs a due-date update on a background task while a progress bar shows a wait message. The
 * constructor chosen decides the work: the public one sets an offset, and the package one sets a
 * base and a limit. Each changed verse gets a fresh db_modified time and is saved through
 * VerseDAO.update with true.
 */
package org.valneren.remember_me.db;

import android.app.Activity;
import android.database.Cursor;

import org.valneren.remember_me.R;
import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.entities.Verse;
import org.valneren.remember_me.main.VersesList;
import org.valneren.remember_me.view.ProgressAsyncTask;

/**
 * Updates verse due dates: either postpones those of the current collection
 * by an offset, or recalculates those of all collections.
 */
public class UpdateAllDueDatesTask extends ProgressAsyncTask<Void, Void, Void> {

	private VerseDAO mDAO = VerseDAO.getInstance();

	/**
	 * A zero offset and a zero base both mean "not set" and are used to pick the work in
	 * doInBackground.
	 */
	private int mOffset;
	private double mBase;
	private int mLimit;

	private UpdateAllDueDatesTask(Activity activity) {
		super(activity);
	}

	public UpdateAllDueDatesTask(Activity activity, int offset) {
		this(activity);
		mOffset = offset;
	}

	UpdateAllDueDatesTask(Activity activity, double base, int limit) {
		this(activity);
		mBase = base;
		mLimit = limit;
	}

	private void postponeCurrentCollection() {
		long accountId = Account.getCurrent().rowId;
		Cursor cursor = mDAO.query(accountId, VersesList.ALL, mDAO.getFieldString(VerseDAO.ALL_FIELDS));
		Verse verse;
		if (cursor.moveToFirst()) {
			do {
				verse = mDAO.read(accountId, cursor);
				// Verses with no due date are left out of the postponement.
				if (verse.due != null) {
					verse.postponeDue(mOffset);					
					verse.db_modified = System.currentTimeMillis();
					mDAO.update(verse, true);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	private void updateAllCollections() {
		Cursor cursor;		
		Verse verse;
		for(Account account: Account.all()) {
			cursor = mDAO.query(account.rowId, VersesList.ALL, mDAO.getFieldString(VerseDAO.ALL_FIELDS));
			if (cursor.moveToFirst()) {
				do {
					verse = mDAO.read(account.rowId, cursor);
					// Only verses with a review value get a new due date. The others keep theirs.
					if (verse.review!= null) {
						verse.updateDue(false, mBase, mLimit);
						verse.db_modified = System.currentTimeMillis();
						mDAO.update(verse, true);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
	}

	@Override
	protected void onPreExecute() {
		showBar(true);
		setText(R.string.wait);
	}

	@Override
	protected Void doInBackground(Void... params) {
		// The offset is checked first, so a task built with base and limit has offset 0 and falls
		// to the second branch. A base of 0 or less does nothing.
		if (mOffset != 0) {
			postponeCurrentCollection();
		} else if (mBase > 0){
			updateAllCollections();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		hideBar();
	}

}
