/*
 * Scales a text view's size relative to the size it had at construction. The constructor registers
 * the view with the hosting ZoomActivity and applies the current factor at once.
 */
package org.valneren.remember_me.view;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

public class TextZoom implements Zoom {
	private TextView mTxt;
	private float mDefaultSize;
	private float mFactorReducer;

	public TextZoom(Context context, Zoomable view, float alpha) {
		mTxt = (TextView)view;
		if (! mTxt.isInEditMode()) {
			mDefaultSize = mTxt.getTextSize();
			mFactorReducer = alpha;
			((ZoomActivity)context).addZoomView(view);
			setFactor(((ZoomActivity)context).getZoomFactor());
		}
	}

	public TextZoom(Context context, Zoomable view) {
		this(context, view, 1.0f);
	}

	@Override
	public void setFactor(float factor) {
		// The reducer damps the change. With alpha 0.5, factor 2.0 gives 1.5, so 20 px text
		// becomes 30 px after rounding.
		float f = mFactorReducer == 1.0f ? factor : (mFactorReducer * (factor - 1.0f)) + 1.0f;
		float size = mTxt.getTextSize();
		float newVal = (float)Math.floor((mDefaultSize * f) + 0.5f);
		if (newVal != size) {
			mTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, newVal);
		}
	}
}
