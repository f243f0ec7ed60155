package com.evriza.ermin;

/**
 * Extends ConnectionState directly, so every event returns this same state and nothing leaves it.
 */
final class KilledXmppState extends ConnectionState {
    KilledXmppState(ConnectionManager connection) {
    }

    public final String toString() {
        return "Killed";
    }
}
