/*
 * Bundles a total program count, a request time, two lists of integer ids set through
 * setdeletedPrograms and setDeletedTrackIds, and two lists of JSONObject values for items and
 * current tracks. Each field is independent, so the total count is not derived from the items list
 * and must be set separately.
 */
package com.zalrotec.meetup.entity;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class ProgramResult {

	private int _totalProgramItems;
	public int getTotalProgramItems(){
		return _totalProgramItems;
	}
	public void setTotalProgramItems(int value){
		_totalProgramItems = value;
	}

	private Date _requestTime;
	public Date getRequestTime(){
		return _requestTime;
	}
	public void setRequestTime(Date value){
		_requestTime = value;
	}

	private  ArrayList<Integer> _deletedPrograms;
	/**
	 * These accessor names have a lowercase d after get and set, unlike the other accessors, so
	 * callers must use this exact spelling.
	 */
	public void setdeletedPrograms(ArrayList<Integer> _deletedPrograms){
		this._deletedPrograms = _deletedPrograms;
	}
	public ArrayList<Integer> getdeletedPrograms(){
		return _deletedPrograms;
	}

    /**
     * Backs getDeletedTrackIds and setDeletedTrackIds despite the shorter field name.
     */
    private ArrayList<Integer> deletedTracks;

    public ArrayList<Integer> getDeletedTrackIds() {
        return deletedTracks;
    }

    public void setDeletedTrackIds(ArrayList<Integer> deletedTracks) {
        this.deletedTracks = deletedTracks;
    }

    private ArrayList<JSONObject> _items;
	public ArrayList<JSONObject> get_items(){
		return _items;
	}
	public void set_items(ArrayList<JSONObject> items){
		_items = items;
	}

    private ArrayList<JSONObject> allCurrentTracks;

    public ArrayList<JSONObject> getAllCurrentTracks() {
        return allCurrentTracks;
    }

    public void setAllCurrentTracks(ArrayList<JSONObject> allCurrentTracks) {
        this.allCurrentTracks = allCurrentTracks;
    }
}
