/*
 * Tests the information list and its detail pager for event 101 under Robolectric, with
 * StandInServiceRule serving the data and a user signed in before each test. open builds the list
 * screen and waits for rows fetched from the service. A tapped row leaves a started-for-result
 * intent, and InformationDetailActivity is built from it; its ViewPager shows one page per
 * information entry. Detail pages are checked for title, place, links, media, linked program
 * items, video cards and the web view, using Screens helpers to read text and tap rows.
 * ExternalVideoDataHelper is also tested on its own for the video address forms it accepts.
 */
package com.zalrotec.meetup.activity;

import static com.zalrotec.meetup.activity.Screens.await;
import static com.zalrotec.meetup.activity.Screens.nextStarted;
import static com.zalrotec.meetup.activity.Screens.page;
import static com.zalrotec.meetup.activity.Screens.rows;
import static com.zalrotec.meetup.activity.Screens.tapIn;
import static com.zalrotec.meetup.activity.Screens.tapRow;
import static com.zalrotec.meetup.activity.Screens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrotec.meetup.R;
import com.zalrotec.meetup.StandInServiceRule;
import com.zalrotec.meetup.common.ExternalVideoDataHelper;
import com.zalrotec.meetup.dal.DataHelper;
import com.zalrotec.meetup.gateway.CustomCategoryGateway;
import com.zalrotec.meetup.gateway.ProgramGateway;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The information pages of "Nordic Dev Days 2026" (event 101 of the stand-in service), as anna sees them. */
@RunWith(RobolectricTestRunner.class)
public class InformationActivityTest {

	/**
	 * JUnit creates a new rule object for each test; tests change its JSON data through
	 * getService.
	 */
	@Rule
	public StandInServiceRule service = new StandInServiceRule();

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * The sign-in runs before any screen opens, so every screen reads event 101's data.
	 */
	@Before
	public void signIn() throws Exception {
		service.signIn("anna", "anna2026", 101);
	}

	private InformationActivity open() throws Exception {
		final InformationActivity activity = Robolectric.buildActivity(InformationActivity.class).setup().get();
		// The list fills from the service after setup, so open returns only once rows exist.
		await(() -> activity.getListView().getCount() > 0);
		return activity;
	}

	@Test
	public void listsPagesWithIconsAndOpensOneFolderLevel() throws Exception {
		InformationActivity activity = open();
		ListView list = activity.getListView();
		assertEquals(Arrays.asList("Practical", "Venue", "Keynote video", "Conference trailer", "Code of conduct"), rows(list));
		// getView with a null convert view builds row 1 anew; its icon loads after the row is
		// made, hence the wait.
		final ImageView icon = (ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.rowInformationIcon);
		await(() -> icon.getDrawable() != null);

		// The folder shows its own pages, and the detail screen steps through those alone.
		tapRow(list, "Practical");
		// Tapping a folder replaces the rows with its own pages and shows its name in the group
		// header.
		assertEquals(Arrays.asList("Getting there", "Wi-Fi and power"), rows(list));
		assertEquals("Practical", ((TextView) activity.findViewById(R.id.tvgroupName)).getText().toString());
		tapRow(list, "Wi-Fi and power");
		Intent detail = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The detail intent carries the ids of the folder's pages only, plus the tapped page's id
		// to open first.
		assertArrayEquals(new int[] {3101, 3102}, detail.getIntArrayExtra("CustomCategoryIds"));
		assertEquals(3102, detail.getIntExtra("CustomCategoryId", 0));

		// The first back leaves the folder for the five top-level rows and hides the header; a
		// second back at top level starts StartActivity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(5, rows(list).size());
		assertEquals(View.GONE, activity.findViewById(R.id.tvgroupName).getVisibility());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(StartActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
	}

	@Test
	public void pullToRefreshShowsANewPageOfTheServiceAndTakesAwayDeletedOnes() throws Exception {
		final InformationActivity activity = open();
		// This is the service's live JSON array, so a page added here is what the next refresh
		// fetches.
		JSONArray pages = service.getService().getInstance(101).getJSONArray("CustomCategories");
		pages.put(new JSONObject("{\"Id\": 3150, \"Name\": \"Lost and found\","
				+ " \"SortOrder\": 7, \"Description\": \"At the desk.\", \"CustomCategoryMedias\": [], \"CustomCategoryLinks\": []}"));
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.multiSwipeRefreshLayout);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
		// The loading toast is read without waiting, so the refresh raises it at once on the main
		// thread.
		assertEquals("Loading information…", ShadowToast.getTextOfLatestToast());
		await(() -> rows(activity.getListView()).contains("Lost and found"));

		// Every page is marked deleted with a fresh Modified time, and after the next refresh the
		// list must be empty.
		for (int i = 0; i < pages.length(); i++)
			pages.getJSONObject(i).put("Deleted", true).put("Modified", System.currentTimeMillis());
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
		await(() -> activity.getListView().getCount() == 0);
	}

	@Test
	public void readsAPageWithItsPlaceLinksMediaAndLinkedProgramItems() throws Exception {
		InformationActivity list = open();
		InformationDetailActivity detail = openDetail(list, "Venue");
		View page = page(pager(detail));
		assertEquals("Venue", text(page, R.id.tvInformationDetailTitle));
		// Only the start of the description is compared.
		assertTrue(text(page, R.id.tvInformationDetailDescription).startsWith("The Harbour Conference Centre has three rooms"));
		assertEquals(View.VISIBLE, page.findViewById(R.id.ivInformationDetailIcon).getVisibility());

		// Tapping the place opens MapViewerActivity with address, city and latitude extras.
		page.findViewById(R.id.llInformationGeoLocationSubContainer).performClick();
		Intent map = nextStarted(detail);
		assertEquals(MapViewerActivity.class.getName(), map.getComponent().getClassName());
		// The three extras are joined to compare them in one assert; a missing lat would read as
		// 0.0.
		assertEquals("Harbour Street 4 Bergen 60.3929", map.getStringExtra("address") + " " + map.getStringExtra("city") + " " + map.getDoubleExtra("lat", 0));

		tapIn(page, R.id.llInformationLinkContainer, "Floor plan");
		assertEquals("http://www.example.com/harbour-centre/floorplan", nextStarted(detail).getDataString());
		tapIn(page, R.id.llInformationMediaContainer, "Main hall");
		// The media image address is the service base URL joined with the media's path.
		assertEquals(service.getService().getBaseUrl() + "img/media-venue-hall.png", nextStarted(detail).getStringExtra("ImageUrl"));

		// A linked program item opens once the program has been fetched.
		tapIn(page, R.id.llInformationLinkedItemContainer, "Keynote: Building for everyone");
		// Before the program has been fetched, a linked item only shows this toast.
		assertEquals("This program item has not been downloaded yet. Open the program to fetch it.", ShadowToast.getTextOfLatestToast());
		// The program is fetched into the database, and the detail is opened again so its pages
		// are built with the item available.
		ProgramGateway.getInstance(context).getProgramsFromDb();
		detail = openDetail(list, "Venue");
		tapIn(page(pager(detail)), R.id.llInformationLinkedItemContainer, "Keynote: Building for everyone");
		Intent program = nextStarted(detail);
		assertEquals(ProgramDetailActivity.class.getName(), program.getComponent().getClassName());
		// The program detail gets the single linked item's id.
		assertArrayEquals(new int[] {2102}, program.getIntArrayExtra("ProgramIds"));

		// setCurrentItem without smooth scrolling switches at once; item 1 holds Keynote video,
		// the entry after Venue.
		pager(detail).setCurrentItem(1, false);
		assertEquals("Keynote video", text(page(pager(detail)), R.id.tvInformationDetailTitle));
	}

	@Test
	public void showsYouTubeAndVimeoAddressesAsAVideoCard() throws Exception {
		InformationDetailActivity detail = openDetail(open(), "Keynote video");
		final View page = page(pager(detail));
		// A video page hides the scroll view and shows a card whose title fills in after the video
		// data arrives.
		assertEquals(View.GONE, page.findViewById(R.id.informationDetail2_scrollView).getVisibility());
		await(() -> "Keynote: Building for everyone".equals(text(page, R.id.informationDetail2_externalVideoTitle)));
		// The thumbnail image is the first child of its container and loads later.
		final ImageView thumb = (ImageView) ((ViewGroup) page.findViewById(R.id.informationDetail2_externalVideoThumbNail)).getChildAt(0);
		await(() -> thumb.getDrawable() != null);
		page.findViewById(R.id.informationDetail2_externalVideoArea).performClick();
		Intent player = nextStarted(detail);
		assertEquals(Intent.ACTION_VIEW, player.getAction());
		// Tapping the card opens the video address with ACTION_VIEW.
		assertEquals("http://www.youtube.com/watch?v=ndd26keynote", player.getDataString());

		// Item 2 is the Vimeo trailer page, titled through the same card.
		pager(detail).setCurrentItem(2, false);
		final View vimeo = page(pager(detail));
		await(() -> "Nordic Dev Days 2026 trailer".equals(text(vimeo, R.id.informationDetail2_externalVideoTitle)));
	}

	@Test
	public void readsTheVideoAddressForms() {
		// The v parameter is found whether it comes first or after others, and on the m host as
		// well.
		assertEquals("Keynote: Building for everyone", ExternalVideoDataHelper.GetExternalVideoData("http://www.youtube.com/watch?v=ndd26keynote&feature=share").getTitle());
		assertEquals("Keynote: Building for everyone", ExternalVideoDataHelper.GetExternalVideoData("http://m.youtube.com/watch?feature=player&v=ndd26keynote").getTitle());
		assertEquals("Nordic Dev Days 2026 trailer", ExternalVideoDataHelper.GetExternalVideoData("http://vimeo.com/260914001").getTitle());
		// An unknown Vimeo id, a bare word and an embed address all give null.
		assertNull(ExternalVideoDataHelper.GetExternalVideoData("http://vimeo.com/1"));
		assertNull(ExternalVideoDataHelper.GetExternalVideoData("youtube"));
		assertNull(ExternalVideoDataHelper.GetExternalVideoData("http://www.youtube.com/embed/ndd26keynote"));
	}

	@Test
	public void showsAnUnknownVideoAsAnErrorAndOtherAddressesInTheWebView() throws Exception {
		// Two ExternalUrl pages are added on the service, then the category gateway stores them
		// locally, so the detail screen can be opened with their ids without the list.
		addPage(3191, "http://www.youtube.com/watch?v=gone");
		addPage(3192, "http://www.example.com/ndd26/board");
		new CustomCategoryGateway(context).getCustomCategoriesFromDb();
		Intent intent = new Intent(context, InformationDetailActivity.class).putExtra("CustomCategoryIds", new int[] {3191, 3192});
		InformationDetailActivity detail = Robolectric.buildActivity(InformationDetailActivity.class, intent).setup().get();

		final View card = page(pager(detail));
		// An unknown YouTube id shows the error, hides the thumbnail and leaves the card without a
		// click listener.
		await(() -> card.findViewById(R.id.informationDetail2_externalVideoError).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, card.findViewById(R.id.informationDetail2_externalVideoThumbNail).getVisibility());
		assertFalse(card.findViewById(R.id.informationDetail2_externalVideoArea).hasOnClickListeners());

		pager(detail).setCurrentItem(1, false);
		View page = page(pager(detail));
		// A non-video address is shown in the page's web area instead of a card.
		assertEquals(View.VISIBLE, page.findViewById(R.id.informationDetail2_webArea).getVisibility());
		WebView web = (WebView) page.findViewById(R.id.informationDetail2_webView);
		ShadowWebView shadow = shadowOf(web);
		assertEquals("http://www.example.com/ndd26/board", shadow.getLastLoadedUrl());
		View loading = page.findViewById(R.id.informationDetails2_webLoadingText);
		View back = page.findViewById(R.id.informationDetail2_webBackButton);

		// The loading text shows while the page loads; back works once the user has followed a link.
		shadow.getWebViewClient().onLoadResource(web, "http://www.example.com/ndd26/board");
		assertEquals(View.VISIBLE, loading.getVisibility());
		shadow.getWebViewClient().onPageFinished(web, "http://www.example.com/ndd26/board");
		assertEquals(View.GONE, loading.getVisibility());
		assertFalse(back.isEnabled());
		// A followed link is loaded in the same web view.
		shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://www.example.com/ndd26/board/hall-a");
		assertEquals("http://www.example.com/ndd26/board/hall-a", shadow.getLastLoadedUrl());
		// The shadow web view keeps no history, so canGoBack is set by hand before the finished
		// callback that enables back.
		shadow.setCanGoBack(true);
		shadow.getWebViewClient().onPageFinished(web, "http://www.example.com/ndd26/board/hall-a");
		assertTrue(back.isEnabled());
		back.performClick();
		// One goBack call shows the back button goes back inside the web view.
		assertEquals(1, shadow.getGoBackInvocations());
	}

	/**
	 * Builds a page with empty media and link arrays; ContentType ExternalUrl with ContentUrl
	 * makes it a card or web-view page.
	 */
	private void addPage(int id, String url) throws Exception {
		service.getService().getInstance(101).getJSONArray("CustomCategories").put(new JSONObject().put("Id", id).put("Name", "Page " + id)
				.put("Description", "").put("ContentType", "ExternalUrl").put("ContentUrl", url)
				.put("CustomCategoryMedias", new org.json.JSONArray()).put("CustomCategoryLinks", new org.json.JSONArray()));
	}

	/**
	 * Takes the started-for-result intent the row tap left and builds the detail screen from it.
	 */
	private static InformationDetailActivity openDetail(InformationActivity activity, String row) {
		tapRow(activity.getListView(), row);
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(InformationDetailActivity.class, intent).setup().get();
	}

	/**
	 * Looked up again on each call, since the detail activity may have been rebuilt.
	 */
	private static ViewPager pager(InformationDetailActivity detail) {
		return (ViewPager) detail.findViewById(R.id.informationdetail_view_pager);
	}
}
