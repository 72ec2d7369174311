/*
 * Turns program JSON into Program entities. ParseResponse unpacks a response into a ProgramResult
 * holding the total count, a request time one minute before the server's, the raw program objects,
 * the deleted program ids, the raw track objects and the deleted track ids. ParseList then
 * converts the raw program objects one by one through ParseSingle, which also builds each
 * program's media, links and linked categories.
 */
package com.zalrotec.meetup.entity.parser;

import android.os.Build;

import com.zalrotec.meetup.common.DateUtil;
import com.zalrotec.meetup.entity.Link;
import com.zalrotec.meetup.entity.LinkedItem;
import com.zalrotec.meetup.entity.Media;
import com.zalrotec.meetup.entity.Program;
import com.zalrotec.meetup.entity.ProgramResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramParser
{
	// #region ToEntity

	public static Program ParseSingle(JSONObject object) throws JSONException
	{
		
		Program p = new Program();
		p.setId(object.getInt("Id"));
		
		// StartDate, EndDate, Title, Description, ProgramMedias and ProgramLinks are required; a
		// missing one throws JSONException to the caller.
		String sd = object.getString("StartDate");
		String ed = object.getString("EndDate");
		
		Date startDate = ParseUtil.JsonStringToDate(sd);		
		Date endDate = ParseUtil.JsonStringToDate(ed);
		
		
		// The start time is kept twice: as a Date and as the text DateUtil.Date2UTC makes from it.
		String sstringDate = DateUtil.Date2UTC(startDate);
		
		p.setStrStartTime(sstringDate);
		p.setStartTime(startDate);
		p.setEndTime(endDate);
		p.setTitle(object.getString("Title"));	
		
		p.setId(object.getInt("Id"));
		String desc = object.getString("Description");
		// Email addresses and phone numbers in the description become mailto and tel links, but
		// only from API level 8, where android.util.Patterns exists.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			desc = RegexHelper.AddLinksToEmailAndPhonePatterns(desc);
		}
		
		p.setDescription(desc);
		
		// An absent, JSON null or empty MainMediaUrl each leave the media url null.
		if( object.has("MainMediaUrl") && !object.isNull("MainMediaUrl")) {
		
			String s = object.getString("MainMediaUrl");
			
			if( s.equalsIgnoreCase(""))
				p.setMediaUrl(null);
			else
				p.setMediaUrl( s );
			
		} else p.setMediaUrl( null );
		// These keys are checked only for presence, so a present key must hold a value that
		// getDouble or getString accepts.
		if (object.has("Longitude"))
			p.setLongitude(object.getDouble("Longitude"));
		
		if (object.has("Latitude"))
			p.setLatitude(object.getDouble("Latitude"));
		
		if (object.has("Address"))
			p.setAddress(object.getString("Address"));
		if(object.has("City"))
			p.setCity(object.getString("City"));
		if (object.has("Location"))
			p.setLocation(object.getString("Location"));
		JSONArray arrImage = object.getJSONArray("ProgramMedias");
		// Medias and Links are set to new lists, which stay empty when the arrays are empty.
		p.setMedias(new ArrayList<Media>());
		for(int y = 0; y< arrImage.length();y++)
		{
			JSONObject oImg = arrImage.getJSONObject(y);
			Media img =new Media();
			
			img.set_id(oImg.getInt("Id"));
			img.set_url(oImg.getString("Url"));
			img.set_thumbUrl(oImg.getString("ThumbUrl"));
			img.set_title(oImg.getString("Title"));
			img.set_type(oImg.getString("Type"));
			
			p.getMedias().add(img);
		}
		
		JSONArray arrLinks = object.getJSONArray("ProgramLinks");
		p.setLinks(new ArrayList<Link>());
		for(int z = 0; z< arrLinks.length();z++)
		{
			JSONObject oLink = arrLinks.getJSONObject(z);
			Link link =new Link();
			
			link.setId(oLink.getInt("Id"));
			link.setUrl(oLink.getString("Url"));
			link.setTitle(oLink.getString("Title"));
			
			p.getLinks().add(link);
		}
		// Linked items get a new list only when the key is present, and they are ordered by
		// LinkedItem's own comparison.
		if(object.has("LinkedCustomCategories"))
		{
			p.setLinkedItems(new ArrayList<LinkedItem>());
			
			JSONArray arrPrograms = object.getJSONArray("LinkedCustomCategories");
			
			for(int u=0;u<arrPrograms.length();u++)
			{
				JSONObject oProg = arrPrograms.getJSONObject(u);
				LinkedItem li = new LinkedItem();
				
				li.setId(oProg.getInt("CustomCategoryId"));
				li.setTitle(oProg.getString("Title"));
				p.getLinkedItems().add(li);
			}
			
			Collections.sort(p.getLinkedItems());
		}
		if(object.has("Track")) {
			String track = object.getString("Track");
			// A JSON null Track reads back as the text "null" and is not stored.
			if(!track.equals("null")) {
				p.setTrack(track);
			}
		}
		return p;
	}
	
	public static ProgramResult ParseResponse(JSONObject json)
	{
		ProgramResult programs = new ProgramResult();
		
		try
		{
			// TotalProgramItems is read first, so if it is missing nothing else is filled in.
			programs.setTotalProgramItems(json.getInt("TotalProgramItems"));
			String rt = json.getString("RequestTime");
			Date drt = ParseUtil.JsonStringToDate(rt); 
			Calendar cal = Calendar.getInstance();
			cal.setTime(drt);
			cal.add(Calendar.MINUTE,-1);
			programs.setRequestTime(cal.getTime());
			programs.set_items(new ArrayList<JSONObject>());
			JSONArray arr = json.getJSONArray("ProgramItems");
			for(int i=0;i<arr.length();i++)
			{
				JSONObject object = arr.getJSONObject(i); 
				programs.get_items().add(object);
			}
			
			JSONArray delArr = json.getJSONArray("DeletedPrograms");
			ArrayList<Integer> delProgs = new ArrayList<Integer>();
			for(int i=0;i<delArr.length();i++)
			{
				int id = delArr.getInt(i);
				delProgs.add(id);
			}
			programs.setdeletedPrograms(delProgs);
			
			JSONArray allCurrentTracks = json.getJSONArray("TrackInformations");
			// Both track lists are created before the loops, so they exist even when the arrays
			// are empty.
			programs.setAllCurrentTracks(new ArrayList<JSONObject>());
			programs.setDeletedTrackIds(new ArrayList<Integer>());
			for(int i=0;i<allCurrentTracks.length();i++)
			{
				JSONObject object = allCurrentTracks.getJSONObject(i); 
				programs.getAllCurrentTracks().add(object);
			}
			JSONArray deletedTracks= json.getJSONArray("DeletedTrackInformations");
			for(int i=0;i<deletedTracks.length();i++)
			{
				int id = deletedTracks.getInt(i);
				programs.getDeletedTrackIds().add(id);
			}
			
		} catch (JSONException e1)
		{
			// On a JSONException the partly filled result is still returned.
			e1.printStackTrace();
		}
		
		
		return programs;
	}
	
	public static ArrayList<Program> ParseList(ArrayList<JSONObject> list)
	{
		ArrayList<Program> programs = new ArrayList<Program>();
		try
		{
			for(int i=0;i<list.size();i++)
			{
				JSONObject object = list.get(i);
				Program p = ParseSingle(object);
				programs.add(p);
			}
			
		} catch (JSONException e1)
		{
			// A failing program ends the loop, and the programs parsed before it are returned.
			e1.printStackTrace();
		}
		
		return programs;
	}
	
	// #endregion ToEntity
}
