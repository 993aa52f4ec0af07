/*
 * Drives SyncService and PostService against the StubServer rule, for an account that setUp signs
 * in with the SESSION cookie. A sync pulls the server's verses, settings and scores and merges
 * them with the local ones. A post drains SyncQueue. Failures raise a notification while the queue
 * keeps its items. The run helper passes the last matching service start to a built service and
 * waits for its worker, so each test first starts the service (by pull, synchronize or startPost)
 * and then calls run; login, edit and run are shared with SyncQueueTest.
 */
package org.valneren.remember_me.sync;

import static org.valneren.remember_me.TestState.idle;
import static org.valneren.remember_me.TestState.references;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.valneren.remember_me.R;
import org.valneren.remember_me.TestState;
import org.valneren.remember_me.db.ScoreDAO;
import org.valneren.remember_me.db.VerseDAO;
import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.entities.Verse;
import org.valneren.remember_me.host.StubServer;
import org.valneren.remember_me.main.MainActivity;
import org.valneren.remember_me.main.VersesList;
import org.valneren.remember_me.utils.Tools;

/**
 * The sync job against the server stand-in, with an account signed in through the sign-in
 * stand-in (the session and name cookies the sign-in page sets).
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	/**
	 * The session cookie value that login sets, and the key under which StubServer keeps this
	 * account's verses, settings and scores.
	 */
	static final String SESSION = "s1";

	@Rule
	public StubServer server = new StubServer();

	private Account mAccount;

	@Before
	public void setUp() {
		TestState.reset();
		mAccount = Account.getCurrent();
		login(mAccount);
	}

	@Test
	public void pullToRefreshBringsTheServersVersesAndSettingsAndPostsLocalOnes() throws Exception {
		String today = Tools.formatSQL(Tools.today());
		// The three server verses land differently: the one at level -1 goes to the new list, the
		// one at level 3 due in 8 days goes to the known list, and the deleted one goes to
		// neither.
		StubServer.putVerse(SESSION, "reference", "John 3:16", "source", "NIV", "topic", "Love",
				"passage", "For God so loved the world", "level", "-1", "db_modified", "1000",
				"db_status", "active", "sets", "Gospel; ");
		StubServer.putVerse(SESSION, "reference", "Psalm 23:1", "source", "", "passage", "The Lord is my shepherd",
				"level", "3", "review", today, "due", Tools.formatSQL(Tools.getDate(8)), "committed", today,
				"db_modified", "1000", "db_status", "active");
		StubServer.putVerse(SESSION, "reference", "Mark 1:1", "passage", "The beginning", "db_modified", "1000",
				"db_status", "deleted");
		// The server's settings carry a db_modified one minute ahead, so they are newer than the
		// local account and replace its review limit, goal and frequency.
		StubServer.putAccount(SESSION, "lang", mAccount.getStrLocale(), "review_frequency", "3.0",
				"review_limit", "60", "goal", "20", "db_modified", Long.toString(System.currentTimeMillis() + 60000));
		edit("Romans 8:28", "", "All things work together for good");

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		// Starts left over from the activity's setup are cleared, so run finds a SyncService start
		// only if the pull made one.
		shadowOf(app()).clearStartedServices();
		pull(activity.mRefreshLayout);
		// The spinner stays on until the service run finishes.
		assertTrue(activity.mRefreshLayout.isRefreshing());

		run(SyncService.class);
		assertFalse(activity.mRefreshLayout.isRefreshing());
		assertEquals(Arrays.asList("John 3:16", "Romans 8:28"), references(activity, VersesList.NEW));
		assertEquals(Arrays.asList("Psalm 23:1"), references(activity, VersesList.KNOWN));
		// The server's sets value "Gospel; " becomes one label, with no empty label after the
		// separator.
		assertEquals(Arrays.asList("Gospel"), VerseDAO.getInstance().read("John 3:16", "NIV").getLabels());
		assertEquals(60, mAccount.reviewLimit);
		assertEquals(20, mAccount.dailyGoal);
		assertEquals(3.0f, mAccount.reviewFrequency, 0);

		// PostService then sends the locally edited Romans 8:28, which leaves the queue.
		run(PostService.class);
		Map<String, String> posted = serverVerse("Romans 8:28");
		assertEquals("All things work together for good", posted.get("passage"));
		assertEquals("active", posted.get("db_status"));
		assertTrue(SyncQueue.getInstance().isEmpty());
	}

	@Test
	public void theNewerCopyWinsOnBothSidesAndADeletionIsPostedThenRemoved() throws Exception {
		long now = System.currentTimeMillis();
		// John 1:1 is five seconds older on the server than the local edit and John 1:2 is five
		// seconds newer, so the newer copy wins in each direction.
		StubServer.putVerse(SESSION, "reference", "John 1:1", "passage", "old on the server",
				"db_modified", Long.toString(now - 5000), "db_status", "active");
		StubServer.putVerse(SESSION, "reference", "John 1:2", "passage", "new on the server",
				"db_modified", Long.toString(now + 5000), "db_status", "active");
		Verse newerHere = edit("John 1:1", "", "new here");
		Verse olderHere = edit("John 1:2", "", "old here");
		Verse gone = edit("John 1:3", "", "deleted here");
		mAccount.synchronize(false);
		run(SyncService.class);
		run(PostService.class);

		// The newer server text replaced the local John 1:2 under the same local id.
		assertEquals("new on the server", VerseDAO.getInstance().read(mAccount.rowId, olderHere.db_id).passage);
		assertEquals("new here", serverVerse("John 1:1").get("passage"));
		assertEquals("new on the server", serverVerse("John 1:2").get("passage"));
		assertTrue(SyncQueue.getInstance().isEmpty());

		long id = gone.db_id;
		// Deleting only marks the row deleted; the row is removed after the post has sent that
		// status.
		gone.delete();
		assertEquals("deleted", VerseDAO.getInstance().read(mAccount.rowId, id).db_status);
		run(PostService.class);
		assertEquals("deleted", serverVerse("John 1:3").get("db_status"));
		assertNull(VerseDAO.getInstance().read(mAccount.rowId, id));
		// The local John 1:1 keeps its id, so the sync matched the server copy to it rather than
		// adding a row.
		assertEquals(newerHere.db_id, VerseDAO.getInstance().read("John 1:1", "").db_id);
	}

	@Test
	public void scoresOfAnotherDeviceArriveAndLocalOnesArePosted() throws Exception {
		long now = System.currentTimeMillis();
		String yesterday = Tools.formatSQL(Tools.getDate(-1));
		String today = Tools.formatSQL(Tools.today());
		// One score came from the server for yesterday and one was made locally today, 10 s apart.
		StubServer.putScore(SESSION, yesterday, "John 3:16", 7, now - 20000);
		ScoreDAO.getInstance().create(mAccount.rowId, today, "Psalm 23:1", 4, now - 10000);
		mAccount.synchronize(false);
		run(SyncService.class);

		// After one sync run getScoreOps(0) holds both scores, the John 3:16 one first. The server
		// lists both as day|reference|score|time, so the local score went up without PostService.
		assertEquals(2, mAccount.getScoreOps(0).length());
		assertEquals("John 3:16", mAccount.getScoreOps(0).getJSONArray(0).getString(1));
		assertEquals(Arrays.asList(yesterday + "|John 3:16|7|" + (now - 20000), today + "|Psalm 23:1|4|" + (now - 10000)),
				StubServer.scores(SESSION));
		// lastScoreSync is set to a time no earlier than the start of the test.
		assertTrue(mAccount.lastScoreSync >= now);
	}

	@Test
	public void aLoggedOutAccountDoesNotSync() throws Exception {
		mAccount.cookie = null;
		mAccount.save(false);
		// With no cookie the service is still started, but no live thread named SyncService
		// remains afterwards and no request reaches the server.
		SyncQueue.getInstance().startSync(app(), mAccount.rowId, false);
		Intent intent = shadowOf(app()).getNextStartedService();
		Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1);
		idle();

		assertTrue(threads("SyncService").isEmpty());
		assertTrue(StubServer.requests().isEmpty());
	}

	@Test
	public void aServerErrorShowsTheErrorAndLeavesTheQueueForNextTime() throws Exception {
		Verse verse = edit("John 3:16", "NIV", "For God so loved the world");
		StubServer.failWith(500);
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// A lazy sync after an earlier one fails silently
		mAccount.lastSync = 1;
		mAccount.synchronize(true);
		run(SyncService.class);
		assertNull(shadowOf(manager).getNotification(R.id.notification_main_column));

		// A sync asked for with false reports the same 500 error as a no_connection notification,
		// and the edited verse stays queued.
		mAccount.synchronize(false);
		run(SyncService.class);
		Notification error = shadowOf(manager).getNotification(R.id.notification_main_column);
		assertEquals(app().getString(R.string.no_connection), shadowOf(error).getContentTitle().toString());
		assertEquals(1, SyncQueue.getInstance().size());

		// The post fails the same way and keeps the verse
		manager.cancelAll();
		SyncQueue.getInstance().startPost();
		run(PostService.class);
		assertTrue(shadowOf(manager).getNotification(R.id.notification_main_column) != null);
		assertEquals(1, SyncQueue.getInstance().size());

		// After failWith(0) the post goes through, empties the queue and stores the passage on the
		// server.
		StubServer.failWith(0);
		SyncQueue.getInstance().startPost();
		run(PostService.class);
		assertTrue(SyncQueue.getInstance().isEmpty());
		assertEquals(verse.passage, serverVerse("John 3:16").get("passage"));
	}

	// region helpers

	/**
	 * Signs the account in through the sign-in stand-in: the cookies the sign-in page sets.
	 */
	static void login(Account account) {
		// Both cookies are set before account.login runs. The services started by the login are
		// cleared, so later run calls see only the starts the test makes.
		CookieManager.getInstance().setCookie("https://sync.example", "session=" + SESSION);
		CookieManager.getInstance().setCookie("https://sync.example", "name=Tester");
		account.login();
		account.save(false);
		shadowOf(app()).clearStartedServices();
	}

	/**
	 * Stores a verse of the current account as the editor does: stamped and queued.
	 */
	static Verse edit(String reference, String source, String passage) {
		Verse verse = new Verse(Account.getCurrent().rowId);
		verse.reference = reference;
		verse.source = source;
		verse.passage = passage;
		// The edit is stamped with the current time, so a server copy wins against it only with a
		// later db_modified, as the merge test uses with 5 s either way.
		verse.db_modified = System.currentTimeMillis();
		verse.save(true);
		return verse;
	}

	static Map<String, String> serverVerse(String reference) {
		// Returns the first server verse of the session with that reference, and fails the test
		// when no verse has it.
		for (Map<String, String> verse : StubServer.verses(SESSION)) {
			if (verse.get("reference").equals(reference)) {
				return verse;
			}
		}
		throw new AssertionError("not on the server: " + reference);
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Runs the service as the system would once the app has started it (the pending start requests
	 * are taken), and waits for its worker.
	 */
	static void run(Class<? extends Service> service) throws InterruptedException {
		Intent intent = null;
		// Every pending start is taken off the queue, so starts of other services are discarded
		// too, and the last start for this class is the one used.
		for (Intent started; (started = shadowOf(app()).getNextStartedService()) != null; ) {
			if (started.getComponent().getClassName().equals(service.getName())) {
				intent = started;
			}
		}
		assertNotNull(service.getSimpleName() + " not started", intent);
		Robolectric.buildService(service, intent).create().startCommand(0, 1);
		// Each live thread named after the service's simple class name is taken as its worker and
		// joined for up to 20 s. idle then runs whatever was posted back to the main thread.
		for (Thread thread : threads(service.getSimpleName())) {
			thread.join(20000);
		}
		idle();
	}

	private static List<Thread> threads(String name) {
		List<Thread> result = new ArrayList<>();
		// Collects the live threads whose name matches exactly, out of all the threads the runtime
		// reports.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals(name) && thread.isAlive()) {
				result.add(thread);
			}
		}
		return result;
	}

	/**
	 * Pulls the list down with a finger, far enough to refresh.
	 */
	private static void pull(SwipeRefreshLayout layout) {
		// The finger goes down 20 px from the top, moves 60 px every 10 ms ten times to reach 620
		// px, and lifts at 120 ms. That makes a 600 px drag down the middle of the layout.
		long time = SystemClock.uptimeMillis();
		float x = layout.getWidth() / 2f;
		layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 20, 0));
		for (int i = 1; i <= 10; i++) {
			layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 10 * i, MotionEvent.ACTION_MOVE, x, 20 + 60 * i, 0));
		}
		layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 120, MotionEvent.ACTION_UP, x, 620, 0));
		idle();
		// The spinner's animation ends under Robolectric without View.onAnimationEnd, where the
		// layout calls its listener on a device
		ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(layout, "mCircleView"), "onAnimationEnd");
		idle();
	}

	// endregion
}
