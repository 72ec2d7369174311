/*
 * Bundles a request time, a list of JSONObject participant entries and a list of integer ids set
 * through setDeletedParticipants, each null until set.
 */
package com.zalrotec.meetup.entity;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class ParticipantResult {

	private Date _requestTime;

	public Date getRequestTime() {
		return _requestTime;
	}

	public void setRequestTime(Date value) {
		_requestTime = value;
	}

	private ArrayList<JSONObject> _participants;
	public ArrayList<JSONObject> getParticipants(){
		return _participants;
	}
	public void setParticipants(ArrayList<JSONObject> value){
		_participants = value;
	}

	/**
	 * Both lists are stored by reference, so edits the caller makes after calling a setter appear
	 * through the getters.
	 */
	private  ArrayList<Integer> _deletedParticipants;
	public void setDeletedParticipants(ArrayList<Integer> ids){
		_deletedParticipants = ids;
	}
	public ArrayList<Integer> getDeletedParticipants(){
		return _deletedParticipants;
	}

}
