package org.valneren.remember_me.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.valneren.remember_me.App;
import org.valneren.remember_me.Broadcast;

/**
 * Re-zoom any ZoomableViews that have not yet been zoomed or whose text size 
 * may need to be refreshed.  
 *
 */
public class ZoomReceiver extends BroadcastReceiver {
	
	private ZoomActivity mActivity;

	public ZoomReceiver(ZoomActivity activity){
		mActivity = activity;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		// Matches the action case-insensitively; any other action is ignored, and a missing factor
		// extra means 1.
		if (intent.getAction().equalsIgnoreCase(Broadcast.ACTION_ZOOMED)){
			float factor = intent.getFloatExtra("factor", 1f);	
			// The factor is stored on the activity before the views are refreshed, so
			// updateZoomViews reads the new value.
			mActivity.setZoomFactor(factor);
			mActivity.updateZoomViews();
		}		
	}
    
	public void register() {
		// make sure the application context is set before registering
		if (App.getCtx() == null) {
			App.setCtx(mActivity.getApplicationContext());
		}
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(Broadcast.ACTION_ZOOMED);
        Broadcast.register(this, ifilter);
	}
    
	public void unregister() {
		Broadcast.unregister(this);
	}
}
