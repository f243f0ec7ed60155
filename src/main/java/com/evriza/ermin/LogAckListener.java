package com.evriza.ermin;

/** Hands the backend's answer to a log to the channel that sent it. */
final class LogAckListener implements PacketListener {
    final ConnectionManager connection;

    LogAckListener(ConnectionManager connection) {
        this.connection = connection;
    }

    public final void onPacket(final Packet packet) {
        ConnectionManager.mainHandler.post(new Runnable() {
            public final void run() {
                // Iq IDs are read as appKey:index. For example, "k:3" acknowledges log 3 of the
                // channel bound under "k".
                if (packet instanceof Iq) {
                    // Acknowledgement
                    String[] ids = packet.getId().split(":");
                    ErminChannel channel = (ErminChannel) connection.channelsById
                            .get(ids[0]);
                    // The channel may have been unbound since the log was written.
                    if (channel != null)
                        channel.onLogAcknowledged(Integer.parseInt(ids[1]));
                }
            }
        });
    }
}
