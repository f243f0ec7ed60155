package com.evriza.ermin;

/**
 * Ping request (XEP-0199), and its answer.
 */
final class PingIq extends IqPacket {
    public final String getChildXml() {
        return "<ping xmlns='urn:xmpp:ping'/>";
    }
}
