/*
 * Hosts the daily score chart: each view creation builds a new DailyChartController and returns
 * its chart view, and change events reload the data and repaint.
 */
package org.valneren.remember_me.scores;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class LatestScoresFragment extends Fragment
		implements OnChangeListener {
		
	protected final int N = 8;
	private ScoreActivity mActivity;
	private ChartController mChart;
	
	@Override
	public void onChange() {
	
		// refreshData only updates the dataset and renderer; the repaint makes the change visible.
		mChart.refreshData();
		mChart.getView().repaint();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
			
		mActivity =(ScoreActivity) getActivity();
		mActivity.mOnChangeListeners.add(this);
		mChart = new DailyChartController(mActivity);
	    return mChart.getView();     
	}
	
	@Override
	public void onDestroyView() {
		
		mActivity.mOnChangeListeners.remove(this);
		super.onDestroyView();
	}
}
