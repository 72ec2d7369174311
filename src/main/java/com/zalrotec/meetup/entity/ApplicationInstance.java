/*
 * Describes one instance with an id, a name, display text, feature flags, advertisements, a sort
 * position and a stored JSON string, and orders instances by sort position, then by name. Each
 * field is set on its own through its setter, so nothing keeps jsonRepresentation consistent with
 * the typed fields. The class is Serializable and fixes serialVersionUID at 1L.
 */
package com.zalrotec.meetup.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class ApplicationInstance implements Comparable<ApplicationInstance>, Serializable{

	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private boolean requiresApplicationCode;
	private boolean isCurrent;
	private String description;
	private String listLogoUrl;
	/**
	 * Unlike the other flags, this one is public and has no accessor, so callers read and write it
	 * directly.
	 */
	public boolean enableMyProgram;
	private boolean  enableNewsFeeds;
	private boolean enableParticipantList;
	private boolean enableUserEditedParticipant;
	private boolean requiresNameToJoin;
	private boolean enableMultiInstance;
	/**
	 * Stored by reference from the setter, so a caller that later changes its list also changes
	 * this instance's list.
	 */
	private ArrayList<Advertisement> advertisements;
	private int sortOrder;
	private String jsonRepresentation;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public boolean isRequiresApplicationCode() {
		return requiresApplicationCode;
	}
	public void setRequiresApplicationCode(boolean requiresApplicationCode) {
		this.requiresApplicationCode = requiresApplicationCode;
	}
	public boolean isCurrent() {
		return isCurrent;
	}
	public void setCurrent(boolean isCurrent) {
		this.isCurrent = isCurrent;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getListLogoUrl() {
		return listLogoUrl;
	}
	public void setListLogoUrl(String listLogoUrl) {
		this.listLogoUrl = listLogoUrl;
	}
	public ArrayList<Advertisement> getAdvertisements() {
		return advertisements;
	}
	public void setAdvertisements(ArrayList<Advertisement> advertisements) {
		this.advertisements = advertisements;
	}
	public boolean isEnableParticipantList() {
		return enableParticipantList;
	}
	public void setEnableParticipantList(boolean enableParticipantList) {
		this.enableParticipantList = enableParticipantList;
	}
	public boolean isEnableUserEditedParticipant() {
		return enableUserEditedParticipant;
	}
	public void setEnableUserEditedParticipant(boolean enableUserEditedParticipant) {
		this.enableUserEditedParticipant = enableUserEditedParticipant;
	}
	public boolean isRequiresNameToJoin() {
		return requiresNameToJoin;
	}
	public void setRequiresNameToJoin(boolean requiresNameToJoin) {
		this.requiresNameToJoin = requiresNameToJoin;
	}
	public boolean isEnableMultiInstance() {
		return enableMultiInstance;
	}
	public void setEnableMultiInstance(boolean enableMultiInstance) {
		this.enableMultiInstance = enableMultiInstance;
	}

	public boolean isEnableNewsFeeds() { return enableNewsFeeds; }
	public void setEnableNewsFeeds(boolean value) { enableNewsFeeds = value; }

	public int getSortOrder() {
		return sortOrder;
	}
	public void setSortOrder(int value) {
		this.sortOrder = value;
	}
	/**
	 * Sorts ascending by sortOrder, using < and > rather than subtraction so extreme values cannot
	 * overflow. Equal orders fall back to String.compareTo on name, which throws
	 * NullPointerException if this name is null. Example: orders 2 and 5 give -1, and two
	 * instances at order 3 named "Alpha" and "Beta" give a negative value.
	 */
	@Override
	public int compareTo(ApplicationInstance another) {
		return this.getSortOrder() < another.getSortOrder() ? -1 : this.getSortOrder() > another.getSortOrder() ? 1 : this.getName().compareTo(another.getName());
	}

	public String getJsonRepresentation() {
		return jsonRepresentation;
	}

	public void setJsonRepresentation(String jsonRepresentation) {
		this.jsonRepresentation = jsonRepresentation;
	}


}
