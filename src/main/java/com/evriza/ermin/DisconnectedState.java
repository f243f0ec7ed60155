package com.evriza.ermin;

final class DisconnectedState extends ErminChannel.BaseState {
	DisconnectedState(ErminChannel channel) {
		channel.super();
		this.channel = channel;
	}

	public final String toString() {
		return "Disconnected";
	}

	private ErminChannel channel;

	/**
	 * Reports the package as disabled and moves to the channel's disconnected state.
	 */
	public final ChannelState onDisabled() {
		channel.platform.onDisabled(channel.packageName,
				channel.appKey);
		return channel.disconnectedState;
	}
}
