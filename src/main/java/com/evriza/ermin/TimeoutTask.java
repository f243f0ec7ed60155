package com.evriza.ermin;

final class TimeoutTask extends BaseTask {
    private ConnectionManager connection;

    TimeoutTask(ConnectionManager connection) {
        this.connection = connection;
    }

    public final void run() {
        // The state becomes whatever the current state's timeout event returns; states that
        // do not override it return themselves.
        connection.state = connection.state.onTimeout();
    }
}
