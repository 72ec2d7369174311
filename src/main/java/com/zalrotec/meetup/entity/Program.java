/*
 * Describes one program item with start and end times, a title, description, media, links,
 * location fields, a track string and linked items, and orders items by start time, then by title.
 * The start time is held twice, as a Date and as a separate string, and neither setter updates the
 * other. The six-argument constructor leaves both times null, so setStartTime must be called
 * before compareTo.
 */
package com.zalrotec.meetup.entity;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;

public class Program implements Comparable<Program> {

	/**
	 * Independent of _startTime; whichever one a caller reads must have been set on its own.
	 */
	private String _strStartTime;
	private ArrayList<LinkedItem> linkedItems;

	private String track;

	public String getTrack() {
		return track;
	}

	public void setTrack(String track) {
		this.track = track;
	}

	public ArrayList<LinkedItem> getLinkedItems() {
		return linkedItems;
	}

	public void setLinkedItems(ArrayList<LinkedItem> linkedItems) {
		this.linkedItems = linkedItems;
	}

	public String getStrStartTime() {
		return _strStartTime;
	}

	public void setStrStartTime(String strStartTime) {
		_strStartTime = strStartTime;
	}

	private int _id;
	public int getId(){ return _id; }
	public void setId(int value) { _id = value;}

	private Date _startTime;
	public Date getStartTime() {
		return _startTime;
	}
	public void setStartTime(Date startTime) {
		_startTime = startTime;
	}

	private Date _endTime;
	public Date getEndTime() { return _endTime; }
	public void setEndTime(Date endTime) {
		_endTime = endTime;
	}

	private String _title;
	public  String getTitle() {
		return _title;
	}
	public void setTitle(String value) {
		_title = value;
	}

	private String _description;
	public  String getDescription() {
		return _description;
	}
	public void setDescription(String value) {
		_description = value;
	}

	private String _mediaUrl;
	public  String getMediaUrl() {
		return _mediaUrl;
	}
	public void setMediaUrl(String value) {
		_mediaUrl = value;
	}


	private ArrayList<Link> _links;
	public  ArrayList<Link> getLinks() {
		return _links;
	}
	public void setLinks(ArrayList<Link> links) {
		_links = links;
	}

	private ArrayList<Media> _medias;
	public  ArrayList<Media> getMedias() {
		return _medias;
	}
	public void setMedias(ArrayList<Media> media) {
		_medias = media;
	}

	public Program(){

	}
	public Program(int id, String title, String description, String mediaUrl, ArrayList<Link> links, ArrayList<Media> media){
		_id = id;
		_title = title;
		_description = description;
		_mediaUrl = mediaUrl;
		_links = links;
		_medias = media;
	}

	/**
	 * Compares start times with Date.compareTo. Only when they are equal and both titles are
	 * non-null and non-empty does it fall back to case-sensitive title order; otherwise equal
	 * start times yield 0. Example: the same start time with titles "Lunch" and "Keynote" gives a
	 * positive result, so "Keynote" comes first; the same start time with one empty title gives 0.
	 * A null start time on either item throws NullPointerException.
	 */
	@Override
	public int compareTo(Program another)
	{
		int result = this.getStartTime().compareTo(another.getStartTime());
		if((result == 0) && !TextUtils.isEmpty(_title) && !TextUtils.isEmpty(another._title)) {
			result = _title.compareTo(another._title);
		}
		return result;
	}
	private double _latitude;
	private double _longitude;
	private String _location;
	private String _address;
	private String _city;
	public void setLatitude(double _latitude) {
		this._latitude = _latitude;
	}
	public double getLatitude() {
		return _latitude;
	}
	public void setLongitude(double _longitude) {
		this._longitude = _longitude;
	}
	public double getLongitude() {
		return _longitude;
	}
	public String getLocation() {
		return _location;
	}
	public void setLocation(String _location) {
		this._location = _location;
	}
	public String getAddress() {
		return _address;
	}

	public void setAddress(String _address) {
		this._address = _address;
	}

	public String getCity() {
		return _city;
	}

	public void setCity(String _city) {
		this._city = _city;
	}
}
