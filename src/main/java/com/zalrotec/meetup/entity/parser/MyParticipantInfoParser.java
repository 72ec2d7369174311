/*
 * Builds a MyParticipantInfo from a participant JSON object in which every key is optional. Each
 * key is copied only when it is present and not JSON null, so an absent or null value leaves the
 * entity's default in place. A present value of the wrong type still throws JSONException to the
 * caller. The two interest arrays are copied into new string lists.
 */
package com.zalrotec.meetup.entity.parser;

import com.zalrotec.meetup.entity.MyParticipantInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyParticipantInfoParser {
	
	public static MyParticipantInfo parseSingle (JSONObject jsonObject) throws JSONException  {

		MyParticipantInfo myParticipantInfo = new MyParticipantInfo();
		// The paired has and isNull checks are needed because has alone is true for an explicit
		// null, which would hand JSONObject.NULL to the typed getter.
		if (jsonObject.has("Id") && !jsonObject.isNull("Id")) {
			myParticipantInfo.setId(jsonObject.getInt("Id"));
		}

		if (jsonObject.has("FirstName") && !jsonObject.isNull("FirstName")) {
			myParticipantInfo.setFirstName(jsonObject.getString("FirstName"));
		}

		if (jsonObject.has("LastName") && !jsonObject.isNull("LastName")) {
			myParticipantInfo.setLastName(jsonObject.getString("LastName"));
		}

		if (jsonObject.has("Phone") && !jsonObject.isNull("Phone")) {
			myParticipantInfo.setPhone(jsonObject.getString("Phone"));
		}

		if (jsonObject.has("Email") && !jsonObject.isNull("Email")) {
			myParticipantInfo.setEmail(jsonObject.getString("Email"));
		}

		if (jsonObject.has("Company") && !jsonObject.isNull("Company")) {
			myParticipantInfo.setCompany(jsonObject.getString("Company"));
		}

		if (jsonObject.has("Notes") && !jsonObject.isNull("Notes")) {
			myParticipantInfo.setNotes(jsonObject.getString("Notes"));
		}

		if (jsonObject.has("PhotoUrl") && !jsonObject.isNull("PhotoUrl")) {
			myParticipantInfo.setPhotoUrl(jsonObject.getString("PhotoUrl"));
		}

		if (jsonObject.has("TwitterHandle") && !jsonObject.isNull("TwitterHandle")) {
			myParticipantInfo.setTwitterHandle(jsonObject.getString("TwitterHandle"));
		}

		if (jsonObject.has("Interests") && !jsonObject.isNull("Interests")) {
			JSONArray interestsJson = jsonObject.getJSONArray("Interests");
			int length = interestsJson.length();
			// An empty array leaves interests unset rather than storing an empty list, so [] and a
			// missing key end the same way; each element is read as a string in array order.
			if (length > 0) {
				List<String> interests = new ArrayList<String>();
				for(int i = 0; i < length; i++)
				{
					String interest = interestsJson.getString(i);
					interests.add(interest);
				}
				
				myParticipantInfo.setInterests(interests);
			}
		}

		if (jsonObject.has("AllAvailableInterests") && !jsonObject.isNull("AllAvailableInterests")) {
			JSONArray allAvailableInterestsJson = jsonObject.getJSONArray("AllAvailableInterests");
			
			int length = allAvailableInterestsJson.length();
			// AllAvailableInterests follows the same rule: a list is stored only when the array
			// has at least one element, so ["music"] gives a one-element list while [] stores
			// nothing.
			if (length > 0) {
				List<String> allAvailableInterests = new ArrayList<String>();
				for(int i = 0; i < length; i++)
				{
					String interest = allAvailableInterestsJson.getString(i);
					allAvailableInterests.add(interest);
				}
				
				myParticipantInfo.setAllAvailableInterests(allAvailableInterests);
			}
		}

		// The remaining profile keys are independent of one another, and any subset of them may
		// appear without changing how the others are read.
		if (jsonObject.has("Instagram") && !jsonObject.isNull("Instagram")) {
			myParticipantInfo.setInstagram(jsonObject.getString("Instagram"));
		}
		
		if (jsonObject.has("Website") && !jsonObject.isNull("Website")) {
			myParticipantInfo.setWebsite(jsonObject.getString("Website"));
		}
		
		if (jsonObject.has("Title") && !jsonObject.isNull("Title")) {
			myParticipantInfo.setTitle(jsonObject.getString("Title"));
		}
		
		if (jsonObject.has("FacebookProfileId") && !jsonObject.isNull("FacebookProfileId")) {
			myParticipantInfo.setFacebookProfileId(jsonObject.getString("FacebookProfileId"));
		}
		
		if (jsonObject.has("LinkedInPublicProfileUrl") && !jsonObject.isNull("LinkedInPublicProfileUrl")) {
			myParticipantInfo.setLinkedInPublicProfileUrl(jsonObject.getString("LinkedInPublicProfileUrl"));
		}
		
		return myParticipantInfo;
	}
}
