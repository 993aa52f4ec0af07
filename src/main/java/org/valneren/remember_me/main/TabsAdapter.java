/*
 * Links a TabLayout and a ViewPager so each tab shows one VersesList page, and either one can
 * drive the other. Tab views are first queued with addTabView and then turned into tabs by addTab,
 * which looks the view up by position. The page count follows the tab bar count, so pages appear
 * only as tabs are added. Positions 0 to 3 map to the NEW, DUE, KNOWN and ALL tags, both ways,
 * through tag and pos. Touching the tab of the page already shown opens the order dialog instead.
 */
package org.valneren.remember_me.main;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class TabsAdapter extends PagerAdapter implements TabLayout.OnTabSelectedListener {
	private static final String DEBUG_TAG = "rm.TabsAdapter";
	
	private final Activity mContext;
	private final TabLayout mTabBar;
	private final ViewPager mViewPager;
	private final List<VersesList> mVersesLists;
	private final List<View> mTabViews;
	
	/**
	 * These positions match the order of the array in tag().
	 */
	public static final int
		NEW		= 0,// 头一个 是 新词
		DUE		= 1,// 到期
		KNOWN	= 2,// 已学
		ALL		= 3;// 全部
	
	public TabsAdapter(Activity activity, TabLayout tabBar, ViewPager viewPager, List<VersesList> verseLists) {
		mContext = activity;
		mTabBar = tabBar;
		mViewPager = viewPager;
		mVersesLists = verseLists;
		mTabBar.setOnTabSelectedListener(this);// tab 选中监听
	
		mViewPager.setAdapter(this);
		// The parent listener already moves the tab indicator; these fields keep the last scroll
		// state and offset for onPageSelected.
		mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabBar) {
			float mScrollOffset;
			int mScrollState, mScrollPosition;
			
			@Override
			public void onPageScrollStateChanged(int state) {
				super.onPageScrollStateChanged(state);
				mScrollState = state;
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				super.onPageScrolled(position, positionOffset, positionOffsetPixels);
				mScrollPosition = position;
				mScrollOffset = positionOffset;
			}
			
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				// 左右滑动过程中，tab 上面的文字也会跟着滑动
				if (mScrollState != ViewPager.SCROLL_STATE_IDLE) {
					// While a swipe is in progress, the tab strip is repositioned with the last
					// recorded offset.
					mTabBar.setScrollPosition(position, mScrollOffset, true);
				}
			}
		});
		
		mTabViews = new ArrayList<>();
	}

	/**
	 * 添加指定位置的 tab，点中当前 tab 时弹出标签列表
	 */
	public void addTab(final int pos) {
		// addTabView must already have supplied a view at this index.
		View tabView = mTabViews.get(pos);
		tabView.setOnTouchListener(new View.OnTouchListener () {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consuming ACTION_DOWN on the current page's tab stops TabLayout from reselecting
				// it and shows the order dialog instead.
				if (event.getAction() == MotionEvent.ACTION_DOWN && mViewPager.getCurrentItem() == pos) {
					((MainActivity) mContext).displayDialog(MainDialogFragment.DIALOG_ORDER);
					return true;
				}
				return false;
			}
		});
		
		TabLayout.Tab tab = mTabBar.newTab();
		tab.setCustomView(tabView);
		tab.setTag(tag(pos));
		// Added unselected, then the pager count is refreshed before select(), which makes
		// onTabSelected move the pager to a page that exists.
		mTabBar.addTab(tab, false);
		notifyDataSetChanged();
		tab.select();
	}
	
	public void addTabView(View view) {
		mTabViews.add(view);
	}
	
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}
	
	@Override
	public int getCount() {
		// The pager has exactly as many pages as the tab bar has tabs.
		return mTabBar.getTabCount();
	}
	
	public String getCurrentTag() {
		return tag(mViewPager.getCurrentItem());
	}
	
	public VersesList getCurrentView() {
		return mVersesLists.get(mViewPager.getCurrentItem());
	}
	
	public View getTabView(int position) {
		return mTabViews.get(position);
	}
	
	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager) container).addView(mVersesLists.get(position).layout, 0);
		return mVersesLists.get(position).layout;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	@Override
	public void onTabReselected(TabLayout.Tab tab) {
		Log.v(DEBUG_TAG, "onTabReselected, tab.pos=" + tab.getPosition() + " currentItem=" + mViewPager.getCurrentItem());

		// Reselecting does nothing more than selecting, which is a no-op when the pager is already
		// on that page.
		onTabSelected(tab);
	}
	
	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		Log.v(DEBUG_TAG, "onTabSelected, tab.pos=" + tab.getPosition() + " currentItem=" + mViewPager.getCurrentItem());

		// The check stops a loop: a pager swipe selects the tab, and this callback then finds the
		// positions equal.
		if (tab.getPosition() != mViewPager.getCurrentItem()) {
			mViewPager.setCurrentItem(tab.getPosition());
		}
	}
	
	@Override
	public void onTabUnselected(TabLayout.Tab tab) {
		
	}
	
	/**
	 * Any unrecognised tag falls back to NEW, e.g. an unknown value yields 0.
	 */
	public int pos(String tabTag) {
		if (tabTag.equals(VersesList.DUE)) {
			return DUE;
		} else if (tabTag.equals(VersesList.KNOWN)) {
			return KNOWN;
		} else if (tabTag.equals(VersesList.ALL)) {
			return ALL;
		} else {
			return NEW;
		}
	}
	
	public void removeTabAt(int position) {
		mTabBar.removeTabAt(position);
		notifyDataSetChanged();
	}
	
	public void setCurrentTabByTag(String tag) {
		// Selecting the tab triggers onTabSelected, which moves the pager.
		mTabBar.getTabAt(pos(tag)).select();	
	}
	
	public String tag(int position) {
		// A position outside 0 to 3 throws ArrayIndexOutOfBoundsException.
		return (new String[]{VersesList.NEW, VersesList.DUE, VersesList.KNOWN, VersesList.ALL})[position];
	}
}
