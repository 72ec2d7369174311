/*
 * Builds an ApplicationInfo from a JSON object with one string key and three boolean keys. All
 * four keys are required, and any missing or mistyped key becomes a MeetupException carrying the
 * JSON error text.
 */
package com.zalrotec.meetup.entity.parser;

import com.zalrotec.meetup.common.MeetupException;
import com.zalrotec.meetup.entity.ApplicationInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationInfoParser
{
	public static ApplicationInfo ParseSingle (JSONObject json) throws MeetupException
	{
		try
		{
			ApplicationInfo ai = new ApplicationInfo();			
			// The keys are read in a fixed order, so the first failing key decides the error
			// message.
			ai.setCreateAccountType( json.getString("CreateAccountType") );
			ai.setHasApplicationCode( json.getBoolean("HasApplicationCode") );
			ai.setMultiInstanceApplication( json.getBoolean("IsMultiInstanceApplication") );
			ai.setEnableMyProgram( json.getBoolean("EnableMyProgram") );
			
			return ai;
		}
		catch (JSONException jex)
		{
			throw new MeetupException("AplicationInfoParser: " + jex.getMessage());
		}
	}
}
