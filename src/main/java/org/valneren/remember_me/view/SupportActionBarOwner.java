/*
 * Lets view helpers reach an activity's support action bar through a plain Activity reference.
 */
package org.valneren.remember_me.view;

import androidx.appcompat.app.ActionBar;

public interface SupportActionBarOwner {
	public ActionBar getSupportActionBar();
}
