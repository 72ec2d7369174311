package com.zalrotec.meetup.entity;

/**
 * The user's stored answer to a notification: free text, or the ids of the chosen options.
 */
public class NotificationFeedback {

	private String text;
	private int[] optionIds;

	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public int[] getOptionIds() {
		return optionIds;
	}
	public void setOptionIds(int[] optionIds) {
		this.optionIds = optionIds;
	}
}
