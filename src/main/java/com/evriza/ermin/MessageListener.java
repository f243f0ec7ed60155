package com.evriza.ermin;

/**
 * Gets the packets a connection reads, on the main thread.
 */
interface MessageListener {
    void onMessage(Packet packet);
}
