/*
 * Base for ListActivity screens. It reports each start and stop to Google Analytics after the
 * framework's own onStart and onStop have run, so subclasses get tracking automatically.
 */
package com.zalrotec.meetup.activity;

import android.app.ListActivity;

import com.google.android.gms.analytics.GoogleAnalytics;

public abstract class BaseListActivity extends ListActivity {

	public BaseListActivity() {
		super();
	}

    @Override
    protected void onStart()
    {
        super.onStart();
        GoogleAnalytics.getInstance(getApplication()).reportActivityStart(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        GoogleAnalytics.getInstance(getApplication()).reportActivityStop(this);
    }

}
