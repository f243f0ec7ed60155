package com.evriza.ermin;

/**
 * Binder closed: its owner counts it as closed. Binding again reopens it on the same channel;
 * when the service goes away the channel is unbound, and once it has sent its events the binder
 * detaches.
 */
final class ClosedState extends SessionState {
    private final AppSessionBinder binder;

    ClosedState(AppSessionBinder binder) {
        this.binder = binder;
    }

    @Override
    SessionState onIntentRegistered() {
        binder.owner.onBinderReopened(binder);
        return binder.boundState;
    }

    @Override
    SessionState onBinderKilled() {
        binder.transport.unbind();
        return this;
    }

    @Override
    SessionState onChannelUnboundAndFlushed() {
        return binder.detach();
    }
}
