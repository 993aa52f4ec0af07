/*
 * The single hook through which ZoomActivity pushes its current zoom factor to a view's scaling
 * helper.
 */
package org.valneren.remember_me.view;

public interface Zoom {
	public void setFactor(float factor);
}
