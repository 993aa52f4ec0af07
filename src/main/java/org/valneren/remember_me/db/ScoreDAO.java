/*
 * Stores daily scores for each account in that account's "_scores" table. create adds a row and
 * then prunes old days, keeping those that readHigh ranks among the best seven. readAll, readDay
 * and readHigh each read the table in a different shape. readTotal and readLevel share the
 * DataCache: readTotal computes word-count totals from known verses and stores them there, and
 * readLevel returns the list held in the cache.
 */
package org.valneren.remember_me.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.main.VersesList;
import org.valneren.remember_me.utils.Tools;
import org.json.JSONArray;

public class ScoreDAO {

	private DataCache mCache;

	private static ScoreDAO sInstance;


	private static final String DEBUG_TAG = "rm.ScoreDAO";

	private ScoreDAO() {
		mCache = DataCache.getInstance();
	}

	/**
	 * Builds a quoted SQL list from the day column of readHigh (index 2), for example "('d1',
	 * 'd2')". It then deletes every row whose day is outside that list and before the date from
	 * Tools.getDate(-8). Returns the number of rows deleted.
	 */
	private int deleteObsolete() {
		SQLiteDatabase db = VersesDbAdapter.getInstance().getDb();
		String[][] highArr = readHigh();
		String keptDays = "(";
		for (int i = 0; i < highArr.length; i++) {
			keptDays += "'" + highArr[i][2] + "'";
			if (i < highArr.length - 1) {
				keptDays += ", ";
			}
		}
		keptDays += ")";
		return db.delete(tableName(), "day NOT IN " + keptDays + " AND day<?", new String[] { Tools.formatSQL(Tools.getDate(-8)) });
	}

	public static ScoreDAO getInstance() {
		if (sInstance == null) {
			sInstance = new ScoreDAO();
		}
		return sInstance;
	}

	protected static String tableName() {
		return tableName(Account.getCurrent());
	}

	public void create(long accountId, String day, String refsrc, int score, long time) {
		SQLiteDatabase db = VersesDbAdapter.getInstance().getDb();
		ContentValues args = new ContentValues();
		args.put("day", day);
		args.put("refsrc", refsrc);
		args.put("score", score);
		args.put("db_modified", time);

		// Checks only whether the day and refsrc pair already exists. If it does, the stored row
		// keeps its old score and the new one is dropped.
		Cursor cursor = db.query(tableName(accountId), new String[] { "day" },
				"day=? AND refsrc=?", new String[] { day, refsrc }, "day", null, null, "1");
		if (!cursor.moveToFirst()) {
			db.insert(tableName(accountId), null, args);
		}
		cursor.close();
		// Pruning runs against the current account's table, which may not be the accountId table
		// written above.
		deleteObsolete();
	}

	public JSONArray readAll(Account account, long sinceMs) {
		SQLiteDatabase db = VersesDbAdapter.getInstance().getDb();
		// Returns only rows modified after sinceMs, oldest first. Each row becomes a JSON array of
		// [day, refsrc, score, db_modified].
		Cursor cursor = db.query(tableName(account), new String[] { "day", "refsrc", "score", "db_modified" }, "db_modified > " + sinceMs, null, null, null, "db_modified ASC", null);
		JSONArray json = new JSONArray();
		if (cursor.moveToFirst()) {
			do {
				JSONArray post = new JSONArray();
				post.put(cursor.getString(cursor.getColumnIndexOrThrow("day")));
				post.put(cursor.getString(cursor.getColumnIndexOrThrow("refsrc")));
				post.put(cursor.getInt(cursor.getColumnIndexOrThrow("score")));
				post.put(cursor.getLong(cursor.getColumnIndexOrThrow("db_modified")));
				json.put(post);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return json;
	}

	protected static String tableName(Account account) {
		AccountDAO.getInstance();
		return AccountDAO.tableName(account) + "_scores";
	}

	protected static String tableName(long rowId) {
		AccountDAO.getInstance();
		return AccountDAO.tableName(rowId) + "_scores";
	}

	public int readDay(Account account, String day) {
		SQLiteDatabase db = VersesDbAdapter.getInstance().getDb();
		// Sums the scores of every refsrc recorded on that day.
		Cursor cursor = db.query(tableName(account), new String[]{ "SUM(score) AS dayscore" }, "day=?", new String[] {day}, null, null, null);
		int score = 0;
		if (cursor.moveToFirst()) {
			score = cursor.getInt(cursor.getColumnIndexOrThrow("dayscore"));
		}
		cursor.close();
		return score;
	}

	public String[][] readHigh() {
		SQLiteDatabase db = VersesDbAdapter.getInstance().getDb();

		// Groups the current account's rows by day and orders the day sums from highest to lowest,
		// keeping at most seven.
		Cursor cursor = db.query(tableName(), new String[] { "day", "SUM(score) AS dayscore" }, null, null, "day", null, "dayscore DESC", "7");
		String[][] values = new String[0][0];
		if (cursor.moveToFirst()) {
			values = new String[cursor.getCount()][3];
			// Rank starts at 1, so each entry is {rank, sum, day}, for example {"1", "30", day}
			// for the best day. An empty table yields a zero-length array.
			int count = 1;
			do {
				values[count - 1] = (new String[]{count + "", cursor.getString(cursor.getColumnIndexOrThrow("dayscore")), cursor.getString(cursor.getColumnIndexOrThrow("day"))});
				count++;
			} while (cursor.moveToNext());
		}
		cursor.close();
		return values;
	}


	public List<Integer> readLevel() {
		return mCache.getLevelScores();
	}

	public int readTotal() {
		DataCache.Adder total = mCache.getTotalScore();
		if (total != null) {
			return total.getSum();
		}

		// A new adder and per-level list are put into the cache before the query fills them. Later
		// calls then return the cached sum without querying again.
		total = new DataCache.Adder();
		List<Integer> totalScorePerLevel = new ArrayList<Integer>();
		synchronized (mCache) {
			mCache.setTotalScore(total);
			mCache.setLevelScores(totalScorePerLevel);
		}

		Cursor cursor = VerseDAO.getInstance().query(Account.getCurrent().rowId, VersesList.KNOWN, "", "passage, level", false);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					// Column 0 is the passage and column 1 is the level, matching the "passage,
					// level" field string. A verse's score is its word count in the account's
					// locale.
					int score = Tools.wordCount(Account.getCurrent().getStrLocale(),cursor.getString(0));
					int level = cursor.getInt(1);
					total.add(score);

					// Pads the list with zeros until the level is a valid index. For example,
					// level 3 on an empty list adds four zeros, and the score then goes to index
					// 3.
					while(totalScorePerLevel.size() <= level) {
						totalScorePerLevel.add(0);
					}
					totalScorePerLevel.set(level, totalScorePerLevel.get(level) + score);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return total.getSum();
	}

}
