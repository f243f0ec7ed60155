package com.evriza.ermin;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses XML items.
 */
public interface PacketItemParser {
	/**
	 * Parses an XML item.
	 * 
	 * @param parser a pull parser whose current event is the start tag of a
	 * 	non-standard XML sub-packet.
	 * @return the parsed item.
	 * @exception IOException if an error occurs while parsing the packet.
	 * @exception XmlPullParserException if an error occurs parsing the XML.
	 */
	public PacketItem parse(XmlPullParser parser) throws IOException, XmlPullParserException;
}
