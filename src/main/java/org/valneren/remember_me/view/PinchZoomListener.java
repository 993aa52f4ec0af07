/*
 * Turns pinch gestures into the host activity's zoom factor. Each scale step multiplies the
 * current factor, clamps it to 0.5–4.0 and refreshes the registered zoom views. The end of the
 * gesture broadcasts the final factor and stores it as a percentage preference. The context passed
 * in must be a ZoomActivity.
 */
package org.valneren.remember_me.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.ScaleGestureDetector;

import org.valneren.remember_me.App;
import org.valneren.remember_me.Broadcast;

@TargetApi(Build.VERSION_CODES.FROYO)
public class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	private ZoomActivity mActivity;

	public PinchZoomListener(Context context) {
		mActivity = (ZoomActivity)context;
	}

	private float getNormalizedFactor(ScaleGestureDetector detector) {
		return Math.max(0.5f, Math.min(mActivity.getZoomFactor() * detector.getScaleFactor(), 4.0f));
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		mActivity.setZooming(true);
		mActivity.setZoomFactor(getNormalizedFactor(detector));
		mActivity.updateZoomViews();
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		// onScale has already applied the gesture's last step.
		float factor = mActivity.getZoomFactor();
		Broadcast.send(new Intent(Broadcast.ACTION_ZOOMED).putExtra("factor", factor));

		SharedPreferences.Editor editor = App.getPrefs().edit();
		// The factor is stored as a percent string, e.g. 1.25 becomes "125", the form
		// ZoomActivity.loadZoomFactor and WebActivity parse from zoom_pref.
		editor.putString("zoom_pref", "" + Math.round(factor * 100));
		editor.commit();

		mActivity.setZooming(false);
	}
}
