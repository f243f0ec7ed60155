/*
 * Stand-in for the store's licence-check client (old com.android.vending.licensing API), which no
 * package repository serves: only the members the app calls. The licence server cannot be had
 * here, so LicenseChecker always refuses.
 */
package com.android.vending.licensing;

/** Would obfuscate the stored licence response with the salt, package and device id. */
public class AESObfuscator {
	final byte[] salt;
	final String packageName;
	final String deviceId;

	public AESObfuscator(byte[] salt, String packageName, String deviceId) {
		this.salt = salt;
		this.packageName = packageName;
		this.deviceId = deviceId;
	}
}
