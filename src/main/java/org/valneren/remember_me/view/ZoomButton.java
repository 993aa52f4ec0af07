package org.valneren.remember_me.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Convenience class that is Zoom-aware and zooms in and out in comfortable
 * steps.
 */
public class ZoomButton extends AppCompatButton implements Zoomable {

	
    private Zoom mZoom;
	
	public ZoomButton(Context context, AttributeSet attrs){
		super (context, attrs);
		// The 0.4f step argument is TextZoom's own; ZoomEditText passes none and relies on its
		// default.
		mZoom = new TextZoom(context, this, 0.4f);
	}

	@Override
	public Zoom getZoom() {
		return mZoom;
	}
}
