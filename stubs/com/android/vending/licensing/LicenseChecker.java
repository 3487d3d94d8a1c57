// Stand-in for the licensing library's checker (com.android.vending.licensing), which asks the
// store's licence server whether this copy is licensed. No licence server exists here, so it
// always refuses: every check is answered with dontAllow(). Nothing can make it allow.
package com.android.vending.licensing;

import android.content.Context;

/**
 * Answers each check on its own background thread, as the real checker answers off the UI thread.
 */
public class LicenseChecker {
	/**
	 * The context goes unused here, unlike in the library's checker.
	 */
	public LicenseChecker(Context context) {
	}

	public void checkAccess(final LicenseCheckerCallback callback) {
		new Thread("LicenseChecker") {
			@Override
			public void run() {
				callback.dontAllow();
			}
		}.start();
	}
}
