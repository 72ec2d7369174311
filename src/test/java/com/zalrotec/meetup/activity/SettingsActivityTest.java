/*
 * Tests the settings screen for event 101 after the test user signs in through the service rule
 * before each test. One test unchecks the push box, saves, and polls until the screen finishes. It
 * then checks that the service's user record and the locally stored per-event flag are both false.
 * The other test removes the network first and checks three things: saving is refused with a
 * toast, the screen stays open, and the stored flag keeps its old value. Cancel still closes the
 * screen.
 */
package com.zalrotec.meetup.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalrotec.meetup.R;
import com.zalrotec.meetup.StandInServiceRule;
import com.zalrotec.meetup.gateway.ApplicationInstanceGateway;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Settings of anna's event: the push flag, sent to the stand-in service and stored. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Rule
	public StandInServiceRule service = new StandInServiceRule();

	private final Application ctx = RuntimeEnvironment.getApplication();

	@Before
	public void signIn() throws Exception {
		service.signIn("anna", "anna2026", 101);
	}

	@Test
	public void savingSendsThePushFlagAndStoresIt() throws Exception {
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		assertEquals("Nordic Dev Days 2026", ((TextView) settings.findViewById(R.id.settings_TvInstanceName)).getText().toString());
		CheckBox push = (CheckBox) settings.findViewById(R.id.settings_cbAllowPush);
		// The push box starts checked for this event, so the single click below turns the flag
		// off.
		assertTrue(push.isChecked());

		push.performClick();
		settings.findViewById(R.id.settings_btnSave).performClick();
		// The screen finishes only once the save has gone through, so waiting on isFinishing also
		// waits for the service call and the local store.
		until(settings::isFinishing);
		// The service keeps AllowPush per user as an object keyed by the event id as a string,
		// here "101".
		assertFalse(service.getService().getUser("anna").getJSONObject("AllowPush").getBoolean("101"));
		assertEquals(Boolean.FALSE, new ApplicationInstanceGateway(ctx).getVisitedInstanceEnablePush(101));
	}

	@Test
	public void offlineSavingIsRefusedAndCancelLeaves() throws Exception {
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		// With no active network info, the connectivity manager reports no connection at all.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		((CheckBox) settings.findViewById(R.id.settings_cbAllowPush)).performClick();
		settings.findViewById(R.id.settings_btnSave).performClick();
		assertEquals(ctx.getString(R.string.InternetRequired), ShadowToast.getTextOfLatestToast());
		assertFalse(settings.isFinishing());
		// TRUE is the value the box showed before the click, so the refused save wrote nothing.
		assertEquals(Boolean.TRUE, new ApplicationInstanceGateway(ctx).getVisitedInstanceEnablePush(101));

		settings.findViewById(R.id.settings_btnCancel).performClick();
		assertTrue(settings.isFinishing());
	}

	/**
	 * Checks the condition, then runs up to 100 rounds of a 50 ms sleep and a main-looper idle,
	 * about 5 seconds in all. Fails the test if the condition still does not hold after the last
	 * round.
	 */
	private static void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
