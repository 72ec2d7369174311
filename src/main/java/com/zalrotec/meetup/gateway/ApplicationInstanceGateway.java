/*
 * Wraps the server calls about application instances and keeps a local copy of the current
 * instance's data through DataHelper. Listing and single-instance lookups reach the server only
 * when NetworkUtil reports connectivity; offline they return an empty list or null. Switching
 * instances sends the instance code with the current session. With localCheck and a valid result,
 * it stores the new session identifier, can turn push off on the server, and records the
 * instance's code, push choice, names and JSON locally. getApplicationInstanceData refreshes the
 * stored current-instance JSON when asked and online, then reads that stored copy, so offline
 * callers get the last saved data.
 */
package com.zalrotec.meetup.gateway;

import android.content.Context;

import com.zalrotec.meetup.common.MeetupException;
import com.zalrotec.meetup.common.Settings;
import com.zalrotec.meetup.dal.DataHelper;
import com.zalrotec.meetup.entity.ApplicationInstance;
import com.zalrotec.meetup.entity.AuthResult;
import com.zalrotec.meetup.entity.parser.ApplicationInstanceParser;
import com.zalrotec.meetup.entity.parser.AuthParser;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationInstanceGateway
{
	/**
	 * Static lock shared by every gateway object, so only one refresh of the current-instance data
	 * runs at a time, even across separate gateway instances.
	 */
	private static Object _uptAppInstanceDataObj = new Object();
	private DataHelper _dataHelper;
	private Context _appContext;
	private LogGateway _logGateway;
	/**
	 * Relative paths that are appended to Settings.getServiceBaseUrl() when each request is built.
	 */
	private String _uriList = "MobileAuth/ListApplicationInstances";
	private String _uriChange = "MobileAuth/ChangeInstance";
	private String _uriSetPush = "PushNotification/SetPushNotificationPermission";
	
	public ApplicationInstanceGateway(Context c)
	{		
		this._dataHelper = DataHelper.getInstance(c);
		this._appContext = c;
		this._logGateway = new LogGateway(c);
	}
	
	/**
	 * Returns the server list sorted by ApplicationInstance's natural ordering. Without
	 * connectivity the list stays empty rather than null, so callers can iterate it without a
	 * check.
	 */
	public ArrayList<ApplicationInstance> getApplicationInstances() throws MeetupException
	{
		ArrayList<ApplicationInstance> instances = new ArrayList<ApplicationInstance>();
		boolean internetAccess = NetworkUtil.hasNetworkConnectivity(_appContext);
		JSONArray arr;
		RestClient rc = new RestClient();
		String url = Settings.getServiceBaseUrl() + _uriList;
		
		if (internetAccess)
		{
			arr = rc.GetJSonArrayAuth(url, Settings.getSessionIdentifier(_appContext), null);
			try
			{
				// A parse failure is logged and rethrown as MeetupException, so callers handle one
				// exception type.
				instances = ApplicationInstanceParser.ParseList(arr);
			}
			catch (JSONException ex)
			{
				_logGateway.LogError(ex);
				throw new MeetupException("AppInstanceGateway: Invalid JSON returned");
			}
		}
				
		// Sorts the array list using the compareTo Function in ApplicationInstances
		Collections.sort(instances);		
		return instances;
	}

	/**
	 * Returns null when offline. When online, the requested id is set on the parsed object after
	 * parsing, so it replaces whatever id the parser assigned.
	 */
	public ApplicationInstance getApplicationInstanceDataFromInternet(int instanceId) throws MeetupException {		
		ApplicationInstance ai = null;
		RestClient rc = new RestClient();
		String url = Settings.getServiceBaseUrl() + "Application/GetInstanceInformation";
		boolean internetAccess = NetworkUtil.hasNetworkConnectivity(_appContext);
		if (internetAccess) {
			ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
			nvp.add(new BasicNameValuePair("instanceId", String.valueOf(instanceId)));
			JSONObject obj = rc.GetJSonAuth(url, Settings.getSessionIdentifier(_appContext), nvp, null);			
			try {
				ai = ApplicationInstanceParser.ParseSingle(obj);				
				ai.setId(instanceId);
			} catch (JSONException e) {
				_logGateway.LogError(e);
				throw new MeetupException("AppInstanceGateway: Invalid JSON returned");
			}
		}
		return ai;
	}
	
	/**
	 * Returns null without connectivity. With localCheck false, the server result comes back
	 * without touching the session or local storage, which lets a caller test a code on its own.
	 */
	public AuthResult ChangeActiveInstance(ApplicationInstance ai, String code, Boolean enablePush, String firstName, String lastName, boolean localCheck) throws MeetupException
	{
		RestClient rc = new RestClient();
		String url = Settings.getServiceBaseUrl() + _uriChange;
		AuthResult ar;
		boolean internetAccess = NetworkUtil.hasNetworkConnectivity(_appContext);
		if (!internetAccess)
		{
			return null;
		}
		else
		{
			ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
			nvp.add(new BasicNameValuePair("applicationInstanceId", String.valueOf(ai.getId())));
			nvp.add(new BasicNameValuePair("code", code));
			JSONObject obj = rc.GetJSonAuth(url, Settings.getSessionIdentifier(_appContext), nvp, null);		
			ar = AuthParser.parseSingle(obj);
			if (localCheck) 
			{
				if (ar.getIsValid()) 
				{
					// The new session identifier is stored first, so the push-permission call
					// below runs under the session of the newly chosen instance.
					Settings.setSessionIdentifier(ar.getSessionIdentifier(), _appContext);
					// Only an explicit false sends a request; null or true leave the server
					// setting as it is. The null test must come first, because unboxing a null
					// Boolean in the comparison would throw NullPointerException.
					if (enablePush != null && enablePush == false)
					{
						ArrayList<NameValuePair> nvp2 = new ArrayList<NameValuePair>();
						nvp2.add(new BasicNameValuePair("allowPush", String.valueOf(enablePush)));
						rc.postAuthNoResult(Settings.getServiceBaseUrl() + _uriSetPush, Settings.getSessionIdentifier(_appContext), nvp2);
					}
					// Stored per instance id, so that setAllowPush and the getVisited methods can
					// read these values back later.
					_dataHelper.saveOrUpdateInstanceId(ai.getId(), code, enablePush, firstName, lastName);	
					//By saving this as the current instance data it will exist in the database.
					_dataHelper.saveOrUpdateCurrentInstanceData(ai.getJsonRepresentation());
				}
			}
			return ar;		
		}
	}
	
	/**
	 * Yields false when offline (a null result) or when the server rejects the code. With
	 * localCheck true, all the side effects of ChangeActiveInstance still happen.
	 */
	public boolean isValidInstanceCode(ApplicationInstance ai, String code, Boolean enablePush, String firstName, String lastName, boolean localCheck) throws MeetupException 
	{
		AuthResult authResult = ChangeActiveInstance(ai, code, enablePush, firstName, lastName, localCheck);
		boolean valid;
		if (authResult == null || !authResult.getIsValid())
		{
			valid = false;
		}
		else 
		{
			valid = true;
		}
		return valid;	
	}
	
	/**
	 * Reads the stored code and names of the active instance and writes them back with the new
	 * push value, so only the push flag changes locally. If the server call throws, the local save
	 * is skipped.
	 */
	public void setAllowPush(boolean value) throws MeetupException 
	{
		int id = Settings.GetActiveInstanceId(_appContext);
		String code = _dataHelper.getVisitedInstanceCode(id);
		String firstName = _dataHelper.getVisitedInstanceFirstName(id);
		String lastName = _dataHelper.getVisitedInstanceLastName(id);
		RestClient rc = new RestClient();
		ArrayList<NameValuePair> nvp2 = new ArrayList<NameValuePair>();
		nvp2.add(new BasicNameValuePair("allowPush", String.valueOf(value)));
		rc.postAuthNoResult(Settings.getServiceBaseUrl() + _uriSetPush, Settings.getSessionIdentifier(_appContext), nvp2);
		_dataHelper.saveOrUpdateInstanceId(id, code, value, firstName, lastName);		
	}
	
	public boolean hasVisitedInstanceBefore(int instanceId) 
	{
		return _dataHelper.hasVisitedInstanceBefore(instanceId);
	}
	
	public String getVisistedInstanceCode(int instanceId) 
	{
		return _dataHelper.getVisitedInstanceCode(instanceId);
	}
	
	public Boolean getVisitedInstanceEnablePush(int instanceId)
	{
		return _dataHelper.getVisitedInstanceEnablePush(instanceId);
	}
	
	public String getVisitedInstanceFirstName(Integer instanceId)
	{
		return _dataHelper.getVisitedInstanceFirstName(instanceId);
	}
	public String getVisitedInstanceLastName(Integer instanceId)
	{
		return _dataHelper.getVisitedInstanceLastName(instanceId);
	}
	/**
	 * This method will return ApplicationInstance object. 
	 * If there is no internet connectivity it will get it from datahelper. 
	 * Null check should be done where getApplicationInstanceData is used.
	 */
	public ApplicationInstance getApplicationInstanceData(boolean tryInternet)
	{
		//check if there is internet connection
		if(tryInternet && NetworkUtil.hasNetworkConnectivity(_appContext))
		{
			/* There is internet connectivity return data from the internet
			 * and update the database
			 */
			//Lock the appInstance object
			try 
			{
				// Concurrent callers wait here. A failed refresh is only printed, so the method
				// falls back to whatever is already stored.
				synchronized (_uptAppInstanceDataObj) 
				{
					getAndUpdateCurrentApplicationInstanceDataFromInternet();
				}

			} 
			catch (MeetupException e) 
			{
				e.printStackTrace();
			}
		}
		
		//getting data from local data and return it
		String json = _dataHelper.getCurrentInstanceData();
		ApplicationInstance ai = null;
		try
		{
			ai = ApplicationInstanceParser.ParseSingle(new JSONObject(json));
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return ai;
	}

		
	/**
	 * Does not check connectivity itself. It fetches the current instance under the stored
	 * session, overwrites the stored current-instance JSON with the parsed result, and returns
	 * that result.
	 */
	public ApplicationInstance getAndUpdateCurrentApplicationInstanceDataFromInternet() throws MeetupException 
	{
		String uri = Settings.getServiceBaseUrl() + "Application/GetCurrentInstanceInformation";
		RestClient rc = new RestClient();
		String sessionIdentifier = Settings.getSessionIdentifier(_appContext);
		JSONObject obj = rc.GetJSonAuth(uri, sessionIdentifier, null, null);
		try {
			ApplicationInstance ai = ApplicationInstanceParser.ParseSingle(obj);
			_dataHelper.saveOrUpdateCurrentInstanceData(ai.getJsonRepresentation());
			return ai;
		} catch (JSONException e) {
			_logGateway.LogError(e);
			throw new MeetupException("AppInstanceGateway: Invalid JSON");
		}
	}
}
