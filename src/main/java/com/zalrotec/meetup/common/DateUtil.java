/*
 * Formats a Date as a UTC timestamp string and turns a Calendar day-of-week constant into a day
 * name from the app's string resources; both are stateless static helpers.
 */
package com.zalrotec.meetup.common;

import android.content.Context;
import android.content.res.Resources;

import com.zalrotec.meetup.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {

	/**
	 * The result has the form year-month-day hour:minute:second with a 24-hour clock, always
	 * rendered in UTC whatever the device's zone is.
	 */
	public static String Date2UTC(Date date) {
		String timePattern = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat formatter = new SimpleDateFormat(timePattern);
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		String formatted = formatter.format(date);
		formatted = formatted.replaceAll("UTC", "Z");
		return formatted;
	}
	
	public static String GetDayOfWeek(int dayofweek, Context c){
		String day = "";
		Resources r = c.getResources();
		
		// Any value outside Calendar.SUNDAY through Calendar.SATURDAY matches no case and yields
		// the empty string.
		switch(dayofweek){
		case Calendar.SUNDAY: day = r.getString(R.string.SUNDAY); break;
		case Calendar.MONDAY: day = r.getString(R.string.MONDAY); break;
		case Calendar.TUESDAY: day = r.getString(R.string.TUESDAY); break;
		case Calendar.WEDNESDAY: day = r.getString(R.string.WEDNESDAY); break;
		case Calendar.THURSDAY: day = r.getString(R.string.THURSDAY); break;
		case Calendar.FRIDAY: day = r.getString(R.string.FRIDAY); break;
		case Calendar.SATURDAY: day = r.getString(R.string.SATURDAY); break;
		}		
		return day;
	}
}
