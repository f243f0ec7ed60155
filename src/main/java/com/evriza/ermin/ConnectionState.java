/*
 * Base of the ConnectionManager's states: each event returns the state that replaces the current
 * one, and every default here keeps the current state.
 */
package com.evriza.ermin;

class ConnectionState {
	public ConnectionState onClose() {
		return this;
	}

	public ConnectionState onNetworkAvailable() {
		return this;
	}

	public ConnectionState onNetworkLost() {
		return this;
	}

	public ConnectionState onError(Exception error) {
		return this;
	}

	public ConnectionState onConnectionLost() {
		return this;
	}

	public ConnectionState onConnected() {
		return this;
	}

	public ConnectionState onTimeout() {
		return this;
	}

	/**
	 * PingTask fires this after the ping delay passes with no packet read.
	 */
	public ConnectionState onIdle() {
		return this;
	}
}
