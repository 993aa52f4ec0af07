package org.valneren.remember_me.view;

/**
 * Implemented by views that provide a Zoom, e.g.:
 *     ((Zoomable) view).getZoom().setFactor(((ZoomActivity) getActivity()).getZoomFactor());
 */

public interface Zoomable {
	/**
	 * May return null for a ZoomTextView made in edit mode or before createZoom.
	 */
	Zoom getZoom();
}
