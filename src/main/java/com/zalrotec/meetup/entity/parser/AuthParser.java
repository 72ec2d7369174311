/*
 * Maps three authentication responses onto their entity types: a session result, an automatically
 * created account and a created-user response. Each method reads its required keys with the
 * throwing getters and turns any JSONException into a MeetupException prefixed with "AuthParser:
 * ".
 */
package com.zalrotec.meetup.entity.parser;

import com.zalrotec.meetup.common.MeetupException;
import com.zalrotec.meetup.entity.AuthResult;
import com.zalrotec.meetup.entity.CreatedUserResponse;
import com.zalrotec.meetup.entity.OLD_AutoCreatedUser;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthParser
{	
	public static AuthResult parseSingle (JSONObject json) throws MeetupException
	{
		AuthResult ar = new AuthResult();
		try
		{			
			ar.setSessionIdentifier( json.getString("SessionIdentifier") );
			// Valid is read as text, and Boolean.parseBoolean gives true only for "true" ignoring
			// case, so "True" yields true while "1" or "yes" yields false.
			ar.setIsValid( Boolean.parseBoolean( json.getString("Valid") ) );
			ar.setError( json.getString("ErrorMessage") );
			ar.setIsApplicationAdmin( json.getBoolean("IsApplicationAdmin"));
			ar.setAuthIsMissingInstanceId(json.getBoolean("AuthIsMissingInstanceId"));
			
			return ar;
		}
		catch (JSONException jex)
		{
			throw new MeetupException("AuthParser: " + jex.getMessage());
		}
	}
	
	public static OLD_AutoCreatedUser parseSingleAutoCreatedUser(JSONObject json) throws MeetupException
	{
		OLD_AutoCreatedUser u = new OLD_AutoCreatedUser();
		try
		{
			u.setUsername(json.getString("Username"));
			u.setPassword(json.getString("Password"));		
			
			return u;
		}
		catch (JSONException jex)
		{
			throw new MeetupException("AuthParser: " + jex.getMessage());
		}
	}
	
	public static CreatedUserResponse parseSingleCreatedUserResponse(JSONObject json)throws MeetupException
	{
		CreatedUserResponse cur = new CreatedUserResponse();
		try
		{
			// ErrorCode is the only optional key here; Success, Password and Username must all be
			// present.
			if ( json.has("ErrorCode") )
			{
				cur.setErrorCode(json.getString("ErrorCode"));
			}
			
			cur.setSuccess( json.getBoolean("Success") );
			cur.setPassword( json.getString("Password") );
			cur.setUsername( json.getString("Username") );
			
			return cur;
		}
		catch (JSONException jex)
		{
			throw new MeetupException("AuthParser: " + jex.getMessage());
		}
	}
}
