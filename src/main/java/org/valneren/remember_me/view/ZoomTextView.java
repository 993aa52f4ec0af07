/*
 * Text view that exposes a TextZoom through Zoomable and keeps the input method out of fullscreen
 * extract mode.
 */
package org.valneren.remember_me.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatTextView;

public class ZoomTextView extends AppCompatTextView implements Zoomable {

	private Zoom mZoom;

	/**
	 * Builds no zoom, so getZoom returns null until createZoom is called.
	 */
	public ZoomTextView(Context context) {
		super (context);
	}
	
	public void createZoom(Context context) {
		mZoom = new TextZoom(context, this);
	}

	public ZoomTextView(Context context, AttributeSet attrs){
		super (context, attrs);
        // In the layout editor no zoom is created, so getZoom returns null there.
        if (!isInEditMode()) {
    		mZoom = new TextZoom(context, this);
        }
	}

	@Override
	public Zoom getZoom() {
		return mZoom;
	}

    // keep the input method out of its fullscreen extract mode
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
	    outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
	    return super.onCreateInputConnection(outAttrs);
	}
}
