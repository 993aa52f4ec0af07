/*
 * Fills a navigation drawer with NavItem rows in one of two modes: buildAccounts lists the other
 * accounts plus an add-account entry, and buildNav lists labels, an optional #today label, then
 * the fixed menu entries. Each build clears the adapter, adds rows in order and notifies the list.
 * getView renders spacer and divider rows from their own layouts and every other row as icon, text
 * and a count that is looked up on each render. buildNav also records the all-collections and
 * selected positions that the getters expose.
 */
package org.valneren.remember_me.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import org.valneren.remember_me.R;
import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.entities.Label;

public class DrawerAdapter extends ArrayAdapter<DrawerAdapter.NavItem> {
	private static final String DEBUG_TAG = "rm.NavDrawer";
	private int mSelectedPos;
	private int mAllPos;
	
    /**
     * Type codes stored in NavItem; LIST_DIVIDER and LIST_SPACE get dedicated layouts in getView,
     * all other codes share the icon row.
     */
    final static int LABEL = 1;
    final static int ACCOUNT = 3;
    final static int LIST_DIVIDER = 4;
    final static int LIST_SPACE = 5;
    final static int MENU_SCORES = 11;
    final static int MENU_ACCOUNT = 12;
    final static int MENU_SYNC = 13;
    final static int MENU_IMPORT = 14;
    final static int MENU_EXPORT = 15;
    final static int MENU_SETTINGS = 16;
    final static int MENU_HELP = 17;
    final static int MENU_ACCOUNT_ADD = 18;
    final static int MENU_COLLECTIONS = 19;
    final static int MENU_DONATE = 20;

	/**
	 * A wrapper for each nav list item. Used to store other data
	 * than just the list item
	 *
	 */
	public class NavItem {
		private int mType;
		private @DrawableRes int mIconRes;
		private String mName;
        private long mId;

		public NavItem() {}
		
		public NavItem(int type, @DrawableRes int iconRes, String name, long accountId) {
			mType = type;
			mIconRes = iconRes;
			mName = name;
            mId = accountId;
		}
		
		public NavItem(int type, @DrawableRes int iconRes, String name) {
			// An id of -1 marks an item that is not tied to an account.
			this(type, iconRes, name, -1);
		}
		
		public NavItem(int type) {
			// Used only for spacer and divider rows, which getView never gives an icon or text.
			this(type, -1, null, -1);
		}

        public long getId() {
			return mId;
		}
        
        public String getName() {
			return mName;
		}

        public int getType() {
			return mType;
		}
        
        @Override
        public String toString() {
        	// Label names go through Label.toString for display, including the empty name used for
        	// the all-collections entry.
        	if (mType == LABEL)
        		return Label.toString(mName);
        	else
        		return mName;
        }
	}
	
	/**
	 * The adapter to be used by the list item (nav. drawer)
	 * @param context
	 * @param resource
	 */
	public DrawerAdapter(Context context, int resource) {
		super(context, resource);
	}
	
	/**
	 * Build side bar navigation drawer options
	 */
	public void buildAccounts() {
		// Clearing first lets the build be repeated without duplicating rows.
		clear();
		Context c = getContext();

		add(new NavItem(LIST_SPACE));
		
		//List all accounts
		for (Account a : Account.all())
			if (a.rowId != Account.getCurrent().rowId)
				add(new NavItem(ACCOUNT, R.drawable.ic_folder_shared_white_24dp, a.description, a.rowId));
		
		//If only the current account is present, above will add nothing,
		//so "add account" will appear right after the spacer
		add(new NavItem(MENU_ACCOUNT_ADD, R.drawable.ic_add_white_24dp, c.getString(R.string.menu_account)));
		
		notifyDataSetChanged();
	}
	
	/**
	 * Build side bar navigation drawer options
	 */
	public void buildNav() {
		clear();
        Account acc = Account.getCurrent();
		Context c = getContext();

		add(new NavItem(LIST_SPACE));
		
		//All collections
		add(new NavItem(LABEL, R.drawable.ic_apps_white_24dp, ""));
		// Holds getCount() after the add: on a fresh build that is 2, one more than the entry's
		// index 1 behind the leading spacer.
		mAllPos = getCount();
        // An empty selected label means the all-collections entry is selected.
        if ( "".equals(acc.selectedLabel) )
        	mSelectedPos = mAllPos;

		//List labels
		for (String s: acc.getLabels()) {
			add(new NavItem(LABEL, R.drawable.ic_label_white_24dp, s));

			// Same count-after-add rule as mAllPos. If no entry matches the selected label,
			// mSelectedPos keeps its earlier value.
			if ( s.equals(acc.selectedLabel) )
				mSelectedPos = getCount();
		}

		// The #today entry appears only while that label has at least one item.
		if ( Label.count("#today") > 0 ) {
			add(new NavItem(LABEL, R.drawable.ic_tab_check, "#today"));

			if ( "#today".equals(acc.selectedLabel) )
				mSelectedPos = getCount();
		}

		add(new NavItem(LIST_SPACE));
		add(new NavItem(LIST_DIVIDER));
		add(new NavItem(LIST_SPACE));
		
		add(new NavItem(MENU_HELP, R.drawable.ic_help_outline_white_24px, c.getString(R.string.menu_about)));
		add(new NavItem(MENU_SCORES, R.drawable.ic_trending_up_white_24dp, c.getString(R.string.scores)));
		add(new NavItem(MENU_EXPORT, R.drawable.ic_file_download_white_24dp, c.getString(R.string.menu_export)));
		
		add(new NavItem(MENU_SYNC, R.drawable.ic_sync_white_24dp, c.getString(R.string.menu_sync)));
		
		add(new NavItem(MENU_ACCOUNT, R.drawable.ic_folder_shared_white_24dp, c.getString(R.string.menu_account)));
		
		add(new NavItem(MENU_SETTINGS, R.drawable.ic_settings_white_24dp, c.getString(R.string.pref_title)));
		add(new NavItem(LIST_SPACE));
		
		
		notifyDataSetChanged();
	}
	
	public int getAllPos() {
		return mAllPos;
	}

	public int getSelectedPos() {
		return mSelectedPos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		
		NavItem nav = getItem(position);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );

		if ( nav.getType() == LIST_DIVIDER ) {
			// Divider and space rows are inflated fresh each time and never reuse convertView.
			v = inflater.inflate(R.layout.list_divider, null);
		} else if ( nav.getType() == LIST_SPACE ) {
			v = inflater.inflate(R.layout.list_space, null);
		} else {
			// Only a ViewGroup convertView can hold the icon, text and number children looked up
			// below, so anything else is replaced.
			if ( convertView == null || !( convertView instanceof ViewGroup ) )
				v = inflater.inflate(R.layout.list_item_icon, null);
			else
				v = convertView;
			
			ImageView icon = v.findViewById(R.id.icon);
			icon.setImageResource(nav.mIconRes);
			TextView name = v.findViewById(R.id.text);
			name.setText(nav.toString());
			
			// Counts are fetched on every render: Label.count for labels, or the verse count of
			// the account found by id. Other types leave the number blank.
			String counts = "";
	   		if ( nav.getType() == LABEL )
	   			counts += Label.count(nav.mName);
	   		else if ( nav.getType() == ACCOUNT ) {
	   			Account a = Account.find(nav.getId());
	   			counts += a.getVerseCount();
	   		}
	   		
	   		TextView count = v.findViewById(R.id.number);
	   		count.setText(counts);
		}
		
		return v;
	}

	/**
	 * Set/change the selected item
	 * @param pos
	 */
	public void setSelectedPos(int pos) {
		mSelectedPos = pos;
	}

}
