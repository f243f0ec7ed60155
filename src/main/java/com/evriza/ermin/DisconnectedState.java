package com.evriza.ermin;

final class DisconnectedState extends ErminChannel.BaseState {
	DisconnectedState(ErminChannel connection) {
		connection.super();
		this.connection = connection;
	}

	public final String toString() {
		return "Disconnected";
	}

	private ErminChannel connection;

	/**
	 * Reports the package as disabled and remains in the disconnected state.
	 */
	public final NoOpVisitor visitDone() {
		connection.platform.onDisabled(connection.packageName,
				connection.appKey);
		return connection.disconnectedState;
	}
}
