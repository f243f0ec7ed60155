/*
 * Channel state reached once a connection exists: a refusal sends the channel to its disabled
 * state, and an enable event sends it to its enabled state.
 */
package com.evriza.ermin;

final class ConnectedState extends ErminChannel.BaseState {
	ConnectedState(ErminChannel channel) {
		channel.super();
		this.channel = channel;
	}

	public final String toString() {
		return "Connected";
	}

	private ErminChannel channel;

	public final ChannelState onRefused() {
		return channel.disabledState;
	}

	public final ChannelState onEnabled(String appId) {
		// Stored first because the platform call below reads the id back from channel.appId.
		channel.appId = appId;
		ErminChannel.notifyConnected(channel);
		channel.platform.onEnabled(channel.packageName,
				channel.appId);
		return channel.enabledState;
	}
}
