// Stand-in for the sync server's sign-in page, which is not rebuilt (test classpath only).
package org.valneren.remember_me.account;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.valneren.remember_me.R;
import org.valneren.remember_me.view.WebActivity;

/**
 * Does what the sign-in page shown in WebActivity does on a successful sign-in: it sets the
 * session and name cookies (and any settings cookies) for the sync host, then moves on to the
 * app's verses page, on which WebActivity closes.
 */
public class SignInStandIn {

	public static final String SYNC_HOST = "https://sync.example";
	private static final String AFTER_SIGN_IN = "https://my.app.example/verses";

	/**
	 * Signs in as name; settings are further cookies such as "goal=30".
	 */
	public static void signIn(WebActivity page, String session, String name, String... settings) {
		CookieManager cookies = CookieManager.getInstance();
		cookies.setCookie(SYNC_HOST, "session=" + session);
		// The page quotes the name, as a cookie value with spaces needs.
		cookies.setCookie(SYNC_HOST, "name=\"" + name + "\"");
		for (String setting : settings) {
			cookies.setCookie(SYNC_HOST, setting);
		}
		WebView view = (WebView) ((ViewGroup) page.findViewById(R.id.webview_container)).getChildAt(0);
		shadowOf(view).getWebViewClient().onPageStarted(view, AFTER_SIGN_IN, null);
	}
}
