package com.zalrotec.meetup.entity;

/**
 * Name and icon of a program track. Programs name their track by this name.
 */
public class TrackInformation {

	private int id;
	private String name;
	private String iconUrl;

	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getIconUrl() {
		return iconUrl;
	}
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
}
