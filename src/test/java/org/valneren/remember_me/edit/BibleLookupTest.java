/*
 * Drives the Bible lookup path from start to finish under Robolectric. The editor's startup update
 * check and the source spinner both run AsyncTasks. Their background work waits in a paused
 * executor until finishTasks releases it, so the server requests and the stored preferences can be
 * checked after each step. The test then follows the lookup button's intent into BibleWebActivity,
 * pastes clipboard text from there and hands the result back to the editor.
 */
package org.valneren.remember_me.edit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.valneren.remember_me.App;
import org.valneren.remember_me.R;
import org.valneren.remember_me.TestState;
import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.host.StubServer;

/**
 * Choosing a Bible downloads its patterns from the patterns server (StubServer), and the lookup
 * button shows the passage's page in BibleWebActivity, whose text is pasted back.
 */
@RunWith(RobolectricTestRunner.class)
public class BibleLookupTest {

	/**
	 * Serves the patterns requests; the requests it records are compared after the Bible is
	 * chosen.
	 */
	@Rule
	public StubServer server = new StubServer();

	/**
	 * Queues the activities' AsyncTask background work, so no download runs until finishTasks runs
	 * it.
	 */
	private final PausedExecutorService background = new PausedExecutorService();

	@Before
	public void setUp() {
		TestState.reset();
		// Must happen before any activity is built, or the editor's first tasks would go to the
		// default executor.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@Test
	public void chooseBibleAndLookUpPassage() {
		VerseEditActivity editor = Robolectric.buildActivity(VerseEditActivity.class).setup().get();
		// Runs the update check queued by the editor's setup; afterwards the stored update number
		// is 2 and the source field still shows NIV.
		finishTasks();
		assertEquals(2, App.getPrefs().getInt("bibles_update_available", 0));
		EditText source = editor.findViewById(R.id.source);
		assertEquals("NIV", source.getText().toString());

		// The spinner click queues the patterns download, so the versions dialog only exists after
		// finishTasks.
		editor.findViewById(R.id.source_spinner).performClick();
		finishTasks();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView versions = dialog.getListView();
		assertEquals("King James Version", versions.getItemAtPosition(1));
		versions.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("KJV", source.getText().toString());
		// Exactly two requests in this order: the update check first, then the English patterns.
		assertEquals(Arrays.asList("GET bible.app.example/patterns/update",
				"GET bible.app.example/patterns/?lang=en&range_in_url=true"), StubServer.requests());

		// A newer patterns update is downloaded again and keeps the chosen Bible
		App.getPrefs().edit().putInt("bibles_update_available", 3).commit();
		// Raising the stored update number above the one already fetched makes the next spinner
		// click download again; the chosen version must survive in the preference keyed by the
		// account's locale.
		editor.findViewById(R.id.source_spinner).performClick();
		finishTasks();
		assertEquals("KJV", App.getPrefs().getString("bible_version_" + Account.getCurrent().getStrLocale(), null));

		((EditText) editor.findViewById(R.id.reference)).setText("John 3:16");
		// The space in the reference is encoded as "+" in the address, and the version tag comes
		// from the chosen Bible.
		editor.findViewById(R.id.fab).performClick();
		ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(BibleWebActivity.class.getName(), started.intent.getComponent().getClassName());
		String uri = "https://passages.bible.example/passage/?search=John+3:16&version=KJV";
		assertEquals(uri, started.intent.getStringExtra("uri"));

		BibleWebActivity web = Robolectric.buildActivity(BibleWebActivity.class, started.intent).setup().get();
		assertEquals("John 3:16", web.getSupportActionBar().getTitle());
		assertEquals(uri, shadowOf((WebView) web.findViewById(R.id.bible_web_view)).getLastLoadedUrl());
		((ClipboardManager) web.getSystemService(Context.CLIPBOARD_SERVICE))
				.setPrimaryClip(ClipData.newPlainText("passage", "For God so loved the world"));
		// The clipboard has to hold the text before the paste item is chosen, since the item takes
		// the passage from there.
		web.onOptionsItemSelected(new RoboMenuItem(R.id.menu_paste_passage));
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
		// The result is delivered with no data, yet the passage field fills, so the editor does
		// not take the text from the result intent.
		shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertEquals("For God so loved the world",
				((EditText) editor.findViewById(R.id.passage)).getText().toString());
	}

	/**
	 * Runs the AsyncTasks started so far and then their results on the main thread.
	 */
	private void finishTasks() {
		// Background work runs first; the results are then posted to the main looper, which the
		// idle call drains.
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
