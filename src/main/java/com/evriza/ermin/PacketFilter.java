package com.evriza.ermin;

/**
 * Specifies the set of packets accepted by a particular listener.
 */
public interface PacketFilter {
	
	/**
	 * Tests whether or not the specified packet should pass the filter.
	 *
	 * @param packet the packet to test.
	 * @return true if and only if <tt>packet</tt> passes the filter.
	 */
	boolean accept(Packet packet);

}
