package com.evriza.ermin;

/**
 * Only toString is overridden; every event uses the ApiReporter.State handlers.
 */
final class InvalidXmppState extends ApiReporter.State {
    InvalidXmppState(ApiReporter connection) {
        connection.super();
    }

    public final String toString() {
        return "Invalid";
    }
}
