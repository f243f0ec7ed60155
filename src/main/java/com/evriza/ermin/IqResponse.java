package com.evriza.ermin;

/**
 * Answer to a channel binding; it carries the application id the channel is bound to.
 */
final class IqResponse extends IqPacket {
    private final String appId;

    IqResponse(String appId) {
        this.appId = appId;
    }

    final String getAppId() {
        return appId;
    }
}
