package org.valneren.remember_me.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Convenience class that is Zoom-aware and zooms in and out in comfortable
 * steps.
 */
public class ZoomEditText extends AppCompatEditText implements Zoomable {
	private Zoom mZoom;
	
	public ZoomEditText(Context context, AttributeSet attrs){
		super (context, attrs);
		// Created for every inflation, including the layout editor, unlike ZoomTextView which
		// skips edit mode.
		mZoom = new TextZoom(context, this);
	}

	@Override
	public Zoom getZoom() {
		return mZoom;
	}
}
