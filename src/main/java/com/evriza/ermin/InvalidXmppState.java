package com.evriza.ermin;

/**
 * Only toString is overridden; every event uses the ConnectionManager.State handlers.
 */
final class InvalidXmppState extends ConnectionManager.State {
    InvalidXmppState(ConnectionManager connection) {
        connection.super();
    }

    public final String toString() {
        return "Invalid";
    }
}
