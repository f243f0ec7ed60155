package com.evriza.ermin;

/**
 * A channel state. Each event returns the next state; here every event keeps this one.
 */
class ChannelState {
    /** The connection is ready. */
    ChannelState onConnected() {
        return this;
    }

    /** The backend is gone for good. */
    ChannelState onInvalidated() {
        return this;
    }

    /** The backend refused the channel. */
    ChannelState onRefused() {
        return this;
    }

    /** The channel is bound to the application id. */
    ChannelState onEnabled(String appId) {
        return this;
    }

    /** The connection is gone. */
    ChannelState onDisabled() {
        return this;
    }
}
