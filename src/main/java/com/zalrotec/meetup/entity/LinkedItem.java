package com.zalrotec.meetup.entity;

/**
 * A link from a program to a category or back, shown as its title. Ordered by title ignoring
 * case, then by id; a null title sorts first.
 */
public class LinkedItem implements Comparable<LinkedItem> {

	private int id;
	private String title;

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

	@Override
	public int compareTo(LinkedItem another) {
		String t = title == null ? "" : title;
		String o = another.title == null ? "" : another.title;
		int result = t.compareToIgnoreCase(o);
		if (result == 0) {
			result = id < another.id ? -1 : id == another.id ? 0 : 1;
		}
		return result;
	}
}
