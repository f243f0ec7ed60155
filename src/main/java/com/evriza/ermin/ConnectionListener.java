package com.evriza.ermin;

/**
 * Notifies of connection status changes.
 */
public interface ConnectionListener {

    /**
     * Called when this connection goes online.
     * @param connection connection that goes online
     */
    void onConnected(AppSessionBinder connection);

    /**
     * Called when this connection goes offline.
     * @param connection connection that goes offline
     */
    void onDisconnected(AppSessionBinder connection);
}
