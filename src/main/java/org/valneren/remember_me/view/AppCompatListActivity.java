package org.valneren.remember_me.view;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * An AppCompatActivity showing a list like ListActivity: its layout holds a ListView with the id
 * android.R.id.list, and a tapped row calls onListItemClick.
 */
@SuppressLint("Registered")
public class AppCompatListActivity extends AppCompatActivity {

	private static final String DEBUG_TAG = "rm.AppCompatListActivity";

	private ListView mList;

	/**
	 * One listener for the life of the activity, set on each list as it is looked up.
	 */
	private final AdapterView.OnItemClickListener mOnItemClickListener =
			new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// parent is the ListView this listener was set on, so the cast holds.
					onListItemClick((ListView) parent, v, position, id);
				}
			};

	/**
	 * @return the layout's android.R.id.list, with android.R.id.empty as its empty view if present
	 */
	public ListView getListView() {
		// Looked up on first use after setContentView. A layout without the list throws, as
		// ListActivity does.
		if (mList == null) {
			mList = findViewById(android.R.id.list);
			if (mList == null) {
				throw new RuntimeException("The content must have a ListView with the id android.R.id.list");
			}
			View empty = findViewById(android.R.id.empty);
			if (empty != null) {
				mList.setEmptyView(empty);
			}
			mList.setOnItemClickListener(mOnItemClickListener);
		}
		return mList;
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		// A new layout brings a new list, looked up again on next use.
		mList = null;
	}

	/**
	 * Called when a row of the list is tapped.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
	}

	/**
	 * Needs the content already set; before setContentView no list is found and getListView
	 * throws.
	 */
	public void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}
}
