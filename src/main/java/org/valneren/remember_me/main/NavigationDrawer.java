/*
 * Builds the side drawer's list from a DrawerAdapter under a tappable title header, and turns taps
 * on it into actions on MainActivity. Tapping the header flips the list between account entries
 * and navigation entries. A label or account runs at once, while any other entry is held in
 * mMenuSelected until the drawer finishes closing, and then runs through the same dispatcher. When
 * the layout has no drawer_layout, held entries run right away, and the open, close, isOpen,
 * option and toggle calls do nothing or return false. MainActivity forwards configuration changes,
 * option item taps and toggle syncing here.
 */
package org.valneren.remember_me.main;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import org.valneren.remember_me.About;
import org.valneren.remember_me.Constants;
import org.valneren.remember_me.R;
import org.valneren.remember_me.account.AccountEditActivity;
import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.pref.SettingsActivity;
import org.valneren.remember_me.scores.ScoreActivity;
import org.valneren.remember_me.utils.Tools;
import org.valneren.remember_me.view.FontCacheSpan;

/**
 * Navigation drawer in list style.
 * Group dropdown and navigation.
 * 组下拉选择和导航控制
 */
public class NavigationDrawer {
	private static final String DEBUG_TAG = "rm.NavDrawer";
	
	// 抽屉布局
	private DrawerLayout mDrawerLayout;
	/**
	 * Stays null when no drawer_layout is found; every method that uses it checks for null first.
	 */
	private DrawerToggle mDrawerToggle;
	private ListView mDrawerList;
	//当前抽屉显示的是否是 账号组
	private boolean mDrawerInAccountMode;
	private TextView mDrawerTitle;
	private DrawerAdapter mDrawerAdapter;
	/**
	 * An entry tapped but not yet run; it is cleared after running so a later close does not
	 * repeat it.
	 */
	private DrawerAdapter.NavItem mMenuSelected = null;

	private MainActivity mMainActivity;
	
	/**
	 * 抽屉开关监听
	 */
	private class DrawerToggle extends ActionBarDrawerToggle {
		public DrawerToggle(Activity activity, DrawerLayout drawerLayout) {
			// The Toolbar is looked up inside the drawer layout itself, and the two string ids are
			// the toggle's open and close descriptions.
			super(activity, drawerLayout, (Toolbar)drawerLayout.findViewById(R.id.toolbar), R.string.speech_on, R.string.speech_off);
		}
		
		@Override
		public void onDrawerClosed(View drawerView) {
			super.onDrawerClosed(drawerView);
			// Running the held entry here means new screens start only after the drawer is fully
			// closed.
			onMenuSelected();// 抽屉关闭 
		}
		
		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
			// ActionBarDrawerToggle drives its icon from the slide offset, so passing 0 keeps the
			// icon from morphing while the drawer moves.
			super.onDrawerSlide(drawerView, 0);// 抽屉拉动，偏移固定为 0
		}
		
		@Override
		public void onDrawerStateChanged(int newState) {
			super.onDrawerStateChanged(newState);
			// Any drag, open or close of the drawer ends the main activity's action mode.
			mMainActivity.finishActionMode();
		}
    }
	
	/**
	 * 构造函数
	 */
	public NavigationDrawer(MainActivity mainActivity, DrawerLayout drawerLayout) {
		mMainActivity = mainActivity;// MainActivity 的引用

		// 获得抽屉布局
		mDrawerLayout = mMainActivity.findViewById(R.id.drawer_layout);
		// 获得抽屉下面的 list
		mDrawerList = mMainActivity.findViewById(R.id.drawer_list);
		
		// 获得抽屉标题
		View header = mMainActivity.getLayoutInflater().inflate(R.layout.drawer_header, null);
		mDrawerTitle = header.findViewById(R.id.drawer_title);
		mDrawerTitle.setTypeface(FontCacheSpan.get(FontCacheSpan.FONT_LIGHT, mMainActivity));
		// The header becomes list position 0, shifting every adapter entry down by one.
		mDrawerList.addHeaderView(header);
		
		// 抽屉内部 list 适配器
		mDrawerAdapter = new DrawerAdapter(mMainActivity, R.layout.list_item_icon);
		mDrawerList.setAdapter(mDrawerAdapter);
		// 抽屉内部 list 监听
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// 点中的是抽屉标题，切换账号列表与导航列表
				if (position == 0) {
					// Each header tap flips the mode; the up triangle marks the account list and
					// the normal triangle the navigation list.
					mDrawerInAccountMode = !mDrawerInAccountMode;
					if (mDrawerInAccountMode) {
						mDrawerTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, mMainActivity.getResources().getDrawable(R.drawable.spinner_triangle_up), null);
						// 账号列表
						mDrawerAdapter.buildAccounts();
					} else {
						mDrawerTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, mMainActivity.getResources().getDrawable(R.drawable.spinner_triangle_normal), null);
						// 导航列表
						mDrawerAdapter.buildNav();
					}
				} else {// 点中的是普通列表条目
					// Subtracting 1 skips the header, e.g. tapping list position 3 reads adapter
					// item 2.
					DrawerAdapter.NavItem item = mDrawerAdapter.getItem(position - 1);
					// Labels and accounts run at once and move the selection; every other type is
					// stored in mMenuSelected and runs after the drawer closes, while the check mark
					// is put back on the previous selection.
					if (item.getType() != DrawerAdapter.LABEL &&
							item.getType() != DrawerAdapter.ACCOUNT) {
						// 抽屉关闭后再执行
						mDrawerList.setItemChecked(mDrawerAdapter.getSelectedPos(), true);
						mMenuSelected = item;
					} else {// 标签或账号，记录条目当前位置并立即执行
						// Stores the list position, header included, so later setItemChecked calls
						// can use it directly.
						mDrawerAdapter.setSelectedPos(position);
						onMenuSelected(item);
					}
					
					// 关闭抽屉
					if (mDrawerLayout != null) {
						mDrawerLayout.closeDrawer(mDrawerList);
					} else {
						// Without a drawer layout no close callback fires, so the held entry runs
						// here instead.
						onMenuSelected();
					}
				}
			}
		});
		
		// 抽屉创建开关 与 抽屉监听
		if (mDrawerLayout != null) {
			mDrawerToggle = new DrawerToggle(mainActivity, mDrawerLayout);
			mDrawerLayout.setDrawerListener(mDrawerToggle);
		}
	}

	/**
	 * Called on every drawer close, even when nothing is held, so the list always returns to
	 * navigation mode with the normal triangle.
	 */
	private void onMenuSelected() {
		if (mMenuSelected != null) {
			onMenuSelected(mMenuSelected);// 执行之前记下的条目
			mMenuSelected = null;
		}
		
		if (mDrawerInAccountMode) {// 账号列表 切回 导航列表
			mDrawerInAccountMode = false;
			mDrawerTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, mMainActivity.getResources().getDrawable(R.drawable.spinner_triangle_normal), null);
			mDrawerAdapter.buildNav();
		}
	}
	
	public void buildNav() {
		mDrawerAdapter.buildNav();
	}
	
	/**
	 * Rebuilds the navigation list first, then reads the selected position to scroll to it and
	 * check it.
	 */
	public void buildNavSetTitle(String title) {
		mDrawerAdapter.buildNav();
		mDrawerTitle.setText(title);
		mDrawerList.setSelection(mDrawerAdapter.getSelectedPos());
		mDrawerList.setItemChecked(mDrawerAdapter.getSelectedPos(), true);
	}
	
	public void close() {
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mDrawerList);
		}
	}
	
	public boolean isOpen() {
		// Reports closed when there is no drawer layout.
		return mDrawerLayout == null ? false : mDrawerLayout.isDrawerOpen(mDrawerList);
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		if (mDrawerToggle != null) {
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}
	
	public void onDataSetChanged() {
		mDrawerAdapter.notifyDataSetChanged();
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		// True only when the toggle consumed the item; false when there is no drawer.
		return mDrawerToggle == null ? false : mDrawerToggle.onOptionsItemSelected(item);
	}
	
	public void open() {
		if (mDrawerLayout != null) {
			mDrawerLayout.openDrawer(mDrawerList);
		}
	}
	
	/**
	 * Scrolls to, checks and stores the adapter's "all" position, so deferred taps later restore
	 * the check mark there.
	 */
	public void setSelectionAll() {
		mDrawerList.setSelection(mDrawerAdapter.getAllPos());
		mDrawerList.setItemChecked(mDrawerAdapter.getAllPos(), true);
		mDrawerAdapter.setSelectedPos(mDrawerAdapter.getAllPos());
	}
	
	public void syncToggleState() {
		if (mDrawerToggle != null) {
			mDrawerToggle.syncState();
		}
	}

	/**
	 * The request codes passed here are what MainActivity receives in its activity results;
	 * About shares its code with scores.
	 */
	private void onMenuSelected(DrawerAdapter.NavItem item) {
		// Types not listed here fall through the switch and do nothing.
		switch (item.getType()) {
		// Accounts
		case DrawerAdapter.ACCOUNT:
			// Switching accounts only sets the current account here; the drawer is rebuilt
			// elsewhere.
			Account.setCurrent(item.getId());
			break;
		case DrawerAdapter.LABEL:
			mMainActivity.selectLabel(item.getName());
			break;
		case DrawerAdapter.MENU_ACCOUNT_ADD:
			Intent intent = new Intent(mMainActivity, AccountEditActivity.class);
			intent.setAction(Intent.ACTION_INSERT);
			// Adding and editing open the same screen and differ only by ACTION_INSERT versus
			// ACTION_EDIT; both use the ACTIVITY_ACCOUNT request code.
			mMainActivity.startActivityForResult(intent, Constants.ACTIVITY_ACCOUNT);
			// The new screen fades in while the current one holds still.
			mMainActivity.overridePendingTransition(R.anim.fade_in, R.anim.hold);
			break;
		case DrawerAdapter.MENU_ACCOUNT:
			Intent acctIntent = new Intent(mMainActivity, AccountEditActivity.class);
			acctIntent.setAction(Intent.ACTION_EDIT);
			mMainActivity.startActivityForResult(acctIntent, Constants.ACTIVITY_ACCOUNT);
			mMainActivity.overridePendingTransition(R.anim.fade_in, R.anim.hold);
			break;
		case DrawerAdapter.MENU_SCORES:
			Intent scoreIntent = new Intent(mMainActivity, ScoreActivity.class);
			mMainActivity.startActivityForResult(scoreIntent, Constants.ACTIVITY_SCORE);
			mMainActivity.overridePendingTransition(R.anim.fade_in, R.anim.hold);
			break;
		case DrawerAdapter.MENU_IMPORT: mMainActivity.startImport(); break;
		case DrawerAdapter.MENU_EXPORT: mMainActivity.startExport(); break;
		case DrawerAdapter.MENU_SYNC: mMainActivity.startSync(); break;
		case DrawerAdapter.MENU_DONATE:
			// The browser opens only when Tools.connected() reports a connection; otherwise a
			// toast is shown.
			if (Tools.connected()) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://donations.example/donate/"));
				mMainActivity.startActivity(browserIntent);
			} else {
				Tools.showToast(mMainActivity, R.string.no_internet);
			}
			break;
		case DrawerAdapter.MENU_HELP:
			Intent aboutIntent = new Intent(mMainActivity, About.class);
			mMainActivity.startActivityForResult(aboutIntent, Constants.ACTIVITY_NOT_SPECIFIED);
			mMainActivity.overridePendingTransition(R.anim.fade_in, R.anim.hold);
			break;
		case DrawerAdapter.MENU_SETTINGS:
			Intent settingsIntent = new Intent(mMainActivity, SettingsActivity.class);
			mMainActivity.startActivityForResult(settingsIntent, Constants.ACTIVITY_SETTINGS);
			mMainActivity.overridePendingTransition(R.anim.fade_in, R.anim.hold);
			break;
		case DrawerAdapter.MENU_COLLECTIONS:
			// Collections are handled entirely by MainActivity.
			mMainActivity.startCollections();
			break;
		}
	}

}
