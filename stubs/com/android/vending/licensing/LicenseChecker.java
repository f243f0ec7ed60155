/*
 * Stand-in for the store's licence-check client (old com.android.vending.licensing API), which no
 * package repository serves: only the members the app calls. The licence server cannot be had
 * here, so checkAccess always refuses.
 */
package com.android.vending.licensing;

import android.content.Context;
import android.util.Log;

/** Checks the application's licence: with no licence server to ask, access is refused. */
public class LicenseChecker {
	private static final String TAG = "LicenseChecker";
	private final Context context;
	final ServerManagedPolicy policy;
	final String publicKey;

	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
		this.context = context;
		this.policy = policy;
		this.publicKey = encodedPublicKey;
	}

	public void checkAccess(LicenseCheckerCallback callback) {
		Log.i(TAG, "No licence server: access refused for " + context.getPackageName());
		callback.dontAllow();
	}
}
