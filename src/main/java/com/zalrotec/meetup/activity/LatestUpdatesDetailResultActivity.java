/*
 * Shows the result of one notification in a WebView. onCreate reads the id, icon resource and
 * title from the intent extras, fills the header and starts an AsyncTask that fetches HTML through
 * NotificationGateway.viewResponses in the background. A progress dialog opens in onPreExecute and
 * closes when the WebView reaches 100% progress, or before an error alert on failure; cancelling
 * the alert finishes the activity, and cancelling the progress dialog cancels the task.
 */
package com.zalrotec.meetup.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrotec.meetup.R;
import com.zalrotec.meetup.common.Settings;
import com.zalrotec.meetup.gateway.NetworkUtil;
import com.zalrotec.meetup.gateway.NotificationGateway;

public class LatestUpdatesDetailResultActivity extends BaseActivity {

	private static final int DIALOG_LOAD_NOTIFICATION_RESULT = 1;

	private NotificationGateway notificationGateway;
	private WebView webViewNotificationResult;
	private LoadNotificationResultTask loadNotificationResultTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_result);

		Bundle extras = getIntent().getExtras();
		// The intent must carry extras; an int extra that is missing reads as 0.
		final int notificationId = extras.getInt("notificationId");
		int notificationIconResId = extras.getInt("notificationIconResId");
		String notificationTitle = extras.getString("notificationTitle");

		notificationGateway = new NotificationGateway(this);

		((ImageView) findViewById(R.id.imageViewNotificationType)).setImageResource(notificationIconResId);
		((TextView) findViewById(R.id.textViewNotificationTitle)).setText(notificationTitle);

		webViewNotificationResult = (WebView) findViewById(R.id.webViewNotificationResult);

		WebChromeClient webChromeClient = new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {

				// Closes the loading dialog only once the page has fully loaded, not at partial
				// progress.
				if (100 == newProgress) {
					try {
						dismissDialog(DIALOG_LOAD_NOTIFICATION_RESULT);
					} catch (IllegalArgumentException e) {
						// This exception is thrown when there's no dialog with the given id
					}
				}
			}
		};
		webViewNotificationResult.setWebChromeClient(webChromeClient);
		WebSettings webSettings = webViewNotificationResult.getSettings();
		webSettings.setJavaScriptEnabled(true);

		// Only a warning; the task is still started.
		if (!NetworkUtil.hasNetworkConnectivity(getApplicationContext())) {
			Toast.makeText(this, R.string.refreshNoInternet, Toast.LENGTH_SHORT).show();
		}

		loadNotificationResultTask = new LoadNotificationResultTask(this);
		loadNotificationResultTask.execute(notificationId);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_LOAD_NOTIFICATION_RESULT:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.loadingWebPage));
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// cancel(true) interrupts the background fetch, and AsyncTask then skips
						// onPostExecute, so no page or error alert follows.
						if (loadNotificationResultTask != null) loadNotificationResultTask.cancel(true);
					}
				});
				dialog = progressDialog;
				break;
			}
		}
		return dialog;
	}

	private class LoadNotificationResultTask extends AsyncTask<Integer, Void, String> {

		private static final String TAG = "LoadNotificationResultTask";

		/**
		 * Recorded in the background so that onPostExecute, on the UI thread, can choose between
		 * the page and an error alert.
		 */
		private Exception exception;
		private Context context;

		private LoadNotificationResultTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			showDialog(DIALOG_LOAD_NOTIFICATION_RESULT);
		}

		@Override
		protected String doInBackground(Integer... params) {
			String result = null;
			try {
				result = notificationGateway.viewResponses(params[0]);
			} catch (Exception e) {
				exception = e;
				Log.e(TAG, e.getMessage(), e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			if (exception == null) {
				// The HTML is loaded against the service base URL so relative links and resources
				// resolve there; a null MIME type means text/html.
				webViewNotificationResult.loadDataWithBaseURL(Settings.getServiceBaseUrl(), result, null, "UTF-8", null);
			} else {
				// Dismissed here because the WebView never loads and so will not close the dialog.
				try {
					((Activity) context).dismissDialog(DIALOG_LOAD_NOTIFICATION_RESULT);
				} catch (IllegalArgumentException e) {}
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.errorAlertTitle);
				builder.setMessage(exception.getMessage());
				// The alert has no buttons; cancelling it also finishes the activity, since there
				// is no result to show.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						((Activity) context).finish();
					}
				});
				builder.show();
			}
		}
	}
}
