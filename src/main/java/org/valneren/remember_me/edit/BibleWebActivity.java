package org.valneren.remember_me.edit;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;

import java.util.Objects;

import org.valneren.remember_me.R;
import org.valneren.remember_me.utils.Tools;
import org.valneren.remember_me.view.ZoomActivity;

/**
 * Shows the passage's page of a Bible site. The user copies the passage from the page and
 * confirms with the paste action, which returns RESULT_OK so the editor pastes the clipboard.
 */
public class BibleWebActivity extends ZoomActivity {

	private static final String DEBUG_TAG = "rm.BibleWebActivity";

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Tools.applyCurrentTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bible_web);
		setSupportActionBar(findViewById(R.id.toolbar));

		// Extras "uri", "reference" and "bible" come from LookupListener.
		Intent intent = getIntent();
		ActionBar actionBar = Objects.requireNonNull(getSupportActionBar());
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(intent.getStringExtra("reference"));
		actionBar.setSubtitle(intent.getStringExtra("bible"));

		mWebView = findViewById(R.id.bible_web_view);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// E.g. a zoom factor of 1.25 gives a text zoom of 125 percent.
		mWebView.getSettings().setTextZoom(Math.round(getZoomFactor() * 100));
		// Links of the site open in this view.
		mWebView.setWebViewClient(new WebViewClient());

		String uri = intent.getStringExtra("uri");
		Log.v(DEBUG_TAG, "Loading " + uri);
		// Without a uri the page stays blank, but the paste action still works.
		if (uri != null) {
			mWebView.loadUrl(uri);
		}
		// Only on first creation, so a rotation does not repeat the hint.
		if (savedInstanceState == null) {
			Tools.showToast(this, R.string.bible_web_hint);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.bible_web_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_paste_passage) {
			// The page content is not passed back; the editor pastes whatever the clipboard holds.
			setResult(RESULT_OK);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back walks the site's history first; leaving this way pastes nothing.
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
