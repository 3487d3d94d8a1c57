/*
 * The application context is stored rather than the activity, so this static field does not keep
 * an activity alive.
 */
package com.dalrevan.BikeStrike;

import android.content.Context;

/**
 * Holds the application context for code that has no view or activity at hand. BikeStrike sets it
 * before the game view is built, whose constructor already reads messages through it.
 */
public final class DalrevanPerspective {
	public static Context context;
}
