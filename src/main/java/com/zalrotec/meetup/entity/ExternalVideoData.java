package com.zalrotec.meetup.entity;

/**
 * Title and thumbnail address of an external video.
 */
public class ExternalVideoData {

	private String title;
	private String thumbUri;

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getThumbUri() {
		return thumbUri;
	}
	public void setThumbUri(String thumbUri) {
		this.thumbUri = thumbUri;
	}
}
