package org.valneren.remember_me.edit;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.valneren.remember_me.R;
import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.utils.Tools;
import org.valneren.remember_me.view.ProgressAsyncTask;

/**
 * Downloader and parser for the pericope patterns.
 */
class UpdateBiblesTask
        extends ProgressAsyncTask<Object, Object, Boolean> {

    private static final String DEBUG_TAG = "rm.UpdateBiblesTask";

    private static final String PATTERNS_URL = "https://bible.app.example/patterns/";


    private String mLanguage;
    /**
     * After updating the bible translations, start a lookup if required.
     */
    private boolean mWithLookup;

    /**
     * Standard constructor.
     * @param activity the current activity
     * @param language user language
     * @param withLookup start lookup on success
     */
    public UpdateBiblesTask(VerseEditActivity activity,
                            String language, boolean withLookup) {
        super(activity);
        mLanguage = language;
        mWithLookup = withLookup;
    }

    /**
     * Start progress bar.
     */
    @Override
    protected void onPreExecute() {
        showBar(true);
        setText(R.string.updatingBibles);
    }

    /**
     * Download the file and parse the XML into the databases.
     * @param params not used
     * @return true on success
     */
    @Override
    protected Boolean doInBackground(Object... params) {
        // The language is appended unencoded, so it must already be valid in a URL query.
        XmlParser parser = new SaxParser(PATTERNS_URL + "?lang=" + mLanguage
                + "&range_in_url=true", LookupDbAdapter.getInstance());
        try {
            // Only a RuntimeException counts as failure, and onPostExecute then skips storing the
            // update state, so the next bible selection retries the download.
            parser.parse();
        } catch (RuntimeException e) {
            return false;
        }
        return true;
    }

    /**
     * If the update succeeded, store the update state, adjust the bible
     * version and either start the lookup or show the select bible fragment.
     * @param success got any data?
     */
    @Override
    protected void onPostExecute(Boolean success) {
        hideBar();

        if (success) {
            VerseEditActivity activity = (VerseEditActivity) getActivity();
            SharedPreferences prefs;
            prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = prefs.edit();
            // Marks this language as current with the latest available update number;
            // displaySelectBibleDialog compares the two keys, so the same list is not downloaded
            // again.
            editor.putInt("bibles_update_" + mLanguage,
                    prefs.getInt("bibles_update_available", 0));
            // A non-zero value here lets updateBible keep a stored version instead of falling back
            // to the default bible.
            editor.putInt("bibles_update_num",
                    prefs.getInt("bibles_update_available", 0));
            editor.commit();

            // Re-validates the stored version against the freshly parsed list; a null or unknown
            // version becomes the locale's default.
            activity.updateBible(prefs.getString("bible_version_"
                    + Account.getCurrent().getStrLocale(), null));

            if (mWithLookup) {
                activity.mLookupListener.retrieve();
            } else {
                // Showing a dialog can throw once the activity's state is saved, e.g. when the
                // download finishes after the user left; the user then gets a cancelled toast.
                try {
                    new SelectBibleDialogFragment().show(
                            activity.getSupportFragmentManager(),
                            "selectBible");
                } catch (Exception e) {
                    Log.v(DEBUG_TAG, e.toString());
                    Tools.showToast(activity, R.string.cancelled);
                }
            }
        }
    }

}
