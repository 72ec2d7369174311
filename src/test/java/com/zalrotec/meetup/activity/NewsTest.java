/*
 * Exercises the news screens under Robolectric against the rule's service: the feed list, the item
 * list that a feed opens, and the paged item details that an item opens. Tests read each list
 * through rows(), which renders every adapter position into the text a user sees. They move
 * between screens with tap(), which clicks a row by that text and returns the intent it started,
 * so the next screen can be built from it. Service data is changed by appending JSON to the
 * event's "NewsFeeds", and pull() fires the refresh listener so the screen fetches that data
 * again.
 */
package com.zalrotec.meetup.activity;

import static com.zalrotec.meetup.activity.Screens.await;
import static com.zalrotec.meetup.activity.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrotec.meetup.R;
import com.zalrotec.meetup.StandInServiceRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * News: the feeds, a feed's items under day headers and the item pages, through the screens
 * against the stand-in service (anna in event 101, a news feed and a twitter feed).
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	/**
	 * The rule provides the service whose event 101 JSON the tests seed and read.
	 */
	@Rule
	public StandInServiceRule service = new StandInServiceRule();

	@Before
	public void signIn() throws Exception {
		// Every test signs in first, because each screen here loads event 101's feeds.
		service.signIn("anna", "anna2026", 101);
	}

	/**
	 * The rows give the feed names in service order. A refresh adds the new feed, and a tap hands
	 * the item screen the feed's id, type and name.
	 */
	@Test
	public void theFeedsShowPullingFetchesANewOneAndTappingOpensItsItems() throws Exception {
		final NewsFeedActivity feeds = Robolectric.buildActivity(NewsFeedActivity.class).setup().get();
		await(() -> rows(feeds.getListView()).equals(Arrays.asList("Conference news", "#ndd26 on Twitter")));

		// Added with SortOrder 3 and no items; the wait below expects it as the third row.
		service.getService().getInstance(101).getJSONArray("NewsFeeds").put(new JSONObject()
				.put("Id", 4190).put("Name", "Speaker news").put("SortOrder", 3).put("FeedType", "news").put("NewsItems", new org.json.JSONArray()));
		pull(feeds);
		await(() -> rows(feeds.getListView()).equals(Arrays.asList("Conference news", "#ndd26 on Twitter", "Speaker news")));

		Intent items = tap(feeds, feeds.getListView(), "#ndd26 on Twitter");
		assertEquals(NewsItemActivity.class.getName(), items.getComponent().getClassName());
		assertEquals(4102, items.getIntExtra("NewsFeedId", 0));
		// "Type" carries the feed's FeedType value as the service stores it.
		assertEquals("twitter", items.getStringExtra("Type"));
		assertEquals("#ndd26 on Twitter", items.getStringExtra("FeedName"));
	}

	/**
	 * Items are grouped under one header per day, with the later day first.
	 */
	@Test
	public void itemsStandUnderTheirDayNewestFirstAndPullingFetchesANewOne() throws Exception {
		final NewsItemActivity items = openFeed("Conference news");
		assertEquals("Conference news", ((TextView) items.findViewById(R.id.tvFeedName)).getText().toString());
		assertEquals(Arrays.asList("Sunday|13 Sep 2026", "18:00 Doors open at 8", "Tuesday|01 Sep 2026", "08:30 Workshop seats",
				"Thursday|20 Aug 2026", "10:00 Programme published"), rows(items.getListView()));

		// The new item falls on the same day as the first header, so it joins that day without a
		// new header: six rows become seven, with the new item placed after the 18:00 item.
		service.getService().getInstance(101).getJSONArray("NewsFeeds").getJSONObject(0).getJSONArray("NewsItems").put(new JSONObject()
				.put("Id", 5190).put("Title", "Badges ready").put("Content", "Pick up your badge.").put("TimeUtc", "2026-09-13 09:15"));
		pull(items);
		await(() -> rows(items.getListView()).size() == 7);
		assertEquals(Arrays.asList("Sunday|13 Sep 2026", "18:00 Doors open at 8", "09:15 Badges ready"), rows(items.getListView()).subList(0, 3));
	}

	/**
	 * Both items of the second feed fall on one day and share a single header; each row joins the
	 * author and the text with a colon.
	 */
	@Test
	public void aTwitterFeedShowsAuthorAndTextAndItemsOfOneDayShareAHeader() throws Exception {
		NewsItemActivity items = openFeed("#ndd26 on Twitter");
		assertEquals(Arrays.asList("Monday|14 Sep 2026", "10:40 sofialind: Room B is packed for serverless #ndd26",
				"10:05 liamcodes: Great keynote this morning! #ndd26"), rows(items.getListView()));

		NewsItemDetailsActivity details = openItem(items, "10:05 liamcodes: Great keynote this morning! #ndd26");
		View page = page(details);
		// For this feed type the description holds author and text, while the title and read-more
		// button are hidden.
		assertEquals("liamcodes: Great keynote this morning! #ndd26", text(page, R.id.newsItemDetailTvDescription));
		assertEquals(View.GONE, page.findViewById(R.id.newsItemDetailTvTitle).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.newsItemDetailReadMoreButton).getVisibility());
	}

	@Test
	public void anItemShowsTimeDayTitleAndTextSwipesInListOrderAndReadMoreOpensTheBrowser() throws Exception {
		// The detail screen splits the item's time into clock, date and weekday fields.
		NewsItemDetailsActivity details = openItem(openFeed("Conference news"), "08:30 Workshop seats");
		assertEquals("Conference news", ((TextView) details.findViewById(R.id.tvFeedName)).getText().toString());
		View page = page(details);
		assertEquals(Arrays.asList("08:30", "01 Sep 2026", "Tuesday", "Workshop seats", "Only 20 seats left in the observability workshop."),
				Arrays.asList(text(page, R.id.newsItemDetailTvDateContent), text(page, R.id.newsItemDetailTvDate), text(page, R.id.newsItemDetailTvDay),
						text(page, R.id.newsItemDetailTvTitle), text(page, R.id.newsItemDetailTvDescription)));

		// Read more starts an ACTION_VIEW intent for the item's link.
		page.findViewById(R.id.newsItemDetailReadMoreButton).performClick();
		Intent browser = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.example.com/ndd26/workshops", browser.getDataString());

		ViewPager pager = (ViewPager) details.findViewById(R.id.newsitemdetail_view_pager);
		// The pager follows list order: the page after the opened item is the next row's item, and
		// page 0 is the list's first item.
		pager.setCurrentItem(pager.getCurrentItem() + 1);
		assertEquals("Programme published", text(page(details), R.id.newsItemDetailTvTitle));
		pager.setCurrentItem(0);
		assertEquals("Doors open at 8", text(page(details), R.id.newsItemDetailTvTitle));
	}

	/**
	 * Opens the feed list, waits for the named feed, taps it, builds the item list from the tap's
	 * intent, and waits until that list's adapter has rows.
	 */
	private NewsItemActivity openFeed(String name) throws Exception {
		final NewsFeedActivity feeds = Robolectric.buildActivity(NewsFeedActivity.class).setup().get();
		await(() -> rows(feeds.getListView()).contains(name));
		final NewsItemActivity items = Robolectric.buildActivity(NewsItemActivity.class, tap(feeds, feeds.getListView(), name)).setup().get();
		await(() -> items.getListView().getAdapter() != null && items.getListView().getAdapter().getCount() > 0);
		return items;
	}

	/**
	 * Checks that the tap started the details screen before building that screen from the intent.
	 */
	private static NewsItemDetailsActivity openItem(NewsItemActivity items, String row) {
		Intent intent = tap(items, items.getListView(), row);
		assertEquals(NewsItemDetailsActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(NewsItemDetailsActivity.class, intent).setup().get();
	}

	/** Pulls the list down, as the swipe gesture does. */
	private static void pull(Activity activity) throws Exception {
		// The spinner is switched on by hand and the listener called directly; waiting until the
		// screen switches the spinner off marks the end of the fetch.
		final SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.multiSwipeRefreshLayout);
		swipe.setRefreshing(true);
		ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
		await(() -> !swipe.isRefreshing());
	}

	/** The list as the user reads it: "Day|date" for a day header, "HH:mm title" for an item, the name for a feed. */
	private static List<String> rows(ListView list) {
		// There is no adapter before data loads; returning an empty list lets await conditions
		// fail quietly until it arrives.
		List<String> rows = new ArrayList<String>();
		if (list.getAdapter() == null)
			return rows;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each position is rendered fresh with no recycled view, so rows off screen are
			// included too.
			View v = list.getAdapter().getView(i, null, list);
			// The row kind is read from which view id its layout contains.
			if (v.findViewById(R.id.tvDay) != null)
				rows.add(text(v, R.id.tvDay) + "|" + text(v, R.id.tvDate));
			else if (v.findViewById(R.id.rowNewsStartTime) != null)
				rows.add(text(v, R.id.rowNewsStartTime) + " " + text(v, R.id.rowNewsTitleLine));
			else
				rows.add(text(v, R.id.rowNewsFeedTitleLine));
		}
		return rows;
	}

	/** Taps the row that shows this text and returns what the tap started. */
	private static Intent tap(Activity activity, ListView list, String row) {
		// Because rows() walks positions in order, the index of the text is the adapter position.
		int position = rows(list).indexOf(row);
		if (position < 0)
			fail("no row " + row + " in " + rows(list));
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		// getNextStartedActivity consumes the intent, so a second tap needs its own start.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertTrue("nothing started", intent != null);
		return intent;
	}

	/** The page the pager shows now: the one at its current position. */
	private static View page(NewsItemDetailsActivity details) {
		// Reading the pager's children without idling could miss pages attached after a change of
		// current item.
		ViewPager pager = (ViewPager) details.findViewById(R.id.newsitemdetail_view_pager);
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < pager.getChildCount(); i++)
			if (ReflectionHelpers.<Integer>getField(pager.getChildAt(i).getLayoutParams(), "position") == pager.getCurrentItem())
				return pager.getChildAt(i);
		throw new AssertionError("no page in view");
	}

}
