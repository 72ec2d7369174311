/*
 * Handles the NewsFeeds service in two stages: ParseResponse collects the raw feed objects, the
 * deleted feed ids and a request time, and ParseList turns raw feeds into NewsFeed objects through
 * ParseSingle. Neither public method throws; a JSON failure is printed and whatever was filled so
 * far is returned.
 */
package com.zalrotec.meetup.entity.parser;

import com.zalrotec.meetup.entity.NewsFeed;
import com.zalrotec.meetup.entity.NewsFeedResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFeedParser
{
	/**
	 * Parsing the response items and the time that the request was issued.
	 * @param json json result of NewsFeeds service call
	 * @return the parsed feeds, deleted feed ids and request time
	 */
	public static NewsFeedResult ParseResponse(JSONObject json)
	{	
		// Steps run in order, so a failure keeps earlier results. A missing DeletedNewsFeeds key
		// still returns the feeds and the adjusted time, while a missing RequestTime returns an
		// empty feed list with no time set.
		NewsFeedResult result = new NewsFeedResult();
		
		try 
		{									
			result.setNewsFeeds(new ArrayList<JSONObject>());
			JSONArray arr = json.getJSONArray("NewsFeeds");
			String rt = json.getString("RequestTime");
			Date drt = ParseUtil.JsonStringToDate(rt);
			Calendar cal = Calendar.getInstance();
			cal.setTime(drt);
			
			//subtract 1 minute from the request time
			cal.add(Calendar.MINUTE, - 1);
			result.setRequestTime(cal.getTime());
					
			
			for ( int i = 0; i < arr.length(); i++ )
			{
				JSONObject object = arr.getJSONObject(i);
				
				result.getNewsFeeds().add(object);
				
			}			
			
			JSONArray delArr = json.getJSONArray("DeletedNewsFeeds");										
			ArrayList<Integer> delNewsFeeds = new ArrayList<Integer>();
			
			for (int i=0; i<delArr.length(); i++)
			{
				int id = delArr.getInt(i);
				delNewsFeeds.add(id);
			}
			
			result.setDeletedNewsFeeds(delNewsFeeds);
			
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		return result;
		
	}
	
	public static NewsFeed ParseSingle (JSONObject json) throws JSONException
	{
		NewsFeed feed = new NewsFeed();
		feed.setId(json.getInt("Id"));
		feed.setName(json.getString("Name"));
		
		if(json.has("SortOrder"))
		{
			feed.setSortOrder(json.getInt("SortOrder"));
		}

		// A feed without FeedType gets an empty type rather than null.
		if(json.has("FeedType"))
		{
			feed.setType(json.getString("FeedType"));
		}
		else
		{
			feed.setType("");
		}
			
		return feed;
	}	
	
	public static ArrayList<NewsFeed> ParseList(ArrayList<JSONObject> objNFItems)
	{
		ArrayList<NewsFeed> nfe = new ArrayList<NewsFeed>();
		try						
		{							
			// The first failing entry ends the loop, so the returned list holds only the feeds
			// before it; if the third of five fails, two are returned.
			for ( int i = 0; i < objNFItems.size(); i++ )
			{			
				JSONObject object = objNFItems.get(i);			
				NewsFeed feed = ParseSingle (object);
				nfe.add(feed);
			}
		}		
		catch (JSONException e)
		{			
			e.printStackTrace();
		}
		return nfe;		
	}	
}
