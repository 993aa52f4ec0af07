package org.valneren.remember_me.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import org.valneren.remember_me.Constants;
import org.valneren.remember_me.R;
import org.valneren.remember_me.db.VerseDAO;
import org.valneren.remember_me.learn.LearnActivity;
import org.valneren.remember_me.tts.TtsSession;

/**
 * One list of verses (new, due, known or all) as shown on a page of the main screen's pager.
 * The pager shows {@link #layout}, which holds this list and its empty text.
 */
public class VersesList extends ListView {
	private static final String DEBUG_TAG = "rm.VersesList";

	/**
	 * List tags; VerseDAO.query picks its verses by these, and the tabs, the player and the
	 * intents ("list" extra) pass them around. COMMITTED is the random quiz list, which has no tab.
	 */
	public static final String
		NEW			= "new",
		DUE			= "due",
		KNOWN		= "known",
		ALL			= "all",
		COMMITTED	= "committed";

	public final String tag;
	public final String label;
	public final int icon;
	public Cursor cursor;
	public final View layout;

	private final MainActivity mActivity;
	private boolean mShowTopic;
	private boolean mTopicFirst;
	private int[] mColorWheel;
	private int mColorNew;

	public VersesList(MainActivity activity, String tag, int labelRes, int iconRes) {
		super(activity);
		mActivity = activity;
		this.tag = tag;
		this.label = activity.getString(labelRes);
		this.icon = iconRes;

		setId(View.generateViewId());
		mColorWheel = activity.getResources().getIntArray(R.array.color_wheel);
		mColorNew = activity.getResources().getColor(R.color.blue_grey_800);

		// The page: this list with the empty text behind it
		ViewGroup page = (ViewGroup) View.inflate(activity, R.layout.verses_page, null);
		page.addView(this, 0, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		TextView empty = page.findViewById(android.R.id.empty);
		empty.setText(emptyText(tag));
		setEmptyView(empty);
		layout = page;

		// Room below the last row, so the button menu does not cover it
		setClipToPadding(false);
		setPadding(0, 0, 0, (int) (88 * activity.getResources().getDisplayMetrics().density));

		setChoiceMode(CHOICE_MODE_MULTIPLE_MODAL);
		setMultiChoiceModeListener(activity.getSelectionListener(this));
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mActivity.setClickedId(id);
				Intent intent = new Intent(mActivity, LearnActivity.class);
				intent.putExtra("_id", id);
				intent.putExtra("list", VersesList.this.tag);
				intent.putExtra("pos", position);
				mActivity.startActivityForResult(intent, Constants.ACTIVITY_LEARN);
				mActivity.overridePendingTransition(R.anim.fade_in, R.anim.hold);
			}
		});

		build();
	}

	private static int emptyText(String tag) {
		if (DUE.equals(tag))
			return R.string.main_empty_due;
		else if (KNOWN.equals(tag))
			return R.string.main_empty_known;
		else if (ALL.equals(tag))
			return R.string.main_empty_all;
		return R.string.main_empty_new;
	}

	private void readPrefs() {
		SharedPreferences prefs = mActivity.mPrefs;
		mShowTopic = prefs.getBoolean("show_topic_pref", false);
		mTopicFirst = prefs.getBoolean("topic_first_pref", false);
	}

	/**
	 * (Re)query this list's verses and show them; the old cursor is closed.
	 */
	public void build() {
		Log.v(DEBUG_TAG, "build " + tag);
		readPrefs();
		Cursor old = cursor;
		cursor = VerseDAO.getInstance().query(tag);

		SimpleCursorAdapter adapter = (SimpleCursorAdapter) getAdapter();
		if (adapter == null) {
			adapter = new SimpleCursorAdapter(mActivity, R.layout.verses_row, cursor,
					new String[] { "reference", "topic", "level", "_id" },
					new int[] { android.R.id.text1, android.R.id.text2, R.id.level_mark, R.id.playing_mark },
					// The observer lets a requery (ListNavigator.updateTabs) refresh the rows
					CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
			adapter.setViewBinder(new RowBinder());
			setAdapter(adapter);
		} else {
			adapter.swapCursor(cursor);
		}

		if (old != null && old != cursor && !old.isClosed())
			old.close();
	}

	public int count() {
		return (cursor == null || cursor.isClosed()) ? 0 : cursor.getCount();
	}

	/**
	 * Redraw the rows, e.g. after the topic preferences changed or the playing verse moved on.
	 */
	public void updateScreen() {
		readPrefs();
		invalidateViews();
	}

	/**
	 * @return the row ids of every verse in this list
	 */
	public long[] getAllItemIds() {
		if (cursor == null || cursor.isClosed())
			return new long[0];
		long[] ids = new long[cursor.getCount()];
		int column = cursor.getColumnIndexOrThrow("_id");
		int i = 0;
		for (cursor.moveToFirst(); !cursor.isAfterLast() && i < ids.length; cursor.moveToNext())
			ids[i++] = cursor.getLong(column);
		return ids;
	}

	/**
	 * Fills a row: first line reference (or topic when it goes first), second line the other one
	 * when topics are shown, the level colour, and a mark on the verse being played.
	 */
	private class RowBinder implements SimpleCursorAdapter.ViewBinder {
		@Override
		public boolean setViewValue(View view, Cursor c, int columnIndex) {
			int id = view.getId();
			if (id == android.R.id.text1 || id == android.R.id.text2) {
				String reference = c.getString(c.getColumnIndexOrThrow("reference"));
				String topic = c.getString(c.getColumnIndexOrThrow("topic"));
				boolean hasTopic = mShowTopic && !TextUtils.isEmpty(topic);
				String first = reference, second = null;
				if (hasTopic) {
					first = mTopicFirst ? topic : reference;
					second = mTopicFirst ? reference : topic;
				}
				TextView text = (TextView) view;
				if (id == android.R.id.text1) {
					text.setText(first);
				} else {
					text.setText(second);
					text.setVisibility(second == null ? View.GONE : View.VISIBLE);
				}
			} else if (id == R.id.level_mark) {
				int level = c.isNull(columnIndex) ? -1 : c.getInt(columnIndex);
				view.setBackgroundColor(level >= 0 ? mColorWheel[level % mColorWheel.length] : mColorNew);
			} else if (id == R.id.playing_mark) {
				TtsSession session = TtsSession.getInstance();
				boolean playing = session.getPlaybackState() != PlaybackStateCompat.STATE_STOPPED
						&& session.getCurrentVerse().db_id == c.getLong(columnIndex)
						&& tag.equals(session.getCurrentPlaylistTag());
				view.setVisibility(playing ? View.VISIBLE : View.GONE);
			}
			return true;
		}
	}
}
