/*
 * Turns the SAX events of a downloaded document into a list of verses and one set of account
 * values. startElement picks the record kind when a verse or account element opens, characters
 * gathers text into a shared buffer, and endElement stores that text as a field of the open
 * record, then empties the buffer. startDocument must run first, because it creates the verse list
 * and the buffer. The account values exist only once an account element has been seen.
 */
package org.valneren.remember_me.xml;

import android.content.ContentValues;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.valneren.remember_me.entities.Verse;
import org.valneren.remember_me.utils.Tools;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handles parsing of account and verse data by {@link android.util.Xml}
 *
 * @see SaxParser
 */

class SaxHandler extends DefaultHandler
{
	private final String DEBUG_TAG = "rm.SaxHandler";

	private List<Verse> mVerses;
	/**
	 * One entry per child tag of the account element, keyed by the tag's local name; for example,
	 * a name tag holding x gives name=x.
	 */
	private ContentValues mAccountValues;
	private StringBuilder mBuilder;
	/**
	 * Holds "verse" or "account" to route closing tags; it stays "verse" after a verse closes, but
	 * is cleared when the account closes.
	 */
	private String mCurrentType;
	/**
	 * Row id of the owning account, given to each new Verse.
	 */
	private long mAccountId;
	private Verse mCurrentVerse;

	public SaxHandler(long accountId)
	{
		super();
		mAccountId = accountId;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		super.characters(ch, start, length);
		// Text is appended rather than set, because the parser may deliver one element's text over
		// several calls.
		mBuilder.append(ch, start, length);
    }

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		super.endElement(uri, localName, qName);

		if ("verse".equalsIgnoreCase(mCurrentType))
		{
			if (localName.equalsIgnoreCase("reference"))
				mCurrentVerse.reference = mBuilder.toString().trim();

			else if (localName.equalsIgnoreCase("source"))
				mCurrentVerse.source = mBuilder.toString().trim();

			else if (localName.equalsIgnoreCase("topic"))
				mCurrentVerse.topic = mBuilder.toString().trim();

			else if (localName.equalsIgnoreCase("passage"))
				mCurrentVerse.passage = mBuilder.toString().trim();

			else if (localName.equalsIgnoreCase("review"))
				mCurrentVerse.review = Tools.parseSQL(mBuilder.toString());

			else if (localName.equalsIgnoreCase("level"))
				mCurrentVerse.level = Tools.parseInt(mBuilder.toString());

			else if (localName.equalsIgnoreCase("due"))
				mCurrentVerse.due = Tools.parseSQL(mBuilder.toString());

			else if (localName.equalsIgnoreCase("committed"))
				mCurrentVerse.committed = Tools.parseSQL(mBuilder.toString());

			else if (localName.equalsIgnoreCase("db_modified"))
				mCurrentVerse.db_modified = Tools.parseLong(mBuilder.toString());

			else if (localName.equalsIgnoreCase("db_status"))
				mCurrentVerse.db_status = mBuilder.toString().trim();

			else if (localName.equalsIgnoreCase("sets"))
				mCurrentVerse.labels = mBuilder.toString().trim();

			else if (localName.equalsIgnoreCase("verse"))
			{
				// A verse is added only when its own closing tag arrives, after the closing tags
				// of its children have filled its fields.
				mVerses.add(mCurrentVerse);
				Log.v(DEBUG_TAG, "Verse downloaded: " + mCurrentVerse.reference);
				mCurrentVerse = null;
			}

			// Every closing tag in a verse or account empties the buffer, so the next field starts
			// empty; whitespace gathered between tags is removed by trim.
			mBuilder.setLength(0);
		}

		else if ("account".equalsIgnoreCase(mCurrentType))
		{
			if (localName.equalsIgnoreCase("account")) {
				Log.v(DEBUG_TAG, "Account details downloaded.");
				// Closing tags after the account, such as the root's, are no account fields.
				mCurrentType = null;
			} else
				mAccountValues.put(localName, mBuilder.toString().trim());

			mBuilder.setLength(0);
		}
	}

	public ContentValues getAccountValues()
	{
		return mAccountValues;
	}

	public List<Verse> getVerses()
	{
		return mVerses;
	}

	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();
		mVerses = new ArrayList<>();
		mBuilder = new StringBuilder();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		super.startElement(uri, localName, qName, attributes);

		if (localName.equalsIgnoreCase("verse"))
		{
			mCurrentVerse = new Verse(mAccountId);
			mCurrentType = "verse";
		}

		else if (localName.equalsIgnoreCase("account"))
		{
			// A later account element would replace the values collected from an earlier one.
			mAccountValues = new ContentValues();
			mCurrentType = "account";
		}
	}
}
