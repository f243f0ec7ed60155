package com.evriza.ermin;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Represents an Ermin packet.
 * <p>
 * A packet has an id, a recipient, a sender, an optional error, child items
 * and properties.
 */
public abstract class Packet {
	/**
	 * Captured once when the class loads and lower-cased, so changing the default locale later
	 * does not change it.
	 */
	protected static final String defaultLanguage = Locale.getDefault().getLanguage().toLowerCase();

	private String language = null;
	private String id = null;
	private String to = null;
	private String from = null;
	private final List items = new CopyOnWriteArrayList();
	private final Map properties = new HashMap();
	private ErrorInfo error = null;

	private static String lastIdPrefix = null;
	/**
	 * Chosen once per class load. nextId appends a running counter to it, so every ID in one run
	 * shares this prefix.
	 */
	private static String idPrefix = HexUtil.randomHex(5) + "-";
	private static long idCounter = 0L;

	/**
	 * Returns the unique ID of the packet. The ID will be assigned lazily, that
	 * is, the first call to getId() will automatically create and assign a
	 * unique id to the packet if none exist. Therefore, if a user does not want
	 * a packet to have an ID, setId("ID_NOT_AVAILABLE") should be called.
	 *
	 * @return the packet ID, <tt>null</tt> if no ID must be used
	 * @see #setId(String)
	 */
	public final String getId() {
		// The marker is checked before the null test, so a packet marked as having no ID never
		// gets one generated.
		if ("ID_NOT_AVAILABLE".equals(id)) {
			return null;
		} else {
			if (id == null) {
				// The generated ID is stored and reused on later calls. Because equals and
				// hashCode read this field, calling getId can change both.
				id = nextId();
			}
			return id;
		}
	}

	/**
	 * Sets the unique ID for the packet. A value of "ID_NOT_AVAILABLE"
	 * indicates that no packet ID is necessary. With <tt>null</tt>, an ID is
	 * generated on the next call to {@link #getId()}.
	 *
	 * @param id the packet ID.
	 */
	public final void setId(String id) {
		this.id = id;
	}

	/**
	 * Returns the ID of the user that the packet is being sent to, or
	 * <tt>null</tt> if the value has not been set.
	 *
	 * @return the ID of the user the packet is being sent to.
	 */
	public final String getTo() {
		return to;
	}

	/**
	 * Sets the ID of the user that the packet is being sent to.
	 *
	 * @param to the ID of the user the packet is being sent to.
	 */
	public final void setTo(String to) {
		this.to = to;
	}

	/**
	 * Returns the ID of the user that sent the packet, or <tt>null</tt> if the
	 * value has not been set.
	 *
	 * @return the ID of the user that sent the packet.
	 */
	public final String getFrom() {
		return from;
	}

	/**
	 * Sets the ID of the user that sent the packet.
	 *
	 * @param from the ID of the user that sent the packet.
	 */
	public final void setFrom(String from) {
		this.from = from;
	}

	/**
	 * Returns the error associated with this packet, or <tt>null</tt> if there
	 * are no errors.
	 *
	 * @return the error sub-packet.
	 */
	public final ErrorInfo getError() {
		return error;
	}

	/**
	 * Sets the error sub-packet to associate with this packet.
	 *
	 * @param error the error sub-packet.
	 */
	public final void setError(ErrorInfo error) {
		this.error = error;
	}

	public final String getLanguage() {
		return language;
	}

	public abstract String getElementName();

	/**
	 * Unmodifiable copy of child's items.
	 */
	private synchronized Collection getItemList() {
		// The copy is taken under the packet lock, so callers iterate a snapshot that later
		// addItem calls do not alter.
		return items == null ? Collections.emptyList() : Collections
				.unmodifiableList(new ArrayList(items));
	}

	/**
	 * Returns the first child item matching the given name and namespace. A
	 * <tt>null</tt> name matches any name, a <tt>null</tt> namespace matches
	 * nothing.
	 *
	 * @param name the name of the child element.
	 * @param namespace the namespace of the child element.
	 * @return the child element, <tt>null</tt> if none matches.
	 */
	public final PacketItem findItem(String name, String namespace) {
		// A null namespace never matches anything, even when name is null.
		if (namespace == null) {
			return null;
		}
		// This iterates the copy-on-write list's snapshot, so a concurrent addItem cannot break
		// the loop.
		for (Iterator i = items.iterator(); i.hasNext();) {
			PacketItem item = (PacketItem) i.next();
			if ((name == null || name.equals(item.getElementName()))
					&& namespace.equals(item.getNamespace())) {
				return item;
			}
		}
		return null;
	}

	public final void addItem(PacketItem item) {
		items.add(item);
	}

	private synchronized Object getProperty(String name) {
		return properties == null ? null : properties.get(name);
	}

	private synchronized Collection getPropertyNames() {
		// Property names are returned as a snapshot, so toXml iterates a fixed set.
		return properties == null ? Collections.emptySet() : Collections
				.unmodifiableSet(new HashSet(properties.keySet()));
	}

	/**
	 * Returns the XML of the child items and properties of this packet.
	 */
	protected final synchronized String toXml() {
		StringBuilder buf = new StringBuilder();

		// Add the items specific to the Packet subclasses.
		for (PacketItem item : (Collection<PacketItem>) getItemList()) {
			buf.append(item.toXml());
		}

		// Add in the properties.
		if (properties != null && !properties.isEmpty()) {
			// An empty map produces no properties element at all.
			buf.append("<properties xmlns=\"http://www.jivesoftware.com/xmlns/xmpp/properties\">");
			for (String name : (Collection<String>) getPropertyNames()) {
				Object value = getProperty(name);
				buf.append("<property>");
				buf.append("<name>").append(HexUtil.escape(name)).append("</name>");
				buf.append("<value type=\"");
				// The type attribute follows the value's runtime class. Anything that is not one
				// of these five boxed types or a String is Java-serialized.
				if (value instanceof Integer) {
					buf.append("integer\">").append(value).append("</value>");
				} else if (value instanceof Long) {
					buf.append("long\">").append(value).append("</value>");
				} else if (value instanceof Float) {
					buf.append("float\">").append(value).append("</value>");
				} else if (value instanceof Double) {
					buf.append("double\">").append(value).append("</value>");
				} else if (value instanceof Boolean) {
					buf.append("boolean\">").append(value).append("</value>");
				} else if (value instanceof String) {
					buf.append("string\">");
					buf.append(HexUtil.escape((String) value));
					buf.append("</value>");
				} else {
					// Otherwise, it's a generic Java Object that we must
					// serialize.
					ByteArrayOutputStream byteArray = null;
					ObjectOutputStream out = null;
					try {
						byteArray = new ByteArrayOutputStream();
						out = new ObjectOutputStream(byteArray);
						out.writeObject(value);
						buf.append("java-object\">");
						// The serialized bytes are hex-encoded so the object fits in text content.
						buf.append(HexUtil.toHexString(byteArray.toByteArray())).append("</value>");
					} catch (Exception ex) {
						ex.printStackTrace();
						// Nothing was serialized: an empty value keeps the XML well formed.
						buf.append("java-object\"></value>");
					} finally {
						try {
							if (out != null) {
								out.close();
							}
						} catch (Exception ex) {
							// Ignore.
						}
						try {
							if (byteArray != null) {
								byteArray.close();
							}
						} catch (Exception ex) {
							// Ignore.
						}
					}
				}
				buf.append("</property>");
			}
			buf.append("</properties>");
		}
		return buf.toString();
	}

	/**
	 * This is synchronized on the class, so two packets never draw the same counter value. IDs run
	 * prefix + 0, prefix + 1, and so on.
	 */
	private static synchronized String nextId() {
		return (idPrefix + Long.toString(idCounter++));
	}

	protected static String orDefaultLanguage(String s) {
		// Both null and the empty string fall back to the default language.
		return s != null && !"".equals(s) ? s : defaultLanguage;
	}

	/**
	 * Compares this packet with another by comparing error, recipient,
	 * sender, items, id, properties and language.
	 *
	 * @param object the packet to compare with this one.
	 */
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (object == null || getClass() != object.getClass()) {
			return false;
		}

		final Packet other = (Packet) object;
		// The id field is compared as stored. A packet whose ID has not yet been generated (null)
		// is not equal to one whose ID has.
		return (error != null ? error.equals(other.error) : other.error == null)
				&& (to != null ? to.equals(other.to) : other.to == null)
				&& items.equals(other.items)
				&& (id != null ? id.equals(other.id) : other.id == null)
				&& (properties != null ? properties.equals(other.properties) : other.properties == null)
				&& (from != null ? from.equals(other.from) : other.from == null)
				&& (language != null ? language.equals(other.language) : other.language == null);
	}

	public int hashCode() {
		int result;
		// Hashes the same fields that equals compares, so equal packets hash alike.
		result = (language != null ? language.hashCode() : 0);
		result = 31 * result + (id != null ? id.hashCode() : 0);
		result = 31 * result + (to != null ? to.hashCode() : 0);
		result = 31 * result + (from != null ? from.hashCode() : 0);
		result = 31 * result + items.hashCode();
		result = 31 * result + properties.hashCode();
		result = 31 * result + (error != null ? error.hashCode() : 0);
		return result;
	}
}
