package com.evriza.ermin;

final class DisconnectedXmppState extends ConnectionManager.State {
    DisconnectedXmppState(ConnectionManager connection) {
        connection.super();
        this.connection = connection;
    }

    public final String toString() {
        return "Disconnected";
    }

    private ConnectionManager connection;

    public final ConnectionState onNetworkAvailable() {
        // The network is back: connecting starts again. Other events but close keep this state.
        return ConnectionManager.startConnecting(connection);
    }
}
