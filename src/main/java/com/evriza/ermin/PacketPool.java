package com.evriza.ermin;

import java.util.LinkedList;

/**
 * Allows to synchronously retrieve packets.
 * 
 * @see PacketFactory
 */
public final class PacketPool {
	private LinkedList packets;
	private PacketFactory factory;
	private PacketFilter filter;
	private boolean closed = false;

	protected PacketPool(PacketFactory factory, PacketFilter filter) {
		this.factory = factory;
		this.filter = filter;
		packets = new LinkedList();
	}

	/**
	 * Closes this pool. This pool will not receive packets anymore. If this
	 * method is called twice, following calls will have no effect.
	 */
	public final void close() {
		if (!closed) {
			closed = true;
			factory.release(this);
		}
	}

	/**
	 * Retrieves and removes the next packet in queue.
	 * 
	 * @param timeout if not 0, how much time to wait for a packet to be
	 *            available, in milliseconds
	 * @return the next packet in queue, <tt>null</tt> if none arrived in time
	 */
	public final synchronized Packet poll(long timeout) {
		// A timeout of 0 or less returns at once when the queue is empty.
		if (packets.isEmpty()) {
			long lastTimestamp, thisTimestamp;
			lastTimestamp = System.currentTimeMillis();
			try {
				// Emptiness is re-checked after every wake-up, and the elapsed time is subtracted.
				// For example, with a 500 ms timeout, waking after 200 ms with nothing queued
				// leaves 300 ms to wait.
				for (; packets.isEmpty() && (timeout > 0); ) {
					wait(timeout);
					thisTimestamp = System.currentTimeMillis();
					timeout -= thisTimestamp - lastTimestamp;
					lastTimestamp = thisTimestamp;
				}
			} catch (InterruptedException e) {
			}
			// An interrupt ends the wait early and falls through to this final check.
			return packets.isEmpty() ? null : (Packet) packets.removeLast();
		} else
			return (Packet) packets.removeLast();
	}

	/**
	 * Offers a packet to this pool. Packets rejected by the filter are dropped.
	 */
	protected final synchronized void offer(Packet packet) {
		if (packet == null)
			return;
		if (filter != null)
			if (!filter.accept(packet))
				return;

		// Check capacity
		if (packets.size() == 65536)
			packets.removeLast();

		// New packets go at the head and poll removes from the tail, so the oldest packet is
		// returned first. At 65536 entries, the oldest has just been dropped.
		packets.addFirst(packet);
		// Every waiting poller is woken, and each one re-checks the queue.
		notifyAll();
	}
}
