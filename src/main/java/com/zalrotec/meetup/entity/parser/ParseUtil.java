package com.zalrotec.meetup.entity.parser;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Date;

/**
 * Част от Entity layer-а. Помощни методи за парсване на данните от JSON.
 */
public class ParseUtil
{
	
	/**
	 * Strips the slashes, "Date(" and ")" and reads the rest as milliseconds since the epoch, e.g.
	 * "/Date(1350000000000)/" gives 1350000000000. Any other leftover text throws
	 * NumberFormatException.
	 */
	public static Date JsonStringToDate(String jsonDate){
		String s = jsonDate.replace("/", "")
			.replace("Date(", "").replace(")", "");
		Date date = new Date(Long.parseLong(s));
		return date;
	}
	
	/**
	 * Ако data не е празен, го оформя като HTML линк с адрес urlPrefix + data
	 * (за адреси със схема различна от http/https връща само текста като HTML).
	 */
	public static String makeLink(String urlPrefix, String data){
		if(!TextUtils.isEmpty(data)){
			String href = urlPrefix + data;
			String text = TextUtils.htmlEncode(data);
			// With an empty prefix the data's own scheme decides; a value without a scheme is
			// still linked.
			String scheme = Uri.parse(href).getScheme();
			if(scheme != null && !scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")){
				return text;
			}
			String link = "<a href=\"" + TextUtils.htmlEncode(href) +"\">" + text + "</a>";
			return link;
		}
		return data;
	}
}
