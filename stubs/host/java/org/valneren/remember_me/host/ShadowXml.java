package org.valneren.remember_me.host;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Stand-in (test host only): Robolectric's android.util.Xml.parse needs the native expat parser,
 * which the host lacks; this shadow parses with the JDK's namespace-aware SAX parser instead.
 * Registered in src/test/resources/robolectric.properties.
 */
@Implements(Xml.class)
public class ShadowXml {

	private static final String DEBUG_TAG = "rm.ShadowXml";

	@Implementation
	protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler)
			throws IOException, SAXException {
		if (in == null) {
			throw new IllegalArgumentException("in == null");
		}
		InputSource source = new InputSource(in);
		// UTF_8 -> "UTF-8", US_ASCII -> "US-ASCII", ISO_8859_1 -> "ISO-8859-1", UTF_16 -> "UTF-16"
		source.setEncoding(encoding.name().replace('_', '-'));
		SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
		factory.setNamespaceAware(true);
		try {
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(contentHandler);
			reader.parse(source);
		} catch (ParserConfigurationException e) {
			Log.v(DEBUG_TAG, e.toString());
			throw new SAXException(e);
		}
	}
}
