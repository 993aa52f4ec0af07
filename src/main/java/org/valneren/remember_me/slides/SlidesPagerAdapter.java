/*
 * Builds ViewPager pages from three parallel arrays of resource ids. For each position it inflates
 * the slide layout, fills the title, text and image from the same index, and adds the page to the
 * container. The page view is also the key object the pager keeps, so destroyItem removes it
 * directly and isViewFromObject matches it by identity.
 */
package org.valneren.remember_me.slides;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import org.valneren.remember_me.R;

/**
 * A set of slides: a title, a short text and an image each.
 */
class SlidesPagerAdapter extends PagerAdapter {
	private static final String DEBUG_TAG = "rm.SlidesPagerAdapter";

	private final int[] mTitles;
	private final int[] mTexts;
	private final int[] mImages;

	private LayoutInflater mInflater;

	SlidesPagerAdapter(Context context, int[] titles, int[] texts, int[] images) {
		mInflater = LayoutInflater.from(context);
		mTitles = titles;
		mTexts = texts;
		mImages = images;
	}

	@Override
	public int getCount() {
		// Only the titles set the count. The texts and images must be at least as long, or the
		// later positions throw an index error.
		return mTitles.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The false argument stops the inflater from adding the view, because instantiateItem must
		// add the page itself just below.
		View slide = mInflater.inflate(R.layout.slide, container, false);
		((TextView) slide.findViewById(R.id.slide_title)).setText(mTitles[position]);
		((TextView) slide.findViewById(R.id.slide_text)).setText(mTexts[position]);
		((ImageView) slide.findViewById(R.id.slide_image)).setImageResource(mImages[position]);
		container.addView(slide);
		return slide;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity works because instantiateItem returns the very view it adds.
		return view == object;
	}
}
