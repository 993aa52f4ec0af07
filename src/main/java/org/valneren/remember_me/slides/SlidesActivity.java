/*
 * Displays a pager of tutorial slides with a dot indicator and a close button. The intent action
 * picks the slide set: the features action shows feature slides, and any other action shows the
 * instructions.
 */
package org.valneren.remember_me.slides;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.valneren.remember_me.R;

/**
 * Screen to step through tutorial slides
 */
public class SlidesActivity extends AppCompatActivity {
	private final String DEBUG_TAG = "rm.SlidesActivity";
	private ViewPager mViewPager;
	private PagerAdapter mSlidesPagerAdapter;
	private SlidesIndicator mIndicator;
	public final static String ACTION_FEATURES = "slides.features";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_slides);
		if (ACTION_FEATURES.equals(getIntent().getAction())) {
			mSlidesPagerAdapter = new FeaturesPagerAdapter(this);
		} else {
			mSlidesPagerAdapter = new InstructionsPagerAdapter(this);
		}
		mViewPager = findViewById(R.id.slide_pager);
		mViewPager.setAdapter(mSlidesPagerAdapter);
		// The indicator gets one bullet per adapter page and follows page selection through the
		// listener registered next.
		mIndicator = new SlidesIndicator((LinearLayout) findViewById(R.id.slide_indicator),
				mSlidesPagerAdapter.getCount());
		mViewPager.addOnPageChangeListener(mIndicator);
		findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Closing ends the activity from any page.
				finish();
			}
		});
	}

}
