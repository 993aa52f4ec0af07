package org.valneren.remember_me.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ScaleGestureDetector;

import org.valneren.remember_me.App;
import org.valneren.remember_me.Broadcast;

@TargetApi(8)
public class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	private ZoomActivity mZooming;

	public PinchZoomListener(Context context) {
		mZooming = (ZoomActivity)context;
	}

	private float getNormalizedFactor(ScaleGestureDetector detector) {
		// Keeps zoom between 0.5 and 4.0, the same range loadZoomFactor enforces when reading the
		// preference.
		return Math.max(0.5f, Math.min(mZooming.getZoomFactor() * detector.getScaleFactor(), 4.0f));
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// Marks a gesture in progress so views can tell live scaling apart from a settled factor.
		mZooming.setZooming(true);
		mZooming.setZoomFactor(getNormalizedFactor(detector));
		mZooming.updateZoomViews();
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		// onScale has already applied the gesture's last step.
		float factor = mZooming.getZoomFactor();
		Broadcast.send(new Intent("view.action.ZOOMED").putExtra("factor", factor));

		SharedPreferences.Editor editor = App.getPrefs().edit();
		// Stored as a whole-percent string, the format loadZoomFactor and WebActivity parse.
		// Example: 1.234 is saved as "123".
		editor.putString("zoom_pref", "" + Math.round(factor * 100));
		editor.commit();

		mZooming.setZooming(false);
	}
}
