package org.valneren.remember_me.xml;

import android.content.ContentValues;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.entities.Verse;

/**
 * Extended by other Xml parsers. e.g. {@link SaxParser}.
 */

abstract class BaseXmlParser implements XmlParser
{
	/**
	 * The URL Big Verse should download data from. For example, <p>
	 * <i>https://sync.example/downloads/xml2sql.php?all</i>
	 */
	private URL url;

	BaseXmlParser(String url)
	{
		try
		{
			this.url = new URL(url);
		}
		catch (MalformedURLException e)
		{
			// A malformed URL is only logged, so url stays null and any later getInputStream call
			// fails there.
			e.printStackTrace();
		}
	}

	/**
	 * @return an input stream for use by an XML parser
	 */
	InputStream getInputStream(Account account)
	{
		InputStream input = null;
		try
		{
			// The cast assumes an https URL; any other scheme throws ClassCastException here,
			// which is not caught.
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			connection.addRequestProperty("Cookie", account.cookie);
			input = connection.getInputStream();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// Null when the connection or read fails, leaving the caller to handle a missing stream.
		return input;
	}

	@Override
	public abstract ContentValues getAccountValues();

	@Override
	public abstract List<Verse> getVerses();

}
