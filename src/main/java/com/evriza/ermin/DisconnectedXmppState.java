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

    public final ConnectionState onNetworkAvailable() {
        // The network is back: connecting starts again. Other events but close keep this state.
        return ApiReporter.startConnecting(connection);
    }
}
