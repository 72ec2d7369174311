package com.zalrotec.meetup.entity;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * One notification response: raw notification JSON, ids of deleted notifications and the request
 * time. Lists stay null until set.
 */
public class NotificationResult {

	private Date _requestTime;

	public Date getRequestTime() {
		return _requestTime;
	}

	public void setRequestTime(Date value) {
		_requestTime = value;
	}

	private ArrayList<JSONObject> _items;
	public ArrayList<JSONObject> getItems(){
		return _items;
	}
	public void setItems(ArrayList<JSONObject> value){
		_items = value;
	}

	private  ArrayList<Integer> _deletedNotifications;
	public void setDeletedNotifications(ArrayList<Integer> ids){
		_deletedNotifications = ids;
	}
	public ArrayList<Integer> getDeletedNotifications(){
		return _deletedNotifications;
	}

}
