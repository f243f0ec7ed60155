package com.evriza.ermin;

/**
 * Binder open but not bound by its app: just created, or kept for a persistent app. The first
 * registered intent binds it.
 */
class InitialState extends SessionState {
    final AppSessionBinder binder;

    InitialState(AppSessionBinder binder) {
        this.binder = binder;
    }

    @Override
    SessionState onIntentRegistered() {
        return binder.boundState;
    }

    /**
     * The service is going away: ends the open session and jobs, then closes and unbinds the
     * channel.
     */
    @Override
    SessionState onBinderKilled() {
        binder.flush();
        return binder.beginClose().onBinderKilled();
    }
}
