/*
 * Channel state after invalidation. Each further invalidation deactivates the channel and releases
 * its binding, staying in this state.
 */
package com.evriza.ermin;

final class InvalidState extends ChannelState {
	private ErminChannel channel;

	InvalidState(ErminChannel channel) {
		this.channel = channel;
	}

	public final String toString() {
		return "Invalid";
	}

	/**
	 * A connection moves the channel to its idle state.
	 */
	public final ChannelState onConnected() {
		return channel.idleState;
	}

	public final ChannelState onInvalidated() {
		ErminChannel.setActive(channel, false);
		channel.binding.release();
		return this;
	}
}
