/*
 * Covers export and import of the tagged text format, the example files offered on first start,
 * and deleting selected verses, all driven through MainActivity. Background work waits in
 * mBackground. finishTasks switches between running that work and idling the main looper until
 * nothing is left, because one task's result can queue further work. pickAndImport follows the
 * main screen into FilePicker, clicks the file's row and hands the result back, which starts the
 * import.
 */
package org.valneren.remember_me.file;

import static org.valneren.remember_me.TestState.idle;
import static org.valneren.remember_me.TestState.references;
import static org.valneren.remember_me.TestState.position;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionMenuView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.valneren.remember_me.App;
import org.valneren.remember_me.Constants;
import org.valneren.remember_me.R;
import org.valneren.remember_me.TestState;
import org.valneren.remember_me.db.VerseDAO;
import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.entities.Verse;
import org.valneren.remember_me.main.MainActivity;
import org.valneren.remember_me.main.VersesList;
import org.valneren.remember_me.utils.Tools;

@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {

	/** Holds the tasks' background work until the test runs it. */
	private final PausedExecutorService mBackground = new PausedExecutorService();

	@Before
	public void setUp() {
		TestState.reset();
		// Must precede building MainActivity so every task it starts lands in the paused executor.
		ShadowPausedAsyncTask.overrideExecutor(mBackground);
		// A mounted state lets export and the example copy write to the app directory on external
		// storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Export writes every field and label; importing the file, picked in FilePicker, into a new
	 * account gives the same verses, and importing it again adds nothing.
	 */
	@Test
	public void exportThenImportIntoANewAccount() throws IOException {
		Verse john = TestState.verse("John 3:16", "For God so loved the world,\nthat he gave his only begotten Son", 0);
		john.source = "KJV";
		john.topic = "God's love";
		john.save(true);
		john.addLabel("Love");
		john.addLabel("Gospel");
		TestState.verse("Psalm 23:1", "The LORD is my shepherd; I shall not want.", null);
		MainActivity main = start();

		// Export writes my_verses.txt in the app directory, and the expected text shows its
		// format. Each verse is one block of tagged lines ended by a blank line. The passage keeps
		// its inner line break, and the Psalm block has only R and P lines, since that verse has
		// no source, topic, labels or review data. The V, D and C dates are computed from today,
		// so the expectation holds on any day.
		main.startExport();
		finishTasks();
		File file = new File(appDir(), "my_verses.txt");
		String exported = read(file);
		assertEquals("R: Psalm 23:1\n"
				+ "P: The LORD is my shepherd; I shall not want.\n\n"
				+ "R: John 3:16\nQ: KJV\nT: God's love\n"
				+ "P: For God so loved the world,\nthat he gave his only begotten Son\n"
				+ "V: " + Tools.formatSQL(Tools.getDate(-1)) + "\nL: 1\n"
				+ "D: " + Tools.formatSQL(Tools.today()) + "\n"
				+ "C: " + Tools.formatSQL(Tools.getDate(-10)) + "\n"
				+ "S: Gospel; Love; \n\n", exported);
		// The success toast names the count of exported verses and the file name.
		assertEquals(main.getString(R.string.export_success, 2, "my_verses.txt"), ShadowToast.getTextOfLatestToast());

		// Imports into a fresh second account made current; its export goes to second.txt.
		ContentValues values = new ContentValues();
		values.put(Constants.DESCRIPTION, "Second");
		Account second = new Account(values);
		second.save(false);
		second.setCurrent();
		idle();

		// a name that sorts before ".." does not move the rows
		assertTrue(new File(appDir(), "-notes.txt").createNewFile());
		main.startImport();
		pickAndImport(main, "my_verses.txt");
		// Both verses are imported; John lands in the DUE list with its review data and the Psalm
		// in NEW.
		assertEquals(main.getString(R.string.import_success, 2), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Psalm 23:1"), references(main, VersesList.NEW));
		assertEquals(Arrays.asList("John 3:16"), references(main, VersesList.DUE));
		main.startExport();
		finishTasks();
		// Re-exporting gives the same text as the first export, so every field survived the
		// import.
		assertEquals(exported, read(new File(appDir(), "second.txt")));

		main.startImport();
		// A second import of the same file adds 0 verses, since both are already present, and the
		// count stays 2.
		pickAndImport(main, "my_verses.txt");
		assertEquals(main.getString(R.string.import_success, 0), ShadowToast.getTextOfLatestToast());
		assertEquals(2, second.getVerseCount());
	}

	/**
	 * Accepting the licence and the example verses copies the example files and opens the picker;
	 * picking one imports its verses.
	 */
	@Test
	public void examplesAreCopiedAndPicked() throws IOException {
		MainActivity main = start();
		// The first dialog on start is the licence; accepting it leads to the question about
		// example verses.
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(main.getString(R.string.dialog_example_question),
				((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The progress circle shows while the copy is still queued and is gone once it has run.
		assertEquals(View.VISIBLE, main.findViewById(R.id.progress_circle).getVisibility());
		finishTasks();

		String[] examples = main.getAssets().list(main.getString(R.string.src_dir_name));
		assertTrue(examples.length >= 2);
		// Each example asset must be copied byte for byte into the app directory.
		for (String name : examples)
			assertEquals(read(main.getAssets().open(main.getString(R.string.src_dir_name) + "/" + name)),
					read(new File(appDir(), name)));
		assertEquals(View.GONE, main.findViewById(R.id.progress_circle).getVisibility());

		// The imported verses arrive in the NEW list in the order the assertion gives. The
		// Ephesians passage keeps its line break and gets the Salvation label.
		pickAndImport(main, "salvation.txt");
		assertEquals(Arrays.asList("John 3:16", "Romans 6:23", "Ephesians 2:8-9"), references(main, VersesList.NEW));
		Verse ephesians = VerseDAO.getInstance().read("Ephesians 2:8-9", "KJV");
		assertTrue(ephesians.passage.contains("gift of God:\nNot of works"));
		assertEquals(Arrays.asList("Salvation"), ephesians.getLabels());
	}

	/**
	 * Deleting two selected verses shows the progress bar, then removes them from the lists.
	 */
	@Test
	public void deletingTwoSelectedVerses() {
		Verse a = TestState.verse("John 3:16", "For God so loved the world", null);
		Verse b = TestState.verse("Psalm 23:1", "The LORD is my shepherd", null);
		TestState.verse("Romans 8:28", "All things work together for good", null);
		// Marks a later start, unlike examplesAreCopiedAndPicked, where the first start opens the
		// licence dialog.
		App.getPrefs().edit().putInt("num_of_app_starts", 1).commit();
		MainActivity main = start();
		main.getListNavigator().setCurrentListByTag(VersesList.NEW);
		idle();
		VersesList list = main.getListNavigator().getListViewByTag(VersesList.NEW);
		// Checking rows starts the action mode, and position maps each verse id to its row.
		list.setItemChecked(position(list, a.db_id), true);
		list.setItemChecked(position(list, b.db_id), true);
		idle();
		// The action mode's bar, whose delete item asks before deleting the selection
		View bar = find(main.getWindow().getDecorView(), ActionBarContextView.class);
		assertTrue(find(bar, ActionMenuView.class).getMenu().performIdentifierAction(R.id.menu_delete, 0));
		idle();
		// Confirms the deletion in the dialog the delete item opened.
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		ProgressBar progress = main.findViewById(R.id.progress_bar);
		assertEquals(View.VISIBLE, progress.getVisibility());
		// Before the task runs, the bar's maximum is the number of selected verses and the toolbar
		// says deleting.
		assertEquals(2, progress.getMax());
		assertEquals(main.getString(R.string.deleting),
				((TextView) main.findViewById(R.id.toolbar_message)).getText().toString());
		finishTasks();
		assertEquals(View.GONE, progress.getVisibility());
		assertEquals(main.getString(R.string.delete_success, 2), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Romans 8:28"), references(main, VersesList.NEW));
		assertNull(Verse.find(a.db_id));
		assertNull(Verse.find(b.db_id));
	}

	/**
	 * The tagged format: fields running over several lines, labels split on ";", a verse without
	 * reference dropped, a verse already present skipped; a missing file fails.
	 */
	@Test
	public void importParsesTheTaggedFormat() throws IOException {
		App.getPrefs().edit().putInt("num_of_app_starts", 1).commit();
		MainActivity main = start();
		File file = new File(main.getFilesDir(), "hand.txt");
		// The file is written to the app's private directory and passed to ImportTask directly,
		// without the picker. Block one has no R line and is dropped. The Psalm passage keeps its
		// blank line up to the S tag, and the labels are trimmed with empty ones dropped. The
		// repeated reference is skipped, and the KJV block is added because its source differs, so
		// 2 are imported.
		Files.write(file.toPath(), ("T: A verse without reference\n"
				+ "P: It has no R line\n\n"
				+ "R: Psalm 23:1\n"
				+ "T: The shepherd\n"
				+ "P: The LORD is my shepherd;\n"
				+ "I shall not want.\n\n"
				+ "He maketh me to lie down in green pastures.\n"
				+ "S: Comfort;Psalms ; \n\n"
				+ "R: Psalm 23:1\n"
				+ "P: The repeated verse\n\n"
				+ "R: Psalm 23:1\n"
				+ "Q: KJV\n"
				+ "P: Same reference, another version\n"
				+ "L: 2\n"
				+ "D: 2030-01-02\n").getBytes(StandardCharsets.UTF_8));

		new ImportTask(main).execute(file);
		finishTasks();
		assertEquals(main.getString(R.string.import_success, 2), ShadowToast.getTextOfLatestToast());
		assertEquals(2, Account.getCurrent().getVerseCount());
		// Verses are read back by reference and source; a block without a Q line is stored with an
		// empty source.
		Verse plain = VerseDAO.getInstance().read("Psalm 23:1", "");
		assertEquals("The shepherd", plain.topic);
		assertEquals("The LORD is my shepherd;\nI shall not want.\n\nHe maketh me to lie down in green pastures.",
				plain.passage);
		// A verse whose block has no L line gets level -1.
		assertEquals(-1, plain.level);
		assertEquals(Arrays.asList("Comfort", "Psalms"), plain.getLabels());
		Verse kjv = VerseDAO.getInstance().read("Psalm 23:1", "KJV");
		assertEquals("Same reference, another version", kjv.passage);
		assertEquals(2, kjv.level);
		assertEquals("2030-01-02", Tools.formatSQL(kjv.due));

		// A missing file shows import_failed and leaves the stored verses unchanged.
		new ImportTask(main).execute(new File(main.getFilesDir(), "missing.txt"));
		finishTasks();
		assertEquals(main.getString(R.string.import_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(2, Account.getCurrent().getVerseCount());
	}

	// ---- helpers

	/** Picks the file in the FilePicker the main screen started last and hands its result back. */
	private void pickAndImport(MainActivity main, String name) {
		ShadowActivity.IntentForResult started;
		// Skips other activities the main screen started until the file request.
		do {
			started = shadowOf(main).getNextStartedActivityForResult();
		} while (started.requestCode != Constants.ACTIVITY_FILE);
		assertEquals(FilePicker.class.getName(), started.intent.getComponent().getClassName());
		FilePicker picker = Robolectric.buildActivity(FilePicker.class, started.intent).setup().get();
		ListView files = picker.getListView();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < files.getCount(); i++)
			rows.add(String.valueOf(files.getItemAtPosition(i)));
		// Row 0 is always the parent entry "..".
		assertEquals("..", rows.get(0));
		assertTrue(rows + "", rows.contains(name));
		// Clicking the row finishes the picker with RESULT_OK and the file's full path in the path
		// extra.
		shadowOf(files).performItemClick(rows.indexOf(name));
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(new File(appDir(), name).getPath(), shadowOf(picker).getResultIntent().getStringExtra("path"));
		// Handing the result back starts the import, which finishTasks then runs.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		finishTasks();
	}

	private void finishTasks() {
		idle();
		// runAll returns how many jobs ran, so the loop ends only when a pass finds nothing
		// queued.
		while (mBackground.runAll() > 0)
			idle();
		idle();
	}

	private static MainActivity start() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Lets work posted during startup, such as first-start dialogs, run before the test goes
		// on.
		idle();
		return main;
	}

	private static File appDir() {
		// The app directory on external storage, named by the dir_name string.
		return new File(Environment.getExternalStorageDirectory(), App.getRes().getString(R.string.dir_name));
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static String read(InputStream in) throws IOException {
		// The try-with-resources closes the asset stream even if reading fails.
		try (InputStream stream = in) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Depth-first search that returns the first view of the class, the root included, or null if
	 * none.
	 */
	private static <T extends View> T find(View root, Class<T> cls) {
		if (cls.isInstance(root))
			return cls.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), cls);
				if (found != null)
					return found;
			}
		return null;
	}
}
