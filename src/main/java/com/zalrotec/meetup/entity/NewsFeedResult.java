/*
 * Bundles a request time, a list of JSONObject entries and a list of integer ids set through
 * setDeletedNewsFeeds. Each field is independent and stays null until set.
 */
package com.zalrotec.meetup.entity;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class NewsFeedResult {

	private Date _requestTime;

	public Date getRequestTime() {

		return _requestTime;
	}

	public void setRequestTime(Date requestTime) {
		this._requestTime = requestTime;
	}

	/**
	 * Stored by reference, so the caller's later changes to the list show through getNewsFeeds.
	 */
	private ArrayList<JSONObject> _newsFeeds;

	public ArrayList<JSONObject> getNewsFeeds() {
		return _newsFeeds;
	}

	public void setNewsFeeds(ArrayList<JSONObject> newsFeeds) {
		_newsFeeds = newsFeeds;
	}

	private ArrayList<Integer> _deletedNewsFeeds;
	public void setDeletedNewsFeeds(ArrayList<Integer> dNewsFeeds){
		_deletedNewsFeeds = dNewsFeeds;
	}
	public ArrayList<Integer> getDeletedNewsFeeds(){
		return _deletedNewsFeeds;
	}
}
