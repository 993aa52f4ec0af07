package org.valneren.remember_me.edit;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Extended by the lookup XML parsers, e.g. {@link SaxParser}: holds the URL the patterns are
 * downloaded from.
 */
abstract class BaseXmlParser implements XmlParser {

	private static final String DEBUG_TAG = "rm.BaseXmlParser";

	private URL url;

	BaseXmlParser(String url) {
		try {
			this.url = new URL(url);
		} catch (MalformedURLException e) {
			// url stays null, so getInputStream returns null and the parse fails there.
			Log.v(DEBUG_TAG, e.toString());
		}
	}

	/**
	 * @return an input stream of the URL's content, or null when it cannot be opened
	 */
	InputStream getInputStream() {
		InputStream input = null;
		// A null url (when parsing it failed), a non-HTTPS URL failing the cast and a network call
		// on the main thread all throw unchecked exceptions, so every failure here ends in a null
		// stream.
		try {
			// The patterns server is reached over HTTPS only.
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			input = connection.getInputStream();
		} catch (IOException | RuntimeException e) {
			Log.v(DEBUG_TAG, e.toString());
		}
		return input;
	}
}
