package com.zalrotec.meetup.entity;

import java.util.Date;

/**
 * A news item. Ordered by timeUtc, newest first, so the list shows today before yesterday and
 * each day's items stay together; timeUtc must be non-null. strTimeUtc is the same instant as
 * text and is never read.
 */
public class NewsItem implements Comparable<NewsItem> {

	private int id;
	private String title;
	private String content;
	private String url;
	private String author;
	private Date timeUtc;
	private String strTimeUtc;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public Date getTimeUtc() {
		return timeUtc;
	}
	public void setTimeUtc(Date timeUtc) {
		this.timeUtc = timeUtc;
	}
	public void setStrTimeUtc(String strTimeUtc) {
		this.strTimeUtc = strTimeUtc;
	}

	@Override
	public int compareTo(NewsItem another) {
		return another.timeUtc.compareTo(timeUtc);
	}
}
