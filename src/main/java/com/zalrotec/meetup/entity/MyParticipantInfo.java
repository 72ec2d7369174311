/*
 * Plain holder passed between the gateway and the edit form. The form reads the stored values and
 * allAvailableInterests from it, then builds a fresh instance with the edited values, photoPath
 * and the chosen interests to post. Each field stays null, or 0 for id, until a setter fills it.
 */
package com.zalrotec.meetup.entity;

import java.util.List;

/**
 * The user's own participant entry, raw values rather than HTML. id 0 means there is no entry
 * yet. photoPath is a local file to upload as the new photo; photoUrl is the one the server has.
 */
public class MyParticipantInfo {

	private int id;
	private String firstName;
	private String lastName;
	private String phone;
	private String email;
	private String company;
	private String notes;
	/**
	 * When this is null or empty, the form keeps its default photo and button label.
	 */
	private String photoUrl;
	private String photoPath;
	private String twitterHandle;
	/**
	 * The interests the user picked, as a subset of allAvailableInterests. The form checks a box
	 * only when its exact string appears here.
	 */
	private List<String> interests;
	/**
	 * The interests offered to choose from. The form shows one check box for each entry and hides
	 * the whole section when this is null or empty.
	 */
	private List<String> allAvailableInterests;
	private String instagram;
	private String website;
	private String title;
	private String facebookProfileId;
	private String linkedInPublicProfileUrl;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getCompany() {
		return company;
	}
	public void setCompany(String company) {
		this.company = company;
	}
	public String getNotes() {
		return notes;
	}
	public void setNotes(String notes) {
		this.notes = notes;
	}
	public String getPhotoUrl() {
		return photoUrl;
	}
	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}
	public String getPhotoPath() {
		return photoPath;
	}
	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}
	public String getTwitterHandle() {
		return twitterHandle;
	}
	public void setTwitterHandle(String twitterHandle) {
		this.twitterHandle = twitterHandle;
	}
	public List<String> getInterests() {
		return interests;
	}
	/**
	 * Stores the caller's list itself without copying it, so later changes to that list show
	 * through this getter.
	 */
	public void setInterests(List<String> interests) {
		this.interests = interests;
	}
	public List<String> getAllAvailableInterests() {
		return allAvailableInterests;
	}
	public void setAllAvailableInterests(List<String> allAvailableInterests) {
		this.allAvailableInterests = allAvailableInterests;
	}
	public String getInstagram() {
		return instagram;
	}
	public void setInstagram(String instagram) {
		this.instagram = instagram;
	}
	public String getWebsite() {
		return website;
	}
	public void setWebsite(String website) {
		this.website = website;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getFacebookProfileId() {
		return facebookProfileId;
	}
	public void setFacebookProfileId(String facebookProfileId) {
		this.facebookProfileId = facebookProfileId;
	}
	public String getLinkedInPublicProfileUrl() {
		return linkedInPublicProfileUrl;
	}
	public void setLinkedInPublicProfileUrl(String linkedInPublicProfileUrl) {
		this.linkedInPublicProfileUrl = linkedInPublicProfileUrl;
	}
}
