/*
 * Stand-in for Google Play services' com.google.android.gms.analytics.GoogleAnalytics.
 * It sends nothing anywhere: trackers and activity reports are accepted and dropped.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {

	private GoogleAnalytics() {
	}

	public static GoogleAnalytics getInstance(Context context) {
		return new GoogleAnalytics();
	}

	/** The configuration resource (R.xml.analytics) is not read. */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}

	public void reportActivityStart(Activity activity) {
	}

	public void reportActivityStop(Activity activity) {
	}
}
