/*
 * Sorts small lists of participants, news items, news feeds and linked items with
 * Collections.sort, which uses each type's own compareTo. Each test then checks the result as
 * joined names or ids. Helpers build each entity through its setters alone, so only the fields the
 * order reads are set.
 */
package com.zalrotec.meetup.entity;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/** The orders the list screens show: what the gateways and parsers sort with these. */
public class EntityOrderTest {

	@Test
	public void participantsSortByNameIgnoringCase() {
		// Arrays.asList gives a fixed-size list, which Collections.sort can still reorder in
		// place.
		List<Participant> list = Arrays.asList(participant("zoe", "Adams"), participant("Ann", null), participant("bob", "Brown"));
		Collections.sort(list);
		// A null last name gives a name of the first name alone, "Ann". The other names come out
		// as first and last joined by a space.
		assertEquals("Ann|bob Brown|zoe Adams", names(list));
	}

	@Test
	public void newsItemsSortNewestFirst() {
		// Times of 1000, 3000 and 2000 ms give ids in the order 2, 3, 1: the latest time first.
		List<NewsItem> list = Arrays.asList(newsItem(1, 1000L), newsItem(2, 3000L), newsItem(3, 2000L));
		Collections.sort(list);
		assertEquals(Arrays.asList(2, 3, 1), Arrays.asList(list.get(0).getId(), list.get(1).getId(), list.get(2).getId()));
	}

	@Test
	public void newsFeedsSortBySortOrderThenName() {
		// Sort orders 2, 1, 2: Press (1) comes first, then the two 2s are ordered by name, Blog
		// before Twitter.
		List<NewsFeed> list = Arrays.asList(newsFeed("Twitter", 2), newsFeed("Press", 1), newsFeed("Blog", 2));
		Collections.sort(list);
		assertEquals("Press|Blog|Twitter", list.get(0).getName() + "|" + list.get(1).getName() + "|" + list.get(2).getName());
	}

	@Test
	public void linkedItemsSortByTitleIgnoringCaseThenId() {
		// "Keynote" (id 5) sorts first. "venue" (7) and "Venue" (3) tie once case is ignored, so
		// id breaks the tie: 3 before 7.
		List<LinkedItem> list = Arrays.asList(linkedItem(7, "venue"), linkedItem(5, "Keynote"), linkedItem(3, "Venue"));
		Collections.sort(list);
		assertEquals(Arrays.asList(5, 3, 7), Arrays.asList(list.get(0).getId(), list.get(1).getId(), list.get(2).getId()));
	}

	private static Participant participant(String first, String last) {
		Participant p = new Participant();
		p.setFirstName(first);
		p.setLastName(last);
		return p;
	}

	private static String names(List<Participant> list) {
		List<String> names = new ArrayList<String>();
		for (Participant p : list) names.add(p.getName());
		return String.join("|", names);
	}

	private static NewsItem newsItem(int id, long time) {
		NewsItem n = new NewsItem();
		n.setId(id);
		n.setTimeUtc(new Date(time));
		return n;
	}

	private static NewsFeed newsFeed(String name, int sortOrder) {
		NewsFeed f = new NewsFeed();
		f.setName(name);
		f.setSortOrder(sortOrder);
		return f;
	}

	private static LinkedItem linkedItem(int id, String title) {
		LinkedItem l = new LinkedItem();
		l.setId(id);
		l.setTitle(title);
		return l;
	}
}
