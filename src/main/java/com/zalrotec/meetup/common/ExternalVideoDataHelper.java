/*
 * Fetches the title and thumbnail URL of a YouTube or Vimeo video link by downloading the
 * provider's XML metadata and reading it with DOM and XPath. GetExternalVideoData checks that the
 * link parses as a URL, picks the provider by substring, and hands youtubeCall the query string or
 * vimeoCall the whole link. Each provider method builds its own parser with DOCTYPE declarations
 * refused and parses straight from the remote address. On a parse, I/O or XPath failure it prints
 * the stack trace and returns null.
 */
package com.zalrotec.meetup.common;

import com.zalrotec.meetup.entity.ExternalVideoData;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ExternalVideoDataHelper {
	
	/**
	 * Returns null when the URI is malformed, when it names neither host, when a YouTube URI has
	 * no query, or when fetching or parsing fails. The host test is a case-insensitive substring
	 * match on the whole URI.
	 */
	public static ExternalVideoData GetExternalVideoData(String uri){
		URL url;
		ExternalVideoData result = null;
		try {
			url = new URL(uri);	
		} catch (MalformedURLException e) {
			return result;
		}
		// getQuery gives null when the link has no '?' part, which the YouTube branch turns into a
		// null result.
		String query = url.getQuery();
		
		// YouTube is tested first, so a link containing both names goes down the YouTube path.
		if(uri.toLowerCase().contains("youtube"))
			result = query == null ? null : youtubeCall(query);
		else if(uri.toLowerCase().contains("vimeo"))
			result = vimeoCall(uri);
		
		return result;
	}
	
	private static ExternalVideoData youtubeCall(String videoquery){
		
		String youtubeApiPrefix = "http://gdata.youtube.com/feeds/api/videos/";
		
		// For the query feature=share&v=abc123&t=5, ix points at "v=", the substring after it is
		// abc123&t=5, and cutting at the first '&' leaves abc123.
		int ix = videoquery.indexOf("v=");
		
		String videoid = videoquery.substring(ix + 2);
		
		int ix2 = videoid.indexOf("&");
		
		if(ix2 > -1)
			videoid = videoid.substring(0, ix2);
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Refuse DOCTYPE declarations so the remote XML can't pull in external entities
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document dom = db.parse(youtubeApiPrefix + videoid);
			XPathFactory xpathFactory = XPathFactory.newInstance();
			XPath xpath = xpathFactory.newXPath();
			// If the feed has no entry title, evaluating as STRING yields an empty string rather
			// than failing.
			XPathExpression expr1 = xpath.compile("//entry/title/text()");
			String title = (String) expr1.evaluate(dom, XPathConstants.STRING);
			// The factory is not namespace-aware by default, so the prefixed name is matched
			// literally as the element's qualified name; the first match's url attribute is used,
			// and the thumbnail stays empty when there is none.
			NodeList nl = dom.getElementsByTagName("media:thumbnail");
			String thumburi = "";
			if(nl.getLength() > 0)
				thumburi =
					nl.item(0).getAttributes().getNamedItem("url").getTextContent();
			
			ExternalVideoData data = new ExternalVideoData();
			data.setThumbUri(thumburi);
			data.setTitle(title);
			return data;
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	private static ExternalVideoData vimeoCall(String url){
		
		String vimeoApiBaseUrl = "http://vimeo.com/api/v2/video/";
		// Everything after the first ".com/" is taken as the id, so a link ending in .com/12345
		// requests the API base followed by 12345.xml.
		int ix = url.indexOf(".com/");
		String id = url.substring(ix + 5);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Refuse DOCTYPE declarations so the remote XML can't pull in external entities
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document dom = db.parse(vimeoApiBaseUrl + id + ".xml");
			XPathFactory xpathFactory = XPathFactory.newInstance();
			XPath xpath = xpathFactory.newXPath();
			
			XPathExpression expr1 = xpath.compile("//title/text()");
			String title = (String) expr1.evaluate(dom, XPathConstants.STRING);
			
			// Evaluating an element as STRING returns its text content, or an empty string when
			// the element is absent.
			XPathExpression expr2 = xpath.compile("//thumbnail_medium");
			String thumbnail = (String) expr2.evaluate(dom, XPathConstants.STRING);
			
			ExternalVideoData data = new ExternalVideoData();
			data.setThumbUri(thumbnail);
			data.setTitle(title);
			return data;
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		
		return null;
	}

}
