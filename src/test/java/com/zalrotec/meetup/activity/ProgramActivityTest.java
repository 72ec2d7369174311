/*
 * Drives the program list and its detail, map and image screens under Robolectric, against the
 * service that the rule serves, with the user signed in before each test. Each test builds an
 * activity and waits with await until the list has loaded off the main thread. It then taps rows
 * or views and checks the rows, visibility, toasts or the next started intent. Helpers open a
 * detail screen from a tapped row, find its pager, build multi-pointer touch events and read an
 * image's scale. Tests that change the service's program JSON do so before the screen fetches it.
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrotec.meetup.R;
import com.zalrotec.meetup.StandInServiceRule;
import com.zalrotec.meetup.common.Settings;
import com.zalrotec.meetup.gateway.CustomCategoryGateway;
import com.zalrotec.meetup.gateway.ProgramGateway;
import com.zalrotec.meetup.uiwidgets.TouchImageView;

import java.util.Arrays;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The program of "Nordic Dev Days 2026" (event 101 of the stand-in service), as anna sees it. */
@RunWith(RobolectricTestRunner.class)
public class ProgramActivityTest {

	@Rule
	public StandInServiceRule service = new StandInServiceRule();

	/**
	 * The Robolectric application, used for Settings, the gateways and the package manager shadow.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void signIn() throws Exception {
		// Event 101 is chosen here, so every screen in these tests reads that event's program.
		service.signIn("anna", "anna2026", 101);
	}

	private ProgramActivity open() throws Exception {
		// setup() drives the activity through create, start and resume, and the list then starts
		// loading.
		final ProgramActivity activity = Robolectric.buildActivity(ProgramActivity.class).setup().get();
		// Loading is asynchronous, so without this wait rows() would see an empty adapter.
		await(() -> activity.getListView().getCount() > 0);
		return activity;
	}

	@Test
	public void listsTheProgramUnderDayHeadersWithEachTrackGatheredIntoOneRow() throws Exception {
		// In the expected rows a day header joins day and date with "|", and a row starting with
		// ">" stands for a whole track.
		ProgramActivity activity = open();
		ListView list = activity.getListView();
		assertEquals(Arrays.asList("Monday|14 Sep 2026", "08:00 Registration and coffee", "09:00 Keynote: Building for everyone",
				"> 10:30 Cloud", "> 10:30 Mobile", "> 13:00 Design", "Tuesday|15 Sep 2026", "15:00 Closing panel"), rows(list));
		// A day header is no item: it cannot be tapped.
		assertFalse(list.getAdapter().isEnabled(0));

		// The track row opens the track: only its items, under their days, with the track's name shown.
		tapRow(list, "> 10:30 Mobile");
		// The two Mobile items fall on two days, so each gets its own header here, though the top
		// list showed the track once at 10:30.
		assertEquals(Arrays.asList("Monday|14 Sep 2026", "10:30 Offline-first Android apps", "Tuesday|15 Sep 2026",
				"09:00 Testing on the JVM"), rows(list));
		TextView trackName = (TextView) activity.findViewById(R.id.tvtrackName);
		assertEquals("Mobile", trackName.getText().toString());
		assertEquals(View.VISIBLE, trackName.getVisibility());

		// Back leaves the track, and back at the top goes to the start screen.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Eight is the full top-level list checked above, so the track is left entirely.
		assertEquals(8, rows(list).size());
		assertEquals(View.GONE, trackName.getVisibility());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// At the top level, back starts the start screen instead of only stepping out of a track.
		assertEquals(StartActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
	}

	/**
	 * The short screen lets the list scroll a row up to the top, which an all-fitting list could
	 * not do.
	 */
	@Test
	@org.robolectric.annotation.Config(qualifiers = "h200dp")
	public void opensAtTheFirstItemStillToCome() throws Exception {
		// These edits come before open(), so the first fetch already sees the moved dates.
		JSONArray programs = service.getService().getInstance(101).getJSONArray("Programs");
		programs.getJSONObject(1).put("StartDate", "2099-09-14 09:00");  // the keynote
		programs.getJSONObject(7).put("StartDate", "2099-09-15 15:00");  // the closing panel
		// As on a phone, the user has touched the screen; the list is low, so rows can scroll to the top.
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		ProgramActivity activity = open();
		ListView list = activity.getListView();
		// The keynote, now in the future, lands at position 6 and is also the first visible row,
		// so the list opened scrolled to it.
		assertEquals("09:00 Keynote: Building for everyone", rows(list).get(6));
		assertEquals(6, list.getFirstVisiblePosition());
	}

	@Test
	public void pullToRefreshShowsANewItemOfTheService() throws Exception {
		ProgramActivity activity = open();
		// The item is appended after the first load, so only a refresh can bring it in.
		service.getService().getInstance(101).getJSONArray("Programs").put(new JSONObject("{\"Id\": 2150, \"Title\": \"Extra session\","
				+ " \"StartDate\": \"2026-09-15 11:00\", \"EndDate\": \"2026-09-15 11:30\", \"Description\": \"Added late.\","
				+ " \"ProgramMedias\": [], \"ProgramLinks\": []}"));

		// mListener is SwipeRefreshLayout's private listener field; calling onRefresh directly
		// replaces the pull gesture.
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.multiSwipeRefreshLayout);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
		assertEquals("Loading the program…", ShadowToast.getTextOfLatestToast());
		// After fetching new data, the screen finishes and starts itself again, so the wait is for
		// finishing.
		await(() -> activity.isFinishing());

		// New data restarts the screen, which lists the new item.
		Intent restart = nextStarted(activity);
		// The restart intent is built into a new activity, which must load again before its rows
		// can be read.
		ProgramActivity fresh = Robolectric.buildActivity(ProgramActivity.class, restart).setup().get();
		await(() -> fresh.getListView().getCount() > 0);
		assertTrue(rows(fresh.getListView()).contains("11:00 Extra session"));
	}

	@Test
	public void myProgramShowsOnlyTheChosenItems() throws Exception {
		ProgramActivity activity = open();
		ListView list = activity.getListView();
		// The All/My selector is visible on this screen.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.radioGroupAllOrMy).getVisibility());

		// The star of a row adds the item, and the star of an item inside a track too.
		tapRow(list, "09:00 Keynote: Building for everyone").findViewById(R.id.imageViewAddOrAddedToMyProgram).performClick();
		// Opening the track changes the list in place, so the next tapRow finds the track's own
		// items.
		tapRow(list, "> 10:30 Mobile");
		View star = tapRow(list, "09:00 Testing on the JVM").findViewById(R.id.imageViewAddOrAddedToMyProgram);
		star.performClick();
		// The selected state is what marks the star as added.
		assertTrue(star.isSelected());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		activity.findViewById(R.id.segmentedControlButtonMy).performClick();
		// The Testing item sits in the Mobile track, so My shows it as a track row at that item's
		// own time, 09:00 Tuesday, not at 10:30.
		assertEquals(Arrays.asList("Monday|14 Sep 2026", "09:00 Keynote: Building for everyone", "Tuesday|15 Sep 2026",
				"> 09:00 Mobile"), rows(list));
		activity.findViewById(R.id.segmentedControlButtonAll).performClick();
		// Switching back restores all eight rows.
		assertEquals(8, rows(list).size());

		// The detail page removes it again and tells the list.
		ProgramDetailActivity detail = openDetail(activity, "09:00 Keynote: Building for everyone");
		// page() returns the pager's page on screen, here the keynote's.
		TextView toggle = (TextView) page(pager(detail)).findViewById(R.id.textViewAddOrAddedToMyProgram);
		assertEquals("Added to my program", toggle.getText().toString());
		toggle.performClick();
		assertEquals("Add to my program", toggle.getText().toString());
		// The setting is kept by item id; 2102 is the keynote, the second of the ids the detail
		// screen received.
		assertFalse(Settings.isAddedToMyProgram(context, 2102));
		// RESULT_OK is how the detail screen tells the list that the choice changed.
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
	}

	@Test
	public void detailsSwipeInListOrderAndHandOnLinksMediaAndLinkedPages() throws Exception {
		ProgramActivity list = open();
		ProgramDetailActivity detail = openDetail(list, "09:00 Keynote: Building for everyone");
		// The pages are the list's items, tracks left out.
		assertArrayEquals(new int[] {2101, 2102, 2108}, detail.getIntent().getIntArrayExtra("ProgramIds"));
		View page = page(pager(detail));
		assertEquals("Keynote: Building for everyone", text(page, R.id.programDetailTvTitle));
		// Time, day and date sit in three separate views, joined here for one check.
		assertEquals("09:00 Monday 14 Sep 2026", text(page, R.id.programDetailTvDateContent) + " "
				+ text(page, R.id.programDetailTvDay) + " " + text(page, R.id.programDetailTvDate));
		assertTrue(text(page, R.id.programDetailTvDescription).startsWith("Main hall\n\nOpening keynote on accessible software."));

		tapIn(page, R.id.llProgramLinkContainer, "Slides");
		Intent browser = nextStarted(detail);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.example.com/ndd26/keynote-slides", browser.getDataString());
		// With no app for the link, the tap does nothing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		tapIn(page, R.id.llProgramLinkContainer, "Slides");
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

		tapIn(page, R.id.llProgramMediaContainer, "The stage");
		// The extra carries the full image address, the service base URL plus the media's path.
		assertEquals(service.getService().getBaseUrl() + "img/media-keynote-stage.png",
				nextStarted(detail).getStringExtra("ImageUrl"));

		// A video goes to a player when the device has one, else the user is told.
		tapIn(page, R.id.llProgramMediaContainer, "Keynote recording");
		// No player is registered yet, so the video cannot be resolved and a toast is shown
		// instead.
		assertEquals("No app on this device can play this video", ShadowToast.getTextOfLatestToast());
		Intent play = new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.parse("http://www.youtube.com/watch?v=ndd26keynote"), "video/*");
		ResolveInfo player = new ResolveInfo();
		player.activityInfo = new android.content.pm.ActivityInfo();
		player.activityInfo.packageName = "player";
		player.activityInfo.name = "Player";
		// The shadow package manager resolves only intents equal to this one, so the action, data
		// and type must all match what the screen sends.
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(play, player);
		tapIn(page, R.id.llProgramMediaContainer, "Keynote recording");
		Intent video = nextStarted(detail);
		assertEquals("video/*", video.getType());
		assertEquals("http://www.youtube.com/watch?v=ndd26keynote", video.getDataString());

		// The linked information page is not there until the information pages are fetched.
		tapIn(page, R.id.llProgramLinkedItemContainer, "Venue");
		assertEquals("This information page has not been downloaded yet. Open Information to fetch it.", ShadowToast.getTextOfLatestToast());
		// This fetches the information pages into the database. The detail screen is opened again
		// so its page is built after the fetch.
		new CustomCategoryGateway(context).getCustomCategoriesFromDb();
		detail = openDetail(list, "09:00 Keynote: Building for everyone");
		page = page(pager(detail));
		tapIn(page, R.id.llProgramLinkedItemContainer, "Venue");
		Intent info = nextStarted(detail);
		assertEquals(InformationDetailActivity.class.getName(), info.getComponent().getClassName());
		assertArrayEquals(new int[] {3103}, info.getIntArrayExtra("CustomCategoryIds"));

		// Swiping goes on to the next item of the list.
		pager(detail).setCurrentItem(2, false);
		assertEquals("Closing panel", text(page(pager(detail)), R.id.programDetailTvTitle));
	}

	@Test
	public void theTrackLabelShowsTheTrackOfThePageOnScreen() throws Exception {
		// No list screen runs here, so the programs are loaded into the database directly, and the
		// intent supplies the ids and the first id to show.
		ProgramGateway.getInstance(context).getProgramsFromDb();
		Intent intent = new Intent(context, ProgramDetailActivity.class).putExtra("ProgramIds", new int[] {2101, 2103}).putExtra("ProgramId", 2101);
		ProgramDetailActivity detail = Robolectric.buildActivity(ProgramDetailActivity.class, intent).setup().get();
		page(pager(detail));
		TextView trackName = (TextView) detail.findViewById(R.id.tvtrackName);
		assertEquals(View.GONE, trackName.getVisibility());
		pager(detail).setCurrentItem(1, false);
		// The second id belongs to the Mobile track, which the label names; the first is outside
		// any track, so the label hides again.
		assertEquals(View.VISIBLE, trackName.getVisibility());
		assertEquals("Mobile", trackName.getText().toString());
		pager(detail).setCurrentItem(0, false);
		assertEquals(View.GONE, trackName.getVisibility());
	}

	@Test
	public void aForcedRefreshLoadsOnceAndNotAgainOnTheNextResume() throws Exception {
		ActivityController<ProgramActivity> controller = Robolectric.buildActivity(ProgramActivity.class,
				new Intent(context, ProgramActivity.class).putExtra("forceRefresh", true)).setup();
		// The wait is for both rows and the progress dialog to close, so the check below starts
		// with no dialog open.
		await(() -> controller.get().getListView().getCount() > 0 && !dialogShowing());
		// If the refresh flag were still set, this resume would load again and show a dialog.
		controller.pause().resume();
		assertFalse(dialogShowing());
	}

	/**
	 * ShadowDialog also keeps dialogs already dismissed, so each one's isShowing is checked.
	 */
	private static boolean dialogShowing() {
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing())
				return true;
		return false;
	}

	@Test
	public void addToCalendarHandsTheItemToTheCalendarApp() throws Exception {
		ProgramDetailActivity detail = openDetail(open(), "09:00 Keynote: Building for everyone");
		page(pager(detail)).findViewById(R.id.buttonAddToMyCalendar).performClick();
		Intent calendar = nextStarted(detail);
		assertEquals(Intent.ACTION_EDIT, calendar.getAction());
		assertEquals("vnd.android.cursor.item/event", calendar.getType());
		assertEquals("Keynote: Building for everyone", calendar.getStringExtra("title"));
		assertEquals("Main hall", calendar.getStringExtra("eventLocation"));
		assertEquals("Opening keynote on accessible software. Questions to keynote@example.com.", calendar.getStringExtra("description"));
		// The event's wall-clock time, 09:00 to 10:00, in the phone's zone.
		assertEquals(new GregorianCalendar(2026, 8, 14, 9, 0).getTimeInMillis(), calendar.getLongExtra("beginTime", 0));
		assertEquals(new GregorianCalendar(2026, 8, 14, 10, 0).getTimeInMillis(), calendar.getLongExtra("endTime", 0));
	}

	@Test
	public void showsThePlaceOnTheMap() throws Exception {
		ProgramDetailActivity detail = openDetail(open(), "09:00 Keynote: Building for everyone");
		View page = page(pager(detail));
		// The address keeps its "\r\n" between street and city.
		assertEquals("Harbour Street 4\r\nBergen", text(page, R.id.tvProgramGeoLocation));
		page.findViewById(R.id.llProgramGeoLocationSubContainer).performClick();
		MapViewerActivity map = Robolectric.buildActivity(MapViewerActivity.class, nextStarted(detail)).setup().get();
		// In this test the map fragment's view is a TextView, whose text gives the address and
		// then the coordinates.
		String shown = ((TextView) map.getSupportFragmentManager().findFragmentById(R.id.map).getView()).getText().toString();
		assertTrue(shown, shown.startsWith("Harbour Street 4\r\nBergen\nlat/lng: (60.3929,5.3241)"));
	}

	@Test
	public void viewsAnImageFullScreenAndZoomsIt() throws Exception {
		Intent intent = new Intent(context, ImageViewerActivity.class).putExtra("ImageUrl", service.getService().getBaseUrl() + "img/media-workshop.png");
		ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
		LinearLayout holder = (LinearLayout) viewer.findViewById(R.id.imageViewerPlaceHolder);
		final TouchImageView image = (TouchImageView) holder.getChildAt(0);
		await(() -> image.getDrawable() != null);
		// The scale before the gesture is the baseline for the zoom check.
		float before = scale(image);

		// Two fingers move apart.
		long t = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 60, 60));
		// The pointer index 1 is shifted into the action bits, marking the second finger as the
		// one that went down.
		image.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 60, 260, 260));
		image.dispatchTouchEvent(touch(t + 50, MotionEvent.ACTION_MOVE, 10, 10, 310, 310));
		// Each move spreads both fingers by 50 px per axis: the gap goes from 200 to 300 to 400 on
		// each axis, doubling the distance, well over the 1.2 asked.
		image.dispatchTouchEvent(touch(t + 100, MotionEvent.ACTION_MOVE, -40, -40, 360, 360));
		assertTrue(scale(image) > before * 1.2f);
	}

	private static float scale(TouchImageView image) {
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		// The zoom is uniform here, so the horizontal scale alone measures it.
		return values[Matrix.MSCALE_X];
	}

	private static MotionEvent touch(long time, int action, float... xy) {
		// The values come as x, y pairs, one per pointer, so n pointers take 2n floats; pointer
		// ids run from 0 to n-1.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// After the coordinates come meta state, button state, x and y precision of 1, device id,
		// edge flags, source and flags, all otherwise zero; down and event time are both the given
		// time.
		return MotionEvent.obtain(time, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Taps the row in the program and opens the detail screen it asks for. */
	private static ProgramDetailActivity openDetail(ProgramActivity activity, String row) throws Exception {
		// The tapped row starts the detail screen for a result, so it is read from the for-result
		// queue, and assertNotNull fails the test if the tap started nothing.
		tapRow(activity.getListView(), row);
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertNotNull(intent);
		return Robolectric.buildActivity(ProgramDetailActivity.class, intent).setup().get();
	}

	private static ViewPager pager(Activity detail) {
		// The detail screen's pages are held in this pager.
		return (ViewPager) detail.findViewById(R.id.programdetail_view_pager);
	}
}
