package com.evriza.ermin;

final class DisconnectedXmppState extends ApiReporter.State {
    DisconnectedXmppState(ApiReporter connection) {
        connection.super();
        this.connection = connection;
    }

    public final String toString() {
        return "Disconnected";
    }

    private ApiReporter connection;

    public final StateTransition toRetry() {
        // A retry hands over to the state chosen by getRetryState; other events but close stay here.
        return ApiReporter.getRetryState(connection);
    }
}
