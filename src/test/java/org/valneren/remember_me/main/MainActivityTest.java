/*
 * Drives the main screen under Robolectric from the state TestState.reset builds. Verses are
 * stored through TestState, the activity is set up and the main looper drained with idle, and the
 * tests then read the tab titles, each list's references, the dialogs and the drawer. They cover
 * the first start with its counts, licence and midnight alarm, the rating dialog, labels added and
 * removed through the action mode and shown in the drawer, and which drawer entry is checked.
 * Nearly every step is followed by idle, because views and dialogs only change once the work
 * posted to the looper has run.
 */
package org.valneren.remember_me.main;

import static org.valneren.remember_me.TestState.idle;
import static org.valneren.remember_me.TestState.references;
import static org.valneren.remember_me.TestState.position;
import static org.valneren.remember_me.TestState.findAll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.valneren.remember_me.App;
import org.valneren.remember_me.Broadcast;
import org.valneren.remember_me.R;
import org.valneren.remember_me.TestState;
import org.valneren.remember_me.db.LabelDAO;
import org.valneren.remember_me.edit.VerseEditActivity;
import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.entities.Label;
import org.valneren.remember_me.entities.Verse;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() {
		TestState.reset();
	}

	@Test
	public void startShowsTheListsWithCountsAndTheLicence() {
		// The last argument decides the list: here null lands in New, 0 in Due and 5 in Known, as
		// the asserts below check.
		Verse fresh = TestState.verse("John 3:16", "For God so loved the world", null);
		Verse due = TestState.verse("Psalm 23:1", "The Lord is my shepherd", 0);
		Verse known = TestState.verse("Romans 8:28", "All things work together for good", 5);

		MainActivity activity = start();

		assertEquals(Arrays.asList("New 1", "Due 1", "Known 1"), tabTitles(activity));
		assertEquals(VersesList.DUE, activity.getListNavigator().getCurrentListTag());
		assertEquals(Arrays.asList(fresh.reference), references(activity, VersesList.NEW));
		assertEquals(Arrays.asList(due.reference), references(activity, VersesList.DUE));
		assertEquals(Arrays.asList(known.reference), references(activity, VersesList.KNOWN));

		// On a first start the latest dialog is the licence, and the start counter goes from 0 to
		// 1.
		AlertDialog licence = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(licence.isShowing());
		assertEquals(activity.getString(R.string.eula_text),
				((TextView) licence.findViewById(android.R.id.message)).getText().toString());
		assertEquals(1, App.getPrefs().getInt("num_of_app_starts", 0));

		// The midnight alarm that refreshes the lists is set from the first start
		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// The scheduled alarm's PendingIntent is unwrapped through two shadows to read the action
		// of the broadcast it would send.
		assertEquals(DateChangedReceiver.ACTION,
				shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getAction());
	}

	/**
	 * The tenth start offers the rating; on a device without an app store the rate button only
	 * closes the dialog.
	 */
	@Test
	public void ratingWithoutAnAppStore() {
		// Presetting the start counter to 10 makes this start show the rating dialog instead of
		// the licence.
		App.getPrefs().edit().putInt("num_of_app_starts", 10).commit();
		MainActivity activity = start();
		AlertDialog rating = latestDialog();
		assertEquals(activity.getString(R.string.dialog_rating_message),
				((TextView) rating.findViewById(android.R.id.message)).getText().toString());
		// With checkActivities(true), Robolectric throws when no activity matches a started
		// intent, as on a device without a store; the positive button must still close the dialog.
		shadowOf(activity.getApplication()).checkActivities(true);
		rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(rating.isShowing());
	}

	/**
	 * Two verses selected get a new label through the action mode and the labels dialog; the
	 * drawer lists it with its count and choosing it filters the tabs; a verse added then gets it;
	 * unchecking removes it, and once no verse has it all verses are shown again.
	 */
	@Test
	public void labelsThroughTheActionModeTheDialogAndTheDrawer() {
		Verse a = TestState.verse("John 3:16", "For God so loved the world", null);
		Verse b = TestState.verse("Psalm 23:1", "The Lord is my shepherd", null);
		Verse c = TestState.verse("Romans 8:28", "All things work together for good", null);
		TestState.verse("Isaiah 40:31", "They that wait upon the Lord", 0);
		// A counter of 1 keeps the first-start licence from showing, so latestDialog returns only
		// the dialogs this test opens.
		App.getPrefs().edit().putInt("num_of_app_starts", 1).commit();
		MainActivity activity = start();
		// The three unlabelled verses with a null third argument sit in New, so the selection
		// happens there.
		activity.getListNavigator().setCurrentListByTag(VersesList.NEW);
		idle();

		// Select two verses; the action mode's labels item opens the labels dialog
		VersesList list = activity.getListNavigator().getListViewByTag(VersesList.NEW);
		// position maps a database id to the verse's row; checking rows starts the action mode
		// whose menu is used next.
		list.setItemChecked(position(list, a.db_id), true);
		list.setItemChecked(position(list, b.db_id), true);
		idle();
		clickActionItem(activity, R.id.menu_labels);

		// Its last entry, "new set", leads to the name dialog
		AlertDialog labels = latestDialog();
		ListView items = labels.getListView();
		// With no labels yet, the dialog's only entry is the one that creates a set.
		assertEquals(1, items.getCount());
		shadowOf(items).performItemClick(0);
		idle();
		AlertDialog name = latestDialog();
		find(name.getWindow().getDecorView(), EditText.class).setText("Gospel");
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// Both verses carry it, and the labels dialog shows it checked for them
		assertTrue(a.hasLabel("Gospel"));
		assertTrue(b.hasLabel("Gospel"));
		assertFalse(c.hasLabel("Gospel"));
		// After the name is confirmed the labels dialog shows again, now with Gospel first,
		// checked because both selected verses carry it, and the create entry second.
		labels = latestDialog();
		assertEquals(2, labels.getListView().getCount());
		assertTrue(labels.getListView().isItemChecked(0));
		labels.cancel();
		idle();

		// The drawer lists it with its count; choosing it filters every tab
		ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
		int pos = drawerPosition(drawer, "Gospel");
		assertEquals("2", drawerCount(drawer, pos));
		// A click with a null view still goes through the list's item click listener, as a tap
		// would.
		drawer.performItemClick(null, pos, 0);
		idle();
		assertEquals("Gospel", activity.getSupportActionBar().getTitle().toString());
		assertEquals(Arrays.asList("Psalm 23:1", "John 3:16"), references(activity, VersesList.NEW));
		// The Due tab is empty because its only verse, Isaiah, has no label.
		assertEquals(new ArrayList<String>(), references(activity, VersesList.DUE));
		assertEquals(Arrays.asList("New 2", "Due 0", "Known 0"), tabTitles(activity));

		// A verse added now gets the label
		activity.findViewById(R.id.btn_add).performClick();
		// The add button starts VerseEditActivity for a result; Robolectric does not run the
		// started activity, so the test builds it from the same intent and hands its result back
		// with receiveResult.
		Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
		VerseEditActivity edit = Robolectric.buildActivity(VerseEditActivity.class, create).setup().get();
		((TextView) edit.findViewById(R.id.reference)).setText("Mark 1:1");
		((TextView) edit.findViewById(R.id.passage)).setText("The beginning of the gospel");
		// Pressing home in the editor sets the result intent that receiveResult then passes on.
		shadowOf(edit).clickMenuItem(android.R.id.home);
		shadowOf(activity).receiveResult(create, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		idle();
		assertEquals(Arrays.asList("Psalm 23:1", "Mark 1:1", "John 3:16"), references(activity, VersesList.NEW));
		// The count in the drawer row follows: 2 becomes 3 once Mark 1:1 carries the label.
		assertEquals("3", drawerCount(drawer, drawerPosition(drawer, "Gospel")));

		// Unchecking it in the labels dialog removes it
		list.setItemChecked(position(list, a.db_id), true);
		idle();
		clickActionItem(activity, R.id.menu_labels);
		labels = latestDialog();
		shadowOf(labels.getListView()).performItemClick(0);
		idle();
		assertFalse(a.hasLabel("Gospel"));
		assertTrue(b.hasLabel("Gospel"));
		latestDialog().cancel();
		idle();
		// The filter is still on Gospel, so John 3:16 drops out of the New tab.
		assertEquals(Arrays.asList("Psalm 23:1", "Mark 1:1"), references(activity, VersesList.NEW));

		// Unchecking it on all the rest empties it: every tab shows all verses again
		list.setItemChecked(0, true);
		idle();
		clickActionItem(activity, R.id.menu_selectall);
		clickActionItem(activity, R.id.menu_labels);
		shadowOf(latestDialog().getListView()).performItemClick(0);
		idle();
		// With no verse left under the label it disappears: the tabs go back to all five verses,
		// the drawer loses the entry and checks the default one, and the title returns to the app
		// name.
		assertEquals(0, LabelDAO.getInstance().count("Gospel"));
		assertEquals(Arrays.asList("New 4", "Due 1", "Known 0"), tabTitles(activity));
		assertEquals(-1, drawerPosition(drawer, "Gospel"));
		assertEquals(drawerPosition(drawer, Label.toString("")), drawer.getCheckedItemPosition());
		assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle().toString());
	}

	/** The drawer checks the entry of the account's selected label: all, a label or "#today". */
	@Test
	public void drawerPositionsOfAllTheSelectedLabelAndToday() {
		TestState.verse("John 3:16", "For God so loved the world", null).addLabel("Beta");
		Verse psalm = TestState.verse("Psalm 23:1", "The Lord is my shepherd", 0);
		psalm.addLabel("Alpha");
		App.getPrefs().edit().putInt("num_of_app_starts", 1).commit();
		MainActivity activity = start();
		ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
		String today = Label.toString(Label.LABEL_TODAY);

		// With no label selected the LABEL_ALL entry is checked, and no "#today" entry exists
		// before a review.
		assertChecked(drawer, Label.toString(Label.LABEL_ALL));
		assertEquals(-1, drawerPosition(drawer, today));

		// The selection is stored on the account; updateTabs rebuilds the tabs and drawer so the
		// checked entry follows it.
		Account.getCurrent().setSelectedLabel("Beta");
		activity.updateTabs(true, true);
		assertChecked(drawer, "Beta");

		// A review adds "#today" after the labels; choosing it lists the reviewed verse
		Broadcast.send(psalm.db_account, psalm.db_id, Broadcast.ACTION_REVIEW_CORRECT);
		idle();
		int pos = drawerPosition(drawer, today);
		// The "#today" entry sits directly after Beta in the drawer.
		assertEquals(drawerPosition(drawer, "Beta") + 1, pos);
		assertEquals("1", drawerCount(drawer, pos));
		drawer.performItemClick(null, pos, 0);
		idle();
		assertEquals(Arrays.asList("Psalm 23:1"), references(activity, VersesList.KNOWN));
		assertEquals(Arrays.asList("New 0", "Due 0", "Known 1"), tabTitles(activity));
		activity.updateTabs(true, true);
		assertChecked(drawer, today);
	}

	// ---- helpers

	private static MainActivity start() {
		// setup runs the activity through create, start and resume; idle then drains the looper so
		// posted work is done before any assert.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return activity;
	}

	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static List<String> tabTitles(MainActivity activity) {
		List<String> titles = new ArrayList<>();
		// Each tab's title is read from the android.R.id.title view of the tab view the adapter
		// builds.
		TabsAdapter tabs = activity.getListNavigator().getTabsAdapter();
		for (int i = 0; i < tabs.getCount(); i++)
			titles.add(((TextView) tabs.getTabView(i).findViewById(android.R.id.title)).getText().toString());
		return titles;
	}

	/** Clicks an item of the action mode's menu, as its bar or overflow does. */
	private static void clickActionItem(Activity activity, int id) {
		// The bar must be visible, proving the action mode is on; its menu then performs the item
		// as a tap would, and a false return fails the test.
		View bar = activity.findViewById(R.id.action_mode_bar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertTrue(find(bar, ActionMenuView.class).getMenu().performIdentifierAction(id, 0));
		idle();
	}

	private static void assertChecked(ListView drawer, String name) {
		// Compares the text of the item at the checked position with the expected entry name.
		assertEquals(name, drawer.getItemAtPosition(drawer.getCheckedItemPosition()).toString());
	}

	/**
	 * Matches by each item's toString and returns -1 when no entry has the name, which the tests
	 * use to prove an entry is absent.
	 */
	private static int drawerPosition(ListView drawer, String name) {
		for (int i = 0; i < drawer.getCount(); i++) {
			Object item = drawer.getItemAtPosition(i);
			if (item != null && name.equals(item.toString()))
				return i;
		}
		return -1;
	}

	private static String drawerCount(ListView drawer, int position) {
		// Asks the adapter for a new row view, so the count can be read even when the row is not
		// on screen.
		View row = drawer.getAdapter().getView(position, null, drawer);
		return ((TextView) row.findViewById(R.id.number)).getText().toString();
	}

	/**
	 * Fails the test when the tree holds no view of the class; otherwise returns the first one
	 * found.
	 */
	private static <T extends View> T find(View root, Class<T> cls) {
		List<T> all = findAll(root, cls);
		assertFalse(all.isEmpty());
		return all.get(0);
	}

}
