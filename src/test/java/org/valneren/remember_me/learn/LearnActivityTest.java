/*
 * Tests LearnActivity opened by tapping the first item of a MainActivity list that stays alive, so
 * its list counts can be checked after the learn screen acts and the looper idles. A verse made
 * with null opens from the NEW list, and one made with 0 opens from DUE. The tests cover commit, a
 * correct review with its scheduling and day score, and an incremental review ended by a wrong
 * answer. Stored fields are read back through Verse.find after each action.
 */
package org.valneren.remember_me.learn;

import static org.valneren.remember_me.TestState.idle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.valneren.remember_me.R;
import org.valneren.remember_me.TestState;
import org.valneren.remember_me.db.ScoreDAO;
import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.entities.Verse;
import org.valneren.remember_me.main.MainActivity;
import org.valneren.remember_me.main.VersesList;
import org.valneren.remember_me.utils.Tools;

/**
 * Commit and review of a verse tapped in a list of the main screen, which stays open behind the
 * learn screen and receives its broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class LearnActivityTest {

    private MainActivity mMain;

    @Before
    public void setUp() {
        TestState.reset();
    }

    private void startMain() {
        // Each test adds its verses before this, so main's lists already hold them when created.
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps the first verse of a main screen list and opens the learn screen it asks for. */
    private LearnActivity tapFirst(String tag) {
        VersesList list = mMain.getListNavigator().getListViewByTag(tag);
        // The list must have a laid-out first child; the click emulates a tap on position 0.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // The learn screen is started without a request code, so the plain next started activity
        // is read.
        Intent intent = shadowOf(mMain).getNextStartedActivity();
        return Robolectric.buildActivity(LearnActivity.class, intent).setup().get();
    }


    private int count(String tag) {
        // Number of verses main's list under this tag shows.
        return mMain.getListNavigator().getListViewByTag(tag).count();
    }

    @Test
    public void commitMovesNewVerseToDue() {
        Verse verse = TestState.verse("John 11:35", "Jesus wept.", null);
        startMain();

        LearnActivity learn = tapFirst(VersesList.NEW);
        // A fresh verse opens on switcher child 3, and a NEW verse has no correct button.
        assertEquals(3, learn.mSwitcher.getDisplayedChild());
        assertEquals(View.GONE, learn.findViewById(R.id.btn_correct).getVisibility());
        learn.findViewById(R.id.btn_commit).performClick();
        // Idling delivers the change so main's lists can update.
        idle();

        Verse stored = Verse.find(verse.db_id);
        // Committing stores level 0 with due and committed dates of today.
        assertEquals(0, stored.level);
        assertEquals(Tools.today(), stored.due);
        assertEquals(Tools.today(), stored.committed);
        // The verse stays open on the practice buttons; the main screen's lists follow
        assertEquals(0, learn.mSwitcher.getDisplayedChild());
        // The verse moved from NEW to DUE.
        assertEquals(0, count(VersesList.NEW));
        assertEquals(1, count(VersesList.DUE));
    }

    @Test
    public void reviewCorrectSetsDueFromFrequencyAndLimit() {
        // Default account: review frequency 2, limit 100 days, daily goal 50
        Verse young = TestState.verse("John 11:35", "Jesus wept.", 0);
        // Made due and then set to level 8 and saved, so it is due with a high level.
        Verse old = TestState.verse("Gen 1:1", "In the beginning God created the heaven and the earth.", 0);
        old.level = 8;
        old.save(true);
        startMain();

        // Each pass taps the first DUE item; a correct verse leaves the DUE list, so the second
        // pass opens the other verse.
        for (int i = 0; i < 2; i++) {
            LearnActivity learn = tapFirst(VersesList.DUE);
            assertEquals(3, learn.mSwitcher.getDisplayedChild());
            learn.findViewById(R.id.btn_correct).performClick();
            // A correct answer closes the learn screen at once.
            assertTrue(learn.isFinishing());
            idle();
        }

        // Level 1 waits 2^1 days and rises; level 8 waits the limit and stays
        Verse stored = Verse.find(young.db_id);
        assertEquals(2, stored.level);
        assertEquals(Tools.today(), stored.review);
        // The young verse ends at level 2, reviewed today, due in 2 days. The old one stays at
        // level 8 with due at the 100-day limit, since 2^8 = 256 days is longer.
        assertEquals(Tools.getDate(2), stored.due);
        stored = Verse.find(old.db_id);
        assertEquals(8, stored.level);
        assertEquals(Tools.getDate(100), stored.due);
        // Each first review of the day scores the verse's words
        assertEquals(2 + 10, ScoreDAO.getInstance().readDay(Account.getCurrent(), Tools.formatSQL(Tools.today())));
        // "Jesus wept." gives 2 words and Gen 1:1 gives 10, and neither verse stays in DUE.
        assertEquals(0, count(VersesList.DUE));
    }

    @Test
    public void incrementalReviewThenWrongKeepsVerseDueAtLevelZero() {
        Verse verse = TestState.verse("John 11:35", "Jesus wept.\nThen said the Jews.", 0);
        verse.level = 3;
        // Level 3 is set so the test can see the wrong answer drop it to 0.
        verse.save(true);
        startMain();

        LearnActivity learn = tapFirst(VersesList.DUE);
        shadowOf(learn).clickMenuItem(R.id.menu_practice);
        // Practice and then review starts the incremental review with nothing shown and the wrong
        // button disabled.
        shadowOf(learn).clickMenuItem(R.id.menu_review);
        View wrong = learn.findViewById(R.id.btn_wrong);
        View correct = learn.findViewById(R.id.btn_correct);
        assertEquals(0, learn.mModel.getCurrentLength());
        assertFalse(wrong.isEnabled());

        // "review_size" 0 reveals a line, then the toggle makes it 1, a word
        correct.performClick();
        // Revealing the first line, "Jesus wept.", moves the current length to 2, matching its two
        // words, and enables wrong.
        assertEquals(2, learn.mModel.getCurrentLength());
        assertTrue(wrong.isEnabled());
        shadowOf(learn).clickMenuItem(R.id.menu_chunk_toggle);
        correct.performClick();
        // After the toggle a correct answer adds one token, making 3.
        assertEquals(3, learn.mModel.getCurrentLength());

        // A wrong answer keeps the screen open in MENU mode with every token shown.
        wrong.performClick();
        idle();
        assertFalse(learn.isFinishing());
        assertEquals(LearnActivity.MENU, learn.mMode);
        assertEquals(learn.mModel.getTokens().length, learn.mModel.getCurrentLength());
        Verse stored = Verse.find(verse.db_id);
        // The level falls from 3 to 0, the verse stays due today and stays in DUE.
        assertEquals(0, stored.level);
        assertEquals(Tools.today(), stored.due);
        assertEquals(1, count(VersesList.DUE));
    }
}
