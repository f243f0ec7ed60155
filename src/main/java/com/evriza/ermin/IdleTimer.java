package com.evriza.ermin;

/**
 * Fires one second after the last activity ended, unless one started again: the user has left
 * the app.
 */
final class IdleTimer extends BaseTask {
    private final AppSessionBinder binder;

    IdleTimer(AppSessionBinder binder) {
        this.binder = binder;
    }

    public final void run() {
        binder.lastSeenTime = System.currentTimeMillis();
        binder.logger.debug("Session is idle");
    }
}
