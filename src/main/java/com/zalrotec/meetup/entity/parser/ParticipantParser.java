/*
 * Turns participant JSON into Participant entities. ParseResponse unpacks a response into a
 * ParticipantResult with the raw participant objects, the deleted ids and a request time set one
 * minute before the server's. ParseList then converts each raw object with ParseSingle, which
 * escapes contact fields and, through ParseUtil and RegexHelper, turns social handles and sites
 * into HTML links.
 */
package com.zalrotec.meetup.entity.parser;

import android.os.Build;
import android.text.TextUtils;

import com.zalrotec.meetup.entity.Participant;
import com.zalrotec.meetup.entity.ParticipantResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParticipantParser
{
	// #region ToEntity
	
	public static Participant ParseSingle(JSONObject object) throws JSONException
	{
		Participant item = new Participant();
		// Only Id is required; every other key except Interests is skipped when it is absent or
		// JSON null.
		item.setId(object.getInt("Id"));
		
		if(object.has("FirstName") && !object.isNull("FirstName")){
			item.setFirstName(object.getString("FirstName"));
		}
		if(object.has("LastName") && !object.isNull("LastName")){
			item.setLastName(object.getString("LastName"));
		}
		String phone = null;
		String email = null; 
		
		if(object.has("Phone") && !object.isNull("Phone")){
			// Phone and email are HTML-escaped before link markup is added, so the only live
			// markup is the generated tags.
			phone = TextUtils.htmlEncode(object.getString("Phone"));
		} 
		if(object.has("Email") && !object.isNull("Email")){
			email = TextUtils.htmlEncode(object.getString("Email"));
		}
		
		// The link step runs from API level 8 on, where android.util.Patterns, used by
		// RegexHelper, exists; on older levels the escaped text is stored without links, and null
		// values stay null because RegexHelper returns null for null.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			phone = RegexHelper.AddLinksToEmailAndPhonePatterns(phone);
			email = RegexHelper.AddLinksToEmailAndPhonePatterns(email);
		}
		
		item.setPhone(phone);
		item.setEmail(email);
		if(object.has("Company") && !object.isNull("Company")){
			item.setCompany(object.getString("Company"));
		}
		if(object.has("Notes") && !object.isNull("Notes")){
			item.setNotes(object.getString("Notes"));
		}
		if(object.has("PhotoUrl") && !object.isNull("PhotoUrl")){
			item.setPhotoUrl(object.getString("PhotoUrl"));
		}
		if(object.has("TwitterHandle") && !object.isNull("TwitterHandle")){
			item.setTwitterHandle(ParseUtil.makeLink("https://twitter.com/", 
					object.getString("TwitterHandle")));
		}
		if(object.has("LinkedInPublicProfileUrl") && !object.isNull("LinkedInPublicProfileUrl")){
			// An empty prefix means the value itself is taken as the link address.
			item.setLinkedInPublicProfileUrl(ParseUtil.makeLink("", 
					object.getString("LinkedInPublicProfileUrl")));
		}
		if(object.has("FacebookProfileId") && !object.isNull("FacebookProfileId")){
			item.setFacebookId(ParseUtil.makeLink("https://www.facebook.com/profile.php?id=", 
					object.getString("FacebookProfileId")));
		}
		
		// Interests is set only for a non-empty array; an empty array leaves the field untouched.
		if(object.has("Interests")){
			JSONArray interestsJson = object.getJSONArray("Interests");
			int length = interestsJson.length();
			if(length > 0){
				List<String> interests = new ArrayList<String>();
				for(int i=0;i<length;i++){
					String interest = interestsJson.getString(i);
					interests.add(interest);
				}
				item.setInterests(interests);
			}
		}
		
		if(object.has("Title") && !object.isNull("Title")){
			item.setTitle(object.getString("Title"));
		}
		if(object.has("Instagram") && !object.isNull("Instagram")){
			item.setInstagram(ParseUtil.makeLink("http://instagram.com/", 
					object.getString("Instagram")));
		}
		if(object.has("Website") && !object.isNull("Website")){
			item.setWebsite(ParseUtil.makeLink("", 
					object.getString("Website")));
		}
		
			
		return item;
	}

	public static ParticipantResult ParseResponse(JSONObject json)
	{
		ParticipantResult result = new ParticipantResult();
		
		try
		{
			result.setParticipants(new ArrayList<JSONObject>());
			JSONArray arr = json.getJSONArray("Participants");
			String rt = json.getString("RequestTime");
			Date drt = ParseUtil.JsonStringToDate(rt); 
			Calendar cal = Calendar.getInstance();
			cal.setTime(drt);
			cal.add(Calendar.MINUTE,-1);
			result.setRequestTime(cal.getTime());
			
			for(int i = 0; i< arr.length(); i++){
				JSONObject object = arr.getJSONObject(i);
				result.getParticipants().add(object);
			}
			
			JSONArray delArr = json.getJSONArray("DeletedParticipants");
			ArrayList<Integer> delParticipants = new ArrayList<Integer>();
			for(int i=0;i<delArr.length();i++){
				int id = delArr.getInt(i);
				delParticipants.add(id);
			}
			result.setDeletedParticipants(delParticipants);
		} catch (JSONException e) {
			// A JSONException ends parsing; lists and times set before it stay in the returned
			// result.
			e.printStackTrace();
		}
		
		return result;
	}

	public static ArrayList<Participant> ParseList(ArrayList<JSONObject> list)
	{
		ArrayList<Participant> items = new ArrayList<Participant>();

		try{
			
			for(int i=0;i<list.size();i++){
				JSONObject object = list.get(i);
				Participant item = ParseSingle(object);
				items.add(item);
			}
		} catch (JSONException e1)
		{
			// A failing participant ends the loop, so only the participants parsed before it are
			// returned.
			e1.printStackTrace();
		}
		
		return items;
	}

	// #endregion ToEntity
}
