/*
 * Keeps a local database copy of notifications in step with a REST service, and sends feedback on
 * them. A list read either goes straight to DataHelper or first runs an incremental pull. That
 * pull asks the server for changes since a stored timestamp, upserts new items by their Id,
 * deletes removed ones and then rereads everything from the database. Feedback posts and
 * revocations go to the server first and mirror the change locally afterwards. A static flag
 * shared by every instance keeps background refreshes from overlapping.
 */
package com.zalrotec.meetup.gateway;

import android.content.Context;
import android.util.Log;

import com.zalrotec.meetup.common.DateUtil;
import com.zalrotec.meetup.common.MeetupException;
import com.zalrotec.meetup.common.Settings;
import com.zalrotec.meetup.dal.DataHelper;
import com.zalrotec.meetup.entity.INotifiableActivity;
import com.zalrotec.meetup.entity.Notification;
import com.zalrotec.meetup.entity.NotificationFeedback;
import com.zalrotec.meetup.entity.NotificationResult;
import com.zalrotec.meetup.entity.parser.NotificationParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationGateway {
	private final static String TAG = "NotificationGateway";

	private DataHelper _dataHelper;
	private Context _appContext;
	private LogGateway _logGateway;

	public NotificationGateway(Context context) {
		_dataHelper = DataHelper.getInstance(context);
		_appContext = context;
		_logGateway = new LogGateway(context);
	}

	/**
	 * Asks the server for notifications created after lastPoll and reports whether any came back;
	 * it neither checks connectivity nor touches the database or the stored timestamp.
	 */
	public boolean hasNewNotifications(Date lastPoll) throws MeetupException {
		String ds = DateUtil.Date2UTC(lastPoll);

		RestClient rc = new RestClient();
		String url = Settings.getServiceBaseUrl() + "Notification/ListNotification";
		ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("createdSince", ds));

		JSONObject obj = rc.GetJSonAuth(url, Settings.getSessionIdentifier(_appContext), nvp, null);

		NotificationResult notificationRes = NotificationParser.ParseResponse(obj);

		// Only new items count, so a response listing nothing but deleted notifications yields
		// false.
		return notificationRes.getItems().size() > 0;
	}

	/**
	 * Returns false without sending anything when there is no network. Otherwise it sends the text
	 * and, if persist is set, stores it locally with the type tag "String" after the request
	 * returns. The reply is not examined, so true only means GetJSonAuth did not throw.
	 */
	public boolean postTextFeedback(int notificationId, String text, boolean persist) throws MeetupException {
		if (!NetworkUtil.hasNetworkConnectivity(_appContext)) {
			return false;
		}

		RestClient rc = new RestClient();
		String url = Settings.getServiceBaseUrl() + "Notification/PostTextFeedback";
		ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("notificationId", String.valueOf(notificationId)));
		nvp.add(new BasicNameValuePair("text", text));

		rc.GetJSonAuth(url, Settings.getSessionIdentifier(_appContext), nvp, null);

		if (persist) {
			_dataHelper.saveOrUpdateNotificationFeedback(notificationId, text, "String");
		}

		return true;
	}

	/**
	 * Sends the selected option ids and always stores them locally as a comma-joined string tagged
	 * "MultipleIntegers"; it returns false only when offline. A null element fails on unboxing
	 * before anything is sent.
	 */
	public boolean postOptionFeedback(int notificationId, Integer[] optionIds) throws MeetupException {
		if (!NetworkUtil.hasNetworkConnectivity(_appContext)) {
			return false;
		}

		RestClient rc = new RestClient();
		String url = Settings.getServiceBaseUrl() + "Notification/PostOptionFeedback";
		ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("notificationId", String.valueOf(notificationId)));
		// Each id becomes its own optionIds pair, repeating the key; an empty array sends only
		// notificationId.
		for (int i : optionIds) {
			nvp.add(new BasicNameValuePair("optionIds", String.valueOf(i)));
		}

		// Joins with commas and no trailing separator: {3, 7, 9} gives "3,7,9", one id gives "3",
		// an empty array gives "".
		String soptionIds = "";
		for (int i = 0; i < optionIds.length; i++) {
			soptionIds = soptionIds + optionIds[i];
			if (i != optionIds.length - 1)
				soptionIds = soptionIds + ",";
		}

		rc.GetJSonAuth(url, Settings.getSessionIdentifier(_appContext), nvp, null);

		_dataHelper.saveOrUpdateNotificationFeedback(notificationId, soptionIds, "MultipleIntegers");

		return true;
	}

	public boolean revokeFeedback(int notificationId) throws MeetupException {
		if (!NetworkUtil.hasNetworkConnectivity(_appContext)) {
			return false;
		}

		RestClient rc = new RestClient();
		String url = Settings.getServiceBaseUrl() + "Notification/RevokeFeedback";
		ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("notificationId", String.valueOf(notificationId)));

		rc.GetJSonAuth(url, Settings.getSessionIdentifier(_appContext), nvp, null);

		// Runs only after the server call returned without an exception.
		_dataHelper.revokeNotificationFeedback(notificationId);

		return true;
	}

	/**
	 * Static, so it is shared by every NotificationGateway instance; it is set and cleared only
	 * inside notifiedRefresh.
	 */
	private static boolean _updateInProgress = false;

	/**
	 * Pulls notification changes since the stored timestamp into the database, then tells the
	 * activity through NotifyCallback whether anything changed. It never throws, because every
	 * exception is logged and swallowed.
	 */
	public void notifiedRefresh(INotifiableActivity<Notification> activity) {
		boolean noUpdates = true;
		// only the call that started the update clears the in-progress flag
		boolean startedUpdate = false;

		try {
			boolean internetAccess = NetworkUtil.hasNetworkConnectivity(_appContext);

			if (!internetAccess) {
				// TODO: Notify UI that there was no Internet access.
				return;
			}

			// A refresh already running makes this call return at once; the finally block still
			// notifies the activity with noUpdates true but leaves the flag alone.
			if (_updateInProgress) {
				return;
			}

			_updateInProgress = true;
			startedUpdate = true;
			Date d = Settings.getLastNotificationUpdateTimeStamp(_appContext);

			RestClient rc = new RestClient();
			String url = Settings.getServiceBaseUrl() + "Notification/ListNotification";
			ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
			String ds = DateUtil.Date2UTC(d);
			nvp.add(new BasicNameValuePair("createdSince", ds));

			NotificationResult notResult = NotificationParser.ParseResponse(rc.GetJSonAuth(url, Settings.getSessionIdentifier(_appContext), nvp, null));

			// An empty response returns early, with noUpdates still true and the timestamp not
			// advanced.
			if (notResult.getItems().size() > 0 || notResult.getDeletedNotifications().size() > 0) {
				try {
					int appInstanceId = Settings.GetActiveInstanceId(_appContext);
					for (int i = 0; i < notResult.getItems().size(); i++) {
						JSONObject json = notResult.getItems().get(i);
						int id = json.getInt("Id");

						_dataHelper.saveOrUpdateNotification(id, json.toString(), appInstanceId);
					}

					for (int id : notResult.getDeletedNotifications()) {
						_dataHelper.deleteNotificationById(id);
					}
				} catch (JSONException e) {
					Log.e("NotificationGateway", e.getMessage());
					_logGateway.LogError(e);
					// The outer catch below catches this, so callers never see it; items saved
					// before the bad one stay saved.
					throw new MeetupException("NotificationGateway: Unable to parse JSON from server");
				}

			} else {
				return;
			}

			// Advanced only after every upsert and delete succeeded, using the server's request
			// time, so a failure above makes the next refresh ask for the same range again.
			Settings.setLastNotificationUpdateTimeStamp(notResult.getRequestTime(), _appContext);
			noUpdates = false;
		} catch (Exception e) {
			// TODO: Properly handle error.
			Log.e("NotificationGateway", e.getMessage(), e);
		} finally {
			// Runs on every path, including the early returns for no network, a refresh in
			// progress or an empty response, so the activity gets exactly one callback.
			activity.NotifyCallback(null, noUpdates);
			if (startedUpdate) {
				_updateInProgress = false;
			}
		}
	}

	/**
	 * Syncs from the server when online, then returns the database contents filtered by category,
	 * so offline calls return what was stored earlier. A JSONException in the upsert loop leaves
	 * earlier items saved and the timestamp unchanged.
	 */
	private ArrayList<Notification> getNotifications(String category) throws MeetupException {
		boolean internetAccess = NetworkUtil.hasNetworkConnectivity(_appContext);
		Date d = Settings.getLastNotificationUpdateTimeStamp(_appContext);
		
		RestClient rc = new RestClient();
		String url = Settings.getServiceBaseUrl() + "Notification/ListNotification";
		ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
		String ds = DateUtil.Date2UTC(d);
		nvp.add(new BasicNameValuePair("createdSince", ds));

		NotificationResult notificationRes = null;

		if (internetAccess) {
			JSONObject obj;
			// A stored timestamp equal to new Date(0) sends the request with no parameters, so no
			// createdSince filter applies.
			if (d.equals(new Date(0)))
				obj = rc.GetJSonAuth(url, Settings.getSessionIdentifier(_appContext), null, null);
			else
				obj = rc.GetJSonAuth(url, Settings.getSessionIdentifier(_appContext), nvp, null);
			//TODO: if obj is null returned throw error
			notificationRes = NotificationParser.ParseResponse(obj);

			try {
				int appInstanceId = Settings.GetActiveInstanceId(_appContext);
				for (int i = 0; i < notificationRes.getItems().size(); i++) {
					JSONObject json = notificationRes.getItems().get(i);
					int id = json.getInt("Id");

					_dataHelper.saveOrUpdateNotification(id, json.toString(), appInstanceId);
				}

				for (int id : notificationRes.getDeletedNotifications()) {
					_dataHelper.deleteNotificationById(id);
				}
			} catch (JSONException e) {
				Log.e("CustomCategoryGateway", e.getMessage());
				_logGateway.LogError(e);
				throw new MeetupException("NotificationGateway: Unable to parse JSON from server");
			}
		}

		// Reread from the database rather than taken from the response, so older rows are included
		// along with the items just saved.
		ArrayList<Notification> notificationList = getNotificationsFromDb(category);

		if (internetAccess && notificationRes != null) {
			Settings.setLastNotificationUpdateTimeStamp(notificationRes.getRequestTime(), _appContext);
		}

		return notificationList;
	}
	
	/**
	 * Goes to the server only when forced or while the stored timestamp still equals new Date(0);
	 * otherwise it reads the database alone.
	 */
	public ArrayList<Notification> getNotifications(boolean forceInternetRefresh, String category) throws MeetupException {
		if (Settings.getLastNotificationUpdateTimeStamp(_appContext).equals(new Date(0)) || forceInternetRefresh)
			return getNotifications(category);

		return getNotificationsFromDb(category);
	}

	/**
	 * Parses each stored JSON string and lets NotificationParser build the list filtered by
	 * category. It then attaches stored feedback and sorts by Notification's own ordering. One
	 * unparsable row fails the whole call.
	 */
	private ArrayList<Notification> getNotificationsFromDb(String category) throws MeetupException {
		// TODO: Use cache if there is a good one.
		ArrayList<String> notificationsFromDb = _dataHelper.getNotifications();
		ArrayList<JSONObject> objectsFromDb = new ArrayList<JSONObject>();
		ArrayList<Notification> notificationList = null;

		try {
			for (int i = 0; i < notificationsFromDb.size(); i++) {
				objectsFromDb.add(new JSONObject(notificationsFromDb.get(i)));
			}

			notificationList = NotificationParser.ParseList(objectsFromDb,category);

			for (Notification n : notificationList) {
				// NoAction notifications, matched case-insensitively, skip the feedback lookup.
				if (!n.getNotificationType().equalsIgnoreCase("NoAction")) {
					NotificationFeedback nf = _dataHelper.getNotificationFeedback(n.getId());
					n.setNotificationFeedback(nf);
				}
			}

		} catch (JSONException e) {
			Log.e("CustomCategoryGateway", e.getMessage());
			_logGateway.LogError(e);
			throw new MeetupException("NotificationGateway: Unable to parse JSON from DB");
		}

		Collections.sort(notificationList);

		return notificationList;
	}

	/**
	 * Reads one notification from the database only, never the server, and attaches its stored
	 * feedback.
	 */
	public Notification getNotificationById(int id) throws MeetupException {
		String jsonNot = _dataHelper.getNotificationById(id);
		JSONObject obj;
		try {
			obj = new JSONObject(jsonNot);

			Notification n = NotificationParser.ParseSingle(obj);
			n.setNotificationFeedback(_dataHelper.getNotificationFeedback(n.getId()));
			return n;

		} catch (JSONException e) {
			Log.e("CustomCategoryGateway", e.getMessage());
			_logGateway.LogError(e);
			throw new MeetupException("NotificationGateway: Unable to parse single JSON from DB");
		}
	}

	public void UpdateNotificationReadStatus(int notificationId) {
		_dataHelper.saveOrUpdateNotificationReadStatus(notificationId);
	}

	public ArrayList<Integer> GetNotificationReadStatus() {

		return _dataHelper.getNotificationReadStatus();
	}

	/**
	 * When online, fetches the responses and stores the reply's "html" field for this
	 * notification. It then returns the value read back from the database, so offline it returns
	 * whatever was stored before.
	 */
	public String viewResponses(int notificationId) throws MeetupException {
		boolean internetAccess = NetworkUtil.hasNetworkConnectivity(_appContext);
		RestClient rc = new RestClient();
		String url = Settings.getServiceBaseUrl() + "Notification/ViewResponses";
		ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("Id", String.valueOf(notificationId)));

		if (internetAccess) {
			JSONObject object = rc.GetJSonAuth(url, Settings.getSessionIdentifier(_appContext), nvp, "html");
			try {
				String responses = object.getString("html");
				int appInstanceId = Settings.GetActiveInstanceId(_appContext);

				_dataHelper.saveOrUpdateNotificationResult(notificationId, responses, appInstanceId);
			} catch (JSONException e) {
				Log.e("CustomCategoryGateway", e.getMessage(), e);
				_logGateway.LogError(e);
				throw new MeetupException("NotificationGateway: Unable to parse JSON from server");
			}
		}

		String result = getNotificationResultFromDb(notificationId);

		return result;
	}

	private String getNotificationResultFromDb(int notificationId) throws MeetupException {
		String result = _dataHelper.getNotificationResult(notificationId);

		return result;
	}
}
