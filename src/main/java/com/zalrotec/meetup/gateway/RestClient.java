package com.zalrotec.meetup.gateway;

import android.util.Log;

import com.android.internal.http.multipart.Part;
import com.zalrotec.meetup.common.MeetupException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls the service. GetJSon* are GETs with the parameters URL-encoded as UTF-8 in the query,
 * repeated names kept; the post methods send a form or multipart body. The session travels as
 * the parameter "auth", left out when null. The client honours the JVM's proxy settings
 * (http.proxyHost, http.proxyPort). Every failure - no connection, a status other than 2xx, or a
 * body that is not the JSON asked for - is thrown as MeetupException.
 */
public class RestClient {
	private static final String TAG = "RestClient";

	public JSONObject GetJSonNoAuth(String url, ArrayList<NameValuePair> params) throws MeetupException {
		return toJSONObject(url, execute(newGet(url, params)));
	}

	/**
	 * A non-null wrapKey means the answer may not be JSON: a body that is not a JSON object
	 * holding wrapKey comes back as { wrapKey: body }. For example "html" wraps an HTML page.
	 */
	public JSONObject GetJSonAuth(String url, String sessionIdentifier, ArrayList<NameValuePair> params, String wrapKey) throws MeetupException {
		String body = execute(newGet(url, withAuth(sessionIdentifier, params)));
		if (wrapKey == null) {
			return toJSONObject(url, body);
		}
		try {
			JSONObject object = new JSONObject(body);
			if (object.has(wrapKey)) {
				return object;
			}
		} catch (JSONException e) {
			// not JSON: wrapped below
		}
		return new JSONObject(Collections.singletonMap(wrapKey, body));
	}

	public JSONArray GetJSonArrayAuth(String url, String sessionIdentifier, ArrayList<NameValuePair> params) throws MeetupException {
		String body = execute(newGet(url, withAuth(sessionIdentifier, params)));
		try {
			return new JSONArray(body);
		} catch (JSONException e) {
			Log.e(TAG, "Not a JSON array from " + url);
			throw new MeetupException("Unable to read the answer from " + url);
		}
	}

	/**
	 * Form POST; the answer is not read.
	 */
	public void postAuthNoResult(String url, String sessionIdentifier, ArrayList<NameValuePair> params) throws MeetupException {
		HttpPost post = newPost(url);
		post.setEntity(new UrlEncodedFormEntity(withAuth(sessionIdentifier, params), Consts.UTF_8));
		execute(post);
	}

	/**
	 * multipart/form-data POST of the parts in order; the answer is not read. The caller puts the
	 * session among the parts.
	 */
	public void postMultiPart(String url, Part[] parts) throws MeetupException {
		HttpPost post = newPost(url);
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		try {
			for (Part part : parts) {
				part.addTo(builder);
			}
		} catch (IllegalArgumentException e) {
			throw new MeetupException("Unable to send to " + url + ": " + e.getMessage());
		}
		post.setEntity(builder.build());
		execute(post);
	}

	private static ArrayList<NameValuePair> withAuth(String sessionIdentifier, ArrayList<NameValuePair> params) {
		ArrayList<NameValuePair> all = new ArrayList<NameValuePair>();
		if (sessionIdentifier != null) {
			all.add(new BasicNameValuePair("auth", sessionIdentifier));
		}
		if (params != null) {
			all.addAll(params);
		}
		return all;
	}

	private static HttpGet newGet(String url, ArrayList<NameValuePair> params) throws MeetupException {
		String uri = url;
		if (params != null && !params.isEmpty()) {
			uri = url + (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(params, Consts.UTF_8);
		}
		try {
			return new HttpGet(uri);
		} catch (IllegalArgumentException e) {
			throw new MeetupException("Invalid address: " + url);
		}
	}

	private static HttpPost newPost(String url) throws MeetupException {
		try {
			return new HttpPost(url);
		} catch (IllegalArgumentException e) {
			throw new MeetupException("Invalid address: " + url);
		}
	}

	private static JSONObject toJSONObject(String url, String body) throws MeetupException {
		try {
			return new JSONObject(body);
		} catch (JSONException e) {
			Log.e(TAG, "Not a JSON object from " + url);
			throw new MeetupException("Unable to read the answer from " + url);
		}
	}

	/**
	 * Sends the request and returns the body as text, decoded as UTF-8 unless the answer names
	 * its charset.
	 */
	private static String execute(HttpUriRequest request) throws MeetupException {
		// The service address is plain http, and only http is registered: building the default
		// https socket factory clashes with the framework's older org.apache.http.conn.ssl classes.
		CloseableHttpClient client = HttpClientBuilder.create().useSystemProperties()
				.setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
				.build();
		try {
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), Consts.UTF_8);
			if (status < 200 || status >= 300) {
				Log.e(TAG, "HTTP " + status + " from " + request.getURI());
				throw new MeetupException("The service answered with error " + status);
			}
			return body;
		} catch (IOException e) {
			Log.e(TAG, "Request to " + request.getURI() + " failed", e);
			throw new MeetupException("Unable to reach the service: " + e.getMessage());
		} finally {
			try {
				client.close();
			} catch (IOException e) {
				Log.e(TAG, "Closing the client failed", e);
			}
		}
	}
}
