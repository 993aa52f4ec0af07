/*
 * Downloads an account's XML over HTTPS and parses it with a SaxHandler, and the getters hand on
 * that handler's results. parse must run before either getter, because it creates the handler.
 */
package org.valneren.remember_me.xml;

import android.content.ContentValues;
import android.util.Log;
import android.util.Xml;

import java.util.List;

import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.entities.Verse;

/**
 * Uses SAX to parse the account and verse xml downloaded for an account.
 */

public class SaxParser extends BaseXmlParser
{
	private final String DEBUG_TAG = "rm.SaxParser";
	private SaxHandler mHandler;

	public SaxParser(String url)
	{
		super(url);
	}

	@Override
	public ContentValues getAccountValues()
	{
		return mHandler.getAccountValues();
	}

	@Override
	public List<Verse> getVerses()
	{
		return mHandler.getVerses();
	}

	@Override
	public void parse(Account account)
	{
		// A new handler is made on each call, so the results of an earlier parse are dropped.
		mHandler = new SaxHandler(account.rowId);
		try
		{
			Xml.parse(getInputStream(account), Xml.Encoding.UTF_8, mHandler);
		}
		catch (AssertionError | Exception e)
		{
			// Any failure, including an AssertionError, is logged and then ends parse with a
			// RuntimeException.
			Log.v(DEBUG_TAG, e.toString());
			throw new RuntimeException();
		}
	}
}
