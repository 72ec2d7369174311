/*
 * Keeps a local database copy of custom categories in step with the server, using a modifiedSince
 * timestamp kept in Settings. A sync saves or updates each returned item under the active instance
 * id and deletes those the server lists as deleted. Only then does it advance the timestamp to the
 * server's request time, so a failed sync leaves the timestamp as it was and the same window is
 * requested again. notifiedRefresh allows one sync at a time across all objects and reports
 * through an activity callback. getCustomCategories syncs when online, then reads the sorted list
 * from the database. A timestamp equal to epoch zero is treated as nothing fetched yet.
 */
package com.zalrotec.meetup.gateway;

import android.content.Context;
import android.util.Log;

import com.zalrotec.meetup.common.DateUtil;
import com.zalrotec.meetup.common.MeetupException;
import com.zalrotec.meetup.common.Settings;
import com.zalrotec.meetup.dal.DataHelper;
import com.zalrotec.meetup.entity.CustomCategory;
import com.zalrotec.meetup.entity.CustomCategoryResult;
import com.zalrotec.meetup.entity.INotifiableActivity;
import com.zalrotec.meetup.entity.parser.CustomCategoryParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomCategoryGateway
{
	private DataHelper _dataHelper;
	private Context _appContext;
	private LogGateway _logGateway;
	/**
	 * Static and volatile, so it is shared by all objects. It is set under the class lock and
	 * cleared in finally only by the call that set it.
	 */
	private static volatile boolean _updateInProgress = false;
	
	public CustomCategoryGateway(Context c)
	{
		_dataHelper = DataHelper.getInstance(c);
		_appContext = c;
		_logGateway = new LogGateway(c);
	}
	
	public void notifiedRefresh(INotifiableActivity<CustomCategory> activity)
	{
		// Stays true unless the sync reaches its last step, and is passed to the callback.
		boolean returnedNoData = true;
		// only the call that started the update clears the in-progress flag
		boolean startedUpdate = false;
		try
		{
			
			boolean internetAccess = NetworkUtil.hasNetworkConnectivity(_appContext);
			
			// This return still runs the finally block, so the activity is notified with true; the
			// in-progress flag is not touched.
			if (!internetAccess)
				return;
			
			// Checked and set in one step, so two threads cannot both start.
			synchronized (CustomCategoryGateway.class) {
				// When another sync is running, the activity is still notified through finally,
				// but the flag is not cleared because startedUpdate is still false.
				if (_updateInProgress) {
					return;				
				}
				
				_updateInProgress = true;
			}
			startedUpdate = true;
			CustomCategoryResult categoryResult; 
			Date d = Settings.getLastCustomCategoryUpdateTimeStamp(_appContext);
			RestClient rc = new RestClient();
			String url = Settings.getServiceBaseUrl() + "CustomCategory/ListCustomCategories";
			ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
			// Unlike getCustomCategories, this always sends modifiedSince, even when the timestamp
			// is epoch zero.
			String ds = DateUtil.Date2UTC(d);
			nvp.add(new BasicNameValuePair("modifiedSince", ds));
			JSONObject obj = rc.GetJSonAuth(url, Settings.getSessionIdentifier(_appContext), nvp, null);		
			categoryResult = CustomCategoryParser.ParseResponse(obj);
			// With nothing changed, the timestamp is kept, the callback gets true, and finally
			// clears the flag.
			if (categoryResult.get_items().size() == 0 && categoryResult.getDeletedCategories().size() == 0) {
				return;
			}
			try {
				int appInstanceId = Settings.GetActiveInstanceId(_appContext);
				for (int i = 0; i < categoryResult.get_items().size(); i++) {
					JSONObject json = categoryResult.get_items().get(i);
					// Each item must carry an integer "Id". A missing one raises JSONException,
					// which is rethrown as MeetupException and then printed by the outer catch;
					// items saved before it remain in the database.
					int id = json.getInt("Id");
					_dataHelper.saveOrUpdateCustomCategory(id, json.toString(), appInstanceId); 
				}
				for (int id : categoryResult.getDeletedCategories()) {
					_dataHelper.deleteCustomCategoryById(id);
				}
			}
			catch (JSONException ex) {
				Log.e("CustomCategoryGateway", ex.getMessage());
				_logGateway.LogError(ex);
				throw new MeetupException("CustomCategoryGateway: Unable to parse JSON from server");
			}
			// Uses the server's request time rather than the device clock, and is written only
			// after all saves and deletes have succeeded.
			Settings.setLastCustomCategoryUpdateTimeStamp(categoryResult.getRequestTime(), _appContext);
			returnedNoData = false;
		}
		catch (Exception e){
			e.printStackTrace();
		}
		finally {
			// notify  that new data is in the DB and also mark that no new data is in the server 
			activity.NotifyCallback(null, returnedNoData);
			// The flag is cleared after the callback, so a refresh that the callback starts on the
			// same thread returns at once.
			if (startedUpdate) {
				_updateInProgress = false;
			}
		}
	}
	
	/**
	 * Offline, it returns the database contents and leaves the timestamp unchanged. Bad JSON from
	 * the server throws MeetupException.
	 */
	public ArrayList<CustomCategory> getCustomCategories() throws MeetupException
	{
		boolean internetAccess = NetworkUtil.hasNetworkConnectivity(_appContext);
		CustomCategoryResult categoryResult = null;
		Date d = Settings.getLastCustomCategoryUpdateTimeStamp(_appContext);
		RestClient rc = new RestClient();
		String url = Settings.getServiceBaseUrl() + "CustomCategory/ListCustomCategories";
		ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
		String ds = DateUtil.Date2UTC(d);
		nvp.add(new BasicNameValuePair("modifiedSince", ds));
		
		if (internetAccess)
		{			
			JSONObject obj;
			// At epoch zero the request carries no modifiedSince parameter at all.
			if (d.equals(new Date(0L))) {
				obj = rc.GetJSonAuth(url, Settings.getSessionIdentifier(_appContext), null, null);
			}
			else {
				obj = rc.GetJSonAuth(url, Settings.getSessionIdentifier(_appContext), nvp, null);
			}
			categoryResult = CustomCategoryParser.ParseResponse(obj);
			
			try {
				int appInstanceId = Settings.GetActiveInstanceId(_appContext);
				for (int i = 0; i < categoryResult.get_items().size(); i++) {
					JSONObject json = categoryResult.get_items().get(i);
					int id = json.getInt("Id");
					_dataHelper.saveOrUpdateCustomCategory(id, json.toString(), appInstanceId); 
				}
				for (int id : categoryResult.getDeletedCategories()) {
					_dataHelper.deleteCustomCategoryById(id);
				}
			}
			catch (JSONException ex) {
				Log.e("CustomCategoryGateway", ex.getMessage());
				_logGateway.LogError(ex);
				throw new MeetupException("CustomCategoryGateway: Unable to parse JSON from server");
			}
		}
		
		// The database is read before the timestamp moves; if this read throws, the next sync asks
		// for the same window again.
		ArrayList<CustomCategory> categories = getCustomCategoriesFromDbInner();
		// categoryResult is non-null only when the online branch has run.
		if (internetAccess && categoryResult != null)
			Settings.setLastCustomCategoryUpdateTimeStamp(categoryResult.getRequestTime(), _appContext);
		return categories;
	}
	
	/**
	 * At epoch zero it performs a fetch through getCustomCategories, which goes online when
	 * possible; otherwise it reads only from the database.
	 */
	public ArrayList<CustomCategory> getCustomCategoriesFromDb() throws MeetupException 
	{
		Date d = Settings.getLastCustomCategoryUpdateTimeStamp(_appContext);
		
		if (d.equals(new Date(0L))) {
			return getCustomCategories();
		}
		else {
			return getCustomCategoriesFromDbInner();	
		}
	}
	
	/**
	 * Every stored string must parse. A single bad row throws MeetupException and no partial list
	 * is returned. The result is sorted by CustomCategory's natural ordering.
	 */
	private ArrayList<CustomCategory> getCustomCategoriesFromDbInner() throws MeetupException
	{	
		ArrayList<String> categoriesFromDb = _dataHelper.getCustomCategories();
		ArrayList<JSONObject> objectsFromDb = new ArrayList<JSONObject>();
		
		try
		{
			for (int i = 0; i < categoriesFromDb.size(); i++)
			{
				objectsFromDb.add(new JSONObject(categoriesFromDb.get(i)));
			}
		}
		catch (JSONException ex)
		{
			Log.e("CustomCategoryGateway", ex.getMessage());
			_logGateway.LogError(ex);				
			throw new MeetupException("CustomCategoryGateway: Unable to parse JSON from DB");
		}
		
		ArrayList<CustomCategory> categoryList = CustomCategoryParser.ParseList(objectsFromDb);
		Collections.sort(categoryList);
		
		return categoryList;
	}
	
	/**
	 * True for any non-null stored string; the string is not parsed.
	 */
	public boolean customCategoryExistsInDb(int id)
	{
		String jsonNot = _dataHelper.getCustomCategoryById(id);
		return (jsonNot == null) ? false : true;
	}
	
	/**
	 * Parses the stored string directly. A string that is not valid JSON is logged and rethrown as
	 * MeetupException.
	 */
	public CustomCategory getCustomCategoryById(int id) throws MeetupException
	{
		String jsonNot = _dataHelper.getCustomCategoryById(id);
		try
		{
			JSONObject obj = new JSONObject(jsonNot);
			return CustomCategoryParser.ParseSingle(obj);			
		}
		catch (JSONException ex)
		{
			Log.e("CustomCategoryGateway", ex.getMessage());
			_logGateway.LogError(ex);
			throw new MeetupException("CustomCategoryGateway: Unable to parse single JSON from DB");
		}
	}	
}
