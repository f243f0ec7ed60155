/*
 * Channel state that keeps no channel reference and overrides only toString.
 */
package com.evriza.ermin;

final class KilledState extends ChannelState {
	KilledState(ErminChannel channel) {
	}

	public final String toString() {
		return "Killed";
	}
}
