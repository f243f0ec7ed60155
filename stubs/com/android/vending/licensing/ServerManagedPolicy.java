/*
 * Stand-in for the store's licence-check client (old com.android.vending.licensing API), which no
 * package repository serves: only the members the app calls. The licence server cannot be had
 * here, so LicenseChecker always refuses.
 */
package com.android.vending.licensing;

import android.content.Context;

/** Would decide from the licence server's answers, kept through the obfuscator. */
public class ServerManagedPolicy {
	final Context context;
	final AESObfuscator obfuscator;

	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
		this.context = context;
		this.obfuscator = obfuscator;
	}
}
