/*
 * Lets a PreferenceActivity use AppCompat's action bar. It creates one AppCompatDelegate lazily
 * and forwards to it every lifecycle callback it overrides, configuration changes, title changes
 * and all three setContentView forms. In onCreate the delegate runs before the superclass; in the
 * other forwarded callbacks it runs after the superclass. Content set through setContentView goes
 * only to the delegate, so the Toolbar in that layout can become the support action bar.
 */
package org.valneren.remember_me.view;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

/**
 * A PreferenceActivity that hands its content, title and lifecycle to an AppCompatDelegate, so it
 * can have a Toolbar as its support action bar.
 */
@SuppressLint("Registered")
public class AppCompatPreferenceActivity extends PreferenceActivity implements SupportActionBarOwner {

	private static final String DEBUG_TAG = "rm.AppCompatPreferenceActivity";

	private AppCompatDelegate mDelegate;

	private AppCompatDelegate getDelegate() {
		if (mDelegate == null) {
			// Created on the first call from any method, then reused, so every caller shares the
			// same delegate. The null callback passes no extra AppCompat callback.
			mDelegate = AppCompatDelegate.create(this, null);
		}
		return mDelegate;
	}

	@Override
	public ActionBar getSupportActionBar() {
		return getDelegate().getSupportActionBar();
	}

	public void setSupportActionBar(Toolbar toolbar) {
		// The toolbar should come from the layout given to setContentView, since the delegate owns
		// that content.
		getDelegate().setSupportActionBar(toolbar);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getDelegate().onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The delegate must exist before PreferenceActivity sets its content.
		getDelegate().installViewFactory();
		// The delegate's onCreate also runs ahead of super.onCreate, so it is ready when the
		// superclass builds its content.
		getDelegate().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The delegate is torn down only after the superclass has finished destroying.
		getDelegate().onDestroy();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getDelegate().onPostCreate(savedInstanceState);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		getDelegate().onPostResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		getDelegate().onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		getDelegate().onStop();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		// Keeps the support action bar's title in step with the activity title.
		getDelegate().setTitle(title);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Super is not called. The delegate installs the layout, which is what lets a Toolbar in
		// it serve as the action bar.
		getDelegate().setContentView(layoutResID);
	}

	@Override
	public void setContentView(View view) {
		getDelegate().setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().setContentView(view, params);
	}
}
