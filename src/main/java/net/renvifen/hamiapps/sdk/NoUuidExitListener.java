/*
 * Keeps its own reference to the activity because the click callback receives only the dialog and
 * the button.
 */
package net.renvifen.hamiapps.sdk;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Dialog button handler that finishes the stored activity, whatever button was pressed.
 */
final class NoUuidExitListener implements DialogInterface.OnClickListener {

	private final Activity activity;

	NoUuidExitListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
