package org.valneren.remember_me.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class KeyEditText extends ZoomEditText {
	private KeyWatcher mWatcher;

	public KeyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Without a watcher every key-down is reported unhandled and the superclass never sees it.
		if (mWatcher != null) {
			return mWatcher.onKey(keyCode, event);
		}
		return false;
	}

	/**
	 * This overload takes a KeyWatcher, not the platform KeyListener, so it does not replace the
	 * view's text input listener.
	 */
	public void setKeyListener(KeyWatcher watcher) {
		mWatcher = watcher;
	}

	public interface KeyWatcher {
		public boolean onKey(int keyCode, KeyEvent event);
	}
}
