/*
 * Holds the id, URL, thumbnail URL, title and type string of one media entry, with a no-argument
 * constructor for filling it through setters.
 */
package com.zalrotec.meetup.entity;

public class Media {
	private int _id;
	public int get_id() {
		return _id;
	}
	public void set_id(int id) {
		this._id = id;
	}

	private String _url;
	public String get_url() {
		return _url;
	}
	public void set_url(String url) {
		this._url = url;
	}

	private String _thumbUrl;
	public  String get_thumbUrl() {
		return _thumbUrl;
	}

	public void set_thumbUrl(String thumbUrl) {
		this._thumbUrl = thumbUrl;
	}

	private String _title;

	public  String get_title() {
		return _title;
	}

	public void set_title(String title) {
		this._title = title;
	}

	private String _type;
	public void set_type(String type) {_type = type;	 }
	public String get_type() {return _type;}

	public Media(){}

	/**
	 * Four of the five arguments are strings, in the order url, thumbUrl, title, type, so a
	 * misordered call still compiles and stores values in the wrong fields.
	 */
	public Media(int id, String url, String thumbUrl, String title, String type){
		_id = id;
		_url = url;
		_thumbUrl = thumbUrl;
		_title = title;
		_type = type;
	}

}
