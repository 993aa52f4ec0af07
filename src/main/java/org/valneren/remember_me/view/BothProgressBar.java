/*
 * Shows two bars, inflated from a layout, that slide sideways to display a left and a right count
 * against a shared maximum. Each count becomes pixels through mUnitLength, the view width divided
 * by mMax, and is applied as a TranslateAnimation that keeps its end position. The width is only
 * known after layout, so setMax and state restore defer the unit length to a one-shot layout
 * listener that then replays both counts. Saved state is a Bundle holding the parent's state plus
 * max, left and right.
 */
package org.valneren.remember_me.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import org.valneren.remember_me.R;

public class BothProgressBar extends RelativeLayout {
	private static final String SUPER_STATE_KEY = "BothProgressBar_superState";

	private int mMax;
	/**
	 * Pixels per progress unit. It stays 0 until the first layout pass after calcUnitLength, so
	 * setProgress calls made before then animate by zero pixels.
	 */
	private float mUnitLength;
	private int mProgressLeft;
	private int mProgressRight;

	public BothProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater =
				(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		addView(inflater.inflate(R.layout.both_progress_bar, null));
	}

	private void animate(int viewId, int fromX, int toX)
	{
		View bar = findViewById(viewId);
		float shift = mUnitLength;
		// Offsets are absolute pixels on X only. Because fill-after is set, the bar stays at toX
		// once the 500 ms animation ends.
		Animation anim = new TranslateAnimation(
				Animation.ABSOLUTE, shift * fromX,
				Animation.ABSOLUTE, shift * toX,
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		anim.setDuration(500);
		anim.setFillAfter(true);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		bar.startAnimation(anim);
	}

	/**
	 * Calculate length for left bar's unit (same applies for right bar, of course)
	 * Progress bar does not know it's width at this point, so need to wait.
	 */
	public void calcUnitLength() {
		ViewTreeObserver vto = getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				ViewTreeObserver obs = getViewTreeObserver();
				// The listener removes itself first, so each calcUnitLength call recomputes once.
				obs.removeGlobalOnLayoutListener(this);

				if (mMax > 0) {
					mUnitLength = (float)getWidth() / mMax;
					setProgressLeft(mProgressLeft);
					setProgressRight(mProgressRight);
				}
			}
		});
	}

	public void clear() {
		View v = findViewById(R.id.left_bar);
		v.clearAnimation();

		v = findViewById(R.id.right_bar);
		v.clearAnimation();
	}

	public int getMax() {
		return mMax;
	}
	
	public int getProgressLeft() {
		return mProgressLeft;
	}
	
	public int getProgressRight() {
		return mProgressRight;
	}

	// ----------------------------------------------------------------
	// Saving state is to persist the state when pause and resuming.
	// ----------------------------------------------------------------
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (state.getClass() != Bundle.class) {
			super.onRestoreInstanceState(state);
		}
		else {
			Bundle bundle = (Bundle)state;
			super.onRestoreInstanceState(bundle.getParcelable(SUPER_STATE_KEY));
			mMax = bundle.getInt("max");
			mProgressLeft = bundle.getInt("left");
			mProgressRight = bundle.getInt("right");
			calcUnitLength();
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		Bundle bundle = new Bundle();
		bundle.putParcelable(SUPER_STATE_KEY, superState);
		bundle.putInt("max", mMax);
		bundle.putInt("left", mProgressLeft);
		bundle.putInt("right", mProgressRight);
		return bundle;
	}

	public void setMax(int max) {
		mMax = max;
		clear();
		mProgressLeft = 0;
		mProgressRight = 0;
		calcUnitLength();
	}
	
	public void setProgressLeft(int left) {
		// The left bar starts shifted a full width to the left. For example, max 10 and width 200
		// give 20 px per unit, so moving from progress 0 to 3 goes from -200 to -140 px.
		animate(R.id.left_bar, -mMax + mProgressLeft, -mMax + left);
		mProgressLeft = left;
	}

	public void setProgressRight(int right) {
		// This mirrors the left side: the right bar starts a full width to the right and moves
		// left as its progress rises.
		animate(R.id.right_bar, mMax - mProgressRight, mMax - right);
		mProgressRight = right;
	}
}
