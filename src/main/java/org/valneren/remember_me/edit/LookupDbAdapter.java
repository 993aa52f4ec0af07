/*
 * Keeps the local SQLite lookup database of Bible sites, versions, per-site replacement patterns
 * and book codes, and turns its rows into BibleVersion objects. getInstance makes one instance
 * lazily and opens a writable database at once, so later calls share that connection. The create
 * methods add rows through insertOrIgnore, so a row whose primary key already exists keeps its old
 * values. The fetch methods return raw cursors that the caller must close, while getVersion and
 * getVersions close their own. reset empties the lookup data by dropping and recreating all four
 * tables on the open connection.
 */
package org.valneren.remember_me.edit;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import org.valneren.remember_me.App;

public class LookupDbAdapter {

	public static final String CHARSET = "charset";

	public static final String PATTERN_TEMPLATE = "pattern_template";

	public static final String URL_TEMPLATE = "url_template";

	public static final String VERSION = "version";

	public static final String BOOK_CODE = "book_code";

	public static final String BOOKS = "books";

	public static final String HOME = "home";

	public static final String NAME = "name";

	public static final String PATTERN = "pattern";

	public static final String REPL = "replacement";

	private static final String BOOKS_KEY = "books_key";

	private static final String BOOK_NO = "book_no";

	/**
	 * Column list only; create puts the table name in front. The key is the pair of books key and
	 * book number, so one books key holds one code per book number.
	 */
	private static final String BOOKS_CREATE =
			" (" +
					BOOKS_KEY + " TEXT, " +
					BOOK_NO + " INTEGER, " +
					BOOK_CODE + " TEXT NOT NULL, " +
					"CONSTRAINT book_pk PRIMARY KEY (" + BOOKS_KEY + ", " + BOOK_NO + ")" +
					");";

	private static final String DATABASE_NAME = "lookup";

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on devices whose file has a lower number.
	 */
	private static final int DATABASE_VERSION = 7;

	private static final String DEBUG_TAG = "rm.LookupDbAdapter";

	/**
	 * Values for the repl_type column; fetchRepls takes one of them to pick a set of replacements.
	 */
	public static final int TYPE_NO_NUMBERS = 0;
	private static final String REPL_TYPE = "repl_type";
	public static final int TYPE_WITH_NUMBERS = 1;
	public static final int TYPE_ANYWAY = 2;

	private static final String LANGUAGE = "language";

	private static final String SITE_KEY = "site_key";

	private static String BOOKS_TABLE = BOOKS;

	private static String SITES_TABLE = "sites";

	private static String REPL_TABLE = "replacements";

	private static LookupDbAdapter sInst = null;

	private DatabaseHelper mDbHelper;

	private static String VERSIONS_TABLE = "versions";

	private SQLiteDatabase mDb;

	private static final String TAG = "tag";

	public static final String VERSION_KEY = "version_key";

	/**
	 * The key is site, type and pattern, so a site may hold the same pattern once for each type.
	 */
	private static final String REPL_CREATE =
			" (" +
					SITE_KEY + " TEXT, " +
					REPL_TYPE + " INTEGER, " +
					PATTERN + " TEXT, " +
					REPL + " TEXT NOT NULL, " +
					"CONSTRAINT repl_pk PRIMARY KEY (" + SITE_KEY + ", " + REPL_TYPE + ", " + PATTERN + "), " +
					"CONSTRAINT repl_site_fk FOREIGN KEY (" + SITE_KEY + ") REFERENCES " + SITES_TABLE +
					");";

	private static final String SITES_CREATE =
			" (" +
					SITE_KEY + " TEXT PRIMARY KEY, " +
					HOME + " TEXT NOT NULL, " +
					URL_TEMPLATE + " TEXT NOT NULL, " +
					PATTERN_TEMPLATE + " TEXT NOT NULL, " +
					CHARSET + " TEXT NOT NULL" +
					"); ";

	/**
	 * Each version points at one site and one books key; language holds the value that
	 * fetchVersions compares with the first two letters it is given.
	 */
	private static final String VERSIONS_CREATE =
			" (" +
					VERSION_KEY + " TEXT PRIMARY KEY, " +
					SITE_KEY + " TEXT NOT NULL, " +
					BOOKS_KEY + " TEXT NOT NULL, " +
					NAME + " TEXT NOT NULL, " +
					LANGUAGE + " TEXT NOT NULL, " +
					TAG + " TEXT NOT NULL, " +
				"CONSTRAINT version_books_key_fk FOREIGN KEY (" + BOOKS_KEY + ") REFERENCES " + BOOKS_TABLE + ", " +
				"CONSTRAINT version_home_fk FOREIGN KEY (" + SITE_KEY + ") REFERENCES " + SITES_TABLE  +
			");";

	/**
	 * Package-visible so SaxHandler can reach the default shared preferences through it.
	 */
	final Context mCtx;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Called from onCreate, onUpgrade and reset; CREATE TABLE fails on an existing table, so
		 * the last two drop first.
		 */
		public void create(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + SITES_TABLE + SITES_CREATE);
			db.execSQL("CREATE TABLE " + VERSIONS_TABLE + VERSIONS_CREATE);
			db.execSQL("CREATE TABLE " + REPL_TABLE + REPL_CREATE);
			db.execSQL("CREATE TABLE " + BOOKS_TABLE + BOOKS_CREATE);
		}

		public void drop(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS " + SITES_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + REPL_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + VERSIONS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + BOOKS_TABLE);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			create(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(DEBUG_TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
			// A file at version 6 or below keeps its rows and only gains the charset column; an
			// error, such as the column already existing, is logged and ignored. Any other old
			// version loses all lookup data and gets fresh empty tables.
			if (oldVersion <= 6) {
				try {
					db.execSQL("ALTER TABLE " + SITES_TABLE + " ADD COLUMN charset TEXT");
				} catch (Exception e) {
					Log.v(DEBUG_TAG, e.toString());
				}
			}
			else {
				drop(db);
				create(db);
			}
		}
	}

	private LookupDbAdapter(Context ctx) {

		mCtx = ctx;
	}

	/**
	 * The key is upper-cased before matching, so "abc" finds a row keyed "ABC"; a key stored with
	 * lower-case letters would never match. The caller closes the cursor.
	 */
	private Cursor fetchVersion(String versionKey) {
		String query = "SELECT * FROM " + VERSIONS_TABLE + " WHERE " + VERSION_KEY + "=?;";
		//noinspection Recycle
		return mDb.rawQuery(query, new String[]{versionKey.toUpperCase()});
	}

	/**
	 * The first call builds the adapter on the application context and opens the database, which
	 * may run onCreate or onUpgrade; later calls return that same instance.
	 */
	public static LookupDbAdapter getInstance() {
		if (sInst == null) {
			sInst = new LookupDbAdapter(App.getCtx());
			return sInst.open();
		}
		return sInst;
	}

	private LookupDbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Returns -1 when the row is ignored or fails; the create methods discard the result.
	 */
	private long insertOrIgnore(String table, ContentValues values) {

		// Insert the new row, returning the row ID of the new row.
		// If the row inserted has the same primary key value as another row already in the table,
		// the insert is ignored.
		return mDb.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public void close() {

		mDbHelper.close();
	}

	public void createBooks(String books_key, String book_no, String book_code) {

		ContentValues initialValues = new ContentValues();
		initialValues.put(BOOKS_KEY, books_key);
		initialValues.put(BOOK_NO, book_no);
		initialValues.put(BOOK_CODE, book_code);

		insertOrIgnore(BOOKS_TABLE, initialValues);
	}

	public void createRepl(String site_key, String type, String pattern, String replacement) {

		ContentValues initialValues = new ContentValues();
		initialValues.put(SITE_KEY, site_key);
		initialValues.put(REPL_TYPE, type);
		initialValues.put(PATTERN, pattern);
		initialValues.put(REPL, replacement);

		insertOrIgnore(REPL_TABLE, initialValues);
	}

	public void createSite(String site_key, String home, String url_template, String pattern_template, String charset) {

		ContentValues initialValues = new ContentValues();
		initialValues.put(SITE_KEY, site_key);
		initialValues.put(HOME, home);
		initialValues.put(URL_TEMPLATE, url_template);
		initialValues.put(PATTERN_TEMPLATE, pattern_template);
		initialValues.put(CHARSET, charset);

		insertOrIgnore(SITES_TABLE, initialValues);
	}

	public void createVersion(String version_key, String site_key, String books_key, String name, String language, String tag) {

		ContentValues initialValues = new ContentValues();
		initialValues.put(VERSION_KEY, version_key);
		initialValues.put(SITE_KEY, site_key);
		initialValues.put(BOOKS_KEY, books_key);
		initialValues.put(NAME, name);
		initialValues.put(LANGUAGE, language);
		initialValues.put(TAG, tag);

		insertOrIgnore(VERSIONS_TABLE, initialValues);
	}

	/**
	 * The primary key allows at most one row. The caller closes the cursor.
	 */
	Cursor fetchBook(String books_key, String bookNum) {

		String query = "SELECT " + BOOK_CODE
				+ " FROM " + BOOKS_TABLE
				+ " WHERE " + BOOKS_KEY
				+ "=? AND " + BOOK_NO + "=?;";
		//noinspection Recycle
		return mDb.rawQuery(query, new String[]{books_key, String.valueOf(bookNum)});
	}

	/**
	 * Only site_key is bound; type is written into the SQL as a number.
	 */
	Cursor fetchRepls(String site_key, int type) {

		String query = "SELECT "
				+ PATTERN + ", " + REPL
				+ " FROM " + REPL_TABLE
				+ " WHERE " + SITE_KEY
				+ "=? AND " + REPL_TYPE + "=" + Integer.toString(type) + ";";
		//noinspection Recycle
		return mDb.rawQuery(query, new String[]{site_key});
	}

	Cursor fetchSite(String site_key) {

		String query = "SELECT "
				+ URL_TEMPLATE + ", " + PATTERN_TEMPLATE + ", " + HOME + ", " + CHARSET
				+ " FROM " + SITES_TABLE
				+ " WHERE " + SITE_KEY + "=?;";
		//noinspection Recycle
		return mDb.rawQuery(query, new String[]{site_key});
	}

	/**
	 * Only the first two characters are matched, so "en_US" finds rows whose language is "en"; a
	 * string shorter than two characters throws StringIndexOutOfBoundsException. Rows come sorted
	 * by name.
	 */
	public Cursor fetchVersions(String language) {
		String query = "SELECT " + VERSION_KEY + ", " + NAME + " FROM " + VERSIONS_TABLE + " WHERE " + LANGUAGE + "=? ORDER BY " + NAME + ";";
		//noinspection Recycle
		return mDb.rawQuery(query, new String[]{language.substring(0,2)});
	}

	/**
	 * Returns null when no row has the key, otherwise a version built from the first row.
	 */
	public BibleVersion getVersion(String version) {

		Cursor cursor = fetchVersion(version);
		BibleVersion bibleVersion = null;
		if (cursor.moveToFirst()) {
			bibleVersion = getVersion(cursor);
		}
		cursor.close();

		return bibleVersion;
	}

	/**
	 * Returns an empty list when no version matches, otherwise one entry per row in name order.
	 */
	public ArrayList<BibleVersion> getVersions(String language) {

		ArrayList<BibleVersion> versions = new ArrayList<>();
		Cursor cursor = fetchVersions(language);
		try {
			// The list's cursor holds only key and name; each version is read whole by its key.
			if (cursor.moveToFirst()) {
				do {
					versions.add(getVersion(cursor.getString(cursor.getColumnIndexOrThrow(VERSION_KEY))));
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return versions;
	}

	/**
	 * Every stored row is lost. SaxHandler calls this at the start of a document when a newer
	 * update number is available.
	 */
	public void reset() {

		mDbHelper.drop(mDb);
		mDbHelper.create(mDb);
	}

	@SuppressLint("Range")
	private BibleVersion getVersion(Cursor cursor) {

		// Reads the current row, so the cursor must carry every column, as fetchVersion's SELECT *
		// does; the fetchVersions cursor lacks these columns, and getColumnIndexOrThrow would
		// throw on it.
		return new BibleVersion(
				cursor.getString(cursor.getColumnIndexOrThrow(NAME)),
				cursor.getString(cursor.getColumnIndexOrThrow(LANGUAGE)),
				cursor.getString(cursor.getColumnIndexOrThrow(TAG)),
				cursor.getString(cursor.getColumnIndexOrThrow(SITE_KEY)),
				cursor.getString(cursor.getColumnIndexOrThrow(BOOKS_KEY))
		);
	}
}
