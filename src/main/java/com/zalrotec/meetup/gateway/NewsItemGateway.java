/*
 * Keeps a local copy of the news items of each feed in step with the server's "News/ListNewsItems"
 * service. It follows the same pattern as the feed sync, but sends a feedId and keeps a separate
 * last-update timestamp per feed in Settings. Returned items are saved under their "Id" together
 * with the feed id, and deleted items are removed by id. notifiedRefresh refreshes one feed behind
 * a static flag and calls back only when changes were stored. getNewsItems syncs and then reads,
 * getNewsItemsFromDb reads unless the feed was never synced, and getNewsItemById returns one
 * stored item without any request.
 */
package com.zalrotec.meetup.gateway;

import android.content.Context;
import android.util.Log;

import com.zalrotec.meetup.common.DateUtil;
import com.zalrotec.meetup.common.MeetupException;
import com.zalrotec.meetup.common.Settings;
import com.zalrotec.meetup.dal.DataHelper;
import com.zalrotec.meetup.entity.INotifiableActivity;
import com.zalrotec.meetup.entity.NewsItem;
import com.zalrotec.meetup.entity.NewsItemResult;
import com.zalrotec.meetup.entity.parser.NewsItemParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsItemGateway {
	private DataHelper _dataHelper;
	private Context _appContext;
	private LogGateway _logGateway;

	/**
	 * Shared across instances and feeds, so a refresh for one feed makes a concurrent refresh for
	 * any feed return; every path after setting it clears it again.
	 */
	private static boolean _updateInProgress;

	public NewsItemGateway(Context appContext) {
		_dataHelper = DataHelper.getInstance(appContext);
		_appContext = appContext;
		_logGateway = new LogGateway(appContext);
	}

	public void notifiedRefresh(final INotifiableActivity<NewsItem> activity, final int feedId) {
		// A null activity returns before the network check and before the flag is touched.
		if(activity == null)
			return;

		try {
			boolean internetAccess = NetworkUtil.hasNetworkConnectivity(_appContext);
			// Offline or while another refresh runs, this returns without calling the callback.
			if(!internetAccess || _updateInProgress) 
				return;
			_updateInProgress = true;

			Date d = Settings.getLastNewsItemUpdateTimeStamp(_appContext, feedId);
			RestClient rc = new RestClient();
			String url = Settings.getServiceBaseUrl() + "News/ListNewsItems";

			ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
			String ds = DateUtil.Date2UTC(d);

			nvp.add(new BasicNameValuePair("modifiedSince", ds));
			// Here modifiedSince is sent even for a never-synced feed, as the UTC form of that
			// feed's stored timestamp.
			nvp.add(new BasicNameValuePair("feedId", String.valueOf(feedId)));

			JSONObject obj = rc.GetJSonAuth(url, Settings.getSessionIdentifier(_appContext), nvp, null);
			NewsItemResult newsItemResult = NewsItemParser.ParseResponse(obj);

			// Nothing changed: the flag is cleared and the method returns without notifying and
			// without advancing the timestamp.
			if(newsItemResult.getNewsItems().size() == 0 && newsItemResult.getDeletedNewsItems().size() == 0) {
				_updateInProgress = false;
				return;
			}

			//TODO: improve - use less DB and JSON calls
			try {
				for(int i = 0; i < newsItemResult.getNewsItems().size(); i++) {
					JSONObject json = newsItemResult.getNewsItems().get(i);
					int id = json.getInt("Id");
					_dataHelper.saveOrUpdateNewsItem(id, json.toString(), feedId);					
				}

				for(int id : newsItemResult.getDeletedNewsItems()) {
					_dataHelper.deleteNewsItemById(id);
				}

			} catch(JSONException e) {
				Log.e("NewsGateway - Items", e.getMessage());
				_logGateway.LogError(e);
				// Caught by the outer catch, which clears the flag; the timestamp is not saved and
				// the callback is not called.
				throw new MeetupException("NewsGateway - Items: Unable to parse JSON from server");
			}

			//save timestamp
			Settings.setLastNewsItemUpdateTimeStamp(newsItemResult.getRequestTime(), _appContext, feedId) ;
			// Reached only after changes were stored; the callback gets null data and false.
			activity.NotifyCallback(null, false);//TODO: is it ok?!
			_updateInProgress = false;

		} catch (Exception e) {
			e.printStackTrace();//TODO: handle?
			_updateInProgress = false;
		}
	}

	/**
	 * Unlike notifiedRefresh, this adds modifiedSince only after a first sync. For example, the
	 * first call for feed 7 sends just feedId=7 and stores the full list, and later calls add the
	 * saved timestamp.
	 */
	public ArrayList<NewsItem> getNewsItems(int newsFeedId) throws MeetupException {
		boolean internetAccess = NetworkUtil.hasNetworkConnectivity(_appContext);

		Date d = Settings.getLastNewsItemUpdateTimeStamp(_appContext, newsFeedId);

		RestClient rc = new RestClient();
		String url = Settings.getServiceBaseUrl() + "News/ListNewsItems";
		ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();

		String ds = DateUtil.Date2UTC(d);

		nvp.add(new BasicNameValuePair("feedId", String.valueOf(newsFeedId)));

		NewsItemResult newsItemResult = null;

		if (internetAccess)
		{
			JSONObject obj;
			//No data in localDb
			if(d.equals(new Date(0)))
				obj = rc.GetJSonAuth(url, Settings.getSessionIdentifier(_appContext), nvp, null);
			else
			{
				nvp.add(new BasicNameValuePair("modifiedSince", ds));
				obj = rc.GetJSonAuth(url, Settings.getSessionIdentifier(_appContext), nvp, null);
			}
			newsItemResult = NewsItemParser.ParseResponse(obj);

			//TODO: improve - use less DB and JSON calls
			try {
				for(int i = 0; i < newsItemResult.getNewsItems().size(); i++) {
					JSONObject json = newsItemResult.getNewsItems().get(i);
					int id = json.getInt("Id");
					_dataHelper.saveOrUpdateNewsItem(id, json.toString(), newsFeedId);					
				}

				for(int id : newsItemResult.getDeletedNewsItems()) {
					_dataHelper.deleteNewsItemById(id);
				}

			} catch(JSONException e) {
				Log.e("NewsGateway - Items", e.getMessage());
				_logGateway.LogError(e);
				throw new MeetupException("NewsGateway - Items: Unable to parse JSON from server");
			}
		}

		// Read before the timestamp is saved, so a database parse failure keeps the old timestamp
		// for the next attempt.
		ArrayList<NewsItem> newsItems = getNewsItemsFromDbInner(newsFeedId);

		if(internetAccess && newsItemResult != null)
			//save timestamp
			Settings.setLastNewsItemUpdateTimeStamp(newsItemResult.getRequestTime(), _appContext, newsFeedId) ;

		return newsItems;
	}

	/**
	 * Returns stored items for the feed, or does a full getNewsItems download when that feed's
	 * timestamp is still Date(0).
	 */
	public ArrayList<NewsItem> getNewsItemsFromDb(int feedId) throws MeetupException {
		Date d = Settings.getLastNewsItemUpdateTimeStamp(_appContext, feedId);
		//if db does not contain data, download
		if(d.equals(new Date(0)))
			return getNewsItems(feedId);
		return getNewsItemsFromDbInner(feedId);
	}

	private ArrayList<NewsItem> getNewsItemsFromDbInner(int newsFeedId) throws MeetupException {
		//Retrieve newsItems from DB
		ArrayList<String> newsItemsFromDb = _dataHelper.getNewsItems(newsFeedId);
		ArrayList<JSONObject> objectsFromDb = new ArrayList<JSONObject>();

		try {
			for(int i = 0; i < newsItemsFromDb.size(); i++) {
				objectsFromDb.add(new JSONObject(newsItemsFromDb.get(i)));
			}
		} catch(JSONException e) {
			Log.e("NewsGateway - Items", e.getMessage());
			_logGateway.LogError(e);

			throw new MeetupException("NewsGateway - Items: Unable to parse JSON from DB");
		}

		ArrayList<NewsItem> newsItems = NewsItemParser.ParseList(objectsFromDb);
		// Orders by NewsItem's natural ordering.
		Collections.sort(newsItems);
		return newsItems;
	}

	/**
	 * Reads one stored item by id from the database only; a JSON parse failure is logged and
	 * rethrown as MeetupException.
	 */
	public NewsItem getNewsItemById(int newsItemId) throws MeetupException {
		String jsonNot = _dataHelper.getNewsItemById(newsItemId);
		JSONObject obj;
		try {
			obj = new JSONObject(jsonNot);
			return NewsItemParser.ParseSingle(obj);
		} catch (JSONException e) {
			Log.e("NewsItemGateway", e.getMessage());
			_logGateway.LogError(e);
			throw new MeetupException("NewsItemGateway: Unable to parse single JSON from DB");
		}
	}
}
