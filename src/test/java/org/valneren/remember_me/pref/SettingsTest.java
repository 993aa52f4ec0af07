/*
 * Drives the settings screens under Robolectric and checks what they change elsewhere: the main
 * screen's tabs, order, text size and theme, the reminder and midnight alarms with their
 * notification and the boot broadcast, and postponing due dates. Background tasks go to a paused
 * executor, so a test can see a screen while work is pending and then run it with finishTasks.
 * Screens are reached as a user would reach them: a drawer entry, then a header, each starting a
 * SettingsActivity for the intent the previous one fired. Preferences are tapped through their
 * list rows rather than written directly, so the screens' own click handling runs.
 */
package org.valneren.remember_me.pref;

import static org.valneren.remember_me.TestState.idle;
import static org.valneren.remember_me.TestState.references;
import static org.valneren.remember_me.TestState.findAll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.valneren.remember_me.App;
import org.valneren.remember_me.Constants;
import org.valneren.remember_me.R;
import org.valneren.remember_me.TestState;
import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.entities.Verse;
import org.valneren.remember_me.main.DateChangedReceiver;
import org.valneren.remember_me.main.MainActivity;
import org.valneren.remember_me.main.ReminderReceiver;
import org.valneren.remember_me.main.VersesList;
import org.valneren.remember_me.utils.Tools;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Holds AsyncTask work until runAll is called, so a test can see the in-progress state before
	 * the work runs.
	 */
	private final PausedExecutorService mBackground = new PausedExecutorService();

	@Before
	public void setUp() {
		TestState.reset();
		// Set before any task starts, so the AsyncTasks the tests start queue on mBackground
		// instead of running at once.
		ShadowPausedAsyncTask.overrideExecutor(mBackground);
		// A start count of 1 keeps the first-start licence dialog away, so the latest dialog is
		// the one a test opened.
		App.getPrefs().edit().putInt("num_of_app_starts", 1).commit();
	}

	/**
	 * From the drawer: "show all" adds the fourth tab, a new order reorders the list, zoom 150
	 * enlarges the verse text, and the theme chosen in ThemeActivity is the next screen's.
	 */
	@Test
	public void settingsChangeTheMainScreen() {
		// save(true) stores the topic, which the Topic order chosen below sorts by.
		Verse john = TestState.verse("John 3:16", "For God so loved the world", null);
		john.topic = "Love";
		john.save(true);
		Verse psalm = TestState.verse("Psalm 23:1", "The LORD is my shepherd", null);
		psalm.topic = "Shepherd";
		psalm.save(true);
		MainActivity main = start(MainActivity.class, null);
		main.getListNavigator().setCurrentListByTag(VersesList.NEW);
		idle();
		// Before any order is chosen the New list puts Psalm 23:1 before John 3:16.
		assertEquals(Arrays.asList("Psalm 23:1", "John 3:16"), references(main, VersesList.NEW));
		TextView row = main.getListNavigator().getListViewByTag(VersesList.NEW).getChildAt(0)
				.findViewById(android.R.id.text1);
		// The row's text size before the zoom change, the base of the 150 per cent check.
		float textSize = row.getTextSize();

		// The drawer entry starts settings for a result; its request code is checked and its
		// intent is kept for receiveResult further down.
		ShadowActivity.IntentForResult settings = openDrawerEntry(main, main.getString(R.string.pref_title));
		assertEquals(Constants.ACTIVITY_SETTINGS, settings.requestCode);
		SettingsActivity headers = start(SettingsActivity.class, settings.intent);
		assertNotNull(headers.getSupportActionBar());

		SettingsActivity lists = openHeader(headers, "header_lists", SettingsActivity.ACTION_PREFS_LISTS);
		assertEquals(main.getString(R.string.lists_pref_title), lists.getTitle().toString());
		// Tapping the check box row toggles it; it was off, so the stored value becomes true.
		clickPreference(lists, "show_all_pref");
		assertTrue(App.getPrefs().getBoolean("show_all_pref", false));

		SettingsActivity order = openHeader(headers, "header_lists_order", SettingsActivity.ACTION_PREFS_LISTS_ORDER);
		clickPreference(order, "order_new_pref");
		AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
		// The order choices list Topic third, and choosing index 2 stores the string "2".
		assertEquals("Topic", String.valueOf(options.getListView().getItemAtPosition(2)));
		shadowOf(options.getListView()).performItemClick(2);
		idle();
		assertEquals("2", App.getPrefs().getString("order_new_pref", null));

		SettingsActivity general = openHeader(headers, "header_general", SettingsActivity.ACTION_PREFS_GENERAL);
		enterText(general, "zoom_pref", "150");
		// The open main screen's row grows at once: zoom 150 scales by 1.5 and rounds, so a 14 px
		// row becomes floor(21 + 0.5) = 21.
		assertEquals(Math.floor(textSize * 1.5f + 0.5f), row.getTextSize(), 0.01);

		// The card colour: the chooser's buttons carry the stored values
		SettingsActivity cards = openHeader(headers, "header_flashcards", SettingsActivity.ACTION_PREFS_FLASHCARDS);
		clickPreference(cards, "color_pref");
		AlertDialog colours = (AlertDialog) ShadowDialog.getLatestDialog();
		// The colour chooser's buttons carry the stored value as their text; tapping "blue" stores
		// it, closes the dialog and sets the preview's card background.
		for (Button button : findAll(colours.getWindow().getDecorView(), Button.class))
			if (button.getText().toString().equals("blue"))
				button.performClick();
		idle();
		assertFalse(colours.isShowing());
		assertEquals("blue", App.getPrefs().getString("color_pref", null));
		assertEquals(R.drawable.background_card0_blue,
				shadowOf(cards.findViewById(R.id.thumbnail).getBackground()).getCreatedFromResId());

		// Back on the main screen
		shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals(4, main.getListNavigator().getTabsAdapter().getCount());
		assertEquals(Arrays.asList("John 3:16", "Psalm 23:1"), references(main, VersesList.NEW));

		clickPreference(general, "theme_pref");
		Intent themeIntent = shadowOf(general).getNextStartedActivity();
		assertEquals(ThemeActivity.class.getName(), themeIntent.getComponent().getClassName());
		ThemeActivity theme = start(ThemeActivity.class, themeIntent);
		RadioGroup radios = theme.findViewById(R.id.radio_group);
		// Radio n sits at child index 2n, so the default theme 3 is child 6 and theme 1 is child
		// 2; choosing it stores 1, finishes this screen and starts the main screen again.
		assertTrue(((RadioButton) radios.getChildAt(3 * 2)).isChecked());
		radios.getChildAt(1 * 2).performClick();
		assertEquals(1, App.getPrefs().getInt("theme_pref", 3));
		assertTrue(theme.isFinishing());
		Intent next = shadowOf(theme).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity restarted = start(MainActivity.class, next);
		// The restarted screen must resolve the same primary colour as AppTheme_Dark.
		assertEquals(colorPrimary(new ContextThemeWrapper(restarted.getApplicationContext(), R.style.AppTheme_Dark)),
				colorPrimary(restarted));
	}

	/**
	 * Turning the reminder on sets the daily alarm at the chosen time, the alarm posts the
	 * notification that opens the main screen; off cancels it; after boot both alarms are set
	 * again, and the midnight one refreshes the lists.
	 */
	@Test
	public void reminderChain() {
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		SettingsActivity reminder = start(SettingsActivity.class, new Intent(SettingsActivity.ACTION_PREFS_REMINDER));
		// The time row stays disabled while the reminder is off.
		assertFalse(reminder.findPreference("reminder_time_pref").isEnabled());

		clickPreference(reminder, "reminder_pref");
		assertTrue(reminder.findPreference("reminder_time_pref").isEnabled());
		// Turning the reminder on sets a single daily RTC wakeup alarm, at 13:00 while no time is
		// stored.
		ShadowAlarmManager.ScheduledAlarm alarm = onlyAlarm(alarms);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		assertAt(alarm, 13, 0);

		// A time a minute ago replaces it: the next reminder is tomorrow's
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(System.currentTimeMillis() - 60000);
		int hour = time.get(Calendar.HOUR_OF_DAY);
		int minute = time.get(Calendar.MINUTE);
		clickPreference(reminder, "reminder_time_pref");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class);
		picker.setHour(hour);
		picker.setMinute(minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Stored and shown as HH:mm with leading zeros, so 7:05 becomes "07:05".
		String stored = String.format("%02d:%02d", hour, minute);
		assertEquals(stored, App.getPrefs().getString("reminder_time_pref", null));
		assertEquals(stored, reminder.findPreference("reminder_time_pref").getSummary());
		alarm = onlyAlarm(alarms);
		assertAt(alarm, hour, minute);
		long ahead = alarm.triggerAtTime - System.currentTimeMillis();
		assertTrue(ahead + " ms", ahead > 23 * 3600 * 1000L && ahead <= 24 * 3600 * 1000L);

		// Firing the alarm broadcasts to ReminderReceiver, which posts the notification under
		// REMINDER_ID.
		shadowOf(alarms).fireAlarm(alarm);
		idle();
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getNotification(ReminderReceiver.REMINDER_ID);
		assertEquals(app().getString(R.string.app_name),
				notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		// The default of true makes a missing extra fail, so the intent must carry player_on set
		// to false.
		assertFalse(open.getBooleanExtra("player_on", true));

		clickPreference(reminder, "reminder_pref");
		// Turning the reminder off cancels its alarm, leaving none scheduled.
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

		// The main screen's start sets the midnight alarm; the boot broadcast replaces it and sets both
		MainActivity main = start(MainActivity.class, null);
		main.getListNavigator().setCurrentListByTag(VersesList.NEW);
		// The preference is written directly before the boot broadcast, so the boot handling sets
		// the reminder alarm as well.
		App.getPrefs().edit().putBoolean("reminder_pref", true).commit();
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		List<ShadowAlarmManager.ScheduledAlarm> set = shadowOf(alarms).getScheduledAlarms();
		assertEquals(2, set.size());
		ShadowAlarmManager.ScheduledAlarm midnight = null;
		for (ShadowAlarmManager.ScheduledAlarm a : set) {
			Intent intent = shadowOf(a.operation).getSavedIntent();
			if (intent.getAction().equals(DateChangedReceiver.ACTION)) {
				midnight = a;
				// The midnight alarm fires at 2:00, and each alarm's intent must resolve to its
				// own receiver in the manifest.
				assertAt(a, 2, 0);
				assertEquals(Arrays.asList(DateChangedReceiver.class.getName()), receivers(intent));
			} else {
				assertEquals(ReminderReceiver.ACTION, intent.getAction());
				assertAt(a, hour, minute);
				assertEquals(Arrays.asList(ReminderReceiver.class.getName()), receivers(intent));
			}
		}

		// A verse stored behind the open main screen shows after the midnight alarm
		TestState.verse("John 3:16", "For God so loved the world", null);
		idle();
		assertEquals(new ArrayList<String>(), references(main, VersesList.NEW));
		shadowOf(alarms).fireAlarm(midnight);
		idle();
		assertEquals(Arrays.asList("John 3:16"), references(main, VersesList.NEW));
	}

	/**
	 * Postponing by 2 days moves the due dates of the current collection only, showing progress;
	 * text that is not a number moves nothing.
	 */
	@Test
	public void postponeMovesTheCurrentCollection() {
		// A second account holds a due verse of its own, so the test can show that postponing
		// leaves other collections alone.
		ContentValues values = new ContentValues();
		values.put(Constants.DESCRIPTION, "Other");
		Account other = new Account(values);
		other.save(false);
		Account first = Account.getCurrent();
		// TestState.verse stores into the current account, so the current account is switched
		// around each store.
		other.setCurrent();
		Verse elsewhere = TestState.verse("Romans 8:28", "All things work together for good", 0);
		first.setCurrent();
		Verse due = TestState.verse("John 3:16", "For God so loved the world", 0);
		Verse known = TestState.verse("Psalm 23:1", "The LORD is my shepherd", 5);
		Verse fresh = TestState.verse("Genesis 1:1", "In the beginning", null);

		SettingsActivity general = start(SettingsActivity.class, new Intent(SettingsActivity.ACTION_PREFS_GENERAL));
		// Entering 2 starts a background task; the paused executor keeps it pending, so the
		// progress circle and wait message can be seen.
		enterText(general, "postpone_pref", "2");
		assertEquals(View.VISIBLE, general.findViewById(R.id.progress_circle).getVisibility());
		assertEquals(app().getString(R.string.wait),
				((TextView) general.findViewById(R.id.toolbar_message)).getText().toString());
		finishTasks();
		assertEquals(View.GONE, general.findViewById(R.id.progress_circle).getVisibility());
		// After the task each due date of this account moves 2 days, from today to today+2 and
		// from today+5 to today+7; a verse with no due date keeps null, and the other account's
		// verse stays at today.
		assertEquals(Tools.getDate(2), Verse.find(due.db_id).due);
		assertEquals(Tools.getDate(7), Verse.find(known.db_id).due);
		assertNull(Verse.find(fresh.db_id).due);
		assertEquals(Tools.today(), Verse.find(other.rowId, elsewhere.db_id).due);

		// Text that is not a number moves nothing, so the dates stay where the first postpone left
		// them.
		enterText(general, "postpone_pref", "two");
		finishTasks();
		assertEquals(Tools.getDate(2), Verse.find(due.db_id).due);
	}

	// ---- helpers

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static <T extends Activity> T start(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		// idle drains the main looper after setup, so work posted during start is done before the
		// caller asserts.
		idle();
		return activity;
	}

	private void finishTasks() {
		idle();
		// Tasks can post work to the main looper and that work can start more tasks, so both are
		// drained in turn until the executor has nothing left to run.
		while (mBackground.runAll() > 0)
			idle();
	}

	/** Taps a drawer entry by its name; it runs once the drawer has closed. */
	private static ShadowActivity.IntentForResult openDrawerEntry(MainActivity main, String name) {
		ListView drawer = main.findViewById(R.id.drawer_list);
		int position = -1;
		// The loop starts at 1, so the first row is never matched; if no row matches, position
		// stays -1 and the click below fails with the name as message.
		for (int i = 1; i < drawer.getAdapter().getCount(); i++)
			if (name.equals(String.valueOf(drawer.getAdapter().getItem(i))))
				position = i;
		// Earlier starts are cleared so the intent returned below is the one this entry fired.
		shadowOf(main).clearNextStartedActivities();
		DrawerLayout layout = main.findViewById(R.id.drawer_layout);
		// The drawer is opened and closed without animation; the entry's action runs once it has
		// closed, and idle lets it start the activity.
		layout.openDrawer(drawer, false);
		assertTrue(name, drawer.performItemClick(null, position, 0));
		layout.closeDrawer(drawer, false);
		idle();
		return shadowOf(main).getNextStartedActivityForResult();
	}

	/** Taps a header of the settings list and starts the screen it opens. */
	private static SettingsActivity openHeader(SettingsActivity headers, String key, String action) {
		clickPreference(headers, key);
		Intent intent = shadowOf(headers).getNextStartedActivity();
		// The header must fire the action of the screen it stands for before that screen is built
		// from the intent.
		assertEquals(action, intent.getAction());
		return start(SettingsActivity.class, intent);
	}

	/** Taps the preference's row in the screen's list. */
	@SuppressWarnings("deprecation")
	private static void clickPreference(PreferenceActivity activity, String key) {
		ListView list = activity.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Compares by identity: the adapter's item must be the very Preference object the key
			// finds.
			if (list.getAdapter().getItem(i) == activity.findPreference(key)) {
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
				idle();
				return;
			}
		}
		// A key with no row on the screen fails the test here instead of silently doing nothing.
		throw new AssertionError("no preference " + key);
	}

	/** Types the text into the preference's dialog and confirms it. */
	@SuppressWarnings("deprecation")
	private static void enterText(PreferenceActivity activity, String key, String text) {
		clickPreference(activity, key);
		((EditTextPreference) activity.findPreference(key)).getEditText().setText(text);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static ShadowAlarmManager.ScheduledAlarm onlyAlarm(AlarmManager alarms) {
		List<ShadowAlarmManager.ScheduledAlarm> set = shadowOf(alarms).getScheduledAlarms();
		// Fails unless exactly one alarm is scheduled, so each step proves it replaced or
		// cancelled the earlier alarm.
		assertEquals(1, set.size());
		return set.get(0);
	}

	private static void assertAt(ShadowAlarmManager.ScheduledAlarm alarm, int hour, int minute) {
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(minute, at.get(Calendar.MINUTE));
		long ahead = alarm.triggerAtTime - System.currentTimeMillis();
		// Besides the hour and minute, the trigger must fall within the coming day and not in the
		// past.
		assertTrue(ahead + " ms", ahead > 0 && ahead <= 24 * 3600 * 1000L);
	}

	/** The manifest's receivers the intent reaches. */
	private static List<String> receivers(Intent intent) {
		List<String> names = new ArrayList<>();
		// Asks the package manager which manifest receivers the intent reaches, so an alarm whose
		// intent matches no receiver gives an empty list and fails.
		for (ResolveInfo info : app().getPackageManager().queryBroadcastReceivers(intent, 0))
			names.add(info.activityInfo.name);
		return names;
	}

	private static int colorPrimary(Context context) {
		TypedValue value = new TypedValue();
		// resolveAttribute with true follows theme references, so value.data holds the resolved
		// colour.
		assertTrue(context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true));
		return value.data;
	}

	private static <T extends View> T find(View root, Class<T> cls) {
		List<T> all = findAll(root, cls);
		// Returns null when no view of the class is found, so a missing view fails at its first
		// use.
		return all.isEmpty() ? null : all.get(0);
	}

}
