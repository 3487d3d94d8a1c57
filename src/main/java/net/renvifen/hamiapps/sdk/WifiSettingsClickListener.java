/*
 * Dialog button handler that opens the system Wi-Fi settings screen from the given activity,
 * whichever button was pressed.
 */
package net.renvifen.hamiapps.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class WifiSettingsClickListener implements DialogInterface.OnClickListener {

	private final Activity activity;

	WifiSettingsClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		// Starting from an Activity keeps the settings screen in the caller's task without extra
		// intent flags.
		activity.startActivity(intent);
	}
}
