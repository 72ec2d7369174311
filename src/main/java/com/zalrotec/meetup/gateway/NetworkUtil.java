/*
 * Reports whether the device has an active network, counting one that is still connecting as
 * available. With no active network it returns false.
 */
package com.zalrotec.meetup.gateway;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil
{
	public static boolean hasNetworkConnectivity(Context c) {
		ConnectivityManager cm =
		        (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo ni = cm.getActiveNetworkInfo();
		
		return ni != null && ni.isConnectedOrConnecting();
	}
}
