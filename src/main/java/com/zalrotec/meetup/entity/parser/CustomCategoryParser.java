/*
 * Handles the CustomCategories service in two stages. ParseResponse pulls the total count, the raw
 * item objects, the deleted ids and a request time. ParseList then converts those raw items one by
 * one through ParseSingle, which builds a CustomCategory with its medias, links, optional folder,
 * location fields and linked programs. Both public stages wrap JSONException in a MeetupException,
 * while ParseSingle lets it propagate.
 */
package com.zalrotec.meetup.entity.parser;

import android.os.Build;

import com.zalrotec.meetup.common.MeetupException;
import com.zalrotec.meetup.entity.CategoryFolder;
import com.zalrotec.meetup.entity.CustomCategory;
import com.zalrotec.meetup.entity.CustomCategoryResult;
import com.zalrotec.meetup.entity.Link;
import com.zalrotec.meetup.entity.LinkedItem;
import com.zalrotec.meetup.entity.Media;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomCategoryParser
{
	/**
	 * Id, Name, Description, CustomCategoryMedias and CustomCategoryLinks are required and throw
	 * when absent; the remaining keys are copied only if present.
	 */
	public static CustomCategory ParseSingle(JSONObject json) throws JSONException	
	{		
		CustomCategory cc = new CustomCategory();
		
		cc.set_id(json.getInt("Id"));
		cc.set_name(json.getString("Name"));	
		
		String desc = json.getString("Description");
		// On API level 8 (Froyo) and later, the description is passed through
		// RegexHelper.AddLinksToEmailAndPhonePatterns before being stored; older devices keep the
		// raw text.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO )
		{
			desc = RegexHelper.AddLinksToEmailAndPhonePatterns(desc);			
		}
		cc.set_description(desc);
		
		if ( json.has("MainMediaUrl") )
		{
			String s = json.getString("MainMediaUrl");

			// A missing key, an empty string or the text "null" in any case all give a null media
			// URL; any other value is stored unchanged.
			if ( s.equalsIgnoreCase("") )
			{
				cc.setMediaUrl(null);
			}
			else if ( s.equalsIgnoreCase("null") )
			{
				cc.setMediaUrl(null);
			}
			else
			{
				cc.setMediaUrl(s);
			}
		}
		else
		{
			cc.setMediaUrl(null);
		}
		
		// A JSON null folder is skipped like a missing one, and a present folder must carry both
		// Name and IconUrl.
		if ( json.has("CategoryFolder") && !json.isNull("CategoryFolder") )
		{
			JSONObject categoryFolderJson = json.getJSONObject("CategoryFolder");
			CategoryFolder categoryFolder = new CategoryFolder();
			categoryFolder.name = categoryFolderJson.getString("Name");
			categoryFolder.iconUrl = categoryFolderJson.getString("IconUrl");
			
			cc.setCategoryFolder(categoryFolder);							
		}
		
		if ( json.has("ContentUrl") )
		{
			cc.setContentUrl(json.getString("ContentUrl"));
		}
		
		if ( json.has("ContentType") )
		{
			cc.setContentType( json.getString("ContentType") );
		}
		
		if ( json.has("Longitude") )
		{
			cc.setLongitude( json.getDouble("Longitude") );
		}
		
		if ( json.has("Latitude") )
		{
			cc.setLatitude( json.getDouble("Latitude") );
		}
		
		if ( json.has("Address") )
		{
			cc.setAddress( json.getString("Address") );
		}
		
		if ( json.has("City") )
		{
			cc.setCity( json.getString("City") );
		}
		
		if ( json.has("Location") )
		{
			cc.setLocation( json.getString("Location") );
		}
		
		if ( json.has("SortOrder") )
		{
			cc.setSortOrder(json.getInt("SortOrder"));
		}
		
		// Every media entry must have Id, Url, ThumbUrl, Title and Type; an empty array yields an
		// empty, non-null list.
		JSONArray arrImage = json.getJSONArray("CustomCategoryMedias");		
		cc.set_medias(new ArrayList<Media>());
		for ( int y = 0; y < arrImage.length(); y++ )
		{
			JSONObject oImg = arrImage.getJSONObject(y);														
				Media img = new Media();			
				img.set_id( oImg.getInt("Id") );
				img.set_url( oImg.getString("Url") );
				img.set_thumbUrl( oImg.getString("ThumbUrl") );
				img.set_title( oImg.getString("Title") );
				img.set_type( oImg.getString("Type") );
				
			cc.get_medias().add(img);					
		}
		
		// Links follow the same rule: Id, Url and Title are each required, and an empty array
		// gives an empty list.
		JSONArray arrLinks = json.getJSONArray("CustomCategoryLinks");
		cc.set_links(new ArrayList<Link>());
		for ( int z = 0; z < arrLinks.length(); z++ )
		{
			JSONObject oLink = arrLinks.getJSONObject(z);
			
				Link link = new Link();
				link.setId(oLink.getInt("Id"));
				link.setUrl(oLink.getString("Url"));
				link.setTitle(oLink.getString("Title"));
				
			cc.get_links().add(link);
		}
		
		// Linked items are set only when LinkedPrograms exists, so without it the entity keeps its
		// default. Each program's ProgramId becomes the item id, and the list is sorted in
		// LinkedItem's natural order rather than array order.
		if ( json.has("LinkedPrograms") )
		{
			cc.setLinkedItems(new ArrayList<LinkedItem>());
			
			JSONArray arrPrograms = json.getJSONArray("LinkedPrograms");
			for ( int u = 0; u < arrPrograms.length(); u++ )
			{
				JSONObject oProg = arrPrograms.getJSONObject(u);
				LinkedItem li = new LinkedItem();
				li.setId(oProg.getInt("ProgramId"));
				li.setTitle( oProg.getString("Title"));
				cc.getLinkedItems().add(li);
			}
			
			Collections.sort(cc.getLinkedItems());
		}
				
		return cc;
	}
	
	/**
	 * Parsing the response items and the time that the request was issued.
	 * @param json json response from CustomCategories service call
	 * @return the parsed items, deleted category ids and request time
	 */
	public static CustomCategoryResult ParseResponse(JSONObject json) throws MeetupException
	{	
		// A response missing any of its keys fails as a whole, so no caller gets a partial result.
		CustomCategoryResult customCategoryRes = new CustomCategoryResult();
		
		try 
		{									
			customCategoryRes.setTotalCustomCategories(json.getInt("TotalCustomCategories"));
			customCategoryRes.set_items(new ArrayList<JSONObject>());
			JSONArray arr = json.getJSONArray("CustomCategoryItems");
			// The request time is parsed and moved back one minute before the items are copied, so
			// 10:30:00 becomes 10:29:00, and the result carries this earlier time.
			String rt = json.getString("RequestTime");
			Date drt = ParseUtil.JsonStringToDate(rt);
			Calendar cal = Calendar.getInstance();
			cal.setTime(drt);
			
			//subtract 1 minute from the request time
			cal.add(Calendar.MINUTE, - 1);
			customCategoryRes.setRequestTime(cal.getTime());
			
			// Items stay raw JSONObjects here; they become CustomCategory objects only when passed
			// to ParseList.
			for ( int i = 0; i < arr.length(); i++ )
			{
				JSONObject object = arr.getJSONObject(i);
				customCategoryRes.get_items().add(object);			
			}		
			
			// Deleted ids are read as ints, so a non-numeric entry raises the JSONException that
			// fails the whole response.
			JSONArray delArr = json.getJSONArray("DeletedCustomCategories");										
			ArrayList<Integer> delCategories = new ArrayList<Integer>();
			
			for (int i=0; i<delArr.length(); i++)
			{
				int id = delArr.getInt(i);
				delCategories.add(id);
			}
			
			customCategoryRes.setDeletedCategories(delCategories);
		} 
		catch (JSONException e) 
		{		
			e.printStackTrace();
			throw new MeetupException("CustomCategoryParser: Unable to parse JSON from server");
		}
					
		return customCategoryRes;
		
	}
	
	/**
	 * A bad entry fails the whole list, so no entry is dropped unnoticed.
	 */
	public static ArrayList<CustomCategory> ParseList(ArrayList<JSONObject> oItems) throws MeetupException
	{
		ArrayList<CustomCategory> items = new ArrayList<CustomCategory>();
		try						
		{							
			// Entries are converted in list order, and an empty input returns an empty list.
			for ( int i = 0; i < oItems.size(); i++ )
			{
				JSONObject object = oItems.get(i);						
				CustomCategory cc = ParseSingle(object);
				items.add(cc);										
			}
		}		
		catch (JSONException e)
		{			
			e.printStackTrace();
			throw new MeetupException("CustomCategoryParser: Unable to parse JSON");
		}
		return items;
		
	}	
}
