/*
 * Runs a background sync for one account at a time. The start intent picks the account and says
 * whether errors stay quiet, then a worker thread downloads verses and account values from the
 * server. It merges them with the local verses and queues newer local data for upload through
 * SyncQueue. The merge walks both lists in step, comparing by reference and then by source without
 * regard to case, so it assumes both lists are sorted that way. mRunning is shared between the
 * start call and the worker and keeps a second sync from starting while one runs.
 */
package org.valneren.remember_me.sync;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.net.URLEncoder;
import java.util.List;

import org.valneren.remember_me.App;
import org.valneren.remember_me.Broadcast;
import org.valneren.remember_me.R;
import org.valneren.remember_me.db.UpdateAllVersesService;
import org.valneren.remember_me.db.VerseDAO;
import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.entities.Verse;
import org.valneren.remember_me.scores.SyncScores;
import org.valneren.remember_me.xml.SaxParser;
import org.valneren.remember_me.xml.XmlParser;

public class SyncService extends NotifyingService {
    private static final String DEBUG_TAG = "rm.SyncService";

    private Account mAccount;
    private boolean mFailSilently;
    private VerseDAO sDbHelper;

    /**
     * Set before the worker starts and cleared in the worker's finally block. Start requests that
     * arrive while it is true are dropped, not queued.
     */
    private boolean mRunning = false;

    @Override
    public void allVersionsStart(Intent intent, int startId) {
        if (intent != null && !mRunning) {
            mAccount = Account.find(intent.getLongExtra("table_id", 0));
            mFailSilently = intent.getBooleanExtra("fail_silently", false);
            // With no usable account, this sends the same cancel broadcast the worker sends when
            // it ends, so anything waiting on a refresh is released.
            if (mAccount == null || !mAccount.isLoggedIn()) {
                Broadcast.send(Broadcast.ACTION_CANCEL_REFRESH);
                return;
            }
            mRunning = true;
            Thread thread = new Thread(null, new ServiceWorker(), "SyncService");
            thread.start();
        }
    }

    class ServiceWorker implements Runnable {

        /**
         * Steps run in order: download, merge verses, merge the account, save lastSync, sync
         * scores, then post the queue. A download failure returns before any local change.
         */
        private void sync() {
            // Taken before the request, so the next sync's since value is no later than the start
            // of this download.
            long currentTime = System.currentTimeMillis();
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(SyncService.this);
            ContentValues accountValues;
            List<Verse> verses;
            try {
                // lastSync is 0 before the first successful sync, so the first request sends
                // since=0.
                String postString = "device=" + URLEncoder.encode(sharedPrefs.getString("device_id", "anonymous"), "UTF-8") + "&since=" + mAccount.lastSync;
                String urlStr = "https://api.example/synchronize?" + postString;
                Log.v(DEBUG_TAG, urlStr);
                XmlParser xmlParser = new SaxParser(urlStr);
                xmlParser.parse(mAccount);
                verses = xmlParser.getVerses();
                accountValues = xmlParser.getAccountValues();
                if (verses.size() == 0) {
                    Log.v(DEBUG_TAG, "No new verses from server.");
                } else {
                    Broadcast.send(Broadcast.ACTION_SHOW_REFRESH);
                }
            } catch (Exception e) {
                // On a first sync (lastSync 0) the error is always shown, even with fail_silently
                // set. lastSync stays unchanged, so the next attempt asks for the same range.
                if (mAccount.lastSync == 0 || !mFailSilently) {
                    displayErrorMessage(mAccount.username, mAccount.password);
                }
                return;
            }

            // Synchronize each item returned from the server.
            boolean changesMade = false;
            int count = verses.size();
            List<Verse> versesLocal = sDbHelper.readAll(mAccount.rowId, 0);
            int countLocal = versesLocal.size();
            int i = 0;
            int j = 0;
            int comp = 0;
            Verse vOn;
            Verse vOnLocal;
            // i indexes server verses and j indexes local verses. comp < 0 means the server verse
            // has no local match, comp > 0 means the local verse has no server match, and 0 means
            // a match. Example: server [A, C] and local [B, C] gives A vs B = -1 (save A), C vs B
            // = 1 (local-only B), then C vs C = 0 (compare db_modified).
            while ((i < count) || (j < countLocal)) {
                if (i >= count) {
                    vOnLocal = versesLocal.get(j);
                    vOn = null;
                    comp = 1;
                } else if (j >= countLocal) {
                    vOn = verses.get(i);
                    vOnLocal = null;
                    comp = -1;
                } else {
                    vOn = verses.get(i);
                    vOnLocal = versesLocal.get(j);
                    try {
                        comp = vOn.reference.compareToIgnoreCase(vOnLocal.reference);
                    // Equal references are told apart by source. A null source sorts before a
                    // non-null one.
                    if (comp == 0 && (vOn.source != null || vOnLocal.source != null)) {
                        if (vOn.source == null) {
                            comp = -1;
                        } else if (vOnLocal.source == null) {
                            comp = 1;
                        } else {
                            comp = vOn.source.compareToIgnoreCase(vOnLocal.source);
                        }
                    }
                    } catch (NullPointerException e) {
                        // Only a null reference can throw here, because sources are null-checked
                        // first. The verse with the null reference is skipped and the other list
                        // is not advanced.
                        Log.v(DEBUG_TAG, e.toString());
                        // Skip verses without a reference
                        if (vOn.reference == null) {
                            i++;
                            continue;
                        }
                        if (vOnLocal.reference == null) {
                            j++;
                            continue;
                        }
                    }
                }

                if (comp < 0) {
                    // Server-only verses are stored only when their db_status is "active". Any
                    // other status leaves no local copy.
                    if (vOn.db_status.equalsIgnoreCase("active")) {
                        sDbHelper.update(vOn, false);
                        changesMade = true;
                    }
                    i++;
                } else if (comp > 0) {
                    // A local-only verse is queued for upload only on the first sync. On later
                    // syncs it is left as it is.
                    if (mAccount.lastSync == 0) {
                        SyncQueue.getInstance().addVerse(mAccount.rowId, vOnLocal.db_id);
                    }
                    j++;
                } else {
                    // The newer db_modified wins. If the server copy is newer, it replaces the
                    // local one and any pending upload of that verse is dropped. If the local copy
                    // is newer, it is queued for upload. Equal times do nothing.
                    if (vOn.db_modified > vOnLocal.db_modified) {
                        SyncQueue.getInstance().remove(vOnLocal.db_account, vOnLocal.db_id);
                        sDbHelper.update(vOn, false);
                        changesMade = true;
                    } else if (vOn.db_modified < vOnLocal.db_modified) {
                        SyncQueue.getInstance().addVerse(vOnLocal.db_account, vOnLocal.db_id);
                    }
                    i++;
                    j++;
                }
            }

            // Synchronize the account
            if (accountValues != null && accountValues.containsKey("db_modified")) {
                // The account follows the same newest-wins rule as the verses.
                long remoteModified = accountValues.getAsLong("db_modified");
                if (remoteModified > mAccount.db_modified ) {
                    String currentLocale = mAccount.getStrLocale();
                    mAccount.overwrite(accountValues);
                    // The locale is compared before and after the overwrite. Only a real change
                    // starts UpdateAllVersesService for this account.
                    if (!currentLocale.equals(mAccount.getStrLocale())) {
                        Intent updateAllIntent = new Intent(App.getCtx(), UpdateAllVersesService.class);
                        updateAllIntent.putExtra("account_id", mAccount.rowId);
                        ContextCompat.startForegroundService(App.getCtx(), updateAllIntent);
                    }
                } else if (remoteModified < mAccount.db_modified) {
                    SyncQueue.getInstance().addAccount(mAccount.rowId);
                }
            }

            // Update mAccount for next sync.
            mAccount.lastSync = currentTime;
            // lastSync is advanced only here, after a successful download and merge.
            mAccount.save(false);

            // Sync scores
            new SyncScores(SyncService.this).sync();

            // Send all created/edited/deleted verses to the server.
            SyncQueue.getInstance().startPost();
            // Clears the error notification left by an earlier failed sync.
            notificationMgr.cancel(ERROR_ID);

            // A non-empty queue also counts as a change, so listeners refresh while uploads are
            // still pending.
            if (changesMade || !SyncQueue.getInstance().isEmpty()) {
                Broadcast.send(Broadcast.ACTION_DATA_VERSES_CHANGED);
            }
        }

        @Override
        public void run() {
            try {
                sync();
                // sync() has already synced scores once. This second pass runs unless the sync is
                // silent and scores have synced before.
                if (!mFailSilently || mAccount.lastScoreSync == 0) {
                    new SyncScores(SyncService.this).sync();
                }
            } catch (Exception e) {
                // An unexpected failure anywhere in the sync shows the no_sync notification. The
                // finally block still releases mRunning, stops the service and ends the refresh,
                // and this also happens after sync()'s early returns.
                Log.v(DEBUG_TAG, e.toString());
                displayNotificationMessage(getResources().getString(R.string.no_sync));
            } finally {
                mRunning = false;
                SyncService.this.stopSelf();
                Broadcast.send(Broadcast.ACTION_CANCEL_REFRESH);
            }
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained here, so the DAO exists before any start request reaches the worker.
        sDbHelper = VerseDAO.getInstance();
    }

}
