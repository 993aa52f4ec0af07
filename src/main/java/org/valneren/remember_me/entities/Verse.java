/*
 * Holds one verse's text, labels and review state, and writes changes through VerseDAO, with
 * labels kept separately in LabelDAO. A level of -1 with null dates marks a new verse, and commit
 * moves it to level 0, due today. Each correct review raises the level and moves the due date on
 * by reviewFrequency raised to the level, capped by the account's review limit. A wrong review
 * resets the verse to level 0, due today. The first correct review on a given day also records a
 * score equal to the passage's word count, shows it in a toast and plays a sound when that score
 * first reaches the account's daily goal.
 */
package org.valneren.remember_me.entities;

import android.annotation.SuppressLint;

import androidx.annotation.Nullable;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.valneren.remember_me.App;
import org.valneren.remember_me.R;
import org.valneren.remember_me.db.LabelDAO;
import org.valneren.remember_me.db.ScoreDAO;
import org.valneren.remember_me.db.VerseDAO;
import org.valneren.remember_me.utils.Tools;
import org.valneren.remember_me.view.ZoomActivity;

/**
 * Represents the abstract representation of a single verse. It's either a newly entered verse, a due to be reviewed verse or a committed
 * one.
 */
@SuppressLint("SimpleDateFormat")
public class Verse {

    public static final long MS_DAY = 86400000;
    public static final String STATUS_ACTIVE = "active";
    public static final String STATUS_DELETED = "deleted";
    public static final String DEBUG_TAG = "rm.Verse";
    // VERSE fields
    public static final String VERSE = "verse";
    /**
     * Field names for verse values, used as keys outside this class.
     */
    public static final String REFERENCE = "reference";
    public static final String TOPIC = "topic";
    public static final String PASSAGE = "passage";
    public static final String SOURCE = "source";
    public static final String REVIEW = "review";
    public static final String LEVEL = "level";
    public static final String DUE = "due";
    public static final String LABELS = "sets";
    public static final String COMMITTED = "committed";
    public static final String DB_MODIFIED = "db_modified";
    public static final String DB_STATUS = "db_status";

    public long db_id;
    public long db_account;
    public String reference = "";
    public String topic = "";
    public String passage = "";
    /**
     * -1 marks a verse not yet committed; getLevelColor shows such verses in grey.
     */
    public int level = -1;
    public String source = "";
    public Date due;
    public Date review;
    public Date committed;
    public String db_status = STATUS_ACTIVE;
    /**
     * Only the constructor that takes just an account id sets this to ""; the others leave it
     * null.
     */
    public String labels;
    public long db_modified;

    /**
     * Set only by the constructors that take an account id; with the no-argument constructor, the
     * methods that write through the DAO have no DAO to call.
     */
    private VerseDAO mDao;

    // region static methods
    @Nullable
    public static Verse find(long id) {
        return VerseDAO.getInstance().read(id);
    }

    @Nullable
    public static Verse find(long accountId, long id) {
        return VerseDAO.getInstance().read(accountId, id);
    }

    public static void addLabel(long verseId, String label) {
        LabelDAO.getInstance().add(verseId, label, true);
    }

    public static void commitVerse(long id) {
        // Verse.find returns null for an unknown id, and the result is used without a check.
        Verse verse = Verse.find(id);
        verse.commit();
    }

    // endregion
    // region public methods
    public void addLabel(String label) {
        LabelDAO.getInstance().add(db_id, label, true);
    }

    public boolean commit() {
        due = Tools.today();
        committed = Tools.today();
        level = 0;
        db_modified = System.currentTimeMillis();
        // Returns true when the DAO update returns zero or more.
        return mDao.update(this, true) >= 0;
    }

    public void delete() {
        mDao.markDeleted(this, true);
        // Reset to -1, the same id an unsaved verse has.
        this.db_id = -1;
    }

    public List<String> getLabels() {
        return LabelDAO.getInstance().readAllOfVerse(db_id);
    }

    public int getLevelColor() {
        int result = App.getRes().getColor(R.color.blue_grey_800);
        if (level >= 0) {
            final int[] colorWheel = App.getRes().getIntArray(R.array.color_wheel);
            // Levels wrap around the colour array: with N colours, level N + 2 uses the colour at
            // index 2.
            result = colorWheel[level % colorWheel.length];
        }
        return result;
    }

    public int getLevelColorDark() {
        int result = App.getRes().getColor(R.color.blue_grey_900);
        if (level >= 0) {
            final int[] colorWheel = App.getRes().getIntArray(R.array.color_wheel_dark);
            result = colorWheel[level % colorWheel.length];
        }
        return result;
    }

    public boolean hasLabel(String label) {
        return LabelDAO.getInstance().hasLabel(this.db_id, label);
    }

    public void moveToDue() {
        due = Tools.today();
        db_modified = System.currentTimeMillis();
        save(true);
    }

    public void moveToNew() {
        // Returns the verse to the new state: no dates and level -1.
        due = null;
        review = null;
        committed = null;
        level = -1;
        db_modified = System.currentTimeMillis();
        save(true);
    }

    /**
     * Requires due to be set, and changes only the field, so the caller has to save.
     */
    public void postponeDue(int days) {
        Calendar queryCalendar = Calendar.getInstance();
        queryCalendar.setTime(due);
        queryCalendar.add(Calendar.DAY_OF_MONTH, days);
        due = queryCalendar.getTime();
    }

    public void removeLabel(String label) {
        LabelDAO.getInstance().remove(db_id, label);
    }

    public boolean reviewCorrect(ZoomActivity activity) {
        int score = 0;

        db_modified = System.currentTimeMillis();

        // If never before reviewed today, then handle the score and goal
        if (review == null || !review.equals(Tools.today())) {
            review = Tools.today();
            Account account = Account.find(db_account);
            score = wordCount(account.getStrLocale());

            // The score row identifies the verse by its reference followed by its source, or by
            // the reference alone when the source is null.
            ScoreDAO.getInstance().create(db_account, Tools.formatSQL(review), reference + ((source == null) ? "" : source), score, db_modified);

            // Flash a toast with the points added, i.e. this verse's score, highlighted if today's goal is met
            int goal = account.dailyGoal;
            int todaysScore = ScoreDAO.getInstance().readDay(account, Tools.formatSQL(Tools.today()));
            // A goal of zero or less never counts as reached, so the toast is never highlighted.
            if (goal > 0 && todaysScore >= goal) {
                Score.showScoreToast(activity, score, true);

                // If just reached the goal
                if (todaysScore - score < goal) {
                    Score.playGoalSound();
                }
            } else {
                Score.showScoreToast(activity, score, false);
            }
        }

        // For the due date, we don't differentiate between first and subsequent reviews today, so change the level every time
        updateDueAndLevel();

        // The score is 0 for repeat reviews on the same day.
        return mDao.update(this, true, score) >= 0;
    }

    public boolean reviewWrong() {
        due = Tools.today();
        level = 0;
        db_modified = System.currentTimeMillis();
        return mDao.update(this, true) >= 0;
    }

    public void save(boolean setModified) {
        // Keeps the id the DAO returns, so a new verse gets its row id here.
        this.db_id = mDao.update(this, setModified);
    }

    public void updateDue(boolean correct, double reviewFrequency, int reviewLimit) {
        int num = correct ? level : level - 1;
        // For example frequency 2 and level 3 give 8 days; level 0 gives 1 day, and the fraction
        // is truncated.
        int daysLapsed = (int) Math.pow(reviewFrequency, num);

        Calendar queryCalendar = Calendar.getInstance();
        // Counts from the last review date, so review must already be set.
        queryCalendar.setTime(review);
        // With frequency 2 and level 7 the interval is 128, but a limit of 100 caps it at 100
        // days.
        if (daysLapsed < reviewLimit) {
            queryCalendar.add(Calendar.DAY_OF_MONTH, daysLapsed);
        } else {
            queryCalendar.add(Calendar.DAY_OF_MONTH, reviewLimit);
        }
        // The level stops rising once the previous interval reaches the limit: with frequency 2
        // and limit 100, level 8 stays 8 because 2^7 = 128.
        if (correct && (int) Math.pow(reviewFrequency, level - 1) < reviewLimit) {
            this.level++;
        }
        this.due = queryCalendar.getTime();
    }

    public void updateDueAndLevel() {
        Account account = Account.find(this.db_account);
        int reviewLimit = account.reviewLimit;
        // A limit of zero or less means no cap, so the interval grows without bound.
        if (reviewLimit <= 0) reviewLimit = Integer.MAX_VALUE;
        updateDue(true, account.reviewFrequency, reviewLimit);
    }

    public int wordCount(String localeStr) {
        return Tools.wordCount(localeStr, this.passage);
    }

    // endregion
    // region constructors
    public Verse() {
        this.db_id = -1;
    }

    public Verse(long accountId) {
        this();
        this.mDao = VerseDAO.getInstance();
        this.db_account = accountId;
        this.labels = "";
    }

    public Verse(long accountId, String reference, String source, String topic, String passage, String review, int level,
                 String due, String committed, long db_modified, String db_status, long db_id) {
        this();
        this.mDao = VerseDAO.getInstance();
        this.db_account = accountId;
        this.reference = reference;
        this.source = source;
        this.topic = topic;
        this.passage = passage;
        this.level = level;
        this.review = Tools.parseSQL(review);
        this.due = Tools.parseSQL(due);
        this.committed = Tools.parseSQL(committed);
        this.db_modified = db_modified;
        this.db_status = (db_status != null) ? db_status : STATUS_ACTIVE;
        // A verse without reference is treated as deleted
        if (reference == null || reference.trim().length() == 0) this.db_status = STATUS_DELETED;
        this.db_id = db_id;
    }

    public Verse(String reference, String source, String topic, String passage, String review, int level, String due,
                 String committed, long db_modified, String db_status, long db_id) {
        // Takes the account id from the current account, which may create a default account first.
        this(Account.getCurrent().rowId, reference, source, topic, passage, review, level, due, committed, db_modified,
                db_status, db_id);
    }

    public Verse(long accountId, String reference, String source, String topic, String passage, String review, String level,
                 String due, String committed) {
        // The level arrives as a string and is parsed; the verse starts unsaved, with id -1,
        // status active and db_modified 0.
        this(accountId, reference, source, topic, passage, review, Tools.parseInt(level), due, committed, 0, STATUS_ACTIVE, -1);
    }

    // endregion
}
