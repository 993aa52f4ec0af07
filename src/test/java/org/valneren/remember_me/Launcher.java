package org.valneren.remember_me;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.entities.Verse;
import org.valneren.remember_me.main.MainActivity;
import org.valneren.remember_me.utils.Tools;

/**
 * Starts the app on the host as a launcher would: a few verses are stored through the app's own
 * classes, MainActivity is started, the speech check is answered as a device with voice data
 * answers it, and the screen is saved to target/screenshots/main.png (an open dialog, such as the
 * first start's licence, to main_dialog.png).
 * Run with: mvn -B test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

	/**
	 * The screenshots go to target/screenshots, which this test creates. main_dialog.png is
	 * written only when a dialog is still showing at the end.
	 */
	@Test
	public void start() throws IOException {
		storeVerses();

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Answers the speech data check with CHECK_VOICE_DATA_PASS, as a device with voice data
		// installed would, so the screen continues past the check.
		shadowOf(activity).receiveResult(new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA),
				TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
		// Runs the work posted by the result, so the screen is complete before it is drawn.
		shadowOf(Looper.getMainLooper()).idle();

		File dir = new File("target/screenshots");
		// The result is ignored because mkdirs returns false when the folder already exists. A
		// folder that could not be made shows up as an IOException from FileOutputStream.
		dir.mkdirs();
		File main = new File(dir, "main.png");
		save(activity.getWindow().getDecorView(), main);
		// A zero-length file means nothing was compressed into it.
		assertTrue(main.length() > 0);

		Dialog dialog = ShadowDialog.getLatestDialog();
		// getLatestDialog is null when no dialog was ever shown, and a dismissed dialog is
		// skipped.
		if (dialog != null && dialog.isShowing())
			save(dialog.getWindow().getDecorView(), new File(dir, "main_dialog.png"));
	}

	/**
	 * One verse in each of the due, known and new lists.
	 */
	private void storeVerses() {
		long account = Account.getCurrent().rowId;
		String today = Tools.formatSQL(Tools.today());

		new Verse(account, "John 3:16", "KJV", "God's love",
				"For God so loved the world, that he gave his only begotten Son, that whosoever "
				+ "believeth in him should not perish, but have everlasting life.",
				null, "0", today, today).save(false);
		new Verse(account, "Psalm 23:1", "KJV", "The shepherd",
				"The LORD is my shepherd; I shall not want.",
				today, "3", Tools.formatSQL(Tools.getDate(8)), Tools.formatSQL(Tools.getDate(-20))).save(false);
		new Verse(account, "Philippians 4:13", "KJV", "Strength",
				"I can do all things through Christ which strengtheneth me.",
				null, null, null, null).save(false);
	}

	/**
	 * A decor view that was never laid out, such as a dialog's, has zero size. It is measured to
	 * the screen instead: w360dp-h640dp at xhdpi (2x) is 720 x 1280 pixels.
	 */
	private static void save(View view, File file) throws IOException {
		if (view.getWidth() == 0 || view.getHeight() == 0) {
			DisplayMetrics dm = view.getResources().getDisplayMetrics();
			view.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
			view.layout(0, 0, dm.widthPixels, dm.heightPixels);
		}
		// createBitmap throws on a zero width or height, so the layout above must come first.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
