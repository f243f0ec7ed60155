package com.evriza.ermin;

/**
 * Creates packet pools and feeds them the packets it reads, until they are released.
 */
interface PacketFactory {
    /** Stops feeding the pool; called when the pool is closed. */
    void release(PacketPool pool);
}
