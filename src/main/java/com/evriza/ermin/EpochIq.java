package com.evriza.ermin;

/**
 * Request for the server's time, and its answer.
 */
final class EpochIq extends IqPacket {
    public final String getChildXml() {
        return "<epoch xmlns='urn:evriza:ermin:0'/>";
    }
}
