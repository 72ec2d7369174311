/*
 * Tests RestClient and CustomCategoryParser against TinyService, whose status and body each test
 * sets before a call. One test checks that a non-JSON body, a 500 status and a stopped server each
 * end in a MeetupException with a message. Another checks the request each call sends: the auth
 * parameter, repeated names, UTF-8 form encoding, and a multipart body. The last checks that an
 * answer missing a key fails as a whole. assertFails wraps each expected failure.
 */
package com.zalrotec.meetup.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.android.internal.http.multipart.Part;
import com.android.internal.http.multipart.StringPart;
import com.zalrotec.meetup.common.MeetupException;
import com.zalrotec.meetup.entity.parser.CustomCategoryParser;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

	@Rule
	public TinyService service = new TinyService();

	private static final String URL = "http://api-service.example/Notification/ViewResponses";

	@Test
	public void aRefusedOrBrokenAnswerIsAMeetupException() throws Exception {
		RestClient rc = new RestClient();
		service.body = "<html>not json</html>";
		// An HTML body is not JSON, so both the object and the array reads fail.
		assertFails(() -> rc.GetJSonAuth(URL, "s1", null, null));
		assertFails(() -> rc.GetJSonArrayAuth(URL, "s1", null));
		service.status = 500;
		service.body = "{}";
		// Status 500 fails even though the body "{}" is valid JSON.
		assertFails(() -> rc.GetJSonNoAuth(URL, null));
		assertFails(() -> rc.postAuthNoResult(URL, "s1", null));
		service.stop();
		// After stop the port refuses connections, and that too surfaces as a MeetupException.
		assertFails(() -> rc.GetJSonAuth(URL, "s1", null, null));
	}

	@Test
	public void sendsTheSessionAsAuthKeepsRepeatedNamesAndWrapsANonJsonBodyUnderTheKeyAsked() throws Exception {
		RestClient rc = new RestClient();
		ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("optionIds", "3"));
		nvp.add(new BasicNameValuePair("optionIds", "7"));
		nvp.add(new BasicNameValuePair("text", "Süß & gut"));
		service.body = "<p>2 answers</p>";
		// A non-JSON body is returned wrapped in an object under the key passed in, here "html".
		assertEquals("<p>2 answers</p>", rc.GetJSonAuth(URL, "s 1", nvp, "html").getString("html"));
		assertEquals("GET", service.method);
		assertEquals("/Notification/ViewResponses", service.path);
		// The session goes first as auth, with its space as "+". Both optionIds stay, in order.
		// "ü" and "ß" are UTF-8 percent-encoded, and "&" becomes %26.
		assertEquals("auth=s+1&optionIds=3&optionIds=7&text=S%C3%BC%C3%9F+%26+gut", service.query);

		service.body = "{}";
		rc.postAuthNoResult(URL, null, nvp);
		assertEquals("POST", service.method);
		// With a null session the POST body carries the pairs alone, with no auth pair.
		assertEquals("optionIds=3&optionIds=7&text=S%C3%BC%C3%9F+%26+gut", service.requestBody);

		rc.postMultiPart(URL, new Part[] { new StringPart("auth", "s1"), new StringPart("FirstName", "Zoë", "UTF-8") });
		// (?s) lets "." cross line breaks. Each part must have its name in the header, then a
		// blank line, the value and CRLF, with "Zoë" arriving as sent.
		assertTrue(service.requestBody, service.requestBody.matches("(?s).*name=\"auth\".*\r\n\r\ns1\r\n.*name=\"FirstName\".*\r\n\r\nZoë\r\n.*"));
	}

	@Test
	public void aCategoryAnswerOrPageMissingAKeyFailsAsAWhole() throws Exception {
		// The answer has a count, items and a request time but no deletions list.
		JSONObject noDeletions = new JSONObject("{\"TotalCustomCategories\": 0, \"CustomCategoryItems\": [], \"RequestTime\": \"/Date(0)/\"}");
		assertFails(() -> CustomCategoryParser.ParseResponse(noDeletions));
		// A page holding only an Id lacks the other keys the parser reads.
		ArrayList<JSONObject> pages = new ArrayList<JSONObject>(Arrays.asList(new JSONObject("{\"Id\": 3199}")));
		assertFails(() -> CustomCategoryParser.ParseList(pages));
	}

	private interface Call { void run() throws Exception; }

	/**
	 * Passes only on a MeetupException with a non-empty message; any other exception propagates
	 * and fails the test.
	 */
	private static void assertFails(Call call) throws Exception {
		try {
			call.run();
			fail("no MeetupException");
		} catch (MeetupException e) {
			assertTrue(e.getMessage().length() > 0);
		}
	}
}
