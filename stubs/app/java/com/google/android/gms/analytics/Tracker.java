/*
 * Stand-in for Google Play services' com.google.android.gms.analytics.Tracker, the type that
 * GoogleAnalytics.newTracker returns. It tracks nothing.
 */
package com.google.android.gms.analytics;

public class Tracker {

	Tracker() {
	}
}
