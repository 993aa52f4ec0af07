/*
 * Drives the help flow end to end under Robolectric. It opens the drawer's help entry from the
 * main screen and checks the About screen's version text. It then opens each slide set and checks
 * its adapter, bullets and first title. Finally it checks that About writes its pending action
 * into saved state. Started activities are taken from the shadow activity's queue and built by
 * hand with Robolectric.buildActivity.
 */
package org.valneren.remember_me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.valneren.remember_me.main.MainActivity;
import org.valneren.remember_me.slides.FeaturesPagerAdapter;
import org.valneren.remember_me.slides.InstructionsPagerAdapter;
import org.valneren.remember_me.slides.SlidesActivity;
import org.valneren.remember_me.view.ZoomActivity;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	@Before
	public void setUp() {
		// Resets shared test state before each test, so results do not depend on test order.
		TestState.reset();
	}

	/**
	 * The drawer's help entry opens About with the version; its buttons open the two slide sets,
	 * swiping moves the highlighted bullet and close returns.
	 */
	@Test
	public void helpEntryOpensAboutAndItsSlides() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView drawer = main.findViewById(R.id.drawer_list);
		String help = main.getString(R.string.menu_about);
		int position = -1;
		// Starts at row 1, skipping row 0. If several rows match, the last match wins, and
		// position stays -1 if none matches.
		for (int i = 1; i < drawer.getAdapter().getCount(); i++) {
			if (help.equals(String.valueOf(drawer.getAdapter().getItem(i))))
				position = i;
		}
		// Empties the queue of started activities so the read below sees only what the drawer
		// click starts.
		shadowOf(main).clearNextStartedActivities();
		DrawerLayout drawerLayout = main.findViewById(R.id.drawer_layout);
		drawerLayout.openDrawer(drawer, false);
		assertTrue("help entry in the drawer", drawer.performItemClick(null, position, 0));
		// The entry runs once the drawer has closed; the close is not animated here.
		drawerLayout.closeDrawer(drawer, false);
		// Running the main looper lets the deferred drawer action start About.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(About.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(6, started.requestCode);

		// setup takes About through create, start and resume and makes it visible, so its views
		// can be read.
		ActivityController<About> aboutScreen = Robolectric.buildActivity(About.class, started.intent).setup();
		About about = aboutScreen.get();
		assertEquals("Version " + BuildConfig.VERSION_NAME,
				((TextView) about.findViewById(R.id.about_version)).getText().toString());

		about.findViewById(R.id.about_features).performClick();
		SlidesActivity features = startSlides(about);
		ViewPager pager = features.findViewById(R.id.slide_pager);
		assertTrue(pager.getAdapter() instanceof FeaturesPagerAdapter);
		LinearLayout bullets = features.findViewById(R.id.slide_indicator);
		// The indicator holds one bullet per page.
		assertEquals(pager.getAdapter().getCount(), bullets.getChildCount());
		// Only the current page's bullet uses dot_selected. Moving to page 1 swaps the two
		// bullets.
		assertEquals(R.drawable.dot_selected, bullet(bullets, 0));
		assertEquals(R.drawable.dot_normal, bullet(bullets, 1));
		// False skips the scroll animation, so the bullet change can be asserted at once.
		pager.setCurrentItem(1, false);
		assertEquals(R.drawable.dot_normal, bullet(bullets, 0));
		assertEquals(R.drawable.dot_selected, bullet(bullets, 1));
		features.findViewById(R.id.closeButton).performClick();
		// Close only finishes the slides, and About stays usable for the next button.
		assertTrue(features.isFinishing());

		about.findViewById(R.id.about_instructions).performClick();
		SlidesActivity instructions = startSlides(about);
		ViewPager instructionsPager = instructions.findViewById(R.id.slide_pager);
		assertTrue(instructionsPager.getAdapter() instanceof InstructionsPagerAdapter);
		// Child 0 is the page built first, for position 0, so its title must be the first
		// instructions title.
		TextView title = instructionsPager.getChildAt(0).findViewById(R.id.slide_title);
		assertEquals(about.getString(R.string.slide_instructions_title_1), title.getText().toString());

		// A pending like or memorized action is kept with its verse when the screen turns
		about.pendingAction = ZoomActivity.ACTION_LIKES;
		about.pendingVerseId = 7;
		Bundle state = new Bundle();
		// Runs About's onSaveInstanceState into this bundle, whose keys are then read back.
		aboutScreen.saveInstanceState(state);
		assertEquals(ZoomActivity.ACTION_LIKES, state.getInt("pendingAction", -1));
		assertEquals(7, state.getLong("pendingVerseId"));
	}

	private static SlidesActivity startSlides(About about) {
		// Takes the next started intent off the queue, so two calls in a row see two different
		// launches.
		Intent intent = shadowOf(about).getNextStartedActivity();
		assertEquals(SlidesActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SlidesActivity.class, intent).setup().get();
	}

	private static int bullet(LinearLayout bullets, int i) {
		// Compares the resource id the drawable was loaded from, since drawables themselves cannot
		// be compared by value.
		return shadowOf(((ImageView) bullets.getChildAt(i)).getDrawable()).getCreatedFromResId();
	}
}
