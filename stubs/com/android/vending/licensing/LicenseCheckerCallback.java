// Stand-in for the licensing library's callback interface (com.android.vending.licensing): the
// real library asks the store's licence server, which cannot be reached here. Only the members
// the project calls.
package com.android.vending.licensing;

/**
 * Receives the answer of a licence check. The answer may come on any thread.
 */
public interface LicenseCheckerCallback {
	void allow();

	void dontAllow();

	void applicationError(ApplicationErrorCode errorCode);

	/** Why a check could not be made; only its string form is used. */
	enum ApplicationErrorCode {
		INVALID_PACKAGE_NAME, NON_MATCHING_UID, NOT_MARKET_MANAGED, CHECK_IN_PROGRESS,
		INVALID_PUBLIC_KEY, MISSING_PERMISSION
	}
}
