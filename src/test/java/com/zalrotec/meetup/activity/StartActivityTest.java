/*
 * Tests the start screen of a signed-in test user's event 101 through Robolectric, with news and
 * participants turned on. Each test builds the screen through start(), which keeps its controller
 * so the test can pause and resume it. The @After method uses that controller to cancel the
 * screen's private ad timer. Refresh is driven by a stored last-refresh time that tests push 20
 * minutes into the past. Ad checks read the HTML the screen loads into its WebView and call that
 * WebView's client directly.
 */
package com.zalrotec.meetup.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalrotec.meetup.R;
import com.zalrotec.meetup.StandInServiceRule;
import com.zalrotec.meetup.common.Settings;

import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start screen of anna's event (news and participants on): its tiles, its menu, its refresh
 * and its ad bar, against the stand-in service.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@Rule
	public StandInServiceRule service = new StandInServiceRule();

	private final Application ctx = RuntimeEnvironment.getApplication();
	/**
	 * Null until start() runs; tests that never call start() leave it null, which stopAdTimer
	 * allows for.
	 */
	private ActivityController<StartActivity> controller;

	@Before
	public void signIn() throws Exception {
		service.signIn("anna", "anna2026", 101);
		// As log-in stores it for this multi-event application.
		Settings.setIsMultiApp(true, ctx);
	}

	@After
	public void stopAdTimer() {
		// A screen left running keeps its ad timer; it must not fire into the next test.
		Timer adTimer = controller == null ? null : (Timer) ReflectionHelpers.getField(controller.get(), "_adTimer");
		if (adTimer != null)
			adTimer.cancel();
	}

	@Test
	public void tilesOpenTheirScreensAndTheEventRefreshesItself() throws Exception {
		// The event was last refreshed 20 minutes ago and has since been renamed on the service.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putString("Start|101|lastRefreshTime", String.valueOf(System.currentTimeMillis() - 20 * 60000)).commit();
		service.getService().getInstance(101).put("Name", "Nordic Dev Days 2026 (Oslo)");
		StartActivity start = start();
		// The new name shows up only after the refresh answers, so the test polls for it.
		until(() -> "Nordic Dev Days 2026 (Oslo)".equals(text(start, R.id.start_TvInstanceName)));
		// Resuming again puts the same tiles back into their cells.
		controller.pause().resume();
		// startSixthCell must be the parent of the settings tile after pause and resume, proving
		// the tile was put back into the same cell.
		assertSame(start.findViewById(R.id.startSixthCell), start.findViewById(R.id.start_btnSettings).getParent());

		// tiles and screens are paired by index: tapping tiles[i] must start screens[i].
		int[] tiles = { R.id.start_btnProgram, R.id.start_btnInformation, R.id.start_btnLatest, R.id.start_btnNews,
				R.id.start_btnParticipants, R.id.start_btnSettings, R.id.start_btnChangeInstance };
		Class<?>[] screens = { ProgramActivity.class, InformationActivity.class, LatestUpdatesActivity.class, NewsFeedActivity.class,
				ParticipantActivity.class, SettingsActivity.class, SelectInstanceActivity.class };
		// Clearing first makes each getNextStartedActivity below return the activity started by
		// that tap, not one left from setup.
		shadowOf(start).clearNextStartedActivities();
		for (int i = 0; i < tiles.length; i++) {
			assertTrue(start.findViewById(tiles[i]).isShown());
			start.findViewById(tiles[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void logOutMenuItemOpensLogInWhenAllowed() throws Exception {
		StartActivity start = start();
		Menu menu = new RoboMenu(start);
		assertTrue(start.onCreateOptionsMenu(menu));
		shadowOf(start).clearNextStartedActivities();
		// With logout allowed, the menu has the item and selecting it starts the log-in screen.
		assertTrue(start.onOptionsItemSelected(menu.findItem(R.id.startMenu_Logout)));
		assertEquals(Login2Activity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

		Settings.setAllowLogout(false, ctx);
		Menu without = new RoboMenu(start);
		start.onCreateOptionsMenu(without);
		// After setAllowLogout(false), a freshly built menu no longer contains the logout item.
		assertNull(without.findItem(R.id.startMenu_Logout));
	}

	@Test
	public void tappingTheAdReportsTheClickAndOpensItsPage() throws Exception {
		// The event also has an ad without a page.
		service.getService().getInstance(101).getJSONArray("Advertisements").put(new JSONObject().put("Id", 900).put("BannerUrl", "img/ad-901.png"));
		service.signIn("anna", "anna2026", 101);
		StartActivity start = start();
		WebView ad = (WebView) start.findViewById(R.id.start_adWebView);
		until(() -> ad.isShown() && shadowOf(ad).getLastLoadData() != null);
		// Pulls the first single-quoted href out of the HTML last loaded into the WebView.
		Matcher link = Pattern.compile("href='([^']*)'").matcher(shadowOf(ad).getLastLoadData().data);
		assertTrue(link.find());
		assertEquals("http://www.example.com/sponsors/cloudberry", link.group(1));

		shadowOf(start).clearNextStartedActivities();
		// Returning true means the screen handled the link itself, here by starting an ACTION_VIEW
		// activity for it.
		assertTrue(shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, link.group(1)));
		Intent page = shadowOf(start).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(link.group(1), page.getDataString());
		// The click report is sent in the background, so the test polls the service log for it;
		// the report names advertisement 901 with its link.
		until(() -> service.getService().getLog().contains(
				"ReportAdvertisementClick [user anna, event 101] advertisement 901 (http://www.example.com/sponsors/cloudberry)"));

		// A link of no ad still opens.
		assertTrue(shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, "http://www.example.com/elsewhere"));
		assertEquals("http://www.example.com/elsewhere", shadowOf(start).getNextStartedActivity().getDataString());
	}

	@Test
	public void theAdsStopRotatingWhileTheScreenIsAwayAndOnceTheEventHasNoneLeft() throws Exception {
		StartActivity start = start();
		// Read before pausing, because pausing must cancel this very timer.
		Timer timer = ReflectionHelpers.getField(start, "_adTimer");
		controller.pause();
		assertCancelled(timer);
		controller.resume();
		// Resuming puts a timer back into the field.
		assertNotNull(ReflectionHelpers.getField(start, "_adTimer"));

		// An empty Advertisements array plus a stale refresh time makes the next resume fetch an
		// event with no ads.
		service.getService().getInstance(101).put("Advertisements", new JSONArray());
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putString("Start|101|lastRefreshTime", String.valueOf(System.currentTimeMillis() - 20 * 60000)).commit();
		controller.pause().resume();
		until(() -> !start.findViewById(R.id.start_LlAdBar).isShown());
		// The running timer's next turn finds no ad to show.
		Thread.sleep(10000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * java.util.Timer.schedule throws IllegalStateException once the timer is cancelled. So
	 * scheduling a no-op 60 seconds ahead fails the test only if the timer still runs.
	 */
	private static void assertCancelled(Timer timer) {
		try {
			timer.schedule(new TimerTask() {
				public void run() {
				}
			}, 60000);
			fail("the ad timer still runs");
		} catch (IllegalStateException cancelled) {
		}
	}

	@Test
	public void anEventWithoutAdsHidesTheAdBar() throws Exception {
		// Event 103 of the second test user has no ads, so the ad bar is hidden from the first
		// layout on.
		service.signIn("dave", "dave2026", 103);
		assertFalse(start().findViewById(R.id.start_LlAdBar).isShown());
	}

	private StartActivity start() throws Exception {
		// setup() runs create, start and resume, so the returned screen is already showing.
		controller = Robolectric.buildActivity(StartActivity.class).setup();
		return controller.get();
	}

	private static String text(StartActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Same polling as elsewhere: up to 100 rounds of 50 ms sleep plus main-looper idle, then a
	 * final assert.
	 */
	private static void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
