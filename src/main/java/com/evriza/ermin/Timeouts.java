package com.evriza.ermin;

import java.util.Vector;

/**
 * (a)synchronous operations timeouts management.
 */
public final class Timeouts {
	private static int shortTimeout = 5000; // ms
	
	private static int longTimeout = 30000; // ms
	
	private static Vector<Integer> longTimeoutRequests = new Vector<Integer>();
	
	private Timeouts() {
	}
	
	/**
	 * @return the short timeout, reset to its default when not positive
	 */
	public static int getShortTimeout() {
		if(shortTimeout <= 0) {
			shortTimeout = 5000;
		}
		return shortTimeout;
	}

	/**
	 * @return the long timeout
	 */
	public static int getLongTimeout() {
		return longTimeout;
	}
	
	public static void disableLongTimeout(int requestId) {
		longTimeoutRequests.add(requestId);
	}
}
