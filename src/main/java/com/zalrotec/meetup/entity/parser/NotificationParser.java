/*
 * Turns notification JSON from the server into Notification entities in two stages. ParseResponse
 * reads a response into a NotificationResult that holds the raw notification objects, the deleted
 * ids and a request time. ParseList later converts those raw objects with ParseSingle and, when no
 * group is asked for, collapses each named group to one entry.
 */
package com.zalrotec.meetup.entity.parser;

import android.text.TextUtils;

import com.zalrotec.meetup.entity.Notification;
import com.zalrotec.meetup.entity.NotificationOption;
import com.zalrotec.meetup.entity.NotificationResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationParser
{
	// #region ToEntity
	public static Notification ParseSingle(JSONObject object) throws JSONException
	{
		Notification n = new Notification();
		// Id, Title, Created, NotificationType, NotificationGroup, Description and
		// NotificationOptions are read with getX, so they are required: a missing key throws
		// JSONException to the caller.
		n.setId(object.getInt("Id"));
		n.setTitle(object.getString("Title"));
		String screated = object.getString("Created");
		// Created is a JSON date such as "/Date(60000)/", which ParseUtil strips to 60000
		// milliseconds since the epoch.
		n.setCreated(ParseUtil.JsonStringToDate(screated));

		n.setNotificationType(object.getString("NotificationType"));
		n.setNotificationGroup(object.getString("NotificationGroup"));

		n.setDescription(object.getString("Description"));
		
		ArrayList<NotificationOption> options = new ArrayList<NotificationOption>();
		
		JSONArray arr = object.getJSONArray("NotificationOptions");
		
		for (int i = 0; i< arr.length();i++)
		{
			JSONObject item = arr.getJSONObject(i);
			NotificationOption no = new NotificationOption();
			
			no.setId(item.getInt("Id"));
			no.setText(item.getString("Text"));
			
			options.add(no);
		}
		
		n.setNotificationOptions(options);
		
		// The remaining keys are optional; when a key is absent or JSON null the setter is not
		// called and the Notification keeps its own default.
		if(object.has("SortOrder") && !object.isNull("SortOrder")){
			n.setSortOrder(object.getInt("SortOrder"));
		}
		if(object.has("Group") && !object.isNull("Group")){
			n.setGroup(object.getString("Group"));
		}
		if(object.has("ThumbnailUrl") && !object.isNull("ThumbnailUrl")){
			n.setThumbnailUrl(object.getString("ThumbnailUrl"));
		}
		if(object.has("EnableClientShowResults") && !object.isNull("EnableClientShowResults")){
			n.setEnableClientShowResults(object.getBoolean("EnableClientShowResults"));
		}
		if(object.has("Code") && !object.isNull("Code")){
			n.setCode(object.getString("Code"));
		}

		return n;
	}

	public static NotificationResult ParseResponse(JSONObject json)
	{
		NotificationResult notRes = new NotificationResult();
		try
		{
			String sdate = json.getString("RequestTime");
			Date date  = ParseUtil.JsonStringToDate(sdate);
			notRes.setItems(new ArrayList<JSONObject>());
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			// The stored request time is one minute before the server's, e.g. a RequestTime of
			// 12:30 is kept as 12:29.
			cal.add(Calendar.MINUTE, -1);
			notRes.setRequestTime(cal.getTime());
			JSONArray arr = json.getJSONArray("Notifications");
			for(int i = 0; i< arr.length(); i++)
			{
				JSONObject object = arr.getJSONObject(i); 
				notRes.getItems().add(object);
			}
			
			JSONArray delArr = json.getJSONArray("DeletedNotifications");
			ArrayList<Integer> delNot = new ArrayList<Integer>();
			for(int i = 0; i< delArr.length(); i++)
			{
				int id = delArr.getInt(i);
				delNot.add(id);
			}
			notRes.setDeletedNotifications(delNot);
		} catch (JSONException e)
		{
			// On a JSONException the partly filled result is still returned, and values set before
			// the failing key stay.
			e.printStackTrace();
		}
		
		return notRes;
	}
	
	public static ArrayList<Notification> ParseList(ArrayList<JSONObject> list, String group)
	{
		ArrayList<Notification> notifications = new ArrayList<Notification>();
		try
		{
			Set<String> addedGroups = new HashSet<String>();

			for(int i=0;i<list.size();i++){
				JSONObject object = list.get(i);
				Notification n = ParseSingle(object);

				// With no group given, ungrouped notifications pass through, and each named group
				// is kept only by its first notification, which is marked to be shown as the group
				// and given the lowest sort order; e.g. groups A, none, A, B yield the first A
				// item, the ungrouped item and the B item.
				if(TextUtils.isEmpty(group)) {
					String notificationGroup = n.getGroup();
					if(TextUtils.isEmpty(notificationGroup)) {
						notifications.add(n);
					} else {
						if(addedGroups.add(notificationGroup)) {
							notifications.add(n);
							n.setSortOrder(Integer.MIN_VALUE);
							n.setDisplayAsGroup(true);
						}
					}
				} else {
					if(group.equals(n.getGroup())) {
						notifications.add(n);
					}
				}
			}
		} catch (JSONException e)
		{
			// A JSONException from ParseSingle ends the loop, and notifications parsed before it
			// are still returned.
			e.printStackTrace();
		}
		
		return notifications;
	}
	// #endregion
}
