package com.evriza.ermin;

import java.util.ArrayList;
import java.util.List;

/**
 * Error of a packet: its condition and the items that come with it.
 */
public final class ErrorInfo {
    private final String code;
    private final List items = new ArrayList();

    ErrorInfo(String code) {
        this.code = code;
    }

    /** The condition, e.g. "not-allowed". */
    public final String getCode() {
        return code;
    }

    final void addItem(PacketItem item) {
        items.add(item);
    }

    /** The first item with this element name and namespace, as Packet.findItem. */
    public final PacketItem findItem(String name, String namespace) {
        for (Object o : items) {
            PacketItem item = (PacketItem) o;
            if (item.getElementName().equals(name) && item.getNamespace().equals(namespace))
                return item;
        }
        return null;
    }

    public boolean equals(Object object) {
        if (!(object instanceof ErrorInfo))
            return false;
        ErrorInfo other = (ErrorInfo) object;
        return String.valueOf(code).equals(String.valueOf(other.code)) && items.equals(other.items);
    }

    public int hashCode() {
        return 31 * String.valueOf(code).hashCode() + items.hashCode();
    }
}
