package com.zalrotec.meetup.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zalrotec.meetup.common.NotificationHelper;

public class GcmIntentService extends IntentService {

	public GcmIntentService() {
		super("GcmIntentService");
	}

	private void onMessage(Bundle bundle) {
		// Stays -1 if "instanceid" is missing or not numeric, so the error notification still gets
		// an id.
		int instanceId = -1;

		try {
			// Here are more keys (and values) linked to the received message
			instanceId = Integer.parseInt(bundle.getString("instanceid"));
			String instanceName = bundle.getString("instancename");
			String message = bundle.getString("message");

			NotificationHelper.pushNotification(getApplicationContext(), instanceName, message, instanceId, false);

		} catch (Exception e) {
			// Any failure in parsing or posting falls back to a generic error notification rather
			// than dropping the push.
			NotificationHelper.pushNotification(getApplicationContext(), "Error", "Error occured for push", instanceId, false);
		}

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// has effect of unparcelling Bundle
		// Only regular messages are handled; other message types are ignored.
		if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
			// MESSAGE_TYPE_MESSAGE 이면 알림메시지 처리
			onMessage(extras);
		}

		// Reached on both branches, so the wakeful intent is completed even when the message type
		// is ignored.
		GcmBroadcastReceiver.completeWakefulIntent(intent);

	}

}
