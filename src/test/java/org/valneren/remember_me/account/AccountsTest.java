/*
 * Drives the account features of the running main screen on the host. A verse is stored,
 * MainActivity is built, and the drawer, the account edit screen and the web sign-in page are
 * reached through the intents each screen starts. Robolectric does not run a started activity by
 * itself, so each captured intent is found with nextStarted, the callee is built from it, and its
 * result is handed back with returnTo or receiveResult. The steps share mMain and the current
 * account, so their order matters: each step relies on the accounts, drawer state and edit screen
 * left by the ones before it.
 */
package org.valneren.remember_me.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.valneren.remember_me.R;
import org.valneren.remember_me.TestState;
import org.valneren.remember_me.db.AccountDAO;
import org.valneren.remember_me.db.UpdateAllVersesService;
import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.main.DrawerAdapter;
import org.valneren.remember_me.main.MainActivity;
import org.valneren.remember_me.main.VersesList;
import org.valneren.remember_me.view.WebActivity;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	// DrawerAdapter's item types
	private static final int ACCOUNT = 3;
	/**
	 * Compared with DrawerAdapter.NavItem.getType(); if these differ from the adapter's values,
	 * clickDrawer fails with "no drawer item".
	 */
	private static final int MENU_ACCOUNT = 12;
	private static final int MENU_ACCOUNT_ADD = 18;

	/**
	 * Set once in accountsJob; clickDrawer, settle, drawerTitle and returnTo all act on this one
	 * main screen.
	 */
	private MainActivity mMain;

	@Before
	public void setUp() {
		TestState.reset();
	}

	/**
	 * Add an account from the drawer, switch back, edit, log in and remove, on the running app.
	 */
	@Test
	public void accountsJob() {
		Account first = Account.getCurrent();
		// A due offset of 0 makes the verse due today, which is why the due list counts one verse
		// when the first account is current again.
		TestState.verse("John 3:16", "For God so loved the world.", 0);
		mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the work the activity posted during setup, so its lists and drawer are filled
		// before the first click.
		shadowOf(Looper.getMainLooper()).idle();

		// The drawer's account mode: "add account" opens the empty account screen
		clickDrawer(0, null);
		// The header click (type 0) just before switches the drawer into the account mode named
		// above, where this add item is listed.
		clickDrawer(MENU_ACCOUNT_ADD, null);
		// The edit screen is only recorded as started for a result, so the test builds it from the
		// captured intent.
		IntentForResult add = nextStarted(mMain, AccountEditActivity.class);
		AccountEditActivity edit = Robolectric.buildActivity(AccountEditActivity.class, add.intent).setup().get();
		((EditText) edit.findViewById(R.id.description)).setText("Work");
		// Back is sent as a down and then an up event, as a key press delivers it; the screen
		// finishes on it, as the next line checks.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(edit.isFinishing());
		// Hands the edit screen's result back to the main screen and runs the posted work, so the
		// title and lists asserted next show the new account.
		returnTo(add, edit);
		Account work = Account.getCurrent();
		assertEquals("Work", work.description);
		assertNotEquals(first.rowId, work.rowId);
		assertEquals("Work", drawerTitle());
		// The new account has none of the first account's verses, so all three lists are empty.
		for (String list : new String[] { VersesList.NEW, VersesList.DUE, VersesList.KNOWN })
			assertEquals(0, mMain.getListNavigator().getListViewByTag(list).getAdapter().getCount());

		// Switching back in the drawer shows the first account's verses
		clickDrawer(0, null);
		// With a name given, clickDrawer passes over other account rows and clicks the one showing
		// the first account's description.
		clickDrawer(ACCOUNT, first.description);
		assertEquals(first.rowId, Account.getCurrent().rowId);
		assertEquals(first.description, drawerTitle());
		assertEquals(1, mMain.getListNavigator().getListViewByTag(VersesList.DUE).getAdapter().getCount());

		// The account entry edits the current account: frequency, limit, goal and language are saved
		clickDrawer(MENU_ACCOUNT, null);
		IntentForResult editing = nextStarted(mMain, AccountEditActivity.class);
		edit = Robolectric.buildActivity(AccountEditActivity.class, editing.intent).setup().get();
		((Spinner) edit.findViewById(R.id.review_frequency)).setSelection(4);
		((EditText) edit.findViewById(R.id.review_limit)).setText("30");
		((EditText) edit.findViewById(R.id.daily_goal)).setText("15");
		Spinner language = edit.findViewById(R.id.language);
		// The spinner lists display names, so the entry is found by the German display name in the
		// host's default locale, not by the code "de".
		language.setSelection(position(language.getAdapter(), new Locale("de").getDisplayName()));
		shadowOf(edit).clickMenuItem(android.R.id.home);
		Account stored = AccountDAO.getInstance().read(first.rowId);
		// Values are read back through AccountDAO, not the object in memory; spinner position 4
		// must be stored as a frequency of 3, so position and value differ.
		assertEquals(3f, stored.reviewFrequency, 0);
		assertEquals(30, stored.reviewLimit);
		assertEquals(15, stored.dailyGoal);
		assertEquals("de", stored.getStrLocale());
		// The saved settings start UpdateAllVersesService, found as the next service the
		// application started, with this account's id as "account_id".
		Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(UpdateAllVersesService.class.getName(), update.getComponent().getClassName());
		assertEquals(first.rowId, update.getLongExtra("account_id", 0));

		// An empty description without a username is refused
		((EditText) edit.findViewById(R.id.description)).setText("");
		// Saving again with an empty description only shows the description_missing toast; the
		// stored description stays as it was.
		shadowOf(edit).clickMenuItem(android.R.id.home);
		assertEquals(edit.getString(R.string.description_missing), ShadowToast.getTextOfLatestToast());
		assertEquals(first.description, AccountDAO.getInstance().read(first.rowId).description);

		// Log in: the sign-in page in WebActivity, then the button shows the username
		edit.findViewById(R.id.btn_login).performClick();
		// WebActivity is started from the edit screen, so the search looks at edit's started
		// intents, not mMain's.
		IntentForResult login = nextStarted(edit, WebActivity.class);
		WebActivity web = Robolectric.buildActivity(WebActivity.class, login.intent).setup().get();
		SignInStandIn.signIn(web, "s3cr3t", "Anna Smith");
		assertTrue(web.isFinishing());
		// The edit screen gets a canceled result with no data; the button text asserted next must
		// still show the signed-in name.
		shadowOf(edit).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
		assertEquals(edit.getString(R.string.com_facebook_loginview_logged_in_as, "Anna Smith"),
				((TextView) edit.findViewById(R.id.btn_login)).getText().toString());

		// Removing the account leaves the other one current
		shadowOf(edit).clickMenuItem(R.id.menu_remove);
		// Lets the confirmation dialog show before its positive button is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(edit.isFinishing());
		// The removal's result goes back through the main screen's editing request; after it the
		// Work account is the current one.
		returnTo(editing, edit);
		assertNull(AccountDAO.getInstance().read(first.rowId));
		assertEquals(work.rowId, Account.getCurrent().rowId);
		assertEquals("Work", drawerTitle());
	}

	private String drawerTitle() {
		return ((TextView) mMain.findViewById(R.id.drawer_title)).getText().toString();
	}

	/**
	 * Opens the drawer and clicks its header (type 0) or its first item of the type (and name).
	 */
	private void clickDrawer(int type, String name) {
		ListView drawer = mMain.findViewById(R.id.drawer_list);
		// Opens the drawer only when it is closed; settle then lets the slide finish before an
		// item is clicked.
		if (!mMain.getNavigationDrawer().isOpen()) {
			mMain.getNavigationDrawer().open();
			settle();
		}
		// Position 0 is the header; for any other type the loop below starts its search at
		// position 1.
		int position = 0;
		// Pre-increments position and stops at the first item of the type whose name also matches
		// when one is given. Once position reaches the count, the assertion in the body fails
		// instead of looping on. For example type 3 with name "Work" skips the header and any
		// other account rows.
		while (type != 0 && !(++position < drawer.getAdapter().getCount()
				&& ((DrawerAdapter.NavItem) drawer.getAdapter().getItem(position)).getType() == type
				&& (name == null || name.equals(((DrawerAdapter.NavItem) drawer.getAdapter().getItem(position)).getName()))))
			assertTrue("no drawer item " + type, position < drawer.getAdapter().getCount());
		drawer.performItemClick(null, position, 0);
		settle();
	}

	/**
	 * The host slides the drawer only while the window is drawn, so draw it as time passes.
	 */
	private void settle() {
		// The bitmap takes the decor's current size, so the window must already be laid out; ten
		// idle steps of 100 ms give the drawer one second of host time, each followed by a draw.
		View decor = mMain.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			decor.draw(new Canvas(bitmap));
		}
	}

	/**
	 * Searches by equals and fails the test when the item is absent, rather than returning -1.
	 */
	private static int position(Adapter adapter, Object item) {
		for (int i = 0; i < adapter.getCount(); i++)
			if (item.equals(adapter.getItem(i)))
				return i;
		throw new AssertionError(item + " not listed");
	}

	/**
	 * Drains the activity's queue of started-for-result intents until one names the class; intents
	 * before it are consumed, so call it once for each start expected.
	 */
	private static IntentForResult nextStarted(Activity activity, Class<?> cls) {
		IntentForResult started;
		while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null)
			if (started.intent.getComponent() != null && started.intent.getComponent().getClassName().equals(cls.getName()))
				return started;
		throw new AssertionError(cls.getSimpleName() + " not started");
	}

	private void returnTo(IntentForResult started, Activity callee) {
		// Passes the callee's result code and intent to mMain as the answer to the captured
		// request, then runs the main looper so the main screen's handling completes.
		shadowOf(mMain).receiveResult(started.intent, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}
}
