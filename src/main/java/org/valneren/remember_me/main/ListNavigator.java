package org.valneren.remember_me.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.valneren.remember_me.R;

/**
 * Class for displaying contents of the "pager" in a tabbed layout.
 */
public class ListNavigator {
	private List<VersesList> mViews;
    private Context mContext;
	private boolean mAllTabVisible = false;
	private TabLayout mTabBar;
	private ViewPager mViewPager;
	private TabsAdapter mTabsAdapter;

	/**
	 * Create all list views on creation
	 * @param c
	 */
	protected ListNavigator(MainActivity c) {
		mContext = c;

		//Create the lists
		mViews = new ArrayList<>();
		// Order matters: indexes 0 to 3 are NEW, DUE, KNOWN, ALL, and other methods use these
		// positions directly (1 for due, 0 for new, 3 for all).
		mViews.add(new VersesList(c, VersesList.NEW, R.string.new_verses, R.drawable.ic_tab_new));
		mViews.add(new VersesList(c, VersesList.DUE, R.string.due_verses, R.drawable.ic_tab_due));
		mViews.add(new VersesList(c, VersesList.KNOWN, R.string.reviewed_verses, R.drawable.ic_tab_known));
		mViews.add(new VersesList(c, VersesList.ALL, R.string.all_verses, R.drawable.ic_tab_all));

		mTabBar = c.findViewById(R.id.tab_bar);
		mViewPager = c.findViewById(R.id.pager);

		mTabsAdapter = new TabsAdapter(c, mTabBar, mViewPager, mViews);

		//Create tab views for every list, but add tabs for all lists
		//except the last ("all") one
		for ( int i = 0; i < mViews.size(); i++ )
			mTabsAdapter.addTabView(createTabView(i));
		// Every list gets a tab view, but the "all" tab is added only when addOrRemoveListAll()
		// finds the preference on.
		for ( int i = 0; i < mViews.size() - 1; i++ )
			mTabsAdapter.addTab(i);
	}
	
	/**
	 * Return a tab view styled to show Icons and titles.
	 * @param n
	 * @return
	 */
	private View createTabView(int n) {
		ViewGroup v;
		VersesList l = mViews.get(n);
		
		v = (ViewGroup) View.inflate(mContext, R.layout.tab_indicator, null);
		v.setLayoutParams( new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT ) );
		
		ImageView i = v.findViewById(R.id.icon);
		i.setImageResource(l.icon);
		
		TextView t = v.findViewById(android.R.id.title);
		t.setText(l.label);
		
		return v;
	}


	/**
	 * Add or remove all verses view/tab (as setting changes)
	 */
	protected void addOrRemoveListAll() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		boolean all = prefs.getBoolean("show_all_pref", false);
		
		// mAllTabVisible mirrors whether the "all" tab exists, so a tab is added or removed only when the
		// preference has actually changed.
		if ( all != mAllTabVisible ) {
			if ( all ) {
				mTabsAdapter.addTab(TabsAdapter.ALL);
			} else {
		        //If currently showing the "all" list, change to "new" view
				if ( mViewPager.getCurrentItem() >= TabsAdapter.ALL )
					mTabsAdapter.setCurrentTabByTag(VersesList.NEW);
				mTabsAdapter.removeTabAt(TabsAdapter.ALL);
			}
			mAllTabVisible = all;
		}
	}
	
	/**
	 * Build or rebuild a single list
	 * @param tag
	 */
	protected void buildList(String tag) {
		for ( VersesList vl : mViews )
			if ( vl.tag.equals(tag) ) {
				vl.build();
				// Stops at the first list with a matching tag; unknown tags change nothing.
				break;
			}
	}
	
	/**
	 * Close all cursors
	 */
	protected void closeAllCursors() {
		for ( VersesList vl : mViews )
			if ( vl.cursor != null )
				vl.cursor.close();		
	}
	
	/**
	 * If a due verse exists, display, otherwise display the new verses
	 */
	protected void displayDueIfNotEmpty() {
		if ( mViews.get(TabsAdapter.DUE).count() > 0 )
			mTabsAdapter.setCurrentTabByTag(VersesList.DUE);
		else
			mTabsAdapter.setCurrentTabByTag(VersesList.NEW);
	}
	
	/**
	 * Return the index of the currently selected list
	 * @return
	 */
	protected int getCurrentListPos() {
		return mViewPager.getCurrentItem();
	}

	public String getCurrentListTag() {
		return mTabsAdapter.getCurrentTag();
	}

	public VersesList getCurrentListView() {
		return mTabsAdapter.getCurrentView();
	}
	
	public VersesList getListViewByTag( String tag ) {
		for ( VersesList v : mViews )
			if ( v.tag.equals(tag) )
				return v;
		
		return null;
	}

	public TabsAdapter getTabsAdapter() {
		return mTabsAdapter;
	}

	/**
	 * Checks the number on the tab against the count for the new list
	 * @param i - count
	 */
	protected boolean hasNewListItemsCount(int i) {
		// True means the shown count already matches i.
		return mViews.get(TabsAdapter.NEW).count() == i;
	}

	/**
	 * Tells you whether the all list is enabled or not
	 */
	protected boolean isAllListEnabled() {
		// Four tabs means the "all" tab at index 3 is present.
		return mTabsAdapter.getCount() == 4;
	}

	/**
	 * Refresh all lists' data (because the data changed, not the view)
	 */
	protected void refreshLists() {
		// Upper bound skips the last ("all") list while its tab is hidden.
		for (int i = 0; i < ( mAllTabVisible ? mViews.size() : mViews.size() - 1 ); i++)
			((SimpleCursorAdapter) mViews.get(i).getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Set the current list to the one matching the given tag.
	 */
	public void setCurrentListByTag(String tag) {
		mTabsAdapter.setCurrentTabByTag(tag);
	}

	/**
	 * Set a listener for page changes
	 */
	protected void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mViewPager.setOnPageChangeListener(listener);
	}
	
	/**
	 * Update all pager-fragments, use only when text/layout changes to minimise waste
	 */
	public void updateAllViews() {
		for (VersesList v : mViews)
			v.updateScreen();
	}
	
	/**
	 * Updates number on tabs of the visible lists, optionally rebuilding the lists
	 */
	protected void updateTabs(boolean rebuildLists) {
        for (int i = 0; i < ( mAllTabVisible ? mViews.size() : mViews.size() - 1 ); i++) {
           	// Tab views exist for every list, so index i is valid for any visible tab.
           	TextView title = (TextView) mTabsAdapter.getTabView(i).findViewById(android.R.id.title);
           	String label = mViews.get(i).label;
           	
           	if ( rebuildLists )
           		mViews.get(i).build();
           	else {
        		//Update the count
           		@SuppressWarnings("deprecation")
                Cursor c = mViews.get(i).cursor;
        		// Requery refreshes the cursor in place so count() reflects current data without
        		// rebuilding the list.
        		c.requery();           		
           	}
           	
           	// Tab title becomes the list label followed by its count, e.g. label plus " 5".
           	title.setText(label + " " + mViews.get(i).count());
        }
	}
}
