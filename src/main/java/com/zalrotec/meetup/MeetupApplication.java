/*
 * Starts Crashlytics through Fabric and creates a Google Analytics tracker from the analytics XML
 * config when the application process starts.
 */
package com.zalrotec.meetup;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;

import io.fabric.sdk.android.Fabric;

public class MeetupApplication extends Application{

	@Override
	public void onCreate() {
		super.onCreate();
        Fabric.with(this, new Crashlytics());
        GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics);
	}

}
