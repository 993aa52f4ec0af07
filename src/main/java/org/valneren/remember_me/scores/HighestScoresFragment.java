/*
 * Lists the high scores from ScoreDAO.readHigh in a ListFragment, one row per record with two text
 * fields and a date shown as weekday and long date. The fragment joins the hosting ScoreActivity's
 * listener list while its view exists, so each refresh rebuilds the adapter from a fresh read.
 */
package org.valneren.remember_me.scores;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.valneren.remember_me.R;
import org.valneren.remember_me.db.ScoreDAO;
import org.valneren.remember_me.utils.Tools;

public class HighestScoresFragment extends ListFragment implements OnChangeListener {

	
	@Override
	public void onActivityCreated (Bundle savedState) {
		
		super.onActivityCreated(savedState);
		// Initial load, done once the activity exists, since onChange casts getActivity to
		// ScoreActivity.
		onChange();
	}
	
	@Override
	public void onChange() {

		ScoreActivity activity= (ScoreActivity) getActivity();
		// A new adapter on each change replaces the old rows entirely rather than updating them.
		HighScoreAdapter adapter = new HighScoreAdapter(activity, R.layout.high_score_item, ScoreDAO.
				getInstance().readHigh());
		setListAdapter(adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		
		((ScoreActivity) getActivity()).mOnChangeListeners.add(this);
		return inflater.inflate(R.layout.high_scores, container, false);
	}
	
	@Override
	public void onDestroyView () {
		
		((ScoreActivity) getActivity()).mOnChangeListeners.remove(this);
		super.onDestroyView();
	}
	
	private class HighScoreAdapter extends ArrayAdapter<String[]> {
		
		private Context mContext;
		private int mResource;
		private String[][] mScores;

		public HighScoreAdapter(Context context,
				int resource, String[][] scores) {
			
			super(context, resource, scores);
			
			mContext     = context;
			mScores      = scores;
			mResource    = resource;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			LinearLayout item;
			// A recycled row is reused only when it is a LinearLayout; otherwise the row layout is
			// inflated.
			if (convertView == null ||
					!(convertView instanceof LinearLayout)) {
				
				LayoutInflater inflater = LayoutInflater.from(mContext);
				item = (LinearLayout) inflater.inflate(mResource,
						parent, false);
				
			} else {
				
				item = (LinearLayout) convertView;				
			}			
			TextView text1 = item.findViewById(R.id.text1);
			TextView text2 = item.findViewById(R.id.text2);
			TextView text3 = item.findViewById(R.id.text3);
			
			text1.setText(mScores[position][0]);
			text2.setText(mScores[position][1]);
			// Column 2 holds a date in SQL format; it is parsed and shown as the weekday name on
			// one line and the locale's long date on the next.
			Date date = Tools.parseSQL(mScores[position][2]);
			DateFormat format = DateFormat.getDateInstance(DateFormat.LONG);
			String day  = new SimpleDateFormat("EEEE", Locale.getDefault()).format(date);
			
			text3.setText(day + "\n" + format.format(date));
			
			return item;
		}
	}
}
