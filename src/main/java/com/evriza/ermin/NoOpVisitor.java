package com.evriza.ermin;

/**
 * A channel state. Each event returns the next state; here every event keeps this one.
 */
class NoOpVisitor {
    NoOpVisitor visitRoot() {
        return this;
    }

    NoOpVisitor visitStart() {
        return this;
    }

    NoOpVisitor visitNamespace() {
        return this;
    }

    NoOpVisitor visitName(String appId) {
        return this;
    }

    NoOpVisitor visitDone() {
        return this;
    }
}
