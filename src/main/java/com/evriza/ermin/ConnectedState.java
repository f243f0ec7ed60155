package com.evriza.ermin;

final class ConnectedState extends ErminChannel.BaseState {
	ConnectedState(ErminChannel connection) {
		connection.super();
		this.connection = connection;
	}

	public final String toString() {
		return "Connected";
	}

	private ErminChannel connection;

	public final NoOpVisitor visitNamespace() {
		return connection.disabledState;
	}

	/**
	 * appId is stored before notifying, so listeners and onEnabled see the new value.
	 */
	public final NoOpVisitor visitName(String appId) {
		connection.appId = appId;
		ErminChannel.notifyConnected(connection);
		connection.platform.onEnabled(connection.packageName,
				connection.appId);
		return connection.enabledState;
	}
}
