/*
 * Holds a name, a map of attributes and a text, and toXml renders them as one element,
 * self-closing when there is no text. The setters normalize their input: attributes and plain text
 * are trimmed, while escaped text and bundle JSON are stored already escaped. The sequence is only
 * stored and read back.
 */
package com.evriza.ermin;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Simple XML element implementation, not supporting nested children.
 */
public final class XmlElement implements PacketItem {
	private String name;

	/**
	 * Being a HashMap, toXml writes attributes in hash order, not in the order they were set.
	 */
	private final Map attributes = new HashMap();

	private String text;
	
	private boolean namespaceEnabled;
	
	private Long sequence;
	
	public XmlElement(String name) {
		this.name = name;
	}

	public final String getAttribute(String key) {
		return (String) attributes.get(key);
	}

	public final void setAttribute(String key, String value) {
		// A null value removes the key, so the map never holds null and toXml never prints it.
		if (value == null) {
			attributes.remove(key);
		} else {
			String trimmed = value.trim();
			if (trimmed.length() > 0) {
				attributes.put(key, trimmed);
			} else {
				// For example "  x " is stored as "x", while "   " throws instead of being stored
				// as empty.
				throw new IllegalArgumentException("Whitespace only value is not allowed.");
			}
		}
	}

	public final String getText() {
		return text;
	}

	public final void setText(String text) {
		if(text != null) {
			String trimmed = text.trim();
			if (trimmed.length() > 0) {
				this.text = trimmed;
			} else {
				this.text = null;
			}
		} else {
			this.text = null;
		}
	}

	public final void setEscapedText(String unescapedText) {
		// This text is not trimmed, and it ends with a newline, so toXml prints "<name>", a
		// newline, the escaped text, a newline, then the end tag.
		this.text = HexUtil.escape(unescapedText, false) + '\n';
	}

	public final void setBundle(Bundle bundle) {
		if(bundle != null) {
			// A null bundle leaves the current text in place.
			this.text = "<x>\n" + HexUtil.escape(PushMessage.toJson(bundle).toString(), false) + "\n</x>";
		}
	}
	
	public final Long getSequence() {
		return sequence;
	}

	public final void setSequence(Long sequence) {
		this.sequence = sequence;
	}

	@Override
	public final String getElementName() {
		return name;
	}

	@Override
	public final String getNamespace() {
		return "urn:evriza:ermin:0";
	}
	
	/**
	 * Enables/disables emission of namespace before attributes in signature string ("urn:evriza:ermin:0").
	 * @param namespaceEnabled
	 */
	public final void setNamespaceEnabled(boolean namespaceEnabled) {
		this.namespaceEnabled = namespaceEnabled;
	}

	@Override
	public final String toXml() {
		StringBuilder builder = new StringBuilder();
		builder.append('<');
		builder.append(name);
		builder.append(" ");
		if(namespaceEnabled) {
			builder.append("xmlns='").append("urn:evriza:ermin:0").append("' ");
		}
		// Print each attribute
		Iterator iterator = attributes.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			builder.append((String) entry.getKey()).append("=\"");
			String value = HexUtil.escapeAttribute((String) entry.getValue());
			builder.append(value).append("\" ");
		}
		// Remove trailing whitespace
		builder.deleteCharAt(builder.length() - 1);
		// Print text and close the element
		if (text != null) {
			builder.append(">\n");
			builder.append(text);
			builder.append("</").append(name).append(">");
		} else {
			builder.append("/>");
		}
		return builder.toString();
	}
}
