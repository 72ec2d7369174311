/*
 * Tests push handling for a signed-in test user against the service rule. One test registers the
 * device, first with a session the service refuses and then properly, and checks where the
 * registration id ends up. Another delivers a message as an ordered broadcast and runs the intent
 * service it starts. It checks the notification and follows its tap through PushProxyActivity to
 * the latest-updates screen. The last starts the poller service and waits for its notification.
 * Background work is awaited by polling the main looper.
 */
package com.zalrotec.meetup.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zalrotec.meetup.LoginHelper;
import com.zalrotec.meetup.StandInServiceRule;
import com.zalrotec.meetup.activity.LatestUpdatesActivity;
import com.zalrotec.meetup.activity.PushProxyActivity;
import com.zalrotec.meetup.common.LatestUpdatesPollerService;
import com.zalrotec.meetup.common.Settings;

import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Push messages for anna: registering the device, a push delivered as Android delivers it, and the
 * poller of devices without push, against the stand-in service.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

	@Rule
	public StandInServiceRule service = new StandInServiceRule();

	private final Application ctx = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void registrationStoresTheGcmIdAndSendsItToTheService() throws Exception {
		// A registration that the service refuses is not stored, so the next one is sent again.
		Settings.setSessionIdentifier("expired", ctx);
		// Runs AsyncTask work on the calling thread, so the refused registration is complete
		// before the next assert.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		new LoginHelper(Robolectric.setupActivity(Activity.class), ctx).registerForC2dm();
		assertTrue(Settings.getRegistrationId(ctx).isEmpty());

		// Restores the normal executor; the second registration finishes in the background and is
		// polled for.
		ShadowPausedAsyncTask.reset();
		service.signIn("anna", "anna2026", 101);
		new LoginHelper(Robolectric.setupActivity(Activity.class), ctx).registerForC2dm();
		// The id is stored once the service has answered.
		until(() -> registrationIdOf("anna") != null && !Settings.getRegistrationId(ctx).isEmpty());
		assertEquals(Settings.getRegistrationId(ctx), registrationIdOf("anna"));
	}

	@Test
	public void aDeliveredPushShowsANotificationWhoseTapOpensThatEventsLatestUpdates() throws Exception {
		// Signing in to 102 and then 101 leaves 101 active, so the tap later has to switch to 102.
		service.signIn("anna", "anna2026", 102);
		service.signIn("anna", "anna2026", 101);
		Settings.setIsMultiApp(true, ctx);

		// Google Play services, which holds the SEND permission, delivers the message as an ordered broadcast.
		shadowOf(ctx).grantPermissions("com.google.android.c2dm.permission.SEND");
		ctx.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(ctx.getPackageName())
				.putExtra("instanceid", "102").putExtra("instancename", "Partner Summit 2026")
				.putExtra("message", "The partner dinner starts at 19:00."), null);
		// Idling delivers the broadcast; the receiver hands the intent to GcmIntentService, which
		// the shadow records as started.
		shadowOf(Looper.getMainLooper()).idle();
		Intent handed = shadowOf(ctx).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), handed.getComponent().getClassName());
		// handleIntent runs the service's work synchronously; afterwards the wake lock taken for
		// it must be released.
		Robolectric.buildIntentService(GcmIntentService.class, handed).create().handleIntent();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		// Notifications are tagged with the event id, here "102", under id 1.
		Notification shown = shadowOf(notifications).getNotification("102", 1);
		assertEquals("Partner Summit 2026", shadowOf(shown).getContentTitle());
		assertEquals("The partner dinner starts at 19:00.", shadowOf(shown).getContentText());

		shown.contentIntent.send();
		Intent tapped = shadowOf(ctx).getNextStartedActivity();
		assertEquals(PushProxyActivity.class.getName(), tapped.getComponent().getClassName());
		PushProxyActivity proxy = Robolectric.buildActivity(PushProxyActivity.class, tapped).setup().get();
		// Creating the proxy screen clears the notification it came from.
		assertNull(shadowOf(notifications).getNotification("102", 1));
		until(proxy::isFinishing);
		Intent latest = shadowOf(proxy).getNextStartedActivity();
		assertEquals(LatestUpdatesActivity.class.getName(), latest.getComponent().getClassName());
		assertTrue(latest.getBooleanExtra("forceRefresh", false));
		// The proxy switched the active event to the one named in the push.
		assertEquals(102, Settings.GetActiveInstanceId(ctx));
	}

	@Test
	public void thePollerPostsANotificationWhenThereAreNewUpdates() throws Exception {
		service.signIn("anna", "anna2026", 101);
		// startCommand(0, 1) passes flags 0 and start id 1, as a first plain start would.
		ServiceController<LatestUpdatesPollerService> poller = Robolectric.buildService(LatestUpdatesPollerService.class,
				new Intent(ctx, LatestUpdatesPollerService.class)).create().startCommand(0, 1);
		until(() -> shadowOf(notifications).getNotification("101", 1) != null);
		assertEquals("New notifications in latest updates...", shadowOf(shadowOf(notifications).getNotification("101", 1)).getContentText());
		// Destroying the poller lets its work stop before the next test.
		poller.destroy();
	}

	private String registrationIdOf(String username) {
		try {
			// optString with a null default gives null while the user has no RegistrationId.
			return service.getService().getUser(username).optString("RegistrationId", null);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Up to 100 rounds of a 50 ms sleep and a main-looper idle, then a final assert that the
	 * condition holds.
	 */
	private static void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
