/*
 * Bundles a request time, a total count, a list of JSONObject items and a list of integer ids
 * passed to setDeletedCategories. The total is set separately, and nothing ties it to the size of
 * the item list.
 */
package com.zalrotec.meetup.entity;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class CustomCategoryResult {
	private int _totalCustomCategories;
	private Date _requestTime;

    public Date getRequestTime(){
        return _requestTime;
    }
    public void setRequestTime(Date value){
        _requestTime = value;
    }
    public int getTotalCustomCategories(){
        return _totalCustomCategories;
    }
    public void setTotalCustomCategories(int value){
        _totalCustomCategories = value;
    }

	/**
	 * Lists are kept by reference, so changes the caller makes after setting them show through the
	 * getters.
	 */
	private ArrayList<JSONObject> _items;
	public ArrayList<JSONObject> get_items(){
		return _items;
	}
	public void set_items(ArrayList<JSONObject> items){
		_items = items;
	}

	private  ArrayList<Integer> _deletedCategories;
	public void setDeletedCategories(ArrayList<Integer> ids){
		_deletedCategories = ids;
	}
	public ArrayList<Integer> getDeletedCategories(){
		return _deletedCategories;
	}

}
