/*
 * Scales a view's layout height by the zoom factor. The base height is the one found on the first
 * setFactor call that has layout params. The constructor registers the view but applies no factor.
 */
package org.valneren.remember_me.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class ViewZoom implements Zoom {
	private View mView;
	private int mDefaultSize;
	private float mFactorReducer;

	public ViewZoom(Context context, Zoomable view, float alpha) {
		mView = (View)view;
		if (! mView.isInEditMode()) {
			mFactorReducer = alpha;
			((ZoomActivity)context).addZoomView(view);
		}
	}

	public ViewZoom(Context context, Zoomable view) {
		this(context, view, 1.0f);
	}

	@Override
	public void setFactor(float factor) {
		ViewGroup.LayoutParams params = mView.getLayoutParams();
		if (params == null) {
			return;
		}
		int value = params.height;
		if (mDefaultSize == 0) {
			mDefaultSize = value;
		}
		float f = mFactorReducer == 1.0f ? factor : (mFactorReducer * (factor - 1.0f)) + 1.0f;
		// For example, a base of 100 px with factor 1.5 becomes 150 px, and the params are reset
		// only when the value changes.
		int newVal = Math.round(mDefaultSize * f);
		if (newVal != value) {
			params.height = newVal;
			mView.setLayoutParams(params);
		}
	}
}
