/*
 * Bundles a request time, a list of JSONObject news items and a list of integer ids set through
 * setDeletedNewsItems, each null until its setter runs.
 */
package com.zalrotec.meetup.entity;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class NewsItemResult {

	private  Date _requestTime;

	public Date getRequestTime(){
		return _requestTime;
	}
	public void setRequestTime(Date value){
		_requestTime = value;
	}

	/**
	 * Kept by reference, not copied, so the list returned by getNewsItems is the caller's own
	 * list.
	 */
	private ArrayList<JSONObject> _newsItems;

	public ArrayList<JSONObject> getNewsItems() {
		return _newsItems;
	}
	public void setNewsItems(ArrayList<JSONObject> newsItems) {
		_newsItems = newsItems;
	}

	private  ArrayList<Integer> _deletedNewsItems;
	public void setDeletedNewsItems(ArrayList<Integer> dNewsItems){
		_deletedNewsItems = dNewsItems;
	}
	public ArrayList<Integer> getDeletedNewsItems(){
		return _deletedNewsItems;
	}

}
