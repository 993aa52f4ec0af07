/*
 * Exercises the daily scores. A review broadcast through Broadcast adds the verse's word count to
 * today's score in ScoreDAO and shows a toast. A sound plays when the daily goal is first reached.
 * ScoreActivity's tabs then show the ranked days, a chart of recent days and the words known per
 * level. The DAO tests check same-day duplicates, the ranking in readHigh, the pruning of old days
 * and the per-level sums. Every test starts from TestState.reset(), and the chart checks draw the
 * views into the recording Drawn canvas.
 */
package org.valneren.remember_me.scores;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.valneren.remember_me.App;
import org.valneren.remember_me.Broadcast;
import org.valneren.remember_me.R;
import org.valneren.remember_me.TestState;
import org.valneren.remember_me.db.ScoreDAO;
import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.entities.Verse;
import org.valneren.remember_me.main.MainActivity;
import org.valneren.remember_me.utils.Tools;

@RunWith(RobolectricTestRunner.class)
public class ScoresTest {

	@Before
	public void setUp() {
		TestState.reset();
	}

	/**
	 * Reviews on two days, the goal toast and sound, then the three tabs of ScoreActivity.
	 */
	@Test
	public void scoresJob() {
		Account account = Account.getCurrent();
		// With a goal of 20, the reviews below cross it on the second one: 9 words, then 9 + 21 =
		// 30.
		account.dailyGoal = 20;
		account.save(false);
		Verse psalm = TestState.verse("Psalm 23:1", "The LORD is my shepherd; I shall not want.", 0);
		Verse john = TestState.verse("John 3:16", "For God so loved the world, that he gave his only "
				+ "begotten Son, that whosoever believeth in him should not perish.", 0);
		Verse blessed = TestState.verse("Psalm 1:1", "Blessed is the man", 0);
		Verse wept = TestState.verse("John 11:35", "Jesus wept.", 8);
		wept.level = 3;
		wept.save(false);
		// Yesterday's review
		ScoreDAO.getInstance().create(account.rowId, day(-1), "Romans 8:28", 25, 1);

		// The raw sound gets a 1500 ms duration in the media shadow so that a player made for it
		// can be prepared and started. The create listener records every player made, which is how
		// the test tells whether the goal sound fired.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
				+ App.getCtx().getPackageName() + "/" + R.raw.hallelujah), new ShadowMediaPlayer.MediaInfo(1500, 0));
		final List<ShadowMediaPlayer> sounds = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ScoreActivity scores = Robolectric.buildActivity(ScoreActivity.class).setup().get();

		// Today's reviews, as LearnActivity reports them: below the goal, reaching it, above it
		review(psalm);
		TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
		assertEquals("+9", toast.getText().toString());
		// After 9 words today the total is under the goal, so the toast text keeps a colour other
		// than white and no player exists yet.
		assertNotEquals(App.getRes().getColor(R.color.white), toast.getCurrentTextColor());
		assertEquals(0, sounds.size());
		review(john);
		toast = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
		assertEquals("+21", toast.getText().toString());
		// 30 words reach the goal of 20, so the toast turns white and exactly one player is
		// created and started.
		assertEquals(App.getRes().getColor(R.color.white), toast.getCurrentTextColor());
		assertEquals(1, sounds.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, sounds.get(0).getState());
		review(blessed);
		assertEquals("+4", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
		// 34 words is still above the goal, yet no second player is made, so the sound marks only
		// the crossing.
		assertEquals(1, sounds.size());
		// A second review of a verse the same day scores nothing
		int toasts = ShadowToast.shownToastCount();
		review(psalm);
		assertEquals(toasts, ShadowToast.shownToastCount());

		for (Fragment tab : scores.getSupportFragmentManager().getFragments()) {
			if (tab instanceof HighestScoresFragment) {
				ListView list = ((HighestScoresFragment) tab).getListView();
				// Two days exist: today's 9 + 21 + 4 = 34 and yesterday's 25, ranked by their
				// totals.
				assertEquals(2, list.getAdapter().getCount());
				assertRow(list, 0, "1", "34", 0);
				assertRow(list, 1, "2", "25", -1);
			} else if (tab instanceof LatestScoresFragment) {
				// Today's 34 and yesterday's 25 are bars of the series at or above the goal line
				Drawn chart = new Drawn(tab.getView());
				int higher = App.getRes().getColor(R.color.highlight);
				// Value texts are drawn with two trailing spaces. An equal x with the day label
				// puts each value in its day's column, and both days' values must be in the
				// highlight colour.
				assertEquals(chart.x(scores.getString(R.string.today)), chart.x("34  ", higher), 0);
				assertEquals(chart.x(new SimpleDateFormat("EEEE", Locale.getDefault()).format(Tools.getDate(-1))),
						chart.x("25  ", higher), 0);
				assertTrue(chart.lines.contains(App.getRes().getColor(R.color.amber_flat_dark)));
			} else {
				// Known verses: 21 + 4 words at level 2; 9 (reviewed twice) + 2 words at level 3
				assertEquals("36", ((TextView) tab.getView().findViewById(R.id.text)).getText().toString());
				Drawn chart = new Drawn(tab.getView().findViewById(R.id.chart));
				int[] wheel = App.getRes().getIntArray(R.array.color_wheel);
				// Exactly four rectangles are drawn, one per wheel colour, in order 0 to 3.
				assertEquals(Arrays.asList(wheel[0], wheel[1], wheel[2], wheel[3]), chart.bars);
				// The level totals 25 and 11 share their x with the labels L2 and L3 and take the
				// wheel colour of their level index.
				assertEquals(chart.x("L2"), chart.x("25  ", wheel[2]), 0);
				assertEquals(chart.x("L3"), chart.x("11  ", wheel[3]), 0);
			}
		}
	}

	/**
	 * One score per day and verse; readHigh sums each day and ranks the days, best first.
	 */
	@Test
	public void oneScorePerDayAndVerse() {
		ScoreDAO dao = ScoreDAO.getInstance();
		Account account = Account.getCurrent();
		// The same day and verse get two scores, 5 then 8. readDay yields 8 = 5 + 3, so the first
		// score stands and the second is dropped.
		dao.create(account.rowId, day(0), "John 3:16KJV", 5, 1);
		dao.create(account.rowId, day(0), "John 3:16KJV", 8, 2);
		dao.create(account.rowId, day(0), "Psalm 1:1", 3, 3);
		dao.create(account.rowId, day(-1), "John 3:16KJV", 9, 4);
		assertEquals(8, dao.readDay(account, day(0)));
		String[][] high = dao.readHigh();
		assertEquals(2, high.length);
		// Yesterday's 9 beats today's 8. Each row of readHigh holds the rank, the total and the
		// SQL day, best first.
		assertArrayEquals(new String[] { "1", "9", day(-1) }, high[0]);
		assertArrayEquals(new String[] { "2", "8", day(0) }, high[1]);
	}

	/**
	 * Old days go, except the seven best; days from eight days ago on stay.
	 */
	@Test
	public void deleteObsoleteKeepsBestAndRecentDays() {
		ScoreDAO dao = ScoreDAO.getInstance();
		Account account = Account.getCurrent();
		for (int d = -30; d <= -21; d++)
			dao.create(account.rowId, day(d), "John 3:16", 10 * (d + 31), 1);
		dao.create(account.rowId, day(-9), "John 3:16", 1, 1);
		dao.create(account.rowId, day(-8), "John 3:16", 1, 1);
		dao.create(account.rowId, day(0), "John 3:16", 1, 1);
		int[] kept = new int[31];
		for (int d = 0; d <= 30; d++)
			kept[d] = dao.readDay(account, day(-d));
		// The index is days ago. The seven best old days (100 down to 40, from 21 to 27 days ago)
		// remain, while 30, 20 and 10 are gone. The score of 1 from nine days ago is dropped, but
		// the ones from eight days ago and today stay.
		assertArrayEquals(new int[] { 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				100, 90, 80, 70, 60, 50, 40, 0, 0, 0 }, kept);
		// Nine days still hold scores, yet readHigh returns seven rows.
		assertEquals(7, dao.readHigh().length);
	}

	/**
	 * The total counts the words of the known verses only, summed per level; it follows changes.
	 */
	@Test
	public void readTotalPerLevel() {
		ScoreDAO dao = ScoreDAO.getInstance();
		TestState.verse("Psalm 23:1", "The LORD is my shepherd; I shall not want.", 3);
		Verse wept = TestState.verse("John 11:35", "Jesus wept.", 8);
		wept.level = 3;
		wept.save(false);
		TestState.verse("John 3:16", "For God so loved the world.", 0);
		TestState.verse("Psalm 1:1", "Blessed is the man.", null);
		// Only the first two verses count, 9 words plus 2 words making 11. The verses created with
		// 0 and null add nothing.
		assertEquals(11, dao.readTotal());
		// Each list index is a level: 9 words at level 1 and 2 at level 3, with zeros for the
		// empty levels below the highest.
		assertEquals(Arrays.asList(0, 9, 0, 2), dao.readLevel());
		wept.level = 1;
		wept.save(false);
		assertEquals(11, dao.readTotal());
		// Moving the 2-word verse to level 1 keeps the total at 11. The list now ends at the
		// highest level still in use.
		assertEquals(Arrays.asList(0, 11), dao.readLevel());
	}

	private static String day(int offset) {
		// Today shifted by offset days, in the SQL date form that create takes and readHigh
		// returns; day(-1) is yesterday.
		return Tools.formatSQL(Tools.getDate(offset));
	}

	private static void review(Verse verse) {
		Broadcast.send(verse.db_account, verse.db_id, Broadcast.ACTION_REVIEW_CORRECT);
		// Broadcasts a correct review for the verse, then runs the main looper dry so that the
		// receiver's score, toast and sound are done before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds the adapter's row for the position and checks the rank and the score. It also checks
	 * that the third text opens with the weekday name of the day that many days from today,
	 * followed by a line break.
	 */
	private static void assertRow(ListView list, int position, String rank, String score, int day) {
		ListAdapter adapter = list.getAdapter();
		View row = adapter.getView(position, null, list);
		assertEquals(rank, ((TextView) row.findViewById(R.id.text1)).getText().toString());
		assertEquals(score, ((TextView) row.findViewById(R.id.text2)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.text3)).getText().toString().startsWith(
				new SimpleDateFormat("EEEE", Locale.getDefault()).format(Tools.getDate(day)) + "\n"));
	}

	/**
	 * What a chart view draws: its bars' colours, its lines' colours, and where its texts go.
	 */
	private static class Drawn extends Canvas {

		/**
		 * These hold the colours of each drawRect and drawLine call, in draw order. mTexts keeps
		 * the text, x and colour of each drawText call.
		 */
		final List<Integer> bars = new ArrayList<>();
		final List<Integer> lines = new ArrayList<>();
		private final List<Object[]> mTexts = new ArrayList<>();

		/**
		 * Measures and lays out the view at exactly 720 by 900 so that its contents have a size,
		 * then draws it straight into this canvas, so the recording is done when the constructor
		 * returns.
		 */
		Drawn(View chart) {
			chart.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
			chart.layout(0, 0, 720, 900);
			chart.draw(this);
		}

		/**
		 * Only these three overloads are recorded; every other Canvas drawing call goes to the
		 * base class.
		 */
		@Override
		public void drawRect(float left, float top, float right, float bottom, Paint paint) {
			bars.add(paint.getColor());
		}

		@Override
		public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
			lines.add(paint.getColor());
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			mTexts.add(new Object[] { text, x, paint.getColor() });
		}

		/**
		 * Returns the x of the first drawing of the text, whatever its colour, or fails the test
		 * if the text was never drawn.
		 */
		float x(String text) {
			for (Object[] drawn : mTexts)
				if (drawn[0].equals(text))
					return (Float) drawn[1];
			throw new AssertionError(text + " not drawn");
		}

		/**
		 * Works like x(String), but the paint colour must also match; the failure message shows
		 * the colour in hex.
		 */
		float x(String text, int color) {
			for (Object[] drawn : mTexts)
				if (drawn[0].equals(text) && drawn[2].equals(color))
					return (Float) drawn[1];
			throw new AssertionError(text + " not drawn in " + Integer.toHexString(color));
		}
	}
}
