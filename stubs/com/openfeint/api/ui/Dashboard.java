// Stand-in for the OpenFeint game service (closed down): its dashboard of scores and achievements.
// There is none to open; callers run on the game thread too, so nothing is shown.
package com.openfeint.api.ui;

import android.util.Log;

public final class Dashboard {
	public static void open() {
		Log.i("OpenFeint", "game service dashboard is closed");
	}
}
