/*
 * Sends queued changes to the server on a worker thread, then stops itself. Each start spawns a
 * thread that walks the sync queue cursor. Entries with a verse id post that verse's fields, and
 * entries with a negative id post the account settings. An entry leaves the queue once sent, or
 * when its account is missing or logged out, or when its verse no longer exists. An IO failure
 * ends the pass and keeps the entry for next time; a non-OK reply ends it with an error
 * notification.
 */
package org.valneren.remember_me.sync;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.valneren.remember_me.db.LabelDAO;
import org.valneren.remember_me.db.VerseDAO;
import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.entities.Verse;
import org.valneren.remember_me.utils.Tools;

public class PostService extends NotifyingService {

	private static final String DEBUG_TAG = "rm.PostService";
	private VerseDAO sDbHelper;
	private Cursor mCursor;

	private class QueueWorker implements Runnable {

		@Override
		public void run() {
			post();
			stopSelf();
		}

	}

	/**
	 * Joins the pairs as a form body in keySet order, URL-encoding each key and value. A null
	 * value leaves the value empty, so level 3 and device abc become level=3&device=abc.
	 */
	private String getQuery(ContentValues values) throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;

		for (String key : values.keySet()) {
			if (first)
				first = false;
			else
				result.append("&");

			result.append(URLEncoder.encode(key, "UTF-8"));
			result.append("=");
			if (values.get(key) != null) {
				result.append(URLEncoder.encode(values.getAsString(key), "UTF-8"));
			}
		}
		return result.toString();
	}

    /**
     * Posts elements of SyncQueue
     */
	private synchronized void post() {
		// Synchronized so that two workers started close together do not walk and remove the same
		// rows at once. The pending error notice is cleared before each pass.
		SyncQueue queue = SyncQueue.getInstance();
		notificationMgr.cancel(ERROR_ID);
		mCursor = queue.cursor();
		long verseId;
		int score;
		boolean success = true;
		Account account = null;
		Verse verse;
		try {
			if (mCursor.moveToFirst()) {
				do {
					verseId = queue.getVerseId(mCursor);
					long accountId = queue.getAccountId(mCursor);
					score = queue.getScore(mCursor);
					account = Account.find(accountId);
					if (account != null) {
						if (verseId >= 0) {
							verse = sDbHelper.read(accountId, verseId);
							if (verse == null) {
								queue.remove(accountId, verseId); // User may have deleted this verse, so don't send it. Toss it.
								continue;
							}
						} else {
							verse = null;
						}
						if (account.isLoggedIn()) {
							success = post(account, verse, score);
							// Inside a do-while, continue jumps to the loop condition. After a
							// removal the loop moves on to the next row; after a failed post,
							// success is false and the pass ends with the entry still queued.
							if (!success) {
								continue; // Stay in the queue for next time around
							}
						}
					}
					queue.remove(accountId, verseId);
				} while (mCursor.moveToNext() && success);
			}
		} catch (RuntimeException e) {
			Log.v(DEBUG_TAG, e.toString());
			// A server or runtime failure ends the pass and leaves the current entry queued. The
			// notice names the account's user.
			if (account != null) {
				displayErrorMessage(account.username, account.password);
			}
		} finally {
			mCursor.close();
			mCursor = null;
		}
	}

	@Override
	public void allVersionsStart(final Intent intent, final int startId) {
		Thread thr = new Thread(null, new QueueWorker(), "PostService");
		thr.start();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sDbHelper = VerseDAO.getInstance();
	}

	/**
	 * Posts a verse, or the account settings if verse is null
	 */
	private boolean post(Account account, Verse verse, int score) {
		ContentValues params = new ContentValues();
		if (verse != null) {
			params.put("reference", verse.reference);
			params.put("source", verse.source);
			params.put("topic", verse.topic);
			params.put("passage", verse.passage);
			params.put("review", Tools.formatSQL(verse.review));
			params.put("level", Integer.toString(verse.level));
			params.put("due", Tools.formatSQL(verse.due));
			params.put("committed", Tools.formatSQL(verse.committed));
			params.put("db_modified",
					Long.toString(verse.db_modified));
			params.put("db_status", verse.db_status);
			params.put("sets", LabelDAO.getInstance().readAsString(account.rowId, verse.db_id));
			// The score is sent only when positive; verses queued by addVerse carry 0.
			if (score > 0) {
				params.put("score", score + "");
			}
		} else {
			params.put("lang", account.getStrLocale());
			params.put("review_frequency", Float.toString(account.reviewFrequency));
			params.put("review_limit", Integer.toString(account.reviewLimit));
			params.put("goal", Integer.toString(account.dailyGoal));
			params.put("db_modified", Long.toString(account.db_modified));
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String device = prefs.getString("device_id", "anonymous");
		params.put("device", device);

		try {
			OutputStream outputStream;
			URL url = new URL("https://server.example/synchronize");
			HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.addRequestProperty("Cookie", account.cookie);
			urlConnection.setDoOutput(true);
			outputStream = urlConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
			writer.write(getQuery(params));
			writer.flush();
			writer.close();
			outputStream.close();

			int responseCode = urlConnection.getResponseCode();
			Log.v(DEBUG_TAG, params.getAsString("reference") + " Response: " + responseCode);
			// Any status other than 200 is raised as a RuntimeException, which skips the IO
			// handler below and reaches the error notice in the queue pass.
			if (responseCode != HttpsURLConnection.HTTP_OK) {
				throw new RuntimeException("Server Error: " + responseCode);
			}

			// A verse marked deleted is removed locally only after the server has accepted it.
			if (verse != null && verse.db_status.equals("deleted")) {
				sDbHelper.removeFromDatabase(account.rowId, verse.db_id);
			}
			return true;
		} catch (IOException e) {
			Log.v(DEBUG_TAG, e.toString());
			return false;
		}
	}

}
