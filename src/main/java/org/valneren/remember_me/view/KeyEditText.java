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
		// A key the watcher does not handle, or any key without a watcher, goes to the superclass.
		if (mWatcher != null && mWatcher.onKey(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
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
