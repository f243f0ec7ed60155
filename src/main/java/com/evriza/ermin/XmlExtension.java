package com.evriza.ermin;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * An extension element given as XML text, which must be one well-formed element.
 */
final class XmlExtension implements PacketItem {
    private final String xml;
    private final String name;
    private final String namespace;

    XmlExtension(String xml) throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(xml));
        parser.nextTag();
        name = parser.getName();
        namespace = parser.getNamespace();
        // Read to the end so that badly formed XML is refused here.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
        }
        this.xml = xml;
    }

    public final String getElementName() {
        return name;
    }

    public final String getNamespace() {
        return namespace;
    }

    public final String toXml() {
        return xml;
    }
}
