/*
 * Makes the unauthenticated calls to the service for login, account creation and application info,
 * each sending the configured application identifier as appId. Only AuthenticateUser changes local
 * state: on a valid result it stores the returned session identifier in Settings, where the
 * authenticated calls of the other gateways read it. The other methods just parse and return the
 * server response.
 */
package com.zalrotec.meetup.gateway;

import android.content.Context;

import com.zalrotec.meetup.common.MeetupException;
import com.zalrotec.meetup.common.Settings;
import com.zalrotec.meetup.entity.ApplicationInfo;
import com.zalrotec.meetup.entity.AuthResult;
import com.zalrotec.meetup.entity.CreatedUserResponse;
import com.zalrotec.meetup.entity.OLD_AutoCreatedUser;
import com.zalrotec.meetup.entity.parser.ApplicationInfoParser;
import com.zalrotec.meetup.entity.parser.AuthParser;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AuthGateway
{
	private Context _appContext;
	
	public AuthGateway(Context appContext)
	{
		_appContext = appContext;
	}
	
	/**
	 * Sends the credentials through GetJSonNoAuth. An invalid result is still returned so the
	 * caller can inspect it, and in that case the stored session is left unchanged.
	 */
	public AuthResult AuthenticateUser(String username, String password) throws MeetupException 
	{		
		int applicationId = Settings.getApplicationIdentifier();
		RestClient rc = new RestClient();
		String serviceUrl = Settings.getServiceBaseUrl() + "MobileAuth/Auth";
        ArrayList<NameValuePair> alNvp = new ArrayList<NameValuePair>();
		alNvp.add(new BasicNameValuePair("appId", String.valueOf(applicationId)));
		alNvp.add(new BasicNameValuePair("username", username));
		alNvp.add(new BasicNameValuePair("password", password));		
		JSONObject json = rc.GetJSonNoAuth(serviceUrl, alNvp);
		AuthResult ar = AuthParser.parseSingle(json);		
		if (ar.getIsValid()) 
		{
			Settings.setSessionIdentifier(ar.getSessionIdentifier(), _appContext);	
		}
		return ar;	
	}
	
	/**
	 * Asks the server to generate an account for this app id and returns the parsed result without
	 * storing any session.
	 */
	public OLD_AutoCreatedUser AutoGenerateAccount() throws MeetupException
	{
		String serviceUrl = Settings.getServiceBaseUrl() + "MobileAuth/AutoGenerateAccount";
		int appId = Settings.getApplicationIdentifier();
		RestClient rc = new RestClient();
        ArrayList<NameValuePair> alNvp = new ArrayList<NameValuePair>();
        alNvp.add(new BasicNameValuePair("appId", String.valueOf(appId)));
		JSONObject json = rc.GetJSonNoAuth(serviceUrl, alNvp);
		return AuthParser.parseSingleAutoCreatedUser(json);
	}
	
	public ApplicationInfo GetApplicationInfo() throws MeetupException 
	{	
		String serviceUrl = Settings.getServiceBaseUrl() + "Client/GetApplicationInfo";
		int appId = Settings.getApplicationIdentifier();
		RestClient rc = new RestClient();
		ArrayList<NameValuePair> alNvp = new ArrayList<NameValuePair>();
		alNvp.add(new BasicNameValuePair("appId", String.valueOf(appId)));
		JSONObject json = rc.GetJSonNoAuth(serviceUrl, alNvp);
		ApplicationInfo ai = ApplicationInfoParser.ParseSingle(json);		
		return ai;
	}
	
	/**
	 * The type, matched case-insensitively, picks both the endpoint and the credentials that are
	 * sent. "Normal" sends username and password, "AutoCreatePassword" sends only the username,
	 * and "AutoCreateUsernameAndPassword" sends neither. Any other type throws before any request
	 * is made, and a null type throws NullPointerException at the first comparison. For example,
	 * "normal" posts appId, applicationCode, username and password to
	 * Client/CreateAccountPhoneNormal.
	 */
	public CreatedUserResponse CreateUser(String type, String username, String password, String appcode) throws MeetupException
	{
		// Holds only the base URL here; each branch below appends its own path.
		String serviceUrl = Settings.getServiceBaseUrl();
		ArrayList<NameValuePair> alNvp = new ArrayList<NameValuePair>();
		alNvp.add(new BasicNameValuePair("appId", String.valueOf(Settings.getApplicationIdentifier())));
		alNvp.add(new BasicNameValuePair("applicationCode", appcode));
		
		if (type.equalsIgnoreCase("Normal"))
		{
			serviceUrl += "Client/CreateAccountPhoneNormal";
			alNvp.add(new BasicNameValuePair("username", username));
			alNvp.add(new BasicNameValuePair("password", password));
		}
		else if (type.equalsIgnoreCase("AutoCreatePassword"))
		{
			alNvp.add(new BasicNameValuePair("username", username));
			serviceUrl += "Client/CreateAccountPhoneAutoPassword";
		}
		else if (type.equalsIgnoreCase("AutoCreateUsernameAndPassword"))
		{
			serviceUrl += "Client/CreateAccountPhoneAutoUsernameAndPassword";
		}
		else
		{
			throw new MeetupException("Invalid type specified");
		}
		
		RestClient rc = new RestClient();
		JSONObject json = rc.GetJSonNoAuth(serviceUrl, alNvp);
		return AuthParser.parseSingleCreatedUserResponse(json);
	}
}
