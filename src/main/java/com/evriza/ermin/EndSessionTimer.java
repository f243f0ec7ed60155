package com.evriza.ermin;

/**
 * Fires the session timeout after the last activity ended, unless one started again: ends the
 * session, and lets a binder its app no longer binds close.
 */
final class EndSessionTimer extends BaseTask {
    private final AppSessionBinder binder;

    EndSessionTimer(AppSessionBinder binder) {
        this.binder = binder;
    }

    public final void run() {
        binder.endSession();
        if (binder.state == binder.unboundState)
            binder.state = binder.unboundState.onIntentUnregistered();
    }
}
