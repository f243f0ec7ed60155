package com.evriza.ermin;

/**
 * Gets the packets a connection reads, on the main thread.
 */
interface PacketListener {
    void onPacket(Packet packet);
}
