/*
 * Supplies the four instruction slides to the shared slide pager as three parallel arrays of
 * resource ids. Each index is one page: its title, its text and its image, in the order shown.
 */
package org.valneren.remember_me.slides;

import android.content.Context;

import org.valneren.remember_me.R;

/**
 * The instructions slides: a title, a short text and an image each.
 */
public class InstructionsPagerAdapter extends SlidesPagerAdapter {

	public InstructionsPagerAdapter(Context context) {
		// All three arrays need one entry per slide. Adding a title without a matching text and
		// drawable makes instantiateItem index past the end of the shorter array.
		super(context, new int[] {
				R.string.slide_instructions_title_1,
				R.string.slide_instructions_title_2,
				R.string.slide_instructions_title_3,
				R.string.slide_instructions_title_4,
		}, new int[] {
				R.string.slide_instructions_text_1,
				R.string.slide_instructions_text_2,
				R.string.slide_instructions_text_3,
				R.string.slide_instructions_text_4,
		}, new int[] {
				R.drawable.slide_instructions_1,
				R.drawable.slide_instructions_2,
				R.drawable.slide_instructions_3,
				R.drawable.slide_instructions_4,
		});
	}
}
