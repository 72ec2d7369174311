package com.zalrotec.meetup.entity;

/**
 * A news feed. Ordered by ascending sortOrder, then case-sensitive name, as ApplicationInstance
 * and CustomCategory are; name must be non-null whenever sort orders tie.
 */
public class NewsFeed implements Comparable<NewsFeed> {

	private int id;
	private String name;
	private int sortOrder;
	private String type;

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
	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}

	@Override
	public int compareTo(NewsFeed another) {
		return sortOrder < another.sortOrder ? -1 : sortOrder > another.sortOrder ? 1 : name.compareTo(another.name);
	}
}
