/*
 * Background service that polls for new notifications on a timer while holding a partial wake
 * lock. onCreate builds the timer and gateway, acquires the lock, then schedules polling;
 * onDestroy cancels the timer and releases the lock. Each tick does nothing without a stored
 * session or an active connection. Otherwise it asks the gateway whether anything arrived since
 * the stored last-poll time, posts one notification if so, and stores the tick's start time as the
 * new last-poll time.
 */
package com.zalrotec.meetup.common;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.zalrotec.meetup.gateway.NotificationGateway;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class LatestUpdatesPollerService extends Service {

	private Timer timer;
	private NotificationGateway _ngateway;
	/**
	 * Held from onCreate until onDestroy so the CPU keeps running between timer ticks while the
	 * screen is off.
	 */
	private PowerManager.WakeLock wl = null;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service only runs when started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		timer = new Timer();
		_ngateway = new NotificationGateway(getApplicationContext());
		Toast.makeText(getApplicationContext(), "starting", Toast.LENGTH_SHORT).show();

		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass()
				.getSimpleName());
		wl.acquire();

		_startService();

		Log.i(getClass().getSimpleName(), "LatestUpdatesPollerService.Created started");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
		}

		if (wl != null) {

			wl.release();

		}

		Toast.makeText(getApplicationContext(), "Stopping", Toast.LENGTH_SHORT).show();

		Log.i(getClass().getSimpleName(), "LatestUpdatesPollerService.Destroyed started");
	}

	private void _startService() {
		// Runs once right away, then every polling interval on the timer thread; 10 minutes gives
		// 600000 ms.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				getLatestInfo();

			}
		}, 0, Settings.getPollingInterval() * 1000 * 60); // Convert interval from minutes to miliseconds
		Toast.makeText(getApplicationContext(),
				"Starting timer", Toast.LENGTH_SHORT).show();
		Log.i(getClass().getSimpleName(), "LatestUpdatesPollerService.Timer started");
	}

	@SuppressWarnings("deprecation")
	private void getLatestInfo() {

		Context c = getApplicationContext();

		String sessionId = Settings.getSessionIdentifier(c);
		// If no sessionId exists, don't fetch the latest info.
		if (sessionId == null || sessionId.isEmpty()) {
			return;
		}

		ConnectivityManager cm = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Catching everything keeps an exception from escaping the TimerTask, which would end the
		// timer thread and stop all later polls.
		try {
			NetworkInfo ni = cm.getActiveNetworkInfo();

			if (ni.isConnectedOrConnecting()) {
				// Taken before the gateway check, so anything arriving while the check runs falls
				// after the stored time and is seen on the next tick.
				Date currDate = new Date();

				Date lastPoll = Settings.getLastNotificationPollTimeStamp(c);

				int instanceId = Settings.GetActiveInstanceId(getApplicationContext());

				// check for new notifications
				if (_ngateway.hasNewNotifications(lastPoll)) {

					NotificationHelper.pushNotification(c, "News notifications","New notifications in latest updates...", instanceId, true);
				}

				// set timestamp
				Settings.setLastNotificationPollTimeStamp(currDate, c);
			}
		} catch (Exception ex) {

			Log.e(ex.getMessage(), ex.toString());
		}
	}

}
