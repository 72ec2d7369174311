/*
 * Builds a TrackInformation from JSON, setting Name, IconUrl and Id only when each key is present.
 */
package com.zalrotec.meetup.entity.parser;

import com.zalrotec.meetup.common.MeetupException;
import com.zalrotec.meetup.entity.TrackInformation;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackInformationParser {

	public static TrackInformation ParseSingle(JSONObject object) throws MeetupException
	{	
		try {
			TrackInformation ti=new TrackInformation();
			
			if(object.has("Name")){
				ti.setName(object.getString("Name"));
			}
			if(object.has("IconUrl")){
				ti.setIconUrl(object.getString("IconUrl"));
			}
			if(object.has("Id")){
				ti.setId(object.getInt("Id"));
			}
			
			return ti;
		}
		catch (JSONException  e) {
			// JSON errors, such as a non-numeric Id, are rethrown as MeetupException carrying the
			// parser's message.
			throw new MeetupException("AplicationInfoParser: "+ e.getMessage());
		}
	}
}
