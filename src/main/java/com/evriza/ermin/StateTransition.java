package com.evriza.ermin;

/**
 * Base for connection states. Every event leaves the state unchanged unless a subclass overrides
 * it.
 */
class StateTransition {
	public StateTransition toStart() {
		return this;
	}

	public StateTransition toRetry() {
		return this;
	}

	public StateTransition toConnected() {
		return this;
	}

	public StateTransition toError(Exception error) {
		return this;
	}

	public StateTransition toDisconnected() {
		return this;
	}

	public StateTransition toStop() {
		return this;
	}

	public StateTransition toWaiting() {
		return this;
	}

	public StateTransition toIdle() {
		return this;
	}
}
