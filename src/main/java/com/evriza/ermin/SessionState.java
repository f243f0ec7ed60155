package com.evriza.ermin;

/**
 * State of an AppSessionBinder. Each callback returns the binder's next state; this base class
 * leaves the state unchanged on every callback, which is all a detached binder does.
 */
class SessionState {

    SessionState onIntentRegistered() {
        return this;
    }

    SessionState onIntentUnregistered() {
        return this;
    }

    SessionState onBinderKilled() {
        return this;
    }

    SessionState onChannelUnboundAndFlushed() {
        return this;
    }
}
