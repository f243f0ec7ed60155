package com.evriza.ermin;

final class InvalidState extends NoOpVisitor {
	private ErminChannel connection;

	InvalidState(ErminChannel connection) {
		this.connection = connection;
	}

	public final String toString() {
		return "Invalid";
	}

	/**
	 * A root event moves the channel to its idle state.
	 */
	public final NoOpVisitor visitRoot() {
		return connection.idleState;
	}

	/**
	 * Marks the channel inactive and releases its binding, but stays Invalid.
	 */
	public final NoOpVisitor visitStart() {
		ErminChannel.setActive(connection, false);
		connection.binding.release();
		return this;
	}
}
