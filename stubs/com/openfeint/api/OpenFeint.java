// Stand-in for the OpenFeint game service (closed down): starting the service. There is no
// service to reach, so nothing is started and nothing is sent.
package com.openfeint.api;

import android.content.Context;
import android.util.Log;

public final class OpenFeint {
	public static void initialize(Context context, String appId, OpenFeintDelegate delegate) {
		Log.i("OpenFeint", "game service for " + appId + " is closed; nothing is sent");
	}
}
