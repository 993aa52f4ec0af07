/*
 * Feeds the UTF-8 XML from the base class's input stream to a SaxHandler that writes rows into the
 * given lookup database; any exception or assertion error is logged and rethrown unchecked.
 */
package org.valneren.remember_me.edit;

import android.annotation.SuppressLint;
import android.util.Log;
import android.util.Xml;

public class SaxParser extends BaseXmlParser {

	private LookupDbAdapter sLookupDb;

	public SaxParser(String url, LookupDbAdapter sLookupDb) {
		super(url);

		this.sLookupDb = sLookupDb;
	}

	@SuppressLint("LogNotTimber")
	@Override
	public void parse() {
		SaxHandler handler = new SaxHandler(sLookupDb);
		try {
			Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, handler);
		} catch (AssertionError | Exception e) {
			Log.v("rm.SaxParser", e.toString());
			throw new RuntimeException(e);
		}
	}
}
