/*
 * Shows the account's total score with a chart and refreshes both whenever the hosting score
 * activity signals a change. The fragment adds itself to the activity's listener list when its
 * view is built and removes itself when the view is destroyed. On each change the total text spins
 * while a background task reads the total; the spin then stops, and a positive total is shown
 * along with a fresh level chart.
 */
package org.valneren.remember_me.scores;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.valneren.remember_me.R;
import org.valneren.remember_me.db.ScoreDAO;

public class TotalScoreFragment extends Fragment implements OnChangeListener {

	private ScoreActivity mActivity;
	private ViewGroup mView;
	private TextView mText;
	private RotateAnimation mAnimation;
	private ChartController mChart;

	private class DataTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			return ScoreDAO.getInstance().readTotal();
		}

		@Override
		protected void onPostExecute(Integer result) {
			mText.clearAnimation();
			// A total of zero or less keeps the existing text and chart unchanged.
			if (result > 0) {
				mText.setText(result + "");
				replaceChartView();
			}
		}

		@Override
		protected void onPreExecute() {
			
		}

	}

	/**
	 * The new chart takes the old one's child index and id, so layout order holds and the next
	 * refresh can find it again.
	 */
	private void replaceChartView() {
		View oldView = mView.findViewById(R.id.chart);
		int index = mView.indexOfChild(oldView);
		mView.removeView(oldView);
		ChartController chart = new LevelChartController(mActivity);
		View view = chart.getView();
		view.setId(R.id.chart);
		mView.addView(view, index);
	}

	@Override
	public void onChange() {
		mText.startAnimation(mAnimation);
		new DataTask().execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActivity = (ScoreActivity) getActivity();
		
		mView = (ViewGroup) inflater.inflate(R.layout.total_score, container,
				false);
		mText = mView.findViewById(R.id.text);
		// One full turn about the text's center every 500 ms, repeated until the task's result
		// clears it.
		mAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mAnimation.setRepeatCount(RotateAnimation.INFINITE);
		mAnimation.setDuration(500);
		mAnimation.setInterpolator(new LinearInterpolator());
		mAnimation.setFillAfter(true);
		mActivity.mOnChangeListeners.add(this);
		onChange();
		return mView;
	}

	@Override
	public void onDestroyView() {
		mActivity.mOnChangeListeners.remove(this);
		super.onDestroyView();
	}

}
