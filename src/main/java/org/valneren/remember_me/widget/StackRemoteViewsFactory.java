/*
 * Feeds the stack widget its items. onDataSetChanged loads a cursor of due verses, or of known
 * verses when none are due, and records which in mDueEmpty; getCount, getItemId and getViewAt all
 * read that one cursor. Each item picks its layout from the widget size that StackWidgetProvider
 * saved in preferences. Each item also attaches a fill-in intent whose extras complete the
 * provider's click template. The cursor belongs to this object and is closed on each reload and in
 * onDestroy.
 */
package org.valneren.remember_me.widget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.valneren.remember_me.R;
import org.valneren.remember_me.db.VerseDAO;
import org.valneren.remember_me.entities.Verse;
import org.valneren.remember_me.main.VersesList;

/**
 * Provides the RemoteViews displayed in the stack widget.  Their job is to
 * pass intent data to onClick() events so that the appropriate Activity is
 * called.
 */
@SuppressLint("NewApi") 
class StackRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

	  private VerseDAO sDbHelper;
	  private Context mContext;
	  private Cursor mCursor;
	  /**
	   * True when the due query came back empty and the cursor holds known verses instead; it
	   * selects which branch of getViewAt fills the item.
	   */
	  private boolean mDueEmpty;
	  /**
	   * Read from the service intent; it forms the size preference keys and is sent back in every
	   * item click.
	   */
	  private int mAppWidgetId;

    public StackRemoteViewsFactory (Context context, Intent intent) {
    	mContext = context;
    	mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
    			AppWidgetManager.INVALID_APPWIDGET_ID);
    	sDbHelper = VerseDAO.getInstance();
    }
 
    public int getCount() {
        // Before the first onDataSetChanged the cursor is null, so the stack reports no items.
        return mCursor != null ? mCursor.getCount() : 0;
    }

    public long getItemId(int position) {
    	// Uses the cursor's _id column, or -1 for a position outside the cursor.
    	return mCursor.moveToPosition(position) ? mCursor.getLong(mCursor.getColumnIndexOrThrow("_id")) : -1;
	}
    
    /** returns the RemoteViews for the item at the given position, laid out for the widget's size */ 
    @SuppressLint("NewApi")
	public RemoteViews getViewAt(int position) {
    	
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        
        // get height / width 
        int width    = prefs.getInt(StackWidgetProvider.PREF_WIDTH+mAppWidgetId, -1);
        int height   = prefs.getInt(StackWidgetProvider.PREF_HEIGHT+mAppWidgetId, -1);
        
        // Size thresholds choose the layout, and a size of -1 means none was saved for this
        // widget, which keeps the default layout. For example, width 320 and height 150 pass
        // height > 130 and width > 300 but fail height > 200, giving the 2x4 layout.
        int resourceId = R.layout.stackwidget_item;
		if (width > -1 && height > -1) {
			resourceId = R.layout.stackwidget_item_1x3;
			if (height > 130) {
				resourceId = R.layout.stackwidget_item_2x3;
				if (width > 300) {
					resourceId = R.layout.stackwidget_item_2x4;
					if (height > 200) {
						resourceId = R.layout.stackwidget_item_3x4;					
					}
				}
			}
		}
		
		final RemoteViews view = new RemoteViews(mContext.getPackageName(), resourceId);

        Bundle extras = new Bundle();

        // A position no longer in the cursor yields no view.
        if (!mCursor.moveToPosition(position))
            return null;
        long start_id = mCursor.getLong(mCursor.getColumnIndexOrThrow("_id"));
        // The verse is read again by id, and a missing row yields no view.
        final Verse verse = sDbHelper.read(start_id);
        if (verse == null)
        	return null;
        extras.putLong("start_id", start_id);
        
    	if (!mDueEmpty) {
    		view.setViewVisibility(R.id.widget_text, View.GONE);
    		
    		// FORMAT the TEXT -- see also CardController
    		String bottom = null;

    		// set bottom text
        	String middle;
        	String other;
            // topic_first_pref swaps which of topic and reference goes in the middle; the other
            // one appears at the bottom only when show_topic_pref is set.
            if (prefs.getBoolean("topic_first_pref", false)) {
                middle = verse.topic;
                other = verse.reference;
            } else {
                middle = verse.reference;
                other = verse.topic;
            }
            if (prefs.getBoolean("show_topic_pref", false)) {
                bottom = other;
            }  // otherwise the bottom text is hidden
            view.setViewVisibility(R.id.widget_text_middle, View.VISIBLE);
            view.setTextViewText(R.id.widget_text_middle, middle);
            
            // set top text
            if (verse.source != null && !verse.source.equals("")) {
            	view.setViewVisibility(R.id.widget_text_top, View.VISIBLE);
            	view.setTextViewText(R.id.widget_text_top, verse.source);
            }
            else {
            	view.setViewVisibility(R.id.widget_text_top, View.GONE);
            }

            if (bottom != null && !bottom.equals("")) {
            	view.setViewVisibility(R.id.widget_text_bottom, View.VISIBLE);
            	view.setTextViewText(R.id.widget_text_bottom, bottom);
            }
            else {
            	view.setViewVisibility(R.id.widget_text_bottom, View.GONE);
            }
            
            // Due items open the card outside quiz mode, on the due list.
            extras.putBoolean("as_quiz", false);
            extras.putString("list", VersesList.DUE);
    	}
    	else {
            // show a passage
            view.setViewVisibility(R.id.widget_text_top, View.GONE);
        	view.setViewVisibility(R.id.widget_text_middle, View.GONE);
        	view.setViewVisibility(R.id.widget_text_bottom, View.GONE);
        	view.setTextViewText(R.id.widget_text, verse.passage);	
        	
        	// collect the ids of all verses in the list
        	Cursor cursor = mCursor;
            long [] verses_array;
    		int count = 0;
    		// The array is sized to the whole cursor. Walking it moves the shared cursor, which is
    		// harmless because getViewAt repositions it with moveToPosition on every call.
    		verses_array = new long[cursor.getCount()];
    		if (cursor.moveToFirst()) {
    			do {
    				verses_array[count++] = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
    			} while (cursor.moveToNext());
    		}
            // Passage items carry every listed id plus start_id and open in quiz mode; no list
            // extra is set on this path.
            extras.putLongArray("verses_array", verses_array);
            extras.putBoolean("as_quiz", true);          
    	}
        

        // handle on-clicks for both view sets
        extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // These extras are merged into the provider's pending intent template, which already
        // targets FlashcardActivity.
        final Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);
        view.setOnClickFillInIntent(R.id.stackwidget_item_layout, fillInIntent);
        return view;
    }
 
    @SuppressLint("NewApi")
	@Override
    public void onCreate() {

    }
   
    /**
     * Closes the old cursor, then queries due verses; if that query has no rows it is closed too
     * and replaced by the known list, putting the items in passage mode.
     */
    public void onDataSetChanged() { // same as adapter.notifyDataSetChanged (similar)
    	if (mCursor != null )
    		mCursor.close();
		mCursor = sDbHelper.query(VersesList.DUE);
		if (mCursor.moveToFirst())
			mDueEmpty = false;
		else {
			mDueEmpty = true;
			mCursor.close();
			mCursor = sDbHelper.query(VersesList.KNOWN, true);
		}

    } 
    
    /**
     * Closes the cursor left by the last onDataSetChanged, if one was ever opened.
     */
    public void onDestroy() {
    	if (mCursor != null)
    		mCursor.close();
    }

    public int getViewTypeCount() {
        return 1;
    }

    public boolean hasStableIds() {
        return true;
    }

    /**
     * Returning null lets the host show its default loading view.
     */
    public RemoteViews getLoadingView() {
        return null;
    }

}
