/*
 * Holds the id, URL and title of one link.
 */
package com.zalrotec.meetup.entity;

public class Link {

	private int _id;
	public void setId(int val) {
		 _id=val;
		}
	public int getId() {
		return _id;
	}

	private String _url;
	public String getUrl() {
		return _url;
	}
	public void setUrl(String value) {
		_url = value;
	}

	private String _title;
	public  String getTitle() {
		return _title;
	}
	public void setTitle(String value) {
		_title = value;
	}
	public Link(){

	}
	/**
	 * Arguments arrive as id, title, url; the title and url share a type, so swapping them still
	 * compiles.
	 */
	public Link(int id, String title, String url){
		_id = id;
		_title = title;
		_url = url;
	}

}
