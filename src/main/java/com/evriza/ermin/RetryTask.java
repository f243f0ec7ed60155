package com.evriza.ermin;

final class RetryTask extends BaseTask {
    private ApiReporter connection;

    RetryTask(ApiReporter connection) {
        this.connection = connection;
    }

    public final void run() {
        // The state becomes whatever the current state's waiting transition returns; states that
        // do not override it return themselves.
        connection.state = connection.state.toWaiting();
    }
}
