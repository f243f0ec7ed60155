package com.evriza.ermin;

/**
 * Answer to a channel binding; its payload is the application id the channel is bound to.
 */
final class IqResponse extends IqPacket {
    private final String payload;

    IqResponse(String payload) {
        this.payload = payload;
    }

    final String getPayload() {
        return payload;
    }
}
