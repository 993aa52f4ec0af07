/*
 * Models one sync account: its description, locale, review settings, credentials and sync
 * timestamps, stored through AccountDAO. The current account is resolved from the shared DataCache
 * first, then from the id kept under "table_id" in preferences, and a default account is created
 * and saved if neither yields one. setCurrent fills the cache and, only when the stored id
 * changes, broadcasts the change, stores the new id and starts a lazy sync. login takes the
 * username, session cookie and, for never-synced accounts, settings from the web login's cookies,
 * then clears all cookies. save creates or updates the row and, when asked to sync, stamps
 * db_modified and queues the account for upload.
 */
package org.valneren.remember_me.entities;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;
import org.valneren.remember_me.App;
import org.valneren.remember_me.Broadcast;
import org.valneren.remember_me.Constants;
import org.valneren.remember_me.R;
import org.valneren.remember_me.db.AccountDAO;
import org.valneren.remember_me.db.DataCache;
import org.valneren.remember_me.db.LabelDAO;
import org.valneren.remember_me.db.ScoreDAO;
import org.valneren.remember_me.db.VerseDAO;
import org.valneren.remember_me.sync.SyncQueue;
import org.valneren.remember_me.utils.Tools;
import org.json.JSONArray;

/**
 * Represents a user's rm account. This table holds account specific data and credentials to sync with the server.
 */
public class Account {

    private static final String SALT = "Kol4,6";

    /**
     * Holds the current account; find and getCurrent check it before going to the DAO, so callers
     * working on the current account share one object.
     */
    private static DataCache sCache = DataCache.getInstance();

    /**
     * save compares this against Constants.NEW to choose between create and update, and equals
     * compares accounts only by this id.
     */
    public long rowId;
    public String description = "";
    public String username;
    public String password;
    public String selectedLabel = "";
    /**
     * Zero means never synced: login resets it to zero when the session changes and then takes
     * over the settings sent with the cookies.
     */
    public long lastSync;
    public long lastScoreSync;
    public long db_modified;
    public String cookie;
    /**
     * Verse.updateDueAndLevel treats a limit of zero or less as no cap on the days between
     * reviews.
     */
    public int reviewLimit = 100;
    public float reviewFrequency = 2;
    public int dailyGoal = 50;
    /**
     * Kept as a language code optionally followed by "_" and a country, such as "en_US";
     * setStrLocale rejects values shorter than two characters, so getStrLanguage can always take
     * the first two.
     */
    private String strLocale = "en";

    /**
     * Set by the private constructor, which every public constructor calls first.
     */
    private AccountDAO mDAO;

    public static List<Account> all() {
        return AccountDAO.getInstance().readAll();
    }

    /**
     * Creates a dummy account. This is created automatically as fallback if no other account exists.
     */
    private static Account createDefault() {
        ContentValues defaultValues = new ContentValues();
        defaultValues.put("descr", App.getRes().getString(R.string.default_account));
        // Takes the device locale string, for example "en_US", which getLocale later splits back
        // apart.
        defaultValues.put("lang", Locale.getDefault().toString());

        Account result = new Account(defaultValues);
        // Saving with sync true also stamps db_modified and queues the new account for upload.
        result.save(true);
        return result;
    }

    public static Account find(long id) {
        // The cached instance is returned only when its id matches; any other id is read fresh
        // from the DAO and may come back null.
        if (sCache.getAccount() != null && id == sCache.getAccount().rowId) {
            return sCache.getAccount();
        } else {
            return AccountDAO.getInstance().read(id);
        }
    }

    public static Account getCurrent() {
        Account result = sCache.getAccount();
        if (result == null) {
            // Yields 0 when no account id has been stored yet.
            long accountId = readCurrentId();
            result = AccountDAO.getInstance().read(accountId);
            if (result == null) {
                // Reached when no id was stored or the stored account no longer exists, for
                // example after deletion.
                result = createDefault();
            }
            // Caches the account, so later calls return without touching preferences or the DAO.
            result.setCurrent();
        }
        return result;
    }

    private static long readCurrentId() {
        SharedPreferences shared = App.getPrefs();
        return shared.getLong("table_id", 0);
    }

    public static void resetCurrent() {
        List<Account> accounts = all();
        // Uses whichever account the DAO lists first, and creates a default account only when the
        // list is empty.
        Account current = (accounts.size() > 0) ? accounts.get(0) : createDefault();
        current.setCurrent();
    }

    public List<Verse> allVerses(long since) {
        return VerseDAO.getInstance().readAll(rowId, since);
    }

    public void delete() {
        mDAO.delete(this);
        // Another account becomes current afterwards, so the cache never keeps pointing at the
        // deleted one.
        resetCurrent();
    }

    public List<Verse> dueVerses() {
        return VerseDAO.getInstance().readDue(rowId);
    }

    @Override
    public boolean equals(Object other) {
        return ((other instanceof Account)) && (((Account) other).rowId == this.rowId);
    }

    public List<String> getLabels() {
        return LabelDAO.getInstance().readAllOfAccount(this);
    }

    public Locale getLocale() {
        // For example "pt_BR" gives Locale("pt", "BR") and "de" gives Locale("de"); any parts
        // after the second are ignored.
        String[] components = strLocale.split("_");
        return (components.length > 1) ? new Locale(components[0], components[1]) : new Locale(components[0]);
    }

    public JSONArray getScoreOps(long after) {
        return ScoreDAO.getInstance().readAll(this, after);
    }

    /**
     * Get language string with two letters. EG 'en'
     */
    public String getStrLanguage() {
        return strLocale.substring(0, 2);
    }

    public String getStrLocale() {
        return strLocale;
    }

    public int getVerseCount() {
        return VerseDAO.getInstance().countAll(rowId);
    }

    public boolean isLoggedIn() {
        // Both are needed, since login clears the cookie whenever no name cookie came with it.
        return username != null && cookie != null;
    }

    /**
     * Determines if there's a valid login or registration session for the sync server. According to the stored session cookie, this
     * will set the account's username and cookie values. For an account not yet synced, it'll set
     * account specific settings.
     */
    public void login() {
        CookieManager cookieManager = CookieManager.getInstance();
        // Reads the cookies left by the web login or registration for the sync server.
        String accountCookie = cookieManager.getCookie("https://sync.example");
        String locale = null;
        String reviewFreq = null;
        String reviewLim = null;
        String goal = null;

        // Without any cookies the account is left exactly as it was, username included.
        if (accountCookie == null) return;

        // Cleared first, so that a cookie set without a name entry is treated as no login below.
        username = null;
        // Splits a header such as "session=abc; name=Jo" into "session=abc" and "name=Jo".
        String[] cookies = accountCookie.split(";\\s*");
        for (String cookie : cookies) {
            if (cookie.startsWith("session=")) {
                String oldCookie = this.cookie;
                // A new or different session resets all three sync timestamps to zero, which
                // forces a full sync and lets the cookie settings be taken over below.
                if (this.cookie == null || !oldCookie.equals(cookie)) {
                    lastSync = lastScoreSync = db_modified = 0;
                }
                this.cookie = cookie;
            } else if (cookie.startsWith("name=")) {
                this.username = StringEscapeUtils.unescapeJava(cookie.substring(5).replace("\\\\", "\\").replace("\"", ""));
            } else if (cookie.startsWith("locale=")) {
                // Each substring offset equals its prefix length: 7 for "locale=", 17 for
                // "review_frequency=", 13 for "review_limit=" and 5 for "goal=".
                locale = cookie.substring(7);
            } else if (cookie.startsWith("review_frequency=")) {
                reviewFreq = cookie.substring(17);
            } else if (cookie.startsWith("review_limit=")) {
                reviewLim = cookie.substring(13);
            } else if (cookie.startsWith("goal=")) {
                goal = cookie.substring(5);
            }
        }

        // Delete the session cookies
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) cookieManager.removeAllCookies(null);
        else cookieManager.removeAllCookie();

        // A session without a name is not a valid login, so the stored cookie is dropped as well.
        if (username == null) {
            this.cookie = null;
        } else if (lastSync == 0) {   // Not synced yet, so take over the settings sent with the cookies
            if (locale != null) setStrLocale(locale);
            // Parsing stops at the first malformed number: values already assigned stay, and later
            // ones keep their old values, so a bad frequency leaves both limit and goal unchanged.
            try {
                if (reviewFreq != null) reviewFrequency = Float.parseFloat(reviewFreq);
                if (reviewLim != null) reviewLimit = Integer.parseInt(reviewLim);
                if (goal != null) dailyGoal = Integer.parseInt(goal);
            } catch (NumberFormatException e) {
            }   // Ignore if invalid values are received
        }
    }

    /**
     * Works as a patch: only keys that are present with a non-null value change a field, and
     * "lang" still passes the setStrLocale length check.
     */
    public void overwrite(ContentValues values) {
        if (values.containsKey("_id")) this.rowId = values.getAsLong("_id");
        if (values.containsKey("descr") && values.get("descr") != null) {
            this.description = values.getAsString("descr");
        }
        if (values.containsKey("lang") && values.get("lang") != null)
            setStrLocale(values.getAsString("lang"));
        if (values.containsKey("user") && values.get("user") != null)
            this.username = values.getAsString("user");
        if (values.containsKey("pw") && values.get("pw") != null)
            this.password = values.getAsString("pw");
        if (values.containsKey("active_set") && values.get("active_set") != null) {
            this.selectedLabel = values.getAsString("active_set");
        }
        if (values.containsKey("last_sync") && values.get("last_sync") != null)
            this.lastSync = values.getAsLong("last_sync");
        if (values.containsKey("last_score_sync") && values.get("last_score_sync") != null)
            this.lastScoreSync = values.getAsLong("last_score_sync");
        if (values.containsKey("review_frequency") && values.get("review_frequency") != null)
            this.reviewFrequency = values.getAsFloat("review_frequency");
        if (values.containsKey("review_limit") && values.get("review_limit") != null)
            this.reviewLimit = values.getAsInteger("review_limit");
        if (values.containsKey("cookie") && values.get("cookie") != null)
            this.cookie = values.getAsString("cookie");
        if (values.containsKey("db_modified") && values.get("db_modified") != null)
            this.db_modified = values.getAsLong("db_modified");
        if (values.containsKey("goal") && values.get("goal") != null)
            this.dailyGoal = values.getAsInteger("goal");
    }

    public void save(boolean sync) {
        SyncQueue queue = SyncQueue.getInstance();

        // The stamp is taken before writing, so the stored row carries the time of this change.
        if (sync) this.db_modified = System.currentTimeMillis();
        if (this.rowId == Constants.NEW) {
            this.mDAO.create(this);
        } else {
            this.mDAO.update(this);
        }
        if (sync) {
            // The account is queued in every sync save, but posting starts at once only while
            // autosync_pref is on, which it is by default.
            queue.addAccount(this.rowId);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getCtx());
            if (preferences.getBoolean("autosync_pref", true)) {
                queue.startPost();
            }
        }
    }

    public void setCurrent() {
        // Compared with the id stored in preferences rather than with the cache, so re-selecting
        // the stored account only refreshes the cache.
        boolean changed = readCurrentId() != rowId;
        sCache.setAccount(this);

        // Save the current account reference in the prefs
        if (changed) {
            Broadcast.send(Broadcast.ACTION_CURRENT_ACCOUNT_CHANGED);
            SharedPreferences.Editor editor = App.getPrefs().edit();
            editor.putLong("table_id", rowId);
            // commit writes synchronously, so the new id is stored before the sync below starts.
            editor.commit();
            synchronize(true);
        }
    }

    public void setSelectedLabel(String label) {
        selectedLabel = label;
        // Saved without sync, so db_modified is untouched and nothing is queued for upload.
        save(false);
    }

    public void setStrLocale(String locale) {
        // A null or one-character value is ignored and the previous locale stays.
        if (locale != null && locale.length() >= 2) strLocale = locale;
    }

    public void synchronize(boolean lazy) {
        SharedPreferences preferences = App.getPrefs();
        SyncQueue queue = SyncQueue.getInstance();

        // A lazy sync gives up when autosync is off, no username is set or the device is offline;
        // a non-lazy sync always goes to the queue.
        if (lazy) {
            if (!preferences.getBoolean("autosync_pref", true)) return;
            if (this.username == null || this.username.equals("")) return;
            if (!Tools.connected()) return;
        }
        queue.startSync(App.getCtx(), rowId, lazy);
    }

    @Override
    public String toString() {
        return description;
    }

    public static void setCurrent(long id) {
        Account account = Account.find(id);
        // An id with no matching account is ignored and the current account stays unchanged.
        if (account != null) account.setCurrent();
    }

    private Account() {
        this.mDAO = AccountDAO.getInstance();
    }

    public Account(ContentValues values) {
        this();
        // Starts from the field defaults above and applies only the keys that are present in
        // values.
        overwrite(values);
    }

    public Account(long rowId, String description, String locale, String username, String password, String selectedLabel,
            long lastSync, long lastScoreSync, int goal) {
        // The cookie, review frequency, review limit and db_modified keep their defaults in this
        // constructor.
        this();
        this.rowId = rowId;
        this.description = description;
        setStrLocale(locale);
        this.username = username;
        this.password = password;
        this.selectedLabel = selectedLabel;
        this.lastSync = lastSync;
        this.lastScoreSync = lastScoreSync;
        dailyGoal = goal;
    }

}
