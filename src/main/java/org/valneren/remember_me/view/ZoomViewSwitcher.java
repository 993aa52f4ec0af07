package org.valneren.remember_me.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.ViewFlipper;

/**
 * Zoomable version of android's ViewFlipper whose in/out animations can be
 * switched off and on again:
 *     switcher.animationOn(boolean);  
 */

public class ZoomViewSwitcher extends ViewFlipper implements Zoomable {

	private Zoom mZoom;
	private Animation mInAnimation; // animations set at inflation time
	private Animation mOutAnimation;
	private Context mContext;
	
	public ZoomViewSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mZoom = new ViewZoom(context, this, 0.2f);
		// Captured once after inflation, so animationOn(true) restores these and not any set
		// later.
		mInAnimation = getInAnimation();
		mOutAnimation = getOutAnimation();
	}

	/** turn the in/out animations on or off */
	public void animationOn (boolean on) {
		if (on) {
			setInAnimation(mInAnimation);
			setOutAnimation(mOutAnimation);
		}
		else {
			setInAnimation(null);
			setOutAnimation(null);			
		}
	}
	@Override
	public Zoom getZoom() {
		return mZoom;
	}
	
    @Override
    protected void onDetachedFromWindow() {
        try {
            // If the parent throws IllegalArgumentException while detaching, flipping is stopped
            // so it does not keep running unattached.
            super.onDetachedFromWindow();
        } catch (IllegalArgumentException e) {
            stopFlipping();
        }
    }

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// apply the zoom only on the first layout
		if (oldh == 0 && !isInEditMode()) {
			mZoom.setFactor(((ZoomActivity) mContext).getZoomFactor());
		}
	}
}
