/*
 * Handles the NewsItems service in two stages: ParseResponse gathers raw item objects, deleted
 * item ids and a request time, and ParseList converts raw items into NewsItem objects through
 * ParseSingle. ParseSingle requires Id, Title, Content and TimeUtc and keeps the time both as a
 * Date and as text. The two public methods print a JSON failure and return what was filled so far
 * instead of throwing.
 */
package com.zalrotec.meetup.entity.parser;

import android.os.Build;

import com.zalrotec.meetup.common.DateUtil;
import com.zalrotec.meetup.entity.NewsItem;
import com.zalrotec.meetup.entity.NewsItemResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsItemParser {
		
		public static NewsItem ParseSingle (JSONObject json) throws JSONException
		{			
			NewsItem item = new NewsItem();
			item.setId(json.getInt("Id"));
			item.setTitle(json.getString("Title"));			
			
			String content = json.getString("Content");
	        
			// On API level 8 (Froyo) and later, the content is passed through
			// RegexHelper.AddLinksToEmailAndPhonePatterns before being stored; older devices keep
			// it unchanged.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO )
			{
				content = RegexHelper.AddLinksToEmailAndPhonePatterns(content);			
			}
			
			item.setContent(content);
			
			if ( json.has("Url") )
			{
				item.setUrl( json.getString("Url") );
			}
			
			if ( json.has("Author") )
			{
				item.setAuthor( json.getString("Author") );
			}
			
			// TimeUtc is parsed once with ParseUtil.JsonStringToDate. That Date is stored as is
			// and also formatted by DateUtil.Date2UTC, so both fields come from the same parsed
			// value.
			String time = json.getString("TimeUtc");
			Date dTime = ParseUtil.JsonStringToDate(time);
			String sTime = DateUtil.Date2UTC(dTime);
			item.setTimeUtc(dTime);
			item.setStrTimeUtc(sTime);
			
			return item;
		}		
		
		/**
		 * Parsing the response items and the time that the request was issued.
		 * @param json json result of NewsItems service call
		 * @return the parsed items, deleted item ids and request time
		 */
		public static NewsItemResult ParseResponse(JSONObject json)
		{	
			NewsItemResult result = new NewsItemResult();
			
			try 
			{									
				result.setNewsItems(new ArrayList<JSONObject>());
				JSONArray arr = json.getJSONArray("NewsItems");
				// If RequestTime is absent, the catch is reached before any item is copied,
				// leaving an empty item list and no request time.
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
					
					result.getNewsItems().add(object);
					
				}			
				
				JSONArray delArr = json.getJSONArray("DeletedNewsItems");										
				ArrayList<Integer> delNewsItems = new ArrayList<Integer>();
				
				for (int i=0; i<delArr.length(); i++)
				{
					int id = delArr.getInt(i);
					delNewsItems.add(id);
				}
				
				result.setDeletedNewsItems(delNewsItems);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			
			return result;
			
		}
			
		public static ArrayList<NewsItem> ParseList(ArrayList<JSONObject> objNIItems)
		{
			ArrayList<NewsItem> nie = new ArrayList<NewsItem>();
			try						
			{							
				// Items before the first failing entry are kept and the rest are dropped; an empty
				// input gives an empty list.
				for ( int i = 0; i < objNIItems.size(); i++ )
				{			
					JSONObject object = objNIItems.get(i);			
					NewsItem item = ParseSingle (object);
					nie.add(item);
				}
			}		
			catch (JSONException e)
			{			
				e.printStackTrace();
			}
			return nie;		
		}
	
		
}
