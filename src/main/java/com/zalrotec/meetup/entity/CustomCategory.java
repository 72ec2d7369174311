/*
 * Models a category item with an id, name and description, links, media, a content URL and type,
 * location fields, a folder and linked items, and orders items by sort order, then by name. The
 * five-argument constructor fills only the id, name, description, links and media. Every other
 * field stays at its default (0, false, 0.0 or null) until its setter runs. Lists and the folder
 * are stored by reference, not copied.
 */
package com.zalrotec.meetup.entity;

import java.util.ArrayList;

public class CustomCategory implements Comparable<CustomCategory> {


	private int _id;
	private String _name;
	private String _description;
	private ArrayList<Link> _links;
	private ArrayList<Media> _medias;
	private String _contentUrl;
	private String _contentType;
	private boolean _isGroup;
    private int _sortOrder;
	private String _mediaUrl;
	/**
	 * Latitude and longitude are plain doubles that read 0.0 until set.
	 */
	private double _latitude;
	private double _longitude;
	private String _location;
	private String _address;
	private String _city;
	private CategoryFolder categoryFolder;

	private ArrayList<LinkedItem> linkedItems;

	public ArrayList<LinkedItem> getLinkedItems() {
		return linkedItems;
	}
	public void setLinkedItems(ArrayList<LinkedItem> linkedItems) {
		this.linkedItems = linkedItems;
	}

	public boolean isGroup() {
		return _isGroup;
	}
	public void setIsGroup(boolean _isGroup) {
		this._isGroup = _isGroup;
	}

	public String getContentType() {
		return _contentType;
	}
	public void setContentType(String _contentType) {
		this._contentType = _contentType;
	}

	public String getContentUrl() {
		return _contentUrl;
	}
	public void setContentUrl(String _contentUrl) {
		this._contentUrl = _contentUrl;
	}

	public int getSortOrder() {
		return _sortOrder;
	}
	public void setSortOrder(int _sortOrder) {
		this._sortOrder = _sortOrder;
	}

	public  int get_id() {
		return _id;
	}
	public void set_id(int id) {
		this._id = id;
	}

	public  String get_name() {
		return _name;
	}
	public void set_name(String name) {
		this._name = name;
	}

	public  String get_description() {
		return _description;
	}
	public void set_description(String description) {
		this._description = description;
	}

	public  ArrayList<Link> get_links() {
		return _links;
	}
	public void set_links(ArrayList<Link> links) {
		this._links = links;
	}

	public  ArrayList<Media> get_medias() {
		return _medias;
	}
	public void set_medias(ArrayList<Media> media) {
		this._medias = media;
	}
	/**
	 * Leaves every field at its default so callers can fill the object entirely through setters.
	 */
	public CustomCategory(){

	}
	public CustomCategory(int id, String name, String description, ArrayList<Link> links, ArrayList<Media> media){
		_id = id;
		_name = name;
		_description = description;
		_links = links;
		_medias = media;

	}



	/**
	 * Sorts ascending by sortOrder, comparing with < and > so no subtraction can overflow, then by
	 * get_name() with case-sensitive String.compareTo. When the orders tie, a null name on this
	 * object throws NullPointerException. Example: orders 1 and 1 with names "b" and "a" give a
	 * positive value, so "a" sorts first.
	 */
	@Override
	public int compareTo(CustomCategory another) {
		return this.getSortOrder() < another.getSortOrder() ? -1 : this.getSortOrder() > another.getSortOrder() ? 1 : this.get_name().compareTo(another.get_name());
	}
	public void setMediaUrl(String _mediaUrl) {
		this._mediaUrl = _mediaUrl;
	}

	public String getMediaUrl() {
		return _mediaUrl;
	}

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

	public CategoryFolder getCategoryFolder() {
		return categoryFolder;
	}

	public void setCategoryFolder(CategoryFolder categoryFolder) {
		this.categoryFolder = categoryFolder;
	}
}
