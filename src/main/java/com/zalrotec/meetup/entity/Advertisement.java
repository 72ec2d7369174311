package com.zalrotec.meetup.entity;

import java.io.Serializable;

/**
 * A banner ad of an instance. It travels inside ApplicationInstance in Intent extras, so it is
 * Serializable too.
 */
public class Advertisement implements Serializable {

	/**
	 * Keep this value fixed, as in ApplicationInstance.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String bannerUrl;
	private String pageUrl;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getBannerUrl() {
		return bannerUrl;
	}
	public void setBannerUrl(String bannerUrl) {
		this.bannerUrl = bannerUrl;
	}
	public String getPageUrl() {
		return pageUrl;
	}
	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}
}
