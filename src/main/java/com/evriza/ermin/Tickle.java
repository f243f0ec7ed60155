package com.evriza.ermin;

/**
 * Item telling that messages wait on the server.
 */
final class Tickle implements MessageFields {
    public final String getId() {
        return "tickle";
    }

    public final String getPayload() {
        return "urn:evriza:ermin:push:0";
    }

    public final String getSignature() {
        return "<tickle xmlns='urn:evriza:ermin:push:0'/>";
    }
}
