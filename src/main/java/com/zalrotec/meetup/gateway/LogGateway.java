/*
 * Reports errors and advertisement clicks to the meetup service with authenticated GET calls,
 * catching and logging every failure so that reporting does not throw to callers.
 */
package com.zalrotec.meetup.gateway;

import android.content.Context;
import android.util.Log;

import com.zalrotec.meetup.common.Settings;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LogGateway {

	Context _c;

	public LogGateway(Context context) {
		this._c = context;
	}

	/**
	 * Sends only the exception's message, not its stack trace, under the "stacktrace" key. Unlike
	 * LogAdClick, it does not check connectivity first.
	 */
	public void LogError(Exception ex) {
		try {
			RestClient rc = new RestClient();
			String url = Settings.getServiceBaseUrl() + "Log/LogError";

			ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
			nvp.add(new BasicNameValuePair("stacktrace", ex.getMessage()));

			rc.GetJSonAuth(url, Settings.getSessionIdentifier(_c), nvp,
					null);
		} catch (Exception e) {
			// String.valueOf turns a null message into "null" for the log.
			Log.e("LogGateway", String.valueOf(e.getMessage()));
		}
	}

	public void LogAdClick(int id) {
		try {
			if (NetworkUtil.hasNetworkConnectivity(_c)) {
				RestClient rc = new RestClient();
				String url = Settings.getServiceBaseUrl() + "Analytics/ReportAdvertisementClick";

				ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
				nvp.add(new BasicNameValuePair("id", String.valueOf(id)));

				rc.GetJSonAuth(url, Settings.getSessionIdentifier(_c), nvp,
						null);
			}
		} catch (Exception e) {
			Log.e("LogGateway - LogAdClick", String.valueOf(e.getMessage()));
		}
	}

}
