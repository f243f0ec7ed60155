package com.evriza.ermin;

final class PingTask extends BaseTask {
    private ConnectionManager connection;

    PingTask(ConnectionManager connection) {
        this.connection = connection;
    }

    public final void run() {
        // The state becomes whatever the current state's idle event returns; states that do
        // not override it return themselves.
        connection.state = connection.state.onIdle();
    }
}
