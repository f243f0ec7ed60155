package com.evriza.ermin;

/**
 * At least one intent of the app is bound.
 */
final class BoundState extends InitialState {

    BoundState(AppSessionBinder binder) {
        super(binder);
    }

    @Override
    SessionState onIntentRegistered() {
        return this;
    }

    /**
     * When the last intent goes, a persistent app's binder stays open; any other closes once its
     * session is over.
     */
    @Override
    SessionState onIntentUnregistered() {
        if (!binder.boundIntents.isEmpty())
            return this;
        if (binder.persistent)
            return binder.initialState;
        return binder.unboundState.onIntentUnregistered();
    }
}
