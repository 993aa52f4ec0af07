/*
 * Supplies the four feature slides to the shared slide pager as three parallel arrays of resource
 * ids. Each index is one page, and the array order is the order the pages are shown.
 */
package org.valneren.remember_me.slides;

import android.content.Context;

import org.valneren.remember_me.R;

/**
 * The features slides: a title, a short text and an image each.
 */
public class FeaturesPagerAdapter extends SlidesPagerAdapter {

	public FeaturesPagerAdapter(Context context) {
		// Keep the three arrays the same length. The page count comes from the titles alone, so a
		// shorter text or image array fails when that page is built.
		super(context, new int[] {
				R.string.slide_features_title_1,
				R.string.slide_features_title_2,
				R.string.slide_features_title_3,
				R.string.slide_features_title_4,
		}, new int[] {
				R.string.slide_features_text_1,
				R.string.slide_features_text_2,
				R.string.slide_features_text_3,
				R.string.slide_features_text_4,
		}, new int[] {
				R.drawable.slide_features_1,
				R.drawable.slide_features_2,
				R.drawable.slide_features_3,
				R.drawable.slide_features_4,
		});
	}
}
