/*
 * Describes one notification with display data, type and group strings, options, feedback and a
 * creator, and orders notifications by sort order, then by group name or creation time. Each field
 * is plain state set on its own. Ordering reads only sortOrder, displayAsGroup, group and created.
 */
package com.zalrotec.meetup.entity;

import java.util.ArrayList;
import java.util.Date;

public class Notification implements Comparable<Notification>{

	private int id;
	private String title;
	private String description;
	private Date created;
	private OLD_AutoCreatedUser createdBy;

	private String notificationType;
	private String notificationGroup;
	private ArrayList<NotificationOption> notificationOptions;

	/**
	 * Stored as a plain int; this class never resolves it.
	 */
	private int iconResId;
	private boolean displayAsGroup;
	private String code;
	private boolean enableClientShowResults;
	private String thumbnailUrl;
	private String group;
	private int sortOrder;

	private NotificationFeedback notificationFeedback;

	public NotificationFeedback getNotificationFeedback() {
		return notificationFeedback;
	}

	public void setNotificationFeedback(NotificationFeedback notificationFeedback) {
		this.notificationFeedback = notificationFeedback;
	}
	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}


	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public boolean isEnableClientShowResults() {
		return enableClientShowResults;
	}


	public void setEnableClientShowResults(boolean enableClientShowResults) {
		this.enableClientShowResults = enableClientShowResults;
	}

	public String getCode() {
		return code;
	}


	public void setCode(String code) {
		this.code = code;
	}


	public int getIconResId() {
		return iconResId;
	}


	public void setIconResId(int iconResId) {
		this.iconResId = iconResId;
	}


	public boolean isDisplayAsGroup() {
		return displayAsGroup;
	}


	public void setDisplayAsGroup(boolean displayAsGroup) {
		this.displayAsGroup = displayAsGroup;
	}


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


	public String getDescription() {
		return description;
	}


	public void setDescription(String description) {
		this.description = description;
	}


	public Date getCreated() {
		return created;
	}


	public void setCreated(Date created) {
		this.created = created;
	}


	public OLD_AutoCreatedUser getCreatedBy() {
		return createdBy;
	}


	public void setCreatedBy(OLD_AutoCreatedUser createdBy) {
		this.createdBy = createdBy;
	}


	public String getNotificationType() {
		return notificationType;
	}


	public void setNotificationType(String notificationType) {
		this.notificationType = notificationType;
	}


	public String getNotificationGroup() {
		return notificationGroup;
	}


	public void setNotificationGroup(String notificationGroup) {
		this.notificationGroup = notificationGroup;
	}


	public ArrayList<NotificationOption> getNotificationOptions() {
		return notificationOptions;
	}


	public void setNotificationOptions(
			ArrayList<NotificationOption> notificationOptions) {
		this.notificationOptions = notificationOptions;
	}

	/**
	 * A lower sortOrder comes first. On a tie, if both notifications have displayAsGroup set,
	 * their group strings are compared ignoring case. Otherwise the later created date comes
	 * first, because the comparison is reversed. Example: two notifications at sortOrder 3, both
	 * grouped, with groups "alpha" and "Beta" give a negative result, so "alpha" leads; if either
	 * is not grouped, the one created later leads. A tie needs non-null group values in the
	 * grouped case and non-null created dates otherwise, or a NullPointerException is thrown.
	 */
	@Override
	public int compareTo(Notification another) {
		int result = 0;
		result = sortOrder < another.sortOrder ? -1 : sortOrder == another.sortOrder ? 0 : 1;
		if (result == 0) {
			if(displayAsGroup && another.displayAsGroup)
				result = group.compareToIgnoreCase(another.group);
			else
				result = another.created.compareTo(this.created);
		}

		return result;
	}
}
