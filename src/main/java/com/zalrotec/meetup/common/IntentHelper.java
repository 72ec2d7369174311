/*
 * Reports whether at least one activity can handle an intent, counting only default-category
 * matches, so callers can check before starting it.
 */
package com.zalrotec.meetup.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class IntentHelper {

	public static boolean isCallable(Intent intent, Context c) {
	    List<ResolveInfo> list = c.getPackageManager().queryIntentActivities(intent,
	            PackageManager.MATCH_DEFAULT_ONLY);
	    return list.size() > 0;
	}
}
