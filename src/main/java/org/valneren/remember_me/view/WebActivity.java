/*
 * Hosts a WebView created at runtime inside a container and loads the URL from the launching
 * intent, after storing an optional cookie for that URL. JavaScript is on and text zoom comes from
 * the zoom_pref percentage. The two client classes decide navigation: blank-target links and new
 * windows open in an external viewer, a close marker or certain site pages finish the activity,
 * and everything else loads in place. finish tears the WebView down before closing.
 */
package org.valneren.remember_me.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import org.valneren.remember_me.R;

public class WebActivity extends AppCompatActivity {

	private class CustomChromeClient extends WebChromeClient {

		@Override
		public void onCloseWindow(WebView view) {
			finish();
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			// The URL of the link under the last touch is handed to an external viewer. Returning
			// false tells the WebView no new window was created.
			String url = view.getHitTestResult().getExtra();
			view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

			return false;
		}
	}

	private class CustomViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap icon) {
			// When a page starts loading at the site's root or verses path, with or without a
			// query, the activity ends.
			if (url.matches("https://my.app.example/(verses)?($|\\?.*)")) {
				finish();
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.contains("target=blank")) {
				view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
			else if (url.contains("window=close")) {
				finish();
			}
			else {
				view.loadUrl(url);
			}
			// Every branch returns true, so the WebView never navigates on its own; in-place loads
			// go through loadUrl explicitly.
			return true;
		}
	}

	private final String DEBUG_TAG = "rm.WebActivity";
	private WebView mWebView;
	private ViewGroup mWebViewContainer;

	private void initUI() {
		mWebViewContainer = findViewById(R.id.webview_container);
		mWebView = new WebView(this);
		mWebViewContainer.addView(mWebView);

		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new CustomViewClient());
		mWebView.setWebChromeClient(new CustomChromeClient());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				// A non-numeric preference is logged, and the default text zoom is kept.
				int i = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("zoom_pref", "100"));
				mWebView.getSettings().setTextZoom(i);
			}
			catch (NumberFormatException e) {
				Log.v(DEBUG_TAG, e.toString());
			}
		}
	}

	private void loadUrl(String url) {
		mWebView.loadUrl(url);
	}

	private void setCookie(String url, String cookie) {
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cookieManager.setAcceptThirdPartyCookies(mWebView, true);
		}
		if (cookie != null) {
			cookieManager.setCookie(url, cookie);
		}
	}

	@Override
	public void finish() {
		mWebViewContainer.removeAllViews();
		if (mWebView != null) {
			mWebView.clearHistory();
			mWebView.clearCache(true);
			mWebView.loadUrl("about:blank");
			mWebView.destroy();
			mWebView = null;
		}
		super.finish();
	}

	@Override
	protected void onCreate(Bundle instanceState) {
		super.onCreate(instanceState);
		setContentView(R.layout.activity_web);
		initUI();
		String url = getIntent().getStringExtra("url");
		setCookie(url, getIntent().getStringExtra("cookie"));
		loadUrl(url);
	}
}
