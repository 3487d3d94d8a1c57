/*
 * Closes the held VerifyLicense activity on any click of its dialog; the dialog and button that
 * fired are ignored.
 */
package com.dalrevan.BikeStrike;

import android.content.DialogInterface;

final class QuitDialogListener implements DialogInterface.OnClickListener {
	final VerifyLicense activity;

	QuitDialogListener(VerifyLicense activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.activity.finish();
	}
}
