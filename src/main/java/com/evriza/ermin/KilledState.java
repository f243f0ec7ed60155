package com.evriza.ermin;

/**
 * Only toString is overridden; every event uses the inherited handler.
 */
final class KilledState extends NoOpVisitor {
	KilledState(ErminChannel connection) {
	}

	public final String toString() {
		return "Killed";
	}
}
