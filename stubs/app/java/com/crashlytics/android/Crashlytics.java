/*
 * Stand-in for Fabric's com.crashlytics.android.Crashlytics kit: crash reports go to the local log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

	private static final String TAG = "Crashlytics";

	public static void logException(Throwable throwable) {
		Log.e(TAG, String.valueOf(throwable), throwable);
	}
}
