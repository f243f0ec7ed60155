/*
 * Connection state for a live XMPP session. Close, network loss, connection loss and timeout each
 * tear the session down and choose the next state. Close defers to the base handler. Network loss
 * waits in the disconnected state. Connection loss and timeout reconnect at once through
 * startConnecting. Every one of these paths except close disables each channel in channelList. An
 * idle event only sends a ping and keeps this state.
 */
package com.evriza.ermin;

import java.util.Iterator;

final class ConnectedXmppState extends ConnectionManager.State {
    private ConnectionManager connection;

    ConnectedXmppState(ConnectionManager connection) {
        connection.super();
        this.connection = connection;
    }

    public final String toString() {
        return "Connected";
    }

    /**
     * Closes the connection, starts a close task and leaves for the Invalid state.
     */
    public final ConnectionState onClose() {
        // Close opened connection
        ConnectionManager.stopConnection(connection);

        connection.new CloseTask().execute(connection.xmpp);
        connection.logger.info("Closed");
        // The base class handler supplies the next state.
        return super.onClose();
    }

    public final ConnectionState onNetworkLost() {
        // Close opened connection
        ConnectionManager.stopConnection(connection);

        // Notify channels
        for (Iterator i = connection.channelList.iterator(); i.hasNext();) {
            ErminChannel channel = (ErminChannel) i.next();
            channel.onDisabled();
        }

        connection.new CloseTask().execute(connection.xmpp);
        connection.logger.info("Disconnected (no network)");
        return connection.disconnectedState;
    }

    public final ConnectionState onConnectionLost() {
        // Close opened connection
        ConnectionManager.stopConnection(connection);

        // Notify channels
        connection.logger.warn("Lost");
        for (Iterator i = connection.channelList.iterator(); i.hasNext();) {
            ErminChannel channel = (ErminChannel) i.next();
            channel.onDisabled();
        }
        // Unlike onNetworkLost and onTimeout, no close task is started before reconnecting.
        return ConnectionManager.startConnecting(connection);
    }

    public final ConnectionState onTimeout() {
        // The pending task is cancelled before a new close task starts.
        connection.cancelTask();

        connection.new CloseTask().execute(connection.xmpp);

        // Notify channels
        for (Iterator i = connection.channelList.iterator(); i.hasNext();) {
            ErminChannel channel = (ErminChannel) i.next();
            channel.onDisabled();
        }
        return ConnectionManager.startConnecting(connection);
    }

    public final ConnectionState onIdle() {
        // Ping (ignoring result)
        PingIq iq = new PingIq();
        iq.setTo(connection.serverJid);
        iq.setId("ping");
        // PacketDispatcher drops the reply whose id is "ping", so nothing here waits for it.
        connection.sendMessage(iq);

        return this;
    }
}
