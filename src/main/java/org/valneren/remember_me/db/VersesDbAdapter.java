/*
 * Manages the app's SQLite database through one shared adapter: getInstance builds the adapter
 * once, opens it through a SQLiteOpenHelper subclass that creates or migrates the schema, and
 * later calls reuse that same instance. The schema has an accounts table named "tables" and a sync
 * table keyed by verse and account. Each accounts row's _id names that account's own tables:
 * tbl<id>, tbl<id>_sets and tbl<id>_scores. onUpgrade applies cumulative migration steps from the
 * stored version up to 17, and some steps move settings from default shared preferences into
 * account rows. The adapter also creates a device id in preferences when constructed, and it can
 * refresh the home-screen widgets after data changes.
 */
package org.valneren.remember_me.db;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Locale;
import java.util.UUID;

import org.valneren.remember_me.App;
import org.valneren.remember_me.R;
import org.valneren.remember_me.utils.Api11;
import org.valneren.remember_me.widget.SingleWidgetProvider;
import org.valneren.remember_me.widget.StackWidgetProvider;

public class VersesDbAdapter {
    private static final String DEBUG_TAG = "rm.VersesDbAdapter";

    // Database constants
    private static final int DATABASE_VERSION = 17;

    /**
     * Accounts table name; every per-account table name is built from a row's _id here, for
     * example tbl7 for _id 7.
     */
    private static String TABLES_TABLE = "tables";
    
    // Database creation sql statement
    private static final String TABLES_CREATE = " (_id integer primary key autoincrement, "
            + "descr TEXT, lang TEXT, user TEXT, pw TEXT, active_set TEXT, last_sync INTEGER, "
            + "last_score_sync INTEGER, "
            + "review_frequency REAL, review_limit INTEGER, cookie TEXT, db_modified INTEGER, "
            + "goal INTEGER); ";

    /**
     * Column list appended to the sync table's name; the composite key allows one row per verse
     * per account, and that row carries the verse's score.
     */
    private static final String SYNC_CREATE = " (verse_id INTEGER, table_id INTEGER, score INTEGER, "
    		+ "CONSTRAINT sync_pk PRIMARY KEY (verse_id, table_id));";
   
    /**
     * Default database name, replaced only when the constructor receives a non-null name.
     */
    private String mDbName = "data";
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    /**
     * The application context is stored rather than the caller's, so the adapter can outlive any
     * activity passed to getInstance.
     */
    private final Context mApplCtx;
    private SharedPreferences mPrefs;
    /**
     * Shared adapter returned by getInstance; set by getInstance or setInstance and cleared by
     * deleteDb.
     */
    private static VersesDbAdapter sInst;

    /**
     * Created by open(); keeps the context so that onUpgrade can read default shared preferences
     * and string resources during migration.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
    	Context mContext;
    	
        DatabaseHelper(Context context, String dbName) {
            super(context, dbName, null, DATABASE_VERSION);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
         
            // Both statements use IF NOT EXISTS, so calling onCreate on a database that already
            // has these tables does not fail.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLES_TABLE + TABLES_CREATE);
            db.execSQL("CREATE TABLE IF NOT EXISTS " + SyncItemDAO.SYNC_TABLE + SYNC_CREATE);
        }

        /**
         * The steps are not exclusive: each test is oldVersion <= N, so a database at version 4
         * runs every step from the one for version 5 onward, in order. Steps that touch
         * per-account tables walk the _id column of the accounts table, so an accounts table with
         * no rows skips their loop bodies.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(DEBUG_TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion); 
    	
            // Update for version 3
            if (oldVersion <= 2) { 
            	// Databases at version 2 or earlier had no accounts table, so it is created here
            	// with the full current column list; this is why the later ADD COLUMN steps for
            	// this table are wrapped in try.
            	db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLES_TABLE + TABLES_CREATE);
            }
            
            // Update for version 4
            if (oldVersion <= 3) { 
            	Cursor tableIds = db.query(TABLES_TABLE, 
            			new String[]{"_id"}, 
    	            	null, null, null, null, null);
    	    	   	
    	    	// moveToFirst returns false on an empty accounts table and skips the loop; for an
    	    	// _id of 3 the statement alters tbl3.
    	    	if (tableIds.moveToFirst()) do {
    	    		String tableName = "tbl" + tableIds.getLong(tableIds.getColumnIndexOrThrow(
    	        			"_id"));
        	    	String alterSql = "ALTER TABLE " + tableName + " ADD COLUMN bible_code INTEGER";
        	    	db.execSQL(alterSql);
    	    	} while (tableIds.moveToNext());
    	    	
    	    	tableIds.close();
    	    	tableIds = null;
            }
            
            // Update for version 5
            if (oldVersion <= 4) {
            	Cursor tableIds = db.query(TABLES_TABLE, 
            			new String[]{"_id"}, 
    	            	null, null, null, null, null);
            	
            	// Create a sets table for each account table
            	if (tableIds.moveToFirst()) do {
            		String tableName = "tbl" + tableIds.getLong(tableIds.getColumnIndexOrThrow(
            			"_id"));
            		
            		// For account _id 2 this creates tbl2_sets, which links each verse id in tbl2
            		// to set names, with one row per verse and set pair.
            		String createSql = "CREATE TABLE IF NOT EXISTS " + tableName + "_sets ("
        	    		    + "verse_id INTEGER, setname TEXT, CONSTRAINT verse_set_pk "
        		    		        + "PRIMARY KEY (verse_id, setname), "
        		    		        + "CONSTRAINT verse_set_fk "
            		    		        + "FOREIGN KEY (verse_id) REFERENCES "
            		    		        + tableName + " (_id));";
                	Log.v("rm.db_update", createSql);
            		db.execSQL(createSql);
            	} while (tableIds.moveToNext());
 
            	tableIds.close();
            	tableIds = null;
            }
            
            // Update for version 6
            if (oldVersion <= 5) {
                try {
                    // If this ALTER throws, the exception also skips the update below, which
                    // otherwise sets active_set to an empty string for every account.
                    String sql = "ALTER TABLE " + TABLES_TABLE + " ADD COLUMN " + "active_set" + " TEXT" ;
                    db.execSQL(sql);
                    ContentValues vals = new ContentValues();
                    vals.put("active_set", "");
                    db.update(TABLES_TABLE, vals, null, null);
                }
                catch (Exception e) {
                    Log.v(DEBUG_TAG, e.toString());
                }
            }
            
            // Update for version 7
            if (oldVersion <= 6) { 
            	Cursor tableIds = db.query(TABLES_TABLE, 
            			new String[]{"_id"}, 
    	            	null, null, null, null, null);
    	    	   	
    	    	if (tableIds.moveToFirst()) do {
    	    		String tableName = "tbl" + tableIds.getLong(tableIds.getColumnIndexOrThrow(
    	        			"_id"));
        	    	// Each account table gets two columns here, committed and source, one ALTER
        	    	// per column.
        	    	String alterSql = "ALTER TABLE " + tableName + " ADD COLUMN committed DATE";
        	    	db.execSQL(alterSql);
	    	    	alterSql = "ALTER TABLE " + tableName + " ADD COLUMN source TEXT";
	    	    	db.execSQL(alterSql);
    	    	} while (tableIds.moveToNext());
    	    	
    	    	tableIds.close();
    	    	tableIds = null;
            }

            // Update for version 8
            if (oldVersion <= 7) {
                try {
                    String sql = "ALTER TABLE " + TABLES_TABLE + " ADD COLUMN " + "last_sync"
                          + " INTEGER";
                    db.execSQL(sql);
                } catch (Exception e) {
                    Log.v(DEBUG_TAG, e.toString());
                }
                // Created also when the accounts table already had last_sync (created whole in
                // the step for version 3).
                db.execSQL("CREATE TABLE IF NOT EXISTS " + SyncItemDAO.SYNC_TABLE + SYNC_CREATE);
            }
            
            // Update for version 9
            if (oldVersion <= 8) {
            	Cursor tableIds = db.query(TABLES_TABLE, 
            			new String[]{"_id"}, 
    	            	null, null, null, null, null);

            	// Create an index for each account table
            	if (tableIds.moveToFirst()) do {
            	    		String tableName = "tbl" + tableIds.getLong(tableIds.getColumnIndexOrThrow(
            		    			"_id"));
            	    		// For _id 4 this gives the index tbl4_sets_setname_idx on tbl4_sets,
            	    		// covering lookups by set name.
            	    		tableName = tableName + "_sets";
	        	    		String createSql = "CREATE INDEX IF NOT EXISTS " + tableName 
	    		    		        + "_setname_idx ON " + tableName + "(setname);";
	                		db.execSQL(createSql);
	            } while (tableIds.moveToNext());
            	
            	tableIds.close();
            	tableIds = null;
            }
            
            // Update for version 10
            if (oldVersion <= 9) {
                // Create a unique index for each verses table 
                Cursor tableIds = db.query(TABLES_TABLE, new String[]{"_id"}, 
                        null, null, null, null, null);
                if (tableIds.moveToFirst()) {
                    do {
                        String tableName = "tbl" + tableIds.getLong(tableIds.getColumnIndexOrThrow(
                                    "_id"));
                        // Index names are database-wide in SQLite, so each account table's index
                        // is named after the table.
                        String createSql = "CREATE UNIQUE INDEX IF NOT EXISTS " + tableName
                                + "_verse_unique ON " + tableName + " (reference, source);";
                        db.execSQL(createSql);
                    } while (tableIds.moveToNext());
                }
                tableIds.close();
                tableIds = null;
            }
            
            if (oldVersion <= 10) {
                // Update to allow score tracking

                // Create scores table
                String createSql = "CREATE TABLE IF NOT EXISTS verses_scores "
                        + " (day DATE, refsrc TEXT, score INTEGER, "
                        + "db_modified INTEGER, "
                        + "CONSTRAINT scores_pk PRIMARY KEY (day, refsrc));";
                // This scores table has no account prefix; the step for version 13 renames it to
                // the default account's scores table.
                db.execSQL(createSql);  

                // Create scores tables
                Cursor tableIds = db.query(TABLES_TABLE, 
                        new String[]{"_id"}, 
                        null, null, null, null, null);         

                if (tableIds.moveToFirst()) do {
                    String tableName = "tbl" + tableIds.getLong(tableIds.getColumnIndexOrThrow(
                                "_id"));
                    // The key on day and refsrc keeps one score per day for each refsrc value in
                    // an account.
                    createSql = "CREATE TABLE IF NOT EXISTS " + tableName + "_scores (day DATE, refsrc TEXT, score INTEGER, "
                             + "db_modified INTEGER, "
                             + "CONSTRAINT scores_pk PRIMARY KEY (day, refsrc));";
                    Log.v("rm.db_update", createSql);
                    db.execSQL(createSql);
                } while (tableIds.moveToNext());

                tableIds.close();                
            }

            if (oldVersion <= 11) {
                // Update sync table to track score
                try {
                    // The sync table may already have the score column (created whole in the step
                    // for version 8), so each ALTER has its own try.
                    String sql = "ALTER TABLE " + SyncItemDAO.SYNC_TABLE + " ADD COLUMN " 
                        + "score" + " INTEGER" ;
                    db.execSQL(sql);
                } catch (Exception e) {
                    Log.v(DEBUG_TAG, e.toString());
                }
                try {
                    // Add acct info to track last score sync
                    String sql = "ALTER TABLE " + TABLES_TABLE + " ADD COLUMN " 
                        + "last_score_sync" + " INTEGER" ;
                    db.execSQL(sql);
                } catch (Exception e) {
                    Log.v(DEBUG_TAG, e.toString());
                }
            }

            if (oldVersion <= 12) {
                // Copy default account data to table.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                        mContext);
                // Builds the default account row from preferences, trimming the entered text; the
                // description falls back to the default_account string and the language falls back
                // to the device locale.
                ContentValues vals = new ContentValues();
                vals.put("descr", 
                        prefs.getString("description_pref", 
                            mContext.getResources().getString(R.string.default_account)).trim());
                vals.put("lang", prefs.getString("language_pref", 
                                Locale.getDefault().toString())); 
                vals.put("user", prefs.getString("username_pref", "").trim()); 
                vals.put("pw", prefs.getString("password_pref", "").trim()); 
                vals.put("active_set", prefs.getString("set_pref", "").trim()); 
                vals.put("last_sync", prefs.getLong("last_sync", 0l));
                // insert returns the new row id, which names every renamed table below and is
                // saved as table_id in preferences; for example, id 5 turns verses into tbl5,
                // verses_scores into tbl5_scores and verses_sets into tbl5_sets.
                long tableId = db.insert(TABLES_TABLE, null, vals);
 
                // Rename the verses table and its associated tables to reflect the new id
                db.execSQL("ALTER TABLE verses RENAME TO tbl" + tableId);
                db.execSQL("ALTER TABLE verses_scores RENAME TO tbl" + 
                        tableId + "_scores");
                db.execSQL("ALTER TABLE verses_sets RENAME TO tbl" +
                        tableId + "_sets");
                
                // Recreate index
                db.execSQL("DROP INDEX IF EXISTS verses_sets_setname_idx");
                // The set-name index is rebuilt under the new table's name so that it follows the
                // tbl<id>_sets_setname_idx pattern from the step for version 9.
                db.execSQL("CREATE INDEX IF NOT EXISTS tbl" + tableId 
                        + "_sets_setname_idx ON tbl" + 
                        tableId + "_sets(setname);");

                // Save default account id
                prefs.edit().putLong("table_id", tableId).commit();
            }

            if (oldVersion <= 13) {
                // Move the review settings from the preferences to the account table.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                        mContext);

                // Like the column additions in other steps these are wrapped in try: an accounts
                // table created whole in the step for version 3 already has the columns.
                try {
                    db.execSQL("ALTER TABLE " + TABLES_TABLE + " ADD COLUMN review_frequency REAL");
                    db.execSQL("ALTER TABLE " + TABLES_TABLE + " ADD COLUMN review_limit INTEGER");
                    db.execSQL("ALTER TABLE " + TABLES_TABLE + " ADD COLUMN cookie TEXT");
                } catch (Exception e) {
                    Log.v(DEBUG_TAG, e.toString());
                }

                // The review frequency is stored in preferences as a string and parsed here; when
                // it is unset the value is 2.0.
                float freq = Float.parseFloat(prefs.getString("review_pref", "2.0"));
                // limit stays 0 when review_limit_pref holds text that is not an integer; when the
                // preference is unset it becomes 100.
                int limit = 0;
                try { 
                    limit = Integer.parseInt(prefs.getString("review_limit_pref", "100"));
                } catch (NumberFormatException e) { }
                // With no WHERE clause, every account row gets the same values; with default
                // preferences that is review_frequency=2.0 and review_limit=100.
                db.execSQL("UPDATE " + TABLES_TABLE + " SET " + 
                        "review_frequency" + "=" + freq + ", " + 
                        "review_limit" + "=" + limit);
            }
            if (oldVersion <= 14) {
                try {
                    // Each step that adds a column to the accounts table has its own try, so a
                    // column that already exists does not stop the remaining steps.
                    String sql = "ALTER TABLE " + TABLES_TABLE + " ADD COLUMN " 
                        + "db_modified" + " INTEGER" ;
                    db.execSQL(sql);
                } catch (Exception e) {
                    Log.v(DEBUG_TAG, e.toString());
                }
            }
            // Update for version 16
            if (oldVersion <= 15) { 
                Cursor tableIds = db.query(TABLES_TABLE, 
                        new String[]{"_id"}, 
                        null, null, null, null, null);

                if (tableIds.moveToFirst()) do {
                        // The name comes from AccountDAO.tableName rather than the literal tbl
                        // prefix used in earlier steps; the index covers the same reference and
                        // source columns as the unique index from the step for version 10.
                        String tableName = AccountDAO.tableName(tableIds.getLong(tableIds.getColumnIndexOrThrow(
                                        "_id")));
                        String createSql = "CREATE INDEX IF NOT EXISTS " + tableName 
                            + "_reference_idx ON " + tableName + " (reference, source);";
                        Log.v("rm.db_update", createSql);
                        db.execSQL(createSql);
                } while (tableIds.moveToNext());

                tableIds.close();
                tableIds = null;
            }

            // Update for version 17
            if (oldVersion <= 16) {
                try {
                    // Adds the goal column; the try matches the other column additions on the
                    // accounts table.
                    String sql = "ALTER TABLE " + TABLES_TABLE + " ADD COLUMN " 
                        + "goal" + " INTEGER" ;
                    db.execSQL(sql);
                }
                catch (Exception e) {
                    Log.v(DEBUG_TAG, e.toString());
                }
            } else {
                // Make sure the base tables exist
                onCreate(db);
            }
        }
    }
    
    /**
     * The name argument may be null, in which case mDbName keeps its default.
     */
    private VersesDbAdapter(Context ctx, String dbName) {
        if (dbName != null)
        	mDbName = dbName;
        mApplCtx = ctx.getApplicationContext();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mApplCtx);
        
        // Only on first run is a random UUID stored as device_id; commit writes it synchronously,
        // so later reads in this process see it.
        String devId = mPrefs.getString("device_id", null);
        if (devId == null) {
            SharedPreferences.Editor edit = mPrefs.edit();
            edit.putString("device_id", UUID.randomUUID().toString());
            edit.commit();
        } 
    }
    
    // Open a global instance so that database changes are global.
    public static VersesDbAdapter getInstance(Context ctx, String dbName) {
    	// Once an instance exists, both arguments are ignored, so passing a different database
    	// name has no effect until deleteDb or setInstance clears or replaces the shared adapter.
    	if (sInst != null)
      		return sInst;
        // open() runs before the assignment, so if opening throws, sInst stays null and the next
        // call tries again.
        sInst = new VersesDbAdapter(ctx.getApplicationContext(), dbName).open();
        return sInst;
    }
    
    /**
     * Uses the context held by App and, when no adapter exists yet, the default database name.
     */
    public static VersesDbAdapter getInstance() {
    	return getInstance(App.getCtx(), null);
    }
    
	/**
	 * getWritableDatabase creates the file and calls onCreate, or calls onUpgrade when the stored
	 * version is below DATABASE_VERSION, before returning.
	 */
	private VersesDbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mApplCtx, mDbName);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }
	
	// Replaces the global instance
	public static void setInstance(VersesDbAdapter inst) {
		// The adapter being replaced is left as it is; its helper closes only through its own
		// close().
		sInst = inst;
	}

    /**
     * Closes the helper and the database it opened; does nothing when open() has not run.
     */
    public void close() {
        if (mDbHelper != null) {
            mDbHelper.close();
        }
    }
    
    /**
     * Clearing the singleton makes the next getInstance build a new adapter and database. The old
     * adapter's helper is closed first.
     */
    public void deleteDb(String name) {
        close();
        // Deletes whichever database the name refers to, which need not be this adapter's mDbName.
        mApplCtx.deleteDatabase(name);
        sInst = null;
    }
    
    @Override
    public void finalize() throws Throwable {
            // Closes the helper when the adapter is garbage collected, in case close() was never
            // called.
            close();
            super.finalize();
    }
    
    /**
     * Returns the handle opened in open(), for data access code in this package or in subclasses.
     */
    protected SQLiteDatabase getDb() {
        return mDb;
    }
    
    /**
     * On API levels above GINGERBREAD_MR1, stack widgets are told that the data of their
     * stack_view collection changed, so they reload their items. On older levels, each single
     * widget is redrawn by calling a provider's onUpdate directly with the widget ids.
     */
    public void updateWidget() {
        // Update widget
        AppWidgetManager awm = AppWidgetManager.getInstance(mApplCtx);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                int ids[] = awm.getAppWidgetIds(
                        new ComponentName(mApplCtx, StackWidgetProvider.class));
                Api11.notifyAppWidgetViewDataChanged(awm, ids, R.id.stack_view);
        } else { 
            int ids[] = awm.getAppWidgetIds(
                    new ComponentName(mApplCtx, SingleWidgetProvider.class));
            // A provider is created only when at least one single widget is placed.
            if (ids.length > 0) {
                SingleWidgetProvider swp = new SingleWidgetProvider();
                swp.onUpdate(mApplCtx, awm, ids);
            }
        }
    }
    
}
