package com.zalrotec.meetup.gateway;

import android.content.Context;

import com.zalrotec.meetup.common.MeetupException;
import com.zalrotec.meetup.common.Settings;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Tells the server this device's push registration id, under the current session.
 */
public class PushNotificationGateway
{
	private Context _appContext;
	private String _uriRegister = "PushNotification/RegisterAndroidDevice";

	public PushNotificationGateway(Context c)
	{
		this._appContext = c;
	}

	/**
	 * The session is read from Settings at the time of the call.
	 */
	public void registerAndroidDevice(String registrationId) throws MeetupException
	{
		RestClient rc = new RestClient();
		ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("registrationId", registrationId));
		rc.postAuthNoResult(Settings.getServiceBaseUrl() + _uriRegister, Settings.getSessionIdentifier(_appContext), nvp);
	}
}
