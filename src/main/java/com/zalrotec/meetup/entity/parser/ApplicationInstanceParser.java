/*
 * Turns server JSON into ApplicationInstance objects: ParseSingle maps one object, and ParseList
 * applies it to each array element in order. Only Name and Description are required. Every other
 * key is copied when present, so an absent key leaves the entity's own default. Failures reach the
 * caller as JSONException.
 */
package com.zalrotec.meetup.entity.parser;

import com.zalrotec.meetup.entity.Advertisement;
import com.zalrotec.meetup.entity.ApplicationInstance;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationInstanceParser
{
	/**
	 * Besides the mapped fields, the complete input object is kept as text through
	 * setJsonRepresentation, so the stored text also holds keys this method does not map.
	 */
	public static ApplicationInstance ParseSingle(JSONObject json) throws JSONException
	{
		try
		{
			ApplicationInstance ai = new ApplicationInstance();
			if (json.has("Id"))
			{
				ai.setId(json.getInt("Id"));
			}
			ai.setName(json.getString("Name"));
			if ( json.has("IsCurrent") )
			{
				ai.setCurrent(json.getBoolean("IsCurrent"));
			}
			ai.setDescription(json.getString("Description"));
			if ( json.has("IsMultiInstanceApplication") )
			{
				ai.setEnableMultiInstance(json.getBoolean("IsMultiInstanceApplication"));
			}
			
			if ( json.has("EnableNewsFeeds") )
			{
				ai.setEnableNewsFeeds(json.getBoolean("EnableNewsFeeds"));
			}
			
			if ( json.has("EnableParticipantList") )
			{
				ai.setEnableParticipantList(json.getBoolean("EnableParticipantList"));
			}
				
			if ( json.has("EnableUserEditedParticipant") )
			{
				ai.setEnableUserEditedParticipant(json.getBoolean("EnableUserEditedParticipant"));
			}
			
			// Unlike the neighbouring keys, RequiresNameToJoin may also be an explicit JSON null,
			// which leaves the field unset instead of reaching getBoolean.
			if ( json.has("RequiresNameToJoin") && !json.isNull("RequiresNameToJoin"))
			{
				ai.setRequiresNameToJoin(json.getBoolean("RequiresNameToJoin"));
			}
				
			if ( json.has("SortOrder") )
			{
				ai.setSortOrder(json.getInt("SortOrder"));
			}				
			
			if ( json.has("ListLogoUrl") )
			{
				String tmp = json.getString("ListLogoUrl");
				
				// An empty value and the text "null" in any case (for example "NULL") both store a
				// null logo URL; any other value is kept as given.
				if ( tmp.equalsIgnoreCase("") )
				{
					ai.setListLogoUrl(null);
				}
				else if ( tmp.equalsIgnoreCase("null") )
				{
					ai.setListLogoUrl(null);
				}
				else
				{
					ai.setListLogoUrl(tmp);
				}
			}
					
			if ( json.has("RequiresApplicationCode") )
			{
				ai.setRequiresApplicationCode(json.getBoolean("RequiresApplicationCode"));
			}
				
			if ( json.has("Advertisements") )
			{
				JSONArray advertisements = json.getJSONArray("Advertisements");
				// A fresh list replaces any earlier one. Each advertisement's keys are optional,
				// so an entry with none of them still adds an Advertisement with default values.
				ai.setAdvertisements(new ArrayList<Advertisement>());
				for ( int i = 0; i < advertisements.length(); i++ )
				{
					JSONObject objAdd = advertisements.getJSONObject(i);
					Advertisement adObj = new Advertisement();					
					if ( objAdd.has("Id") )
					{
						adObj.setId(objAdd.getInt("Id"));
					}
					if ( objAdd.has("BannerUrl") )
					{
						adObj.setBannerUrl(objAdd.getString("BannerUrl"));
					}	
					if ( objAdd.has("PageUrl") )
					{
						adObj.setPageUrl(objAdd.getString("PageUrl"));
					}	
					ai.getAdvertisements().add(adObj);
				}
			}
			
			if ( json.has("EnableMyProgram") )
			{
				ai.enableMyProgram = json.getBoolean("EnableMyProgram");
			}
			
			ai.setJsonRepresentation(json.toString());
				
			return ai;
		}
		catch (JSONException jex)
		{			
			throw jex;
		}		
	}
	
	/**
	 * Entries are parsed in array order, and the first entry that fails throws out of the method,
	 * so the caller gets either every instance or none.
	 */
	public static ArrayList<ApplicationInstance> ParseList (JSONArray json) throws JSONException
	{
		ArrayList<ApplicationInstance> instances = new ArrayList<ApplicationInstance>();
		try
		{			
			for (int i = 0; i < json.length(); i++)
			{
				JSONObject jInstance = json.getJSONObject(i);
				ApplicationInstance instance = ParseSingle(jInstance);
				instances.add(instance);
			}
			return instances;
		}
		catch (JSONException jex)
		{
			throw jex;
		}
	}
}
