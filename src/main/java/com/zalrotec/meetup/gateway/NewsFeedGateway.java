/*
 * Keeps a local database copy of news feeds in step with the server's "News/Index" service, using
 * a last-update timestamp kept in Settings. Each sync sends that timestamp as "modifiedSince". It
 * then saves or updates each returned feed's JSON under its "Id", deletes removed feeds together
 * with their news items, and stores the server's request time as the new timestamp.
 * notifiedRefresh runs this behind a static flag so only one such refresh runs at a time, and it
 * always reports to a callback. getNewsFeeds syncs when online and then reads stored feeds, while
 * getNewsFeedsFromDb reads locally unless no sync has happened yet.
 */
package com.zalrotec.meetup.gateway;

import android.content.Context;
import android.util.Log;

import com.zalrotec.meetup.common.DateUtil;
import com.zalrotec.meetup.common.MeetupException;
import com.zalrotec.meetup.common.Settings;
import com.zalrotec.meetup.dal.DataHelper;
import com.zalrotec.meetup.entity.INotifiableActivity;
import com.zalrotec.meetup.entity.NewsFeed;
import com.zalrotec.meetup.entity.NewsFeedResult;
import com.zalrotec.meetup.entity.parser.NewsFeedParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFeedGateway {
	private DataHelper _dataHelper;
	private Context _appContext;
	private LogGateway _logGateway;

	/**
	 * Shared by all instances; set inside the synchronized block and cleared in the finally only
	 * by the call that set it.
	 */
	private static volatile boolean _updateInProgress;

	public NewsFeedGateway(Context appContext) {
		_dataHelper = DataHelper.getInstance(appContext);
		_appContext = appContext;
		_logGateway = new LogGateway(appContext);
	}

	public void notifiedRefresh(
			final INotifiableActivity<NewsFeed> activity) {

		boolean noUpdates = true;
		// only the call that started the update clears the in-progress flag
		boolean startedUpdate = false;
		
		try {

			boolean internetAccess = NetworkUtil
					.hasNetworkConnectivity(_appContext);
            if (!internetAccess) // no network: nothing to refresh
                return;

			// Checked and set in one step, so two threads cannot both start.
			synchronized (NewsFeedGateway.class) {
				// A second concurrent call sees true here, gets startedUpdate false, skips the
				// sync and still notifies with noUpdates true.
				startedUpdate = !_updateInProgress;
				_updateInProgress = true;
			}
			if (startedUpdate) {
				Date d = Settings.getLastNewsFeedUpdateTimeStamp(_appContext);

				RestClient rc = new RestClient();
				String url = Settings.getServiceBaseUrl() + "News/Index";
				ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();

				String ds = DateUtil.Date2UTC(d);
				nvp.add(new BasicNameValuePair("modifiedSince", ds));

				JSONObject obj = rc.GetJSonAuth(url,
						Settings.getSessionIdentifier(_appContext), nvp, null);
				NewsFeedResult newsFeedResult = NewsFeedParser
						.ParseResponse(obj);

				// Writes and the new timestamp happen only when the server reported changed or
				// deleted feeds; an empty result leaves noUpdates true and the old timestamp in
				// place.
				if (newsFeedResult.getNewsFeeds().size() != 0
						|| newsFeedResult.getDeletedNewsFeeds().size() != 0) {
					// TODO: improve - use less DB and JSON calls
					try {
						int appInstanceId = Settings
								.GetActiveInstanceId(_appContext);
						for (int i = 0; i < newsFeedResult.getNewsFeeds()
								.size(); i++) {
							JSONObject json = newsFeedResult
									.getNewsFeeds().get(i);
							int id = json.getInt("Id");
							_dataHelper.saveOrUpdateNewsFeed(id,
									json.toString(), appInstanceId);
						}
						// Deleting a feed also removes the news items stored under that feed id.
						for (int id : newsFeedResult.getDeletedNewsFeeds()) {
							_dataHelper.deleteNewsfeedById(id);
							_dataHelper.deleteNewsItemByFeedId(id);
						}
					} catch (JSONException e) {
						Log.e("NewsGateway - feeds", e.getMessage());
						_logGateway.LogError(e);
						// This exception is caught by the outer catch below, so the timestamp is
						// not advanced and the callback reports noUpdates true.
						throw new MeetupException(
								"NewsGateway - feeds: Unable to parse JSON from server");
					}

					// save timestamp
					Settings.setLastNewsFeedUpdateTimeStamp(
							newsFeedResult.getRequestTime(), _appContext);
					
				noUpdates = false;
				}

			}
		} catch (Exception e) {
			// Any failure, network or parsing, is printed and not rethrown, so the finally block
			// still runs.
			e.printStackTrace(); //TODO: handle
		} finally {
			// Runs on every path, including the no-network return, always with null data; only a
			// sync that stored changes passes false.
			activity.NotifyCallback(null, noUpdates);
			// A call that found another refresh running must not clear the flag that call still
			// holds.
			if (startedUpdate) {
				_updateInProgress = false;
			}
		}
	}

	/**
	 * Syncs when online, then returns every stored feed, sorted; offline it returns only what the
	 * database already holds.
	 */
	public ArrayList<NewsFeed> getNewsFeeds() throws MeetupException {
		boolean internetAccess = NetworkUtil
				.hasNetworkConnectivity(_appContext);

		Date d = Settings.getLastNewsFeedUpdateTimeStamp(_appContext);

		RestClient rc = new RestClient();
		String url = Settings.getServiceBaseUrl() + "News/Index";
		ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();

		String ds = DateUtil.Date2UTC(d);
		nvp.add(new BasicNameValuePair("modifiedSince", ds));

		NewsFeedResult newsFeedResult = null;
		if (internetAccess) {
			JSONObject obj;
			
			// Date(0) is the timestamp value treated as "never synced", so the request omits
			// modifiedSince and the server returns the full list.
			if (d.equals(new Date(0)))
				// No data in localDb
				obj = rc.GetJSonAuth(url, Settings.getSessionIdentifier(_appContext),
						null, null);
			else
				obj = rc.GetJSonAuth(url, Settings.getSessionIdentifier(_appContext),
						nvp, null);
			
			newsFeedResult = NewsFeedParser.ParseResponse(obj);

			// TODO: improve - use less DB and JSON calls
			try {
				int appInstanceId = Settings.GetActiveInstanceId(_appContext);
				for (int i = 0; i < newsFeedResult.getNewsFeeds().size(); i++) {
					JSONObject json = newsFeedResult.getNewsFeeds()
							.get(i);
					int id = json.getInt("Id");
					_dataHelper.saveOrUpdateNewsFeed(id, json.toString(), appInstanceId);
				}
				for (int id : newsFeedResult.getDeletedNewsFeeds()) {
					_dataHelper.deleteNewsfeedById(id);
					// delete also its newsitems
					_dataHelper.deleteNewsItemByFeedId(id);
				}
			} catch (JSONException e) {
				Log.e("NewsGateway - Feeds", e.getMessage());
				_logGateway.LogError(e);
				throw new MeetupException(
						"NewsGateway - Feeds: Unable to parse JSON from server");
			}

		}

		// Reading before saving the timestamp means a database parse failure leaves the old
		// timestamp, so the next call asks for the same changes again.
		ArrayList<NewsFeed> newsFeeds = getNewsFeedsFromDbInner();

		if (internetAccess && newsFeedResult != null) {
			// save timestamp
			Settings.setLastNewsFeedUpdateTimeStamp(
					newsFeedResult.getRequestTime(), _appContext);
		}

		return newsFeeds;
	}

	/**
	 * Falls back to getNewsFeeds on a first run, which can reach the network; otherwise no request
	 * is made.
	 */
	public ArrayList<NewsFeed> getNewsFeedsFromDb() throws MeetupException {
		Date d = Settings.getLastNewsFeedUpdateTimeStamp(_appContext);

		// if db does not contain data, download
		if (d.equals(new Date(0)))
			return getNewsFeeds();

		return getNewsFeedsFromDbInner();
	}

	// TODO: improve - probably too many conversions
	private ArrayList<NewsFeed> getNewsFeedsFromDbInner() throws MeetupException {
		// get news feeds from db
		ArrayList<String> newsFeedsFromDb = _dataHelper.getNewsFeeds();
		ArrayList<JSONObject> objectsFromDb = new ArrayList<JSONObject>();

		try {
			for (int i = 0; i < newsFeedsFromDb.size(); i++) {
				objectsFromDb.add(new JSONObject(newsFeedsFromDb.get(i)));
			}
		} catch (JSONException e) {
			Log.e("NewsGateway - Feeds", e.getMessage());
			_logGateway.LogError(e);
			throw new MeetupException(
					"NewsGateway - Feeds: Unable to parse JSON from DB");
		}

		ArrayList<NewsFeed> newsFeeds = NewsFeedParser
				.ParseList(objectsFromDb);
		// Sorts by NewsFeed's natural ordering.
		Collections.sort(newsFeeds);

		return newsFeeds;
	}
	
	
}
