package com.evriza.ermin;

/**
 * A child element of a packet: its name, its namespace and its XML.
 */
public interface PacketItem {

    String getElementName();

    String getNamespace();

    String toXml();

}
