package com.zalrotec.meetup.entity;

import java.util.List;

/**
 * A participant as listed. Phone, email and the social fields hold HTML links made by the parser.
 * name is first and last name joined and is never null. photoUrl is "" until set, the value the
 * list shows as no photo. Ordered by name ignoring case, which the list's letter index relies on.
 */
public class Participant implements Comparable<Participant> {

	private int id;
	private String firstName;
	private String lastName;
	private String phone;
	private String email;
	private String company;
	private String notes;
	private String photoUrl = "";
	private String twitterHandle;
	private String linkedInPublicProfileUrl;
	private String facebookId;
	private List<String> interests;
	private String title;
	private String instagram;
	private String website;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	/**
	 * For example "Ada" and "Lovelace" give "Ada Lovelace", and a missing last name gives "Ada".
	 */
	public String getName() {
		return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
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
	public String getTwitterHandle() {
		return twitterHandle;
	}
	public void setTwitterHandle(String twitterHandle) {
		this.twitterHandle = twitterHandle;
	}
	public String getLinkedInPublicProfileUrl() {
		return linkedInPublicProfileUrl;
	}
	public void setLinkedInPublicProfileUrl(String linkedInPublicProfileUrl) {
		this.linkedInPublicProfileUrl = linkedInPublicProfileUrl;
	}
	public String getFacebookId() {
		return facebookId;
	}
	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}
	public List<String> getInterests() {
		return interests;
	}
	public void setInterests(List<String> interests) {
		this.interests = interests;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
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

	@Override
	public int compareTo(Participant another) {
		return getName().compareToIgnoreCase(another.getName());
	}
}
