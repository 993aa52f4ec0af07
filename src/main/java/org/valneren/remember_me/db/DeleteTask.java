/*
 * Background job that marks each verse in a list of ids through VerseDAO.markDeleted(verse, true),
 * advancing a progress bar after each one. It then hides the bar, shows a message for the outcome
 * and broadcasts ACTION_DATA_VERSES_CHANGED.
 */
package org.valneren.remember_me.db;

import android.util.Log;

import org.valneren.remember_me.Broadcast;
import org.valneren.remember_me.R;
import org.valneren.remember_me.entities.Verse;
import org.valneren.remember_me.main.MainActivity;
import org.valneren.remember_me.view.ProgressAsyncTask;

public class DeleteTask extends ProgressAsyncTask<Object, Integer, String> {
    private static final String DEBUG_TAG = "rm.DeleteTask";
    private long[] ids;

    public DeleteTask(MainActivity activity, long[] idList) {
        super(activity);
        ids = idList;
    }

    @Override
    protected void onPreExecute() {
        showBar(false);
        // The maximum is the id count; progress reports indexes, so three ids report 0, 1 and 2.
        setMax(ids.length);
        setText(R.string.deleting);
    }

    @Override
    protected String doInBackground(Object... params) {
        MainActivity activity = (MainActivity) getActivity();
        try {
            for (int i = 0; i < ids.length; i++) {
                Verse verse = Verse.find(ids[i]);
                VerseDAO.getInstance().markDeleted(verse, true);
                // Report the index of the verse just deleted
                publishProgress(i);
            }
            // One id gives the singular message; any other count is formatted into the plural one.
            return (ids.length == 1 ?
                    activity.getString(R.string.delete_success_1) :
                    activity.getString(R.string.delete_success, ids.length));
        } catch (Exception e) {
            Log.v(DEBUG_TAG, e.toString());
            return activity.getString(R.string.cancelled);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        hideBar();
        displayResult(result);
        // Notify interested objects that data has changed, e.g. MainActivity
        Broadcast.send(Broadcast.ACTION_DATA_VERSES_CHANGED);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Moves the bar to the index just reported.
        setProgress(progress[0]);
    }
}
