package com.evriza.ermin;

/**
 * The app unbound while its session was still open: the binder waits for the session to end
 * (EndSessionTimer), unless the app binds again first.
 */
final class UnboundState extends InitialState {

    UnboundState(AppSessionBinder binder) {
        super(binder);
    }

    /** Closes the binder once no session is left. */
    @Override
    SessionState onIntentUnregistered() {
        return binder.sessionId == null ? binder.beginClose() : this;
    }
}
