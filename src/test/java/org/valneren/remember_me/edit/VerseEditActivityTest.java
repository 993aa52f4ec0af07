/*
 * Exercises VerseEditActivity as the user reaches it: from the main screen's add button, from an
 * edit intent carrying a stored verse's id, and from a text/plain share intent. Text goes in
 * through type, which inserts one character at a time at the cursor, so the reference watcher
 * reacts to each keystroke. pressBack sends the key events that leave the editor. Results are then
 * checked in the result intent, the database and the main screen's lists.
 */
package org.valneren.remember_me.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.valneren.remember_me.App;
import org.valneren.remember_me.R;
import org.valneren.remember_me.TestState;
import org.valneren.remember_me.db.VerseDAO;
import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.entities.Verse;
import org.valneren.remember_me.main.MainActivity;
import org.valneren.remember_me.main.VersesList;

/**
 * The editor as the user reaches it: the main screen's add button, an edit of a stored verse, and
 * text shared into the app; the user types and leaves with back.
 */
@RunWith(RobolectricTestRunner.class)
public class VerseEditActivityTest {

	@Before
	public void setUp() {
		TestState.reset();
		// The editor's update check stays queued: these jobs need no network.
		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
	}

	@Test
	public void addVerseFromMainScreen() {
		// The label selected before the main screen opens is the one the new verse must carry.
		Account.getCurrent().setSelectedLabel("Memory");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_add).performClick();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		VerseEditActivity editor = Robolectric.buildActivity(VerseEditActivity.class, started.intent)
				.setup().get();

		// The watcher expands the abbreviation while it is typed: "gen1" becomes "Genesis 1".
		type(editor.findViewById(R.id.reference), "gen1");
		assertEquals("Genesis 1", text(editor, R.id.reference));
		type(editor.findViewById(R.id.passage), "In the beginning God created the heaven and the earth.");
		// Back saves the verse and finishes with a result intent whose verse_id is the new row.
		pressBack(editor);

		assertTrue(editor.isFinishing());
		Intent result = shadowOf(editor).getResultIntent();
		// The result is handed to the main screen by hand, and the idle call lets it refresh its
		// lists before they are read.
		shadowOf(main).receiveResult(started.intent, shadowOf(editor).getResultCode(), result);
		shadowOf(Looper.getMainLooper()).idle();
		// The default of -1 can match no shown id, so a missing extra fails the comparison below.
		long id = result.getLongExtra("verse_id", -1);
		long[] shown = main.getListNavigator().getListViewByTag(VersesList.NEW).getAllItemIds();
		assertEquals(1, shown.length);
		assertEquals(id, shown[0]);
		assertEquals("[Memory]", Verse.find(id).getLabels().toString());
	}

	@Test
	public void invalidVerseIsNotSavedAndNewReferenceKeepsLabels() {
		VerseEditActivity editor = Robolectric.buildActivity(VerseEditActivity.class).setup().get();
		((EditText) editor.findViewById(R.id.reference)).setText("John 3:16");
		// A reference without a passage is rejected on back: the edit_invalid toast appears, the
		// result is RESULT_CANCELED and nothing is stored.
		pressBack(editor);
		assertEquals(editor.getString(R.string.edit_invalid), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
		assertEquals(0, VerseDAO.getInstance().countAll());

		// A labelled verse is opened through its _id extra, and the editor loads its passage.
		Verse verse = TestState.verse("John 3:16", "For God so loved the world", 5);
		verse.addLabel("Faith");
		editor = Robolectric.buildActivity(VerseEditActivity.class,
				new Intent(App.getCtx(), VerseEditActivity.class).putExtra("_id", verse.db_id)).setup().get();
		assertEquals("For God so loved the world", text(editor, R.id.passage));
		EditText reference = editor.findViewById(R.id.reference);
		// After setText the cursor need not be at the end, and type inserts at the cursor, so it
		// is moved there to append "-17".
		reference.setSelection(reference.length());
		type(reference, "-17");
		pressBack(editor);

		// The edited verse keeps its committed value and labels, and the count stays at 1, so the
		// edit leaves no second row.
		long id = shadowOf(editor).getResultIntent().getLongExtra("verse_id", -1);
		Verse edited = Verse.find(id);
		assertEquals("John 3:16-17", edited.reference);
		assertEquals(verse.committed, edited.committed);
		assertEquals("[Faith]", edited.getLabels().toString());
		assertEquals(1, VerseDAO.getInstance().countAll());

		// The verse deleted elsewhere while its editor is open: turning the screen keeps the text
		ActivityController<VerseEditActivity> turned = Robolectric.buildActivity(VerseEditActivity.class,
				new Intent(App.getCtx(), VerseEditActivity.class).putExtra("_id", id)).setup();
		edited.delete();
		turned.recreate();
		assertEquals("For God so loved the world", text(turned.get(), R.id.passage));
	}

	@Test
	public void sharedTextFillsTheFields() {
		// The manifest routes a plain-text share to the editor.
		assertEquals(VerseEditActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(new Intent(Intent.ACTION_SEND).setType("text/plain"), 0)
				.get(0).activityInfo.name);

		// The reference is taken from the line between the formatting marks, the version from the
		// text after it and the passage from the first line. The double space becomes a line
		// break, and the trailing link is dropped.
		VerseEditActivity editor = share(null, "For God so loved the world,  that he gave\n"
				+ "\u202dJohn 3:16\u202c NIV\nhttps://bible.com/bible/111/jhn.3.16.NIV");
		assertEquals("John 3:16", text(editor, R.id.reference));
		assertEquals("NIV", text(editor, R.id.source));
		assertEquals("For God so loved the world,\nthat he gave", text(editor, R.id.passage));

		// "3:16 — 3:17" is shortened to 3:16-17, ESV comes from the link's ending, and the
		// surrounding quotes and link are removed from the passage.
		editor = share(null, "John 3:16 — 3:17\n\"For God so loved the world.\n"
				+ "For God did not send his Son.\" (https://olivetree.com/b/John.3.16.ESV)");
		assertEquals("John 3:16-17", text(editor, R.id.reference));
		assertEquals("ESV", text(editor, R.id.source));
		assertEquals("For God so loved the world.\nFor God did not send his Son.", text(editor, R.id.passage));

		// With a subject present, the reference matches the subject, and the curly quotes and the
		// trailing reference and link lines are stripped.
		editor = share("John 3:16", "“For God so loved the world.”\n\nJohn 3:16 (ESV)\nhttps://ref.ly/Jn3.16;esv");
		assertEquals("John 3:16", text(editor, R.id.reference));
		assertEquals("For God so loved the world.", text(editor, R.id.passage));
	}

	@Test
	public void referenceWatcherExpandsBooks() {
		VerseEditActivity editor = Robolectric.buildActivity(VerseEditActivity.class).setup().get();
		EditText reference = editor.findViewById(R.id.reference);
		type(reference, "1 co13:4");
		assertEquals("1 Corinthians 13:4", reference.getText().toString());
		// Deleting back into the name does not expand it again; typing on does.
		reference.setText("");
		// A book name is completed with a trailing space as soon as it is recognized.
		type(reference, "ps");
		assertEquals("Psalms ", reference.getText().toString());
		// Removing characters 3 to 7 of "Psalms " leaves "Psa", and the deletion does not trigger
		// the expansion again.
		reference.getText().delete(3, 7);
		assertEquals("Psa", reference.getText().toString());
		// Typing on from "Psa" expands the name again and adds the space before the chapter.
		type(reference, "lm23");
		assertEquals("Psalms 23", reference.getText().toString());

		// With autofill_pref off, typed text is left exactly as entered.
		App.getPrefs().edit().putBoolean("autofill_pref", false).commit();
		reference.setText("");
		type(reference, "gn1");
		assertEquals("gn1", reference.getText().toString());
	}

	private static VerseEditActivity share(String subject, String text) {
		// The explicit class sends the share to the editor without resolving it; the subject extra
		// is only added when given.
		Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.setClass(App.getCtx(), VerseEditActivity.class).putExtra(Intent.EXTRA_TEXT, text);
		if (subject != null) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		return Robolectric.buildActivity(VerseEditActivity.class, intent).setup().get();
	}

	/**
	 * Types at the cursor, one character at a time, as a keyboard does.
	 */
	private static void type(EditText field, String chars) {
		for (char c : chars.toCharArray()) {
			// A negative selection end means there is no cursor, so the character goes at the end.
			int at = field.getSelectionEnd() < 0 ? field.length() : field.getSelectionEnd();
			field.getText().insert(at, String.valueOf(c));
		}
	}

	private static String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	private static void pressBack(Activity activity) {
		// The activity handles back on the key-up event, after the key-down has started tracking
		// it, so both events are needed.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
