/*
 * Draws one dot per slide in the given layout and marks the dot of the selected page, updating as
 * the pager reports page selections.
 */
package org.valneren.remember_me.slides;

import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewpager.widget.ViewPager;

import org.valneren.remember_me.R;

public class SlidesIndicator implements ViewPager.OnPageChangeListener {
	private LinearLayout mLayout;
	private int selectedPos;

	/**
	 * Bullets are added in page order, so child index equals page index, and the first page starts
	 * highlighted.
	 */
	public SlidesIndicator(LinearLayout layout, int size) {
		mLayout = layout;
		for (int i=0; i < size; i++) {
			addBullet();
		}
		highlightBullet(0);
	}

	private void addBullet() {
		LinearLayout.LayoutParams params =	new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		AppCompatImageView bullet = new AppCompatImageView(mLayout.getContext());
		bullet.setImageResource(R.drawable.dot_normal);
		bullet.setLayoutParams(params);
		bullet.setPadding(8, 0,8,0);
		mLayout.addView(bullet);
	}

	/**
	 * Resets the previously selected dot before marking the new one, so only one dot stays
	 * highlighted. Because selectedPos starts at 0, the constructor's first call resets dot 0 and
	 * then marks it.
	 */
	private void highlightBullet(int pos) {
		AppCompatImageView oldBullet = (AppCompatImageView) mLayout.getChildAt(selectedPos);
		oldBullet.setImageResource(R.drawable.dot_normal);
		AppCompatImageView newBullet = (AppCompatImageView) mLayout.getChildAt(pos);
		newBullet.setImageResource(R.drawable.dot_selected);
		selectedPos = pos;
	}

	// This method will be invoked when a new page becomes selected.
	@Override
	public void onPageSelected(int position) {
		highlightBullet(position);
	}

	@Override
	public void onPageScrolled(int i, float v, int i1) {}

	@Override
	public void onPageScrollStateChanged(int i) {}
}
