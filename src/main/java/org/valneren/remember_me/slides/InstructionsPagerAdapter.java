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
 * The instructions slides: a title, a short text and an image each.
 */
public class InstructionsPagerAdapter extends PagerAdapter {
	private static final String DEBUG_TAG = "rm.InstructionsPagerAdapter";

	private static final int[] TITLES = {
			R.string.slide_instructions_title_1,
			R.string.slide_instructions_title_2,
			R.string.slide_instructions_title_3,
			R.string.slide_instructions_title_4,
	};
	private static final int[] TEXTS = {
			R.string.slide_instructions_text_1,
			R.string.slide_instructions_text_2,
			R.string.slide_instructions_text_3,
			R.string.slide_instructions_text_4,
	};
	private static final int[] IMAGES = {
			R.drawable.slide_instructions_1,
			R.drawable.slide_instructions_2,
			R.drawable.slide_instructions_3,
			R.drawable.slide_instructions_4,
	};

	private LayoutInflater mInflater;

	public InstructionsPagerAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return TITLES.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View slide = mInflater.inflate(R.layout.slide, container, false);
		((TextView) slide.findViewById(R.id.slide_title)).setText(TITLES[position]);
		((TextView) slide.findViewById(R.id.slide_text)).setText(TEXTS[position]);
		((ImageView) slide.findViewById(R.id.slide_image)).setImageResource(IMAGES[position]);
		container.addView(slide);
		return slide;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
