package com.evriza.ermin;

/**
 * Item telling that messages wait on the server.
 */
final class Tickle implements PacketItem {
    public final String getElementName() {
        return "tickle";
    }

    public final String getNamespace() {
        return "urn:evriza:ermin:push:0";
    }

    public final String toXml() {
        return "<tickle xmlns='urn:evriza:ermin:push:0'/>";
    }
}
