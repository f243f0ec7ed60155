/*
 * Stand-in for the store's licence-check client (old com.android.vending.licensing API), which no
 * package repository serves: only the members the app calls. The licence server cannot be had
 * here, so LicenseChecker always refuses.
 */
package com.android.vending.licensing;

/** Receives the result of {@link LicenseChecker#checkAccess}. */
public interface LicenseCheckerCallback {

	void allow();

	void dontAllow();

	void applicationError(ApplicationErrorCode errorCode);

	/** Errors in the application's own use of the check; this stand-in reports none. */
	enum ApplicationErrorCode {
	}
}
