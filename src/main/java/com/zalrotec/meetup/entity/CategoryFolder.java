/*
 * Pairs a name with an icon URL, and uses the name alone for ordering, equality and hash code, so
 * folders that differ only in icon count as equal.
 */
package com.zalrotec.meetup.entity;

public class CategoryFolder implements Comparable {
	public String name;
	public String iconUrl;
	@Override
	public int compareTo(Object another) {
		return name.compareTo(((CategoryFolder)another).name);
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		CategoryFolder that = (CategoryFolder) o;

		if (!name.equals(that.name)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
