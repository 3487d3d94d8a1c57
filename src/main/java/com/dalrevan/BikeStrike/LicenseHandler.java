/*
 * Runs on the thread of the Looper it was created on. For message code 1 it shows a dialog built
 * from the activity's current dialogTitle and dialogMessage, and it ignores other codes.
 */
package com.dalrevan.BikeStrike;

import android.os.Handler;
import android.os.Message;

final class LicenseHandler extends Handler {
	final VerifyLicense activity;

	LicenseHandler(VerifyLicense activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			this.activity.showMessageDialog(this.activity.dialogTitle, this.activity.dialogMessage);
			break;
		default:
			break;
		}

		super.handleMessage(msg);
	}
}
