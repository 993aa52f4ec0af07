/*
 * Base for background tasks that show progress in the activity's toolbar. showBar hides the title,
 * reveals a bar or spinner plus a message view, and remembers whether home-as-up was on. The
 * setters update these views during the task, and hideBar resets and hides them and restores the
 * title and up button. showBar must run before any other bar method because it assigns the view
 * and action-bar fields, and the activity must implement SupportActionBarOwner.
 */
package org.valneren.remember_me.view;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import org.valneren.remember_me.R;
import org.valneren.remember_me.main.MainActivity;
import org.valneren.remember_me.utils.Tools;

public abstract class ProgressAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	private final static String DEBUG_TAG = "rm.ProgressAsyncTask";
	private ActionBar mActionBar;
	private Activity mActivity;
	private boolean mDisplayHomeAsUpEnabled;
	private ProgressBar mProgressBar;
	private TextView mProgressText;
	private View mCustomTitle;

	public ProgressAsyncTask(Activity act) {
		mActivity = act;
	}

	public void displayResult(String text) {
		Tools.showToast(mActivity, text);
	}

	public Activity getActivity() {
		return mActivity;
	}

	public void hideBar() {
		mProgressBar.setProgress(0);
		mProgressBar.setVisibility(View.GONE);
		mProgressText.setText("");
		mProgressText.setVisibility(View.GONE);
		if (mCustomTitle != null) {
			mCustomTitle.setVisibility(View.VISIBLE);
		} else {
			mActionBar.setDisplayShowTitleEnabled(true);
		}
		// Activities other than MainActivity get their saved up-button state back. For
		// MainActivity, neither showBar nor hideBar touches the up button.
		if (!(mActivity instanceof MainActivity)) {
			mActionBar.setDisplayHomeAsUpEnabled(mDisplayHomeAsUpEnabled);
		}
	}

	public void setMax(int max) {
		mProgressBar.setMax(max);
	}

	public void setProgress(int n) {
		mProgressBar.setProgress(n);
	}
	
	public void setText(int id) {
		mProgressText.setText(id);
	}

	public void setText(String str) {
		mProgressText.setText(str);
	}

	public void showBar(boolean circle) {
		((SupportActionBarOwner)mActivity).getSupportActionBar().setDisplayShowTitleEnabled(false);

		mProgressBar = mActivity.findViewById(circle ? R.id.progress_circle : R.id.progress_bar);
		mProgressText = mActivity.findViewById(R.id.toolbar_message);

		mProgressBar.setVisibility(View.VISIBLE);
		mProgressText.setVisibility(View.VISIBLE);

		mActionBar = ((SupportActionBarOwner)mActivity).getSupportActionBar();
		// Recorded before the up button is disabled, so hideBar can restore the exact previous
		// setting.
		mDisplayHomeAsUpEnabled = (mActionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
		if (!(mActivity instanceof MainActivity)) {
			mActionBar.setDisplayHomeAsUpEnabled(false);
		}
	}
}
