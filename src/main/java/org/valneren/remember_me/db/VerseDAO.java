package org.valneren.remember_me.db;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

import org.valneren.remember_me.App;
import org.valneren.remember_me.R;
import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.entities.Label;
import org.valneren.remember_me.entities.Verse;
import org.valneren.remember_me.main.VersesList;
import org.valneren.remember_me.sync.SyncQueue;
import org.valneren.remember_me.utils.Tools;

@SuppressWarnings("TryFinallyCanBeTryWithResources")
public class VerseDAO {

    private static final String PASSAGE = "passage";
    private static final String REFERENCE = "reference";
    private static final String TOPIC = "topic";
    private static final String REVIEW = "review";
    private static final String DUE = "due";
    private static final String LEVEL = "level";
    private static final String ROW_ID = "_id";
    public static final String CODE = "bible_code";
    private static final String MODIFIED = "db_modified";
    private static final String STATUS = "db_status";
    private static final String COMMITTED = "committed";
    private static final String SOURCE = "source";

    public static final String[] ALL_FIELDS = new String[]{
            ROW_ID, REFERENCE, TOPIC, PASSAGE, REVIEW, DUE, LEVEL,
            MODIFIED, STATUS, COMMITTED, SOURCE};

    private static final String LIST_FIELDS = ROW_ID + ", " +
            LEVEL + ", " + REFERENCE + ", " +
            TOPIC + ", " + DUE + ", " + REVIEW + "," +
            SOURCE + ", " + CODE;
    private static final String DEBUG_TAG = "rm.VerseDAO";
    private static VerseDAO sInstance;
    public boolean mIsNew = true;

    private VerseDAO() {
    }

    /**
     * Builds the column map used for both insert and update. CODE is always derived from the
     * reference, so a changed reference also changes the value that most list orderings sort by.
     */
    private ContentValues getContentValues(Verse verse) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(TOPIC, verse.topic);
        initialValues.put(REFERENCE, verse.reference);
        initialValues.put(PASSAGE, verse.passage);
        initialValues.put(REVIEW, Tools.formatSQL(verse.review));
        initialValues.put(LEVEL, verse.level);
        initialValues.put(DUE, Tools.formatSQL(verse.due));
        initialValues.put(CODE, BookCodeGenerator.getInstance().code(verse.reference));
        initialValues.put(COMMITTED, Tools.formatSQL(verse.committed));
        initialValues.put(SOURCE, verse.source);
        initialValues.put(MODIFIED, Long.toString(verse.db_modified));
        initialValues.put(STATUS, verse.db_status);
        return initialValues;
    }

    /**
     * Lazily creates the single shared instance. mIsNew is true only until the second call, after
     * which it stays false for good.
     */
    public static VerseDAO getInstance() {
        if (sInstance == null) {
            sInstance = new VerseDAO();
        } else {
            sInstance.mIsNew = false;
        }
        return sInstance;
    }

    /**
     * Maps the stored order preference for a list to an SQL ORDER BY expression. An unknown list
     * or an unmatched code falls back to reference, then topic.
     */
    private String getOrderClause(String whichVerses) {
        SharedPreferences prefs = App.getPrefs();
        int code;

        if (whichVerses.equals(VersesList.NEW)) {
            //noinspection ConstantConditions
            code = Integer.parseInt(prefs.getString("order_new_pref", "1"));
            // A stored code at or past the number of offered options is reset to 1, which orders
            // by CODE.
            if (code >= App.getRes().getStringArray(R.array.order_new_options).length) {
                code = 1;
            }
        } else if (whichVerses.equals(VersesList.DUE)) {
            //noinspection ConstantConditions
            code = Integer.parseInt(prefs.getString("order_due_pref", "3"));
        } else if (whichVerses.equals(VersesList.KNOWN)) {
            //noinspection ConstantConditions
            code = Integer.parseInt(prefs.getString("order_remembered_pref", "3"));
        } else if (whichVerses.equals(VersesList.ALL)) {
            //noinspection ConstantConditions
            code = Integer.parseInt(prefs.getString("order_all_pref", "1"));
            // The ALL list is bounded by the length of the NEW list's option array.
            if (code >= App.getRes().getStringArray(R.array.order_new_options).length) {
                code = 1;
            }
        } else {
            code = 0;
        }

        //noinspection SwitchStatementWithoutDefaultBranch
        switch (code) {
            // Code 5 gives a random order; 3 gives due date first; 4 gives level first. CODE is
            // the tie-breaker in each of 3, 4, 1 and 2.
            case 5: {
                return "RANDOM()";
            }
            case 3: {
                return DUE + ", " + LEVEL + " ASC, " + CODE;
            }
            case 4: {
                return LEVEL + ", " + DUE + ", " + CODE;
            }
            case 1: {
                return CODE;
            }
            case 2: {
                return TOPIC + ", " + CODE;
            }
        }
        return REFERENCE + ", " + TOPIC;
    }

    /**
     * @param acct The account to get the table name for
     * @return The unique table name for this account.
     */
    protected static String tableName(Account acct) {
        AccountDAO.getInstance();
        return AccountDAO.tableName(acct) + "_sets";
    }

    /**
     * Count all verses in the current account
     *
     * @return int count of verses
     */
    public int countAll() {
        return countAll(Account.getCurrent().rowId);
    }

    public int countReviewedToday() {
        Cursor cursor = query(VersesList.ALL, Label.LABEL_TODAY);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Combine this set of fields with "," so they can be used in an SQL
     * string
     *
     * @param fields field names to combine
     */
    public String getFieldString(String[] fields) {
        // The array must have at least one element. For example, {"a","b"} gives "a, b".
        String fieldString = fields[0];
        for (int i = 1; i < fields.length; i++) {
            fieldString += ", " + fields[i];
        }
        return fieldString;
    }

    /**
     * Get a string[] of information first due
     */
    public String[] getFirstDueInfo() {
        // Returns null when nothing is due. Otherwise index 0 is the source, and indexes 1 and 2
        // hold reference and topic in the order set by topic_first_pref.
        String[] data = null;
        Cursor cursor = query(VersesList.DUE);
        if (cursor.moveToFirst()) {
            data = new String[3];
            data[0] = cursor.getString(cursor.getColumnIndexOrThrow(SOURCE));
            if (App.getPrefs().getBoolean("topic_first_pref", false)) {
                data[2] = cursor.getString(cursor.getColumnIndexOrThrow(REFERENCE));
                data[1] = cursor.getString(cursor.getColumnIndexOrThrow(TOPIC));
            } else {
                data[1] = cursor.getString(cursor.getColumnIndexOrThrow(REFERENCE));
                data[2] = cursor.getString(cursor.getColumnIndexOrThrow(TOPIC));
            }
            // When topics are hidden, index 2 is cleared whatever it holds. With topic_first_pref
            // on, that slot holds the reference.
            if (!App.getPrefs().getBoolean("show_topic_pref", false)) {
                data[2] = null;
            }
        }
        cursor.close();
        return data;
    }

    /**
     * Select a random verse from the set of committed verses.
     *
     * @return The row id of a random committed verse, or -1 if there is none
     */
    public long getRandomCommittedId() throws SQLException {
        // This uses the random, length-limited query, so the first row is a random scheduled
        // verse. It returns -1 when no row matches.
        Cursor cursor = query(VersesList.COMMITTED, true);
        long id = -1;
        if (cursor.moveToFirst()) {
            id = (cursor.getLong(cursor.getColumnIndex(ROW_ID)));
        }
        cursor.close();
        return id;
    }

    /**
     * Mark the record as deleted, by setting its db_status field to "deleted" and
     * queueing the verse for sync with the web database.
     *
     * @param verse            verse to be deleted
     * @param updateTimestamp: set to false during sync so down loaded records don't get tagged with today's timestamp
     * @return true if successful.
     */
    public boolean markDeleted(Verse verse, boolean updateTimestamp) {
        Account acct = Account.find(verse.db_account);
        SQLiteDatabase db = VersesDbAdapter.getInstance().getDb();

        // Remove labels
        LabelDAO.getInstance().removeAll(acct.rowId, verse.db_id);

        // An account with no username never syncs, so the row is removed outright instead of being
        // marked deleted.
        if (acct.username == null || acct.username.trim().length() == 0) {
            return removeFromDatabase(acct.rowId, verse.db_id);
        }
        ContentValues initialValues = new ContentValues();
        if (updateTimestamp) {
            initialValues.put(MODIFIED, System.currentTimeMillis());
        }
        initialValues.put(STATUS, "deleted");
        // The row stays in the table with status "deleted" so the deletion can be posted by sync.
        // The row count returned reflects only this update.
        boolean result = db.update(AccountDAO.tableName(acct), initialValues,
                ROW_ID + "=" + verse.db_id, null) > 0;

        SyncQueue.getInstance().addVerse(acct.rowId, verse.db_id);
        // Posting starts immediately only for local changes. A call made during sync, with
        // updateTimestamp false, still queues the verse but does not start a post.
        if (updateTimestamp && App.getPrefs().getBoolean("autosync_pref", true)) {
            SyncQueue.getInstance().startPost();
        }
        return result;
    }

    /**
     * Set the last modified timestamp of the given verse of the current account to now.
     *
     * @param verseId Row id of the verse to update
     */
    protected void newTimestamp(long verseId) {
        SQLiteDatabase db = VersesDbAdapter.getInstance().getDb();
        // The timestamp is in epoch milliseconds, the same unit compared in readAll.
        long stamp = System.currentTimeMillis();
        ContentValues initialValues = new ContentValues();
        initialValues.put(MODIFIED, stamp);
        db.update(AccountDAO.tableName(), initialValues, ROW_ID + "=" + verseId, null);
    }

    /**
     * Generate a non-random query of the given type and return the results as a Cursor.
     *
     * @param which_list A VersesList constant
     * @return A cursor containing DUE, KNOWN or NEW depending on which_list
     */
    public Cursor query(String which_list) {
        Account acct = Account.getCurrent();
        return query(acct.rowId, which_list, acct.selectedLabel, LIST_FIELDS, false);
    }

    public Verse read(long verseId) throws SQLException {
        return read(Account.getCurrent().rowId, verseId);
    }

    public List<Verse> readAll(long acctId, long date) {
        SQLiteDatabase db = VersesDbAdapter.getInstance().getDb();
        // Selects rows changed after the given timestamp, which is in the same milliseconds unit
        // that MODIFIED is written with.
        String whereClause = MODIFIED + " > " + date;
        return readAll(acctId, db.query(AccountDAO.tableName(acctId), ALL_FIELDS, whereClause,
                null, null, null, REFERENCE + ", " + SOURCE));
    }

    public List<Verse> readDue(long acctId) {
        // All due verses of the account: the selected label belongs to the current account.
        return readAll(acctId, query(acctId, VersesList.DUE, "", getFieldString(ALL_FIELDS), false));
    }

    /**
     * Remove a verse from the database
     *
     * @param acctId account the verse belongs to
     * @param rowId   row to be deleted
     */
    public boolean removeFromDatabase(long acctId, long rowId) {
        SQLiteDatabase db = VersesDbAdapter.getInstance().getDb();
        return db.delete(AccountDAO.tableName(acctId), ROW_ID + "=" + rowId, null) > 0;
    }

    /**
     * Store a verse in the database
     *
     * @param verse verse to be added or updated. If verse.db_id > -1, we are updating an
     *              existing verse. Otherwise, we are adding a new verse.
     * @param sync  If true, tag the verse in the database so it will be sync'd to the web.
     *              Set to false during a sync operation (i.e., when we are updating from the
     *              web database)
     */
    public long update(Verse verse, boolean sync) {
        return update(verse, sync, 0);
    }

    public int countAll(long acctId) {
        SQLiteDatabase db = VersesDbAdapter.getInstance().getDb();
        // Only rows whose status is exactly 'active' are counted. Rows with a NULL status are left
        // out here, although the list queries include them.
        Cursor cursor = db.query(AccountDAO.tableName(acctId),
                new String[]{ROW_ID},
                STATUS + " = 'active'",
                null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public Verse read(long acctId, long verseId) throws SQLException {
        SQLiteDatabase db = VersesDbAdapter.getInstance().getDb();
        Cursor cursor = db.query(true, AccountDAO.tableName(acctId), ALL_FIELDS,
                ROW_ID + "=" + verseId, null, null, null, null, null);
        Verse verse = null;
        if (cursor.moveToFirst()) {
            verse = read(acctId, cursor);
        }
        cursor.close();
        return verse;
    }

    /**
     * Store a verse in the database
     *
     * @param verse  verse to be added or updated. If verse.db_id > -1, we are updating an
     *               existing verse. Otherwise, we are adding a new verse.
     * @param sync   If true, tag the verse in the database so it will be sync'd to the web.
     *               Set to false during a sync operation (i.e., when we are updating from the
     *               web database)
     * @param action SyncQueue action code
     */
    public long update(Verse verse, boolean sync, int action) {
        SQLiteDatabase db = VersesDbAdapter.getInstance().getDb();

        // An unopened verse has no due date
        if (verse.level < 0 && verse.due != null) {
            verse.due = null;
        }
        // CHECK WHETHER WE ALREADY HAVE THIS VERSE
        // LOOK FOR A RECORD WITH MATCHING reference, source
        String[] selectionArgs;
        String selection;
        // A null source and an empty source are treated as the same key. IFNULL makes a row stored
        // with either one match.
        if (verse.source == null || verse.source.equals("")) {
            selectionArgs = new String[]{verse.reference};
            selection = REFERENCE + " = ? AND IFNULL(" + SOURCE + ", '') = ''";
        } else {
            selectionArgs = new String[]{verse.reference, verse.source};
            selection = REFERENCE + " = ? AND " + SOURCE + " = ?";
        }
        // Looks for every stored row with the same reference and source, so this call can serve as
        // an upsert.
        Cursor cursor = db.rawQuery(" SELECT " + ROW_ID + " FROM " +
                AccountDAO.tableName(verse.db_account)
                + " WHERE " + selection, selectionArgs);
        boolean updateSuccessful = false;
        if (cursor.moveToFirst()) {
            // A verse with db_id -1 is new to the caller, but if a matching row exists it takes
            // that row's id instead of inserting a duplicate.
            if (verse.db_id == -1) {
                // The verse is already stored; reuse the first matching row
                verse.db_id = cursor.getLong(cursor.getColumnIndex(ROW_ID));
            }
            // Only the row with verse.db_id is kept and every other match is deleted. If the
            // caller's db_id is not among the matches, all matching rows are deleted and the
            // update below targets that id.
            do {
                // REMOVE ALL RECORDS EXCEPT THIS ONE
                if (verse.db_id != cursor.getLong(cursor.getColumnIndex(ROW_ID))) {
                    db.delete(AccountDAO.tableName(verse.db_account),
                            ROW_ID + "=" + cursor.getLong(cursor.getColumnIndex(ROW_ID)), null);
                }
            } while (cursor.moveToNext());
            // A null labels value leaves the existing labels untouched. A non-null value replaces
            // them all, and a blank string just clears them.
            if (verse.labels != null) {
                LabelDAO.getInstance().removeAll(verse.db_account, verse.db_id);
                if (!verse.labels.trim().equals("")) {
                    LabelDAO.getInstance().add(verse.db_account, verse.db_id, verse.labels);
                }
            }
            ContentValues initialValues = getContentValues(verse);
            // Success here depends on the row existing. If no row has that id, nothing is queued
            // for widget or score refresh and the method returns -1.
            updateSuccessful = db.update(AccountDAO.tableName(verse.db_account),
                    initialValues, ROW_ID + "=" + verse.db_id, null) > 0;
            if (sync) {
                SyncQueue.getInstance().add(verse.db_account, verse.db_id, action);
                if (App.getPrefs().getBoolean("autosync_pref", true)) {
                    SyncQueue.getInstance().startPost();
                }
            }
        } else {
            ContentValues initialValues = getContentValues(verse);
            // If db_id is already set, update that row
            if (verse.db_id > -1) {
                db.update(AccountDAO.tableName(verse.db_account),
                        initialValues, ROW_ID + "=" + verse.db_id, null);
            } else {
                // NEW RECORD
                verse.db_id = db.insert(AccountDAO.tableName(verse.db_account),
                        null, initialValues);
            }
            // For a new or re-keyed row, labels are added without first removing any.
            if (verse.labels != null) {
                LabelDAO.getInstance().add(verse.db_account, verse.db_id, verse.labels);
            }
            if (sync) {
                SyncQueue.getInstance().add(verse.db_account, verse.db_id, action);
                if (App.getPrefs().getBoolean("autosync_pref", true)) {
                    SyncQueue.getInstance().startPost();
                }
            }
            // This branch always counts as a success, even if the update touched no row. On
            // insert, db_id holds the new row id.
            updateSuccessful = true;
        }
        cursor.close();
        // Cached scores and the widget are refreshed only after a write that counts as successful.
        if (updateSuccessful) {
            DataCache.getInstance().clearScores();
            VersesDbAdapter.getInstance().updateWidget();
            return verse.db_id;
        }
        return -1;
    }

    /**
     * Generate a non-random query of the given type and return the results as a Cursor.
     *
     * @param which_list A VersesList constant
     * @param label      Label to filter by, "#today" or empty
     * @return A cursor containing DUE, KNOWN or NEW depending on which_list
     */
    public Cursor query(String which_list, String label) {
        Account acct = Account.getCurrent();
        return query(acct.rowId, which_list, label, LIST_FIELDS, false);
    }

    /**
     * Each verse is tagged with the account id of the table the cursor came from. The cursor is
     * always closed.
     */
    private List<Verse> readAll(long acctId, Cursor cursor) {
        List<Verse> items = new LinkedList<>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            items.add(read(acctId, cursor));
        }
        cursor.close();
        return items;
    }

    /**
     * Generate a random query of the given type and return the results as a Cursor.
     *
     * @param which_list A VersesList constant
     * @return A cursor containing all verses of type VersesList
     */
    public Cursor query(String which_list, boolean random_order) {
        Account acct = Account.getCurrent();
        return query(acct.rowId, which_list, acct.selectedLabel, LIST_FIELDS, random_order);
    }

    /**
     * Generate a non-random query of the given type and return the results as a Cursor.
     *
     * @param acctId     Account to query
     * @param which_list A VersesList constant
     * @param fields     Fields to select
     * @return A cursor containing the query results
     */
    public Cursor query(long acctId, String which_list, String fields) {
        return query(acctId, which_list, Account.getCurrent().selectedLabel, fields, false);
    }

    /**
     * Generate a query of the given type and return the results as a Cursor.
     *
     * @param acctId     Account to query
     * @param which_list A VersesList constant
     * @return A cursor containing the query results
     */
    protected Cursor query(long acctId, String which_list, String label, String fieldString, boolean random_order) {

        SQLiteDatabase db = VersesDbAdapter.getInstance().getDb();
        String orderClause, whereClause, limitClause = "";

        // Builds the whole statement by concatenation. Only the search text and the label name are
        // passed as bound arguments.
        String selectStatement = " SELECT " + fieldString;
        String fromClause = " FROM " + AccountDAO.tableName(acctId);
        String searchString = App.getPrefs().getString("search_pref", "");

        String today = Tools.formatSQL(Tools.today());
        // Rows with a NULL status count as active in every list. NEW means never scheduled, KNOWN
        // means due after today, and DUE means due today or earlier.
        if (which_list.equals(VersesList.NEW)) {
            orderClause = " ORDER BY " + getOrderClause(VersesList.NEW);
            whereClause = " WHERE (db_status IS NULL OR db_status = \"active\") AND due IS NULL ";
        } else if (which_list.equals(VersesList.ALL)) {
            orderClause = " ORDER BY " + getOrderClause(VersesList.ALL);
            whereClause = " WHERE (db_status IS NULL OR db_status = \"active\") ";
        } else if (which_list.equals(VersesList.KNOWN)) {
            whereClause = " WHERE (db_status IS NULL OR db_status = \"active\") AND due > date(\"" + today + "\") ";
            orderClause = " ORDER BY " + getOrderClause(VersesList.KNOWN);
        } else if (which_list.equals(VersesList.DUE)) {
            whereClause = " WHERE (db_status IS NULL OR db_status = \"active\") AND due <= date(\"" + today + "\") ";
            orderClause = " ORDER BY " + getOrderClause(VersesList.DUE);
        } else {
            // this case is for quiz
            whereClause = " WHERE (db_status IS NULL OR db_status = \"active\") AND due NOT NULL ";
            orderClause = "";
        }

        String[] args = null;

        // A random query replaces any ordering with RANDOM() and caps the row count. For example,
        // a quiz_length_pref of "10" gives LIMIT 10. A value that cannot be parsed leaves the
        // default of 5.
        if (random_order) {
            int quizLength = 5;
            try {
                quizLength = Integer.parseInt(App.getPrefs().getString("quiz_length_pref", Integer.toString(quizLength)));
            } catch (NumberFormatException ne) {
                Log.v(DEBUG_TAG, ne.toString());
            }
            limitClause = " LIMIT " + quizLength;
            orderClause = " ORDER BY RANDOM() ";
        }
        // A non-empty search overrides the label filter, so "#today" and label names are ignored
        // while a search is set.
        if (!searchString.equals("")) {
            whereClause += " AND (passage LIKE ? OR topic LIKE ?) ";
            args = new String[]{"%" + searchString + "%", "%" + searchString + "%"};
        } else if (label.equals(Label.LABEL_TODAY)) {
            whereClause += " AND " + REVIEW + " == date(\"" + today + "\") ";
        } else if (!label.equals("")) {
            // A label filter joins the label table and keeps only verses tagged with that setname.
            fromClause += ", " + LabelDAO.tableName();
            whereClause += " AND " + ROW_ID + " = verse_id AND setname = ? ";
            args = new String[]{label};
        }

        return db.rawQuery(selectStatement + fromClause + whereClause + orderClause + limitClause, args);
    }

    public Verse read(String reference, String source) throws SQLException {
        Verse verse = null;
        SQLiteDatabase db = VersesDbAdapter.getInstance().getDb();
        String[] selectionArgs;
        String selection;
        if (source == null || source.equals("")) {
            selectionArgs = new String[]{reference};
            selection = REFERENCE + " = ? AND IFNULL(" + SOURCE + ", '') = ''";
        } else {
            selectionArgs = new String[]{reference, source};
            selection = REFERENCE + " = ? AND " + SOURCE + " = ?";
        }
        // The lookup runs against the table returned by AccountDAO.tableName() with no arguments,
        // and the result is attributed to the current account.
        Cursor cursor = db.query(true, AccountDAO.tableName(), ALL_FIELDS,
                selection, selectionArgs, null, null, null, null);
        if (cursor.moveToFirst()) {
            verse = read(Account.getCurrent().rowId, cursor);
        }
        cursor.close();
        return verse;
    }

    /**
     * The cursor must include every column in ALL_FIELDS. A missing column makes
     * getColumnIndexOrThrow throw.
     */
    Verse read(long acctId, Cursor cursor) {
        return new Verse(acctId,
                cursor.getString(cursor.getColumnIndexOrThrow(REFERENCE)),
                cursor.getString(cursor.getColumnIndexOrThrow(SOURCE)),
                cursor.getString(cursor.getColumnIndexOrThrow(TOPIC)),
                cursor.getString(cursor.getColumnIndexOrThrow(PASSAGE)),
                cursor.getString(cursor.getColumnIndexOrThrow(REVIEW)),
                cursor.getInt(cursor.getColumnIndexOrThrow(LEVEL)),
                cursor.getString(cursor.getColumnIndexOrThrow(DUE)),
                cursor.getString(cursor.getColumnIndexOrThrow(COMMITTED)),
                cursor.getLong(cursor.getColumnIndexOrThrow(MODIFIED)),
                cursor.getString(cursor.getColumnIndexOrThrow(STATUS)),
                cursor.getLong(cursor.getColumnIndexOrThrow(ROW_ID)));
    }
}
