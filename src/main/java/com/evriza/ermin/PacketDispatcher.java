/*
 * Routes incoming packets on the main handler's thread, after refreshing the connection and
 * checking channels for each packet. Packets from the server JID are control traffic: bind replies
 * enable or unbind a channel, an epoch result marks every channel connected, and other results or
 * errors acknowledge sent messages or unbind channels. Packets from any other sender are data: a
 * tickle item goes to onTickle, and each message of a result batch is broadcast.
 */
package com.evriza.ermin;

import java.util.Iterator;
import java.util.List;

final class PacketDispatcher implements PacketListener {
	PacketDispatcher(ConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}

	final ConnectionManager connectionManager;

	public final void onPacket(final Packet packet) {
		// Handling runs later on mainHandler's thread, not on the calling thread.
		ConnectionManager.mainHandler.post(new Runnable() {
			public final void run() {
				connectionManager.refresh();
				connectionManager.checkChannels();

				// equals is called on serverJid, so a packet with a null sender takes the data
				// branch.
				if (connectionManager.serverJid.equals(packet.getFrom())) {
					if (packet instanceof IqResponse) {
						IqResponse iq = (IqResponse) packet;
						String id = iq.getId();
						// The channel is looked up by packet ID. On RESULT it is registered under
						// the application id in channelsById, where later acknowledgements find it.
						ErminChannel channel = (ErminChannel) connectionManager.channels
								.get(id);
						if (channel != null) {
							// An ERROR reply unbinds the channel and adds nothing to channelsById.
							if (iq.getType() == IqPacket.Type.ERROR)
								connectionManager.unbindChannel(channel);
							else if (iq.getType() == IqPacket.Type.RESULT) {
								channel.onEnabled(iq.getAppId());
								connectionManager.channelsById.put(
										iq.getAppId(), channel);
							}
						}
					} else if (packet instanceof IqPacket) {
						IqPacket iq = (IqPacket) packet;
						if (iq.getType() == IqPacket.Type.RESULT
								|| iq.getType() == IqPacket.Type.ERROR) {
							if (iq.getId().equals("epoch")) {
								if (iq.getType() == IqPacket.Type.RESULT)
									// Notify all channels
									for (Iterator i = connectionManager.channelList
											.iterator(); i.hasNext();) {
										ErminChannel channel = (ErminChannel) i
												.next();
										channel.onConnected();
									}
							} else if (iq.getId().equals("ping")) {
								// Ignore ping replies
							} else {
								// Acknowledgement
								try {
									// Acknowledgement ids have the form key:index, e.g. "abc:7"
									// gives key "abc" and index 7; a missing or non-numeric index
									// throws, and the catch below ignores the packet.
									String[] ids = packet.getId().split(":");
									String appKey = ids[0];
									int index = Integer.parseInt(ids[1]);
									if (iq.getType() == IqPacket.Type.RESULT) {
										ErminChannel channel = (ErminChannel) connectionManager.channelsById
												.get(appKey);
										// If no channel is stored under the key, this throws and
										// the catch below ignores the packet.
										channel.onMessageSent(index);
									} else {
										// If the error packet carries no error, this throws and
										// the packet is ignored.
										PacketItem disabled = packet
												.getError().findItem(
														"disabled", "urn:evriza:ermin:0");
										// A disabled item unbinds only the channel named by its
										// text. Without one, every bound channel is unbound and
										// the map is cleared.
										if (disabled != null) {
											String id = ((XmlElement) disabled)
													.getText();
											ErminChannel channel = (ErminChannel) connectionManager.channelsById
													.remove(id);
											if (channel != null)
												connectionManager
														.unbindChannel(channel);
										} else {
											for (Iterator i = connectionManager.channelsById
													.values().iterator(); i
													.hasNext();) {
												ErminChannel channel = (ErminChannel) i
														.next();
												connectionManager
														.unbindChannel(channel);
											}
											connectionManager.channelsById
													.clear();
										}
									}
								} catch (RuntimeException e) {
									// An unknown IQ result is ignored.
								}
							}
						}
					}
				} else {
					// Data message
					if (packet instanceof Iq) {
						Tickle field = (Tickle) packet
								.findItem("tickle", "urn:evriza:ermin:push:0");
						if (field != null) {
							connectionManager.onTickle(
									field.getElementName(),
									field.getNamespace());
						}
					} else if (packet instanceof MessageBatch) {
						MessageBatch batch = (MessageBatch) packet;
						// The packet id is passed as the package name, so only receivers in the
						// package named by that id get the messages.
						String id = packet.getId();
						if (batch.getType() == IqPacket.Type.RESULT) {
							List messages = batch.getMessages();
							for (Iterator i = messages.iterator(); i.hasNext();) {
								PushMessage message = (PushMessage) i.next();
								connectionManager.broadcaster.broadcast(id, message);
							}
						}
					}
                }
			}
		});
	}
}
