/*
 * Wraps e-mail addresses and phone numbers in text with mailto and tel HTML links, using the
 * Android Patterns expressions compiled once into static fields.
 */
package com.zalrotec.meetup.entity.parser;

import android.util.Patterns;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexHelper
{
	private static Pattern pEmail = Pattern.compile(Patterns.EMAIL_ADDRESS
			.pattern());
	private static Pattern pPhone = Pattern.compile(Patterns.PHONE.pattern());

	public static String AddLinksToEmailAndPhonePatterns(String desc)
	{

		if (desc == null)
		{
			return null;
		}

		desc = pEmail.matcher(desc)
				.replaceAll("<a href='mailto:$0'>$0</a>");
		// Phones are matched after the e-mail step, and matches shorter than six characters are
		// ignored; each kept number is then replaced at all its occurrences by one String.replace.
		Matcher mPhone = pPhone.matcher(desc);

		ArrayList<String> possiblePhoneNumbers = new ArrayList<String>();
		String val;
		while (mPhone.find())
		{

			val = mPhone.group(0);

			// each number only once, so repeated replaces don't nest links
			if (val.length() >= 6 && !possiblePhoneNumbers.contains(val))
			{
				possiblePhoneNumbers.add(val);
			}
		}
		for (int i = 0; i < possiblePhoneNumbers.size(); i++)
		{
			desc = desc.replace(
					possiblePhoneNumbers.get(i),
					"<a href='tel:"
							+ possiblePhoneNumbers.get(i)
							+ "'>"
							+ possiblePhoneNumbers.get(i)
							+ "</a>");
		}
		return desc;
	}
}
