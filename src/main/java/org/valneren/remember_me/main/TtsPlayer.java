/*
 * Connects the shared TtsSession to the main screen's player panel. Panel buttons send play/pause,
 * stop, next and previous to the session, and the session's callbacks, onStateChanged and
 * onVerseChanged, update the panel, the button icon, the playing-verse dialog and the lists. The
 * panel's starting visibility follows the session's state, so a session already playing or paused
 * keeps its controls shown. The player panel and the button menu take turns on screen: showing one
 * hides the other.
 */
package org.valneren.remember_me.main;

import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import org.valneren.remember_me.R;
import org.valneren.remember_me.tts.TtsSession;
import org.valneren.remember_me.utils.Tools;

/**
 * 文本转语音播放器
 */
public class TtsPlayer {
	private static final String DEBUG_TAG = "rm.TtsPlayer";
	
	public boolean mAsSingle;
	
	private MainActivity rm;
	public LinearLayout mPlayerPanel;
	private ImageButton mBtnPlayPause;
	public  TtsSession  mTtsSession;// TextToSpeech 会话类，链接真实播放 TextToSpeech
	
	public TtsPlayer(MainActivity mainActivity) {
		rm = mainActivity;
		// 会话
		mTtsSession = TtsSession.getInstance();
		// 播放控制面板
		mPlayerPanel = rm.findViewById(R.id.player_control);
		// 播放按钮
		mBtnPlayPause = rm.findViewById(R.id.btn_play_pause);
		// The panel shows unless the session is stopped; the pause icon is set only when playing,
		// otherwise the layout's own icon stays.
		if (mTtsSession.getPlaybackState() != PlaybackStateCompat.STATE_STOPPED) {// 不是 stop
			mPlayerPanel.setVisibility(View.VISIBLE);
			if (mTtsSession.getPlaybackState() == PlaybackStateCompat.STATE_PLAYING) {
				mBtnPlayPause.setImageResource(R.drawable.ic_pause_white_36px);
			}
		} else {
			mPlayerPanel.setVisibility(View.GONE);
		}
		mBtnPlayPause.setOnClickListener(new View.OnClickListener() {// 播放键或者暂停
			@Override
			public void onClick(View view) {
				mTtsSession.togglePlayPause();
			}
		});
		((ImageButton) rm.findViewById(R.id.btn_stop)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {// 停止播放
				mTtsSession.stop();
			}
		});
		((ImageButton) rm.findViewById(R.id.btn_next)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {// 播放下一首
				mTtsSession.skipToNext();
			}
		});
		((ImageButton) rm.findViewById(R.id.btn_prev)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mTtsSession.skipToPrev();// 播放上一首
			}
		});
	}
	
	/**
	 * Closes only the playing verse dialog and only when the preference for showing it is
	 * on.
	 */
	private void dismissPlayingVerse() {
		if (rm.mPrefs.getBoolean("display_verse_pref", false)) {// 是否要显示经文对话框
			if (rm.mDialogFragment != null &&
				rm.mDialogFragment.getShowsDialog() &&
				rm.mDialogFragment.getDialogId() == MainDialogFragment.DIALOG_PLAYING) {
				rm.dismissDialog();
			}
		}
	}
	
	public void displayPlayingVerse() {
		if (rm.mPrefs.getBoolean("display_verse_pref", false)) {
			// The old dialog is closed first so only one playing dialog is open when the verse
			// changes.
			dismissPlayingVerse();
			// 展现 播放的经文
			rm.displayDialog(MainDialogFragment.DIALOG_PLAYING, mTtsSession.getCurrentVerse().db_id);
		}
	}
	
	public void onStateChanged() {// 播放器状态 改变 回调
		// States other than stopped, paused and playing leave the panel as it is but still refresh
		// the lists.
		switch (mTtsSession.getPlaybackState()) {
		case PlaybackStateCompat.STATE_STOPPED:
			dismissPlayingVerse();
			showControls(false, true);
			break;
		case PlaybackStateCompat.STATE_PAUSED:
			dismissPlayingVerse();
			mBtnPlayPause.setImageResource(R.drawable.ic_play_arrow_white_36px);
			showControls(true, true);
			break;
		case PlaybackStateCompat.STATE_PLAYING:
			mBtnPlayPause.setImageResource(R.drawable.ic_pause_white_36px);
			showControls(true, true);
			break;
		}
		rm.getListNavigator().updateAllViews();
	}
	
	public void onVerseChanged() {// 播放的经文 改变 回调
		// The clicked id follows the spoken verse so the lists highlight it.
		rm.setClickedId(mTtsSession.getCurrentVerse().db_id);
		// The verse dialog opens only while playing, not while paused.
		if (mTtsSession.getPlaybackState() == PlaybackStateCompat.STATE_PLAYING) {
			displayPlayingVerse();
		}
		rm.getListNavigator().updateAllViews();
	}
	
	/**
	 * Resumes the session's own list at its stored position; if that list is missing or empty,
	 * play starts at 0 on the current list, and nothing happens if that one is empty too.
	 */
	public void play() {// 播放当前 listview
		// 根据 当前 播放器的 列表 tag 切换 list
		VersesList l = rm.getListNavigator().getListViewByTag(mTtsSession.getCurrentPlaylistTag());
		// 获取 位置
		int pos = mTtsSession.getCurrentPos();
		if (l == null || l.count() == 0) {
			// 从当前列表的开头播放
			pos = 0;
			l = rm.getListNavigator().getCurrentListView();
		}
		if (l.count() > 0) {
			mTtsSession.play(l.tag, pos);
		}
	}
	
	public void play(VersesList l, int pos) {// 播放指定 List l
		// An empty list shows a toast instead of starting playback.
		if (l.count() == 0) {
			Tools.showToast(rm, R.string.no_verses);
		} else {
			mTtsSession.play(l.tag, pos);
		}
	}
	
	public void showControls(boolean show, boolean animate) {
		// The button menu always gets the opposite of the player panel.
		rm.mButtonMenu.showControls(!show, animate);
		// Acts only when visibility actually changes, so repeated calls do not restart the
		// animations.
		if (mPlayerPanel.getVisibility() != View.VISIBLE && show) {
			mPlayerPanel.setVisibility(View.VISIBLE);
			if (animate) {
				mPlayerPanel.startAnimation(AnimationUtils.loadAnimation(rm, R.anim.slide_up_in));
			}
		} else if (mPlayerPanel.getVisibility() == View.VISIBLE && !show) {
			if (animate) {
				mPlayerPanel.startAnimation(AnimationUtils.loadAnimation(rm, R.anim.slide_down_out));
			}
			mPlayerPanel.setVisibility(View.GONE);
		}			
		// The options menu is rebuilt so it matches the player's state.
		rm.invalidateOptionsMenu();// 刷新菜单
	}
	
	public void stop() {
		mTtsSession.stop();
	}
	
}
