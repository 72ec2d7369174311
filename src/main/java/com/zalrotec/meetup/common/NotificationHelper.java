/*
 * Posts and cancels status-bar notifications through the system NotificationManager. Every
 * notification shares one ID and is built by getNotification with the app icon, the current time
 * and default sound, vibration and lights. Update notifications are tagged with the instance id,
 * so clearNotification removes one instance's entry by tag and ID. Error notifications are posted
 * untagged and open the instance picker or the start screen depending on the multi-app setting.
 */
package com.zalrotec.meetup.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zalrotec.meetup.R;
import com.zalrotec.meetup.activity.PushProxyActivity;
import com.zalrotec.meetup.activity.SelectInstanceActivity;
import com.zalrotec.meetup.activity.StartActivity;

public class NotificationHelper {
	/**
	 * Shared by every notification, so a new post with the same tag replaces the previous entry
	 * instead of adding another.
	 */
	private static int ID = 1;

	public static void pushNotification(Context c, String title,
			String message, int instanceId, boolean clearExisting) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) c
				.getSystemService(ns);
		// Removes all of the app's notifications, error notifications included, before the update
		// is posted.
		mNotificationManager.cancelAll();

		CharSequence contentTitle = title;
		CharSequence contentMessage = message;

		Intent notificationIntent = new Intent(c, PushProxyActivity.class);
		// PushProxyActivity reads the instance to open from the "instanceId" extra.
		notificationIntent.putExtra("instanceId", instanceId);
		PendingIntent contentIntent = PendingIntent.getActivity(c, 0,
				notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK);

		/* just start the activity with the new task flag */
		Notification notification = getNotification();		
		notification.setLatestEventInfo(c, contentTitle, contentMessage,
				contentIntent);
		// The instance id as tag keeps each instance's notification in its own slot under the
		// shared ID.
		mNotificationManager.notify(String.valueOf(instanceId), ID,
				notification);
	}

	public static void pushErrorNotification(Context c, String message,
			boolean clearExisting) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) c
				.getSystemService(ns);
		if (clearExisting)
			mNotificationManager.cancelAll();

		Intent notificationIntent;
		Notification notification = getNotification();

		if (Settings.getIsMultiApp(c))
			notificationIntent = new Intent(c, SelectInstanceActivity.class);
		else
			notificationIntent = new Intent(c, StartActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(c, 0,
				notificationIntent, 0);
		notification.setLatestEventInfo(c, c.getResources().getString(
				R.string.errorNotificationTitle), message, contentIntent);
		// Auto-cancel dismisses the error notification once tapped; update notifications do not
		// set this flag.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Posted without a tag, so it occupies a different slot from the tagged updates, and
		// clearNotification never removes it.
		mNotificationManager.notify(ID, notification);
	}

	public static void clearNotification(Context c, int instanceId) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) c
				.getSystemService(ns);
		// Only the entry posted with this instance's tag is removed; others and untagged error
		// notifications stay.
		mNotificationManager.cancel(String.valueOf(instanceId), ID);
	}

	public static void cancelAll(Context c) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) c
				.getSystemService(ns);
		mNotificationManager.cancelAll();
	}

	@SuppressWarnings("deprecation")
	private static Notification getNotification() {
		int icon = R.drawable.icon;
		long when = System.currentTimeMillis();
		// The ticker text is empty, so nothing scrolls in the status bar when the notification
		// arrives.
		Notification notification = new Notification(icon, "", when);
		notification.defaults |= Notification.DEFAULT_SOUND; // Sound
		notification.defaults |= Notification.DEFAULT_VIBRATE; // Vibe
		notification.defaults |= Notification.DEFAULT_LIGHTS; // LED
		return notification;
	}
}
