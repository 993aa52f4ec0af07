package org.valneren.remember_me.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import org.valneren.remember_me.R;
import org.valneren.remember_me.db.VerseDAO;
import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.flashcards.FlashcardActivity;
import org.valneren.remember_me.main.MainActivity;
import org.valneren.remember_me.main.VersesList;

public class SingleWidgetProvider extends AppWidgetProvider {

    /**
     * Called in response to the ACTION_APPWIDGET_UPDATE broadcast when
     * this AppWidget provider is being asked to provide RemoteViews for a set of AppWidgets.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        PendingIntent pendingIntent;
        
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId : appWidgetIds) {
        	Intent intent;
        	   	
    		// Fetched once per widget id; getInstance is expected to return the shared DAO.
    		VerseDAO dbHelper = VerseDAO.getInstance();
    		
    		// synchronize a newly created database
    		if (dbHelper.mIsNew) {
    			// A fresh database is synced before reading, so the widget is not filled from
    			// empty tables.
    			boolean syncImmediately = true;
    			Account.getCurrent().synchronize(syncImmediately);
    		}
            // Get the layout for the App Widget and attach an on-click listener
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget);
            // Null means nothing is due. Index 1 is always shown; indexes 0 and 2 are optional and
            // their views are hidden when null.
            String [] verseInfo = dbHelper.getFirstDueInfo();
            if (verseInfo != null) {
	            views.setTextViewText(R.id.widget_text_middle, verseInfo[1]);
	            if (verseInfo[0] != null) {
	            	views.setViewVisibility(R.id.widget_text_top, View.VISIBLE);
	            	views.setTextViewText(R.id.widget_text_top, verseInfo[0]);       		
	            }
	            else {
	            	views.setViewVisibility(R.id.widget_text_top, View.GONE);
	            }
	            if (verseInfo[2] != null) {
	            	views.setViewVisibility(R.id.widget_text_bottom, View.VISIBLE);
	            	views.setTextViewText(R.id.widget_text_bottom, verseInfo[2]);       		
	            }
	            else {
	            	views.setViewVisibility(R.id.widget_text_bottom, View.GONE);
	            }

	            // Create an Intent to launch FlashcardActivity
	            intent = new Intent(context, FlashcardActivity.class);
	            intent.putExtra("as_quiz", false);
	            intent.putExtra("list", VersesList.DUE);
	        	intent.putExtra("launched_from_widget", true);
	    		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
	    				      | Intent.FLAG_ACTIVITY_SINGLE_TOP);

	            // Request code 0 with FLAG_UPDATE_CURRENT means every widget id shares one
	            // PendingIntent, so the last loop pass sets the extras used by all.
	            pendingIntent = PendingIntent.getActivity(context, 0, intent,
	                    PendingIntent.FLAG_UPDATE_CURRENT);

	           views.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);
            }
            else {
            	// Nothing due: switches to the passage layout and quizzes on one random committed
            	// verse.
            	views = new RemoteViews(context.getPackageName(),
                        R.layout.appwidget_passage);
            	
            	// select a random passage from committed and make this the general layout
            	long verse_id = dbHelper.getRandomCommittedId();
            	// getRandomCommittedId returns -1 when there is no committed verse.
            	if (verse_id > -1) { // successful
                	views.setTextViewText(R.id.widget_text, VerseDAO.getInstance().read(verse_id).passage);

                    intent = new Intent(context, FlashcardActivity.class);
    	            intent.putExtra("start_id", verse_id);
    	            intent.putExtra("as_quiz", true);
    	            intent.putExtra("list", VersesList.COMMITTED);
    	        	intent.putExtra("launched_from_widget", true);
    	    		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
    	    				      | Intent.FLAG_ACTIVITY_SINGLE_TOP);

    	            // The widget id as request code gives each widget its own verse to open.
    	            pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent,
    	                    PendingIntent.FLAG_UPDATE_CURRENT);

    	           views.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);

            	}
            	else { // no verses
		            // With no verses at all, a fixed text is shown and tapping opens MainActivity
		            // instead.
		            views.setTextViewText(R.id.widget_text, context.getString(R.string.ps119));

		            // Create an Intent to launch MainActivity
		            intent = new Intent(context, MainActivity.class);
		            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		            views.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);
            	}
            	
            }
           
            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

}
