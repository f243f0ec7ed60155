package com.evriza.ermin;

final class ReconnectTask extends BaseTask {
    private ApiReporter connection;

    ReconnectTask(ApiReporter connection) {
        this.connection = connection;
    }

    public final void run() {
        // The state becomes whatever the current state's idle transition returns; states that do
        // not override it return themselves.
        connection.state = connection.state.toIdle();
    }
}
