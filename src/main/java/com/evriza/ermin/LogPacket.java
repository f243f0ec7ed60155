package com.evriza.ermin;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Log packet carrying a list of entries for an application.
 */
public final class LogPacket extends IqPacket {
	private List entries;
	private String appId;

	/**
	 * Creates a log packet.
	 */
	public LogPacket(String appId) {
		// getEntries returns this list itself, so callers add entries in place.
		this.entries = new LinkedList();
		this.appId = appId;
	}

	public final List getEntries() {
		return entries;
	}

	public final String getChildXml() {
		StringBuilder buf = new StringBuilder();

		buf.append("\n<log xmlns='").append("urn:evriza:ermin:0").append("' ");
		// The log element has a fixed namespace and an appid attribute. Each entry follows on its
		// own line.
		buf.append("appid='").append(appId).append("'>\n");

		for (Iterator i = entries.iterator(); i.hasNext();) {
			// Every entry must be an XmlElement; any other type throws ClassCastException here.
			XmlElement field = (XmlElement) i.next();
			buf.append(field.toXml()).append("\n");
		}

		buf.append("</log>");
		return buf.toString();
	}
}
