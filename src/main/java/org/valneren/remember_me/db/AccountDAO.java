/*
 * Keeps user accounts as rows of an accounts table and gives each account its own set of tables,
 * all named from the account's row id. create inserts the row first so the row id exists, then
 * builds the verse table, its index, a scores table and a labels table with a foreign key back to
 * the verse table. delete undoes this in reverse dependency order and then removes the row, while
 * read, readAll and update work only on the accounts table. Every method takes its database from
 * VersesDbAdapter's shared instance.
 */
package org.valneren.remember_me.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.valneren.remember_me.entities.Account;

public class AccountDAO {
    /**
     * The accounts table itself is named "tables"; each account's verse table is "tbl" followed by
     * its row id.
     */
    private static final String DEBUG_TAG = "rm.AccountDAO";
    private static AccountDAO sInstance;
    private static final String ACCOUNTS_TABLE_NAME = "tables";
    private static final String ACCOUNT_TABLE_PREFIX = "tbl";
    /**
     * Column list used by read and readAll; each row is copied into ContentValues and given to the
     * Account constructor.
     */
    private static final String[] TABLE_FIELDS = { "_id", "descr", "lang",
            "user", "pw", "active_set", "last_sync",
            "last_score_sync", "review_frequency", "review_limit", "cookie",
            "db_modified", "goal" };
    /**
     * Unique on (reference, source): the same reference may be stored once per source, and a
     * second insert with both values equal violates the constraint.
     */
    protected static final String FIELDS_CREATE = " (_id integer primary key autoincrement, topic TEXT, reference TEXT NOT NULL, passage TEXT NOT NULL, "
            + "review DATE, due DATE, level INTEGER, db_modified INTEGER, db_status TEXT, bible_code INTEGER, committed DATE, source TEXT, CONSTRAINT verse_unique UNIQUE (reference, source)); ";
    /**
     * Primary key (day, refsrc) allows one score row per day for each refsrc value.
     */
    protected static final String SCORES_CREATE = " (day DATE, refsrc TEXT, score INTEGER, db_modified INTEGER, CONSTRAINT scores_pk PRIMARY KEY (day, refsrc));";
    /**
     * The verse table name goes between part A and part B, giving a foreign key from verse_id to
     * that table's _id, e.g. "... REFERENCES tbl5 (_id));".
     */
    protected static final String LABELS_CREATE_A = " (verse_id INTEGER, setname TEXT, CONSTRAINT verse_set_pk "
            + "PRIMARY KEY (verse_id, setname), CONSTRAINT verse_set_fk FOREIGN KEY (verse_id) REFERENCES ";
    protected static final String LABELS_CREATE_B = " (_id));";

    private AccountDAO() {
    }

    /**
     * Leaves out _id so that insert lets SQLite assign it through autoincrement and update never
     * changes the key.
     */
    private ContentValues getContentValues(Account acc) {
        ContentValues values = new ContentValues();
        values.put("descr", acc.description);
        values.put("lang", acc.getStrLocale());
        values.put("user", acc.username);
        values.put("pw", acc.password);
        values.put("active_set", acc.selectedLabel);
        values.put("last_sync", acc.lastSync);
        values.put("last_score_sync", acc.lastScoreSync);
        values.put("review_frequency", acc.reviewFrequency);
        values.put("review_limit", acc.reviewLimit);
        values.put("goal", acc.dailyGoal);
        values.put("db_modified", acc.db_modified);
        values.put("cookie", acc.cookie);
        return values;
    }

    /**
     * Created lazily on the first call and reused afterwards.
     */
    public static AccountDAO getInstance() {
        if (sInstance == null) {
            sInstance = new AccountDAO();
        }
        return sInstance;
    }

    protected static String tableName() {
        // Uses the row id of Account.getCurrent(), so the name changes whenever the current
        // account changes.
        return tableName(Account.getCurrent());
    }

    public void create(Account acc) {
        SQLiteDatabase db = VersesDbAdapter.getInstance().getDb();
        // rowId must be assigned before the CREATE statements because every per-account table and
        // index name is built from it.
        acc.rowId = db.insert(ACCOUNTS_TABLE_NAME, null, getContentValues(acc));
        db.execSQL("CREATE TABLE IF NOT EXISTS " +
                tableName(acc) + FIELDS_CREATE);
        // Index on (reference, source) for rowId 5 is named "tbl5_reference_idx" on table tbl5.
        db.execSQL("CREATE INDEX IF NOT EXISTS " + tableName(acc) + "_reference_idx ON " + tableName(acc) + " (reference, source);");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName(acc) + "_scores" + SCORES_CREATE);
        // create Labels table for account
        db.execSQL("CREATE TABLE IF NOT EXISTS " + LabelDAO.tableName(acc) + LABELS_CREATE_A + tableName(acc) + LABELS_CREATE_B);
        // The label table must come after the verse table, since its foreign key names the verse
        // table.
        db.execSQL("CREATE INDEX IF NOT EXISTS " + LabelDAO.tableName(acc) + "_setname_idx ON " + LabelDAO.tableName(acc) + "(setname);");
    }

    public void delete(Account acc) {
        SQLiteDatabase db = VersesDbAdapter.getInstance().getDb();

        // A negative rowId skips everything, so an account that was never stored is left alone.
        if (acc.rowId >= 0) {
            // Drops dependents first: labels (which reference verses), then scores, then verses,
            // and only then the account row.
            try {
                // Drop Labels table for this account
                db.execSQL("DROP INDEX IF EXISTS " + LabelDAO.tableName(acc) + "_setname_idx");
                db.execSQL("DROP TABLE IF EXISTS " + LabelDAO.tableName(acc));

                // Drop scores table for this account
                db.execSQL("DROP TABLE IF EXISTS " + tableName(acc) + "_scores");

                // Drop Verses table for this account
                db.execSQL("DROP INDEX IF EXISTS " + tableName(acc) + "_reference_idx");
                db.execSQL("DROP TABLE IF EXISTS " + tableName(acc));

                // Drop account
                db.delete(ACCOUNTS_TABLE_NAME, "_id=" + acc.rowId,
                        null);
            } catch (Exception e) {
                // Any failure stops the remaining drops and the row delete and is only logged at
                // verbose level; the caller is not told.
                Log.v(DEBUG_TAG, e.toString());
            }
        }
    }

    public Account read(long rowId) {
        Account acc = null;
        // Distinct query on the row id; the returned value stays null when no row matches.
        Cursor cs = VersesDbAdapter.getInstance().getDb().query(true, ACCOUNTS_TABLE_NAME, TABLE_FIELDS,
                "_id=" + rowId, null, null, null, null, null);

        if (cs != null) {
            if (cs.moveToFirst()) {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cs, values);
                acc = new Account(values);
            }
            cs.close();
        }

        return acc;
    }

    public List<Account> readAll() throws SQLException {
        SQLiteDatabase db = VersesDbAdapter.getInstance().getDb();
        List<Account> accs = new ArrayList<>();
        Cursor cs = db.query(ACCOUNTS_TABLE_NAME, TABLE_FIELDS, null, null, null,
                null, null);

        // Returns an empty list when the table has no rows or the cursor is null.
        if (cs != null && cs.moveToFirst()) {
            do {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cs, values);
                accs.add(new Account(values));
            } while (cs.moveToNext());
        }
        if (cs != null)
            cs.close();
        return accs;
    }

    public void update(Account acc) {
        SQLiteDatabase db = VersesDbAdapter.getInstance().getDb();
        // Rewrites every column but _id for the row matching acc.rowId; no row changes when that
        // id is not in the table.
        db.update(ACCOUNTS_TABLE_NAME, getContentValues(acc), "_id=" + acc.rowId, null);
    }

    protected static String tableName(Account acc) {
        return tableName(acc.rowId);
    }

    protected static String tableName(long rowId) {
        // For example rowId 12 gives "tbl12"; the scores table adds "_scores" to make
        // "tbl12_scores".
        return ACCOUNT_TABLE_PREFIX + rowId;
    }
}
