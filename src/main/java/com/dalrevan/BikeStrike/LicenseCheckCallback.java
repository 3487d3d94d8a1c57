/*
 * Receives the licence checker's verdict and hands it back to VerifyLicense. Each outcome is
 * ignored if the activity is finishing. Otherwise it marks the check done, records a status text
 * in errorMessage and dismisses the progress dialog.
 */
package com.dalrevan.BikeStrike;

import com.android.vending.licensing.LicenseCheckerCallback;

final class LicenseCheckCallback implements LicenseCheckerCallback {
	final VerifyLicense activity;

	LicenseCheckCallback(VerifyLicense activity) {
		this(activity, (byte) 0);
	}

	private LicenseCheckCallback(VerifyLicense activity, byte b) {
		this.activity = activity;
	}

	@Override
	public final void allow() {
		if (!this.activity.isFinishing()) {
			this.activity.checkDone = true;
			this.activity.errorMessage = "OK";
			this.activity.progressDialog.dismiss();
			// Only the allowed outcome goes on to the game; the other two show an error dialog
			// with the recorded text.
			this.activity.startGame();
		}
	}

	@Override
	public final void applicationError(LicenseCheckerCallback.ApplicationErrorCode reason) {
		if (!this.activity.isFinishing()) {
			this.activity.errorMessage = ("ERROR:" + reason);
			this.activity.checkDone = true;
			this.activity.progressDialog.dismiss();
			this.activity.showErrorDialog(this.activity.errorMessage);
		}
	}

	@Override
	public final void dontAllow() {
		if (!this.activity.isFinishing()) {
			this.activity.errorMessage = "NOT ALLOW";
			this.activity.checkDone = true;
			this.activity.progressDialog.dismiss();
			this.activity.showErrorDialog(this.activity.errorMessage);
		}
	}
}
