/*
 * Pairs the id of one choice with the text shown for it.
 */
package com.zalrotec.meetup.entity;

/**
 * One choice of a choice notification.
 */
public class NotificationOption {

	private int id;
	private String text;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
}
