package com.evriza.ermin;

/**
 * Notifies the owner of a channel of what happens to it on the connection.
 */
interface ChannelListener {

    /** Called once the channel is unbound and every event it held has been sent. */
    void onChannelUnboundAndFlushed();

    /** Called when the backend no longer accepts the channel. */
    void onChannelInvalid();
}
