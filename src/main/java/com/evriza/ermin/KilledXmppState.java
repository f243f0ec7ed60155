package com.evriza.ermin;

/**
 * Extends StateTransition directly, so every event returns this same state and nothing leaves it.
 */
final class KilledXmppState extends StateTransition {
    KilledXmppState(ApiReporter connection) {
    }

    public final String toString() {
        return "Killed";
    }
}
