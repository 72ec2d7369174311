/*
 * Part of the stand-in for the app's backend service (not part of the app): the parameters of one
 * request, read from the query, a form body or a multipart/form-data body, repeated names kept,
 * and the files of a multipart body.
 */
package com.zalrotec.meetup.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Request
{
	/** A file part of a multipart body. */
	static class Upload
	{
		String fileName;
		byte[] bytes;
	}

	private final Map<String, List<String>> _params = new HashMap<String, List<String>>();
	private final Map<String, Upload> _uploads = new HashMap<String, Upload>();

	Request(HttpExchange exchange) throws IOException
	{
		addEncoded(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type == null)
		{
			return;
		}
		byte[] body = readAll(exchange.getRequestBody());
		String lower = type.toLowerCase();
		if (lower.startsWith("application/x-www-form-urlencoded"))
		{
			Charset charset = charsetOf(type, StandardCharsets.UTF_8);
			addEncoded(new String(body, StandardCharsets.ISO_8859_1), charset);
		}
		else if (lower.startsWith("multipart/form-data"))
		{
			Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
			if (m.find())
			{
				addMultipart(new String(body, StandardCharsets.ISO_8859_1), m.group(1));
			}
		}
	}

	/** The first value of the parameter, or null. */
	String get(String name)
	{
		List<String> values = _params.get(name);
		return values == null ? null : values.get(0);
	}

	/** Every value of the parameter in the order sent; empty when there is none. */
	List<String> all(String name)
	{
		List<String> values = _params.get(name);
		return values == null ? new ArrayList<String>() : values;
	}

	Upload upload(String name)
	{
		return _uploads.get(name);
	}

	private void add(String name, String value)
	{
		List<String> values = _params.get(name);
		if (values == null)
		{
			values = new ArrayList<String>();
			_params.put(name, values);
		}
		values.add(value);
	}

	/** name=value pairs joined by '&'; the text holds the raw bytes as ISO-8859-1 characters. */
	private void addEncoded(String text, Charset charset)
	{
		if (text == null || text.isEmpty())
		{
			return;
		}
		for (String pair : text.split("&"))
		{
			if (pair.isEmpty())
			{
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			add(URLDecoder.decode(name, charset), URLDecoder.decode(value, charset));
		}
	}

	/** The body holds the raw bytes as ISO-8859-1 characters, so the split keeps them unchanged. */
	private void addMultipart(String body, String boundary)
	{
		String[] sections = body.split(Pattern.quote("--" + boundary));
		// The first section is the preamble; the last one starts with "--".
		for (int i = 1; i < sections.length; i++)
		{
			String section = sections[i];
			if (section.startsWith("--"))
			{
				break;
			}
			int start = section.startsWith("\r\n") ? 2 : 0;
			int headerEnd = section.indexOf("\r\n\r\n", start);
			if (headerEnd < 0)
			{
				continue;
			}
			String headers = section.substring(start, headerEnd);
			String content = section.substring(headerEnd + 4);
			if (content.endsWith("\r\n"))
			{
				content = content.substring(0, content.length() - 2);
			}
			String name = headerValue(headers, "name");
			if (name == null)
			{
				continue;
			}
			String fileName = headerValue(headers, "filename");
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			if (fileName != null)
			{
				Upload upload = new Upload();
				upload.fileName = fileName;
				upload.bytes = bytes;
				_uploads.put(name, upload);
			}
			else
			{
				add(name, new String(bytes, charsetOf(headers, StandardCharsets.UTF_8)));
			}
		}
	}

	private static String headerValue(String headers, String key)
	{
		Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static Charset charsetOf(String text, Charset fallback)
	{
		Matcher m = Pattern.compile("charset=\"?([A-Za-z0-9._-]+)").matcher(text);
		try
		{
			return m.find() ? Charset.forName(m.group(1)) : fallback;
		}
		catch (IllegalArgumentException e)
		{
			return fallback;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0)
		{
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
