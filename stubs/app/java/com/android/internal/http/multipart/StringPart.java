/*
 * Stand-in for Android's hidden com.android.internal.http.multipart.StringPart: a text/plain form
 * field, handed on to httpmime as a text body. Without a charset it is US-ASCII, as before.
 */
package com.android.internal.http.multipart;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class StringPart extends Part {

	public static final String DEFAULT_CHARSET = "US-ASCII";

	private final String _name;
	private final String _value;
	private final String _charset;

	public StringPart(String name, String value, String charset) {
		_name = name;
		_value = value;
		_charset = charset != null ? charset : DEFAULT_CHARSET;
	}

	public StringPart(String name, String value) {
		this(name, value, null);
	}

	@Override
	public void addTo(MultipartEntityBuilder builder) {
		builder.addTextBody(_name, _value, ContentType.create("text/plain", _charset));
	}
}
