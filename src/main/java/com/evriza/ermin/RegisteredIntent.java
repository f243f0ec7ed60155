package com.evriza.ermin;

import android.content.Intent;

/**
 * An intent bound to a binder. Intent has no value equality, so two wrappers are equal when their
 * intents match by filterEquals (action, data, type, component, categories), as Android matches
 * bindings.
 */
final class RegisteredIntent {
    private final Intent intent;

    RegisteredIntent(Intent intent) {
        this.intent = intent;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RegisteredIntent && intent.filterEquals(((RegisteredIntent) o).intent);
    }

    @Override
    public int hashCode() {
        return intent.filterHashCode();
    }
}
