/*
 * Stand-in for Google Play services' GCM client, com.google.android.gms.gcm.GoogleCloudMessaging.
 * Google's push servers are not here: register() derives this device's registration id from the
 * sender id, the device's ANDROID_ID and the package, and a push reaches the app as the broadcast
 * that Android delivers (com.google.android.c2dm.intent.RECEIVE with the message extras).
 */
package com.google.android.gms.gcm;

import java.io.IOException;
import java.util.UUID;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private final Context _context;

	private GoogleCloudMessaging(Context context) {
		_context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/**
	 * Returns the registration id of this device for the sender: the same sender, device and
	 * package always give the same id. An empty sender id cannot be registered.
	 */
	public String register(String senderId) throws IOException {
		if (senderId == null || senderId.trim().length() == 0) {
			throw new IOException("INVALID_SENDER");
		}
		String androidId = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String device = senderId + ":" + androidId + ":" + _context.getPackageName();
		return "gcm-" + UUID.nameUUIDFromBytes(device.getBytes("UTF-8"));
	}

	/**
	 * The type of a received push: the "message_type" extra, or a regular message when it has
	 * none. Null for an intent that is not a received push.
	 */
	public String getMessageType(Intent intent) {
		if (!ACTION_RECEIVE.equals(intent.getAction())) {
			return null;
		}
		String messageType = intent.getStringExtra("message_type");
		return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
	}
}
