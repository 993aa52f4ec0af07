package org.valneren.remember_me.edit;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Turns the lookup XML into rows: text of each leaf element is kept in fields by name, and a closing
 * site, repl, version or book element writes one row and starts a fresh map.
 */
class SaxHandler extends DefaultHandler {
	private LookupDbAdapter sLookupDb;
	private StringBuilder mBuilder;
	private Map<String,String> fields;

	public SaxHandler(LookupDbAdapter db) {
		super();
		sLookupDb = db;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);

		// The contents of an XML tag have been found. Append the characters to the rest.
		mBuilder.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
																				throws SAXException {
		super.endElement(uri, localName, qName);

		if (localName.equalsIgnoreCase("site")) {
			sLookupDb.createSite(fields.get("site_key"),
					fields.get(LookupDbAdapter.HOME),
					fields.get(LookupDbAdapter.URL_TEMPLATE),
					fields.get(LookupDbAdapter.PATTERN_TEMPLATE),
					fields.get(LookupDbAdapter.CHARSET));
			fields = new HashMap<>();
		}
		else if (localName.equalsIgnoreCase("repl")) {
			// The replacement text comes from the element named "space", not "replacement".
			sLookupDb.createRepl(fields.get("site_key"),
					fields.get("type"),
					fields.get(LookupDbAdapter.PATTERN),
					fields.get("space")
			);
			fields = new HashMap<>();
		}
		else if (localName.equalsIgnoreCase("version")) {
			sLookupDb.createVersion(fields.get(LookupDbAdapter.VERSION_KEY),
					fields.get("site_key"),
					fields.get("books_key"),
					fields.get(LookupDbAdapter.NAME),
					fields.get("language"),
					fields.get("tag")
					);
			fields = new HashMap<>();
		}
		else if (localName.equals("book")) {
			sLookupDb.createBooks(fields.get("books_key"),
					fields.get("book_no"),
					fields.get(LookupDbAdapter.BOOK_CODE));
			fields = new HashMap<>();
		}
		else {
			// Any other element is treated as a field; the buffer is cleared so the next field
			// starts empty.
			fields.put(localName, mBuilder.toString());
			mBuilder.setLength(0);
		}
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sLookupDb.mCtx);
		// The defaults 1 and 0 mean a missing preference still triggers a full reset before the
		// new rows are loaded.
		if (prefs.getInt("bibles_update_available",1) >
				prefs.getInt("bibles_update_num", 0)) {
			sLookupDb.reset();
		}
		mBuilder = new StringBuilder();
		fields = new HashMap<>();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
														 Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// Whitespace between elements is not part of the next field's value.
		mBuilder.setLength(0);
	}
}
