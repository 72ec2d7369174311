/*
 * Shows the list of notifications, loading them on a background thread through NotificationGateway
 * and handing the result back to the UI thread, where the adapter is refilled and each row is
 * drawn bold when unread or normal when read. Without a "group" extra, entries that carry a group
 * show as a group row that opens another copy of this activity filtered to that group; any other
 * entry opens LatestUpdatesDetailActivity, first asking for a code when the entry has one. A full
 * refresh clears the list and shows a progress dialog. A silent refresh, started by a swipe or by
 * a stale list on resume, asks the gateway to call NotifyCallback, which reloads only when there
 * are updates.
 */
package com.zalrotec.meetup.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrotec.meetup.R;
import com.zalrotec.meetup.common.MeetupException;
import com.zalrotec.meetup.common.Settings;
import com.zalrotec.meetup.entity.ApplicationInstance;
import com.zalrotec.meetup.entity.INotifiableActivity;
import com.zalrotec.meetup.entity.Notification;
import com.zalrotec.meetup.gateway.ApplicationInstanceGateway;
import com.zalrotec.meetup.gateway.NetworkUtil;
import com.zalrotec.meetup.gateway.NotificationGateway;
import com.zalrotec.meetup.uiwidgets.MultiSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Date;

public class LatestUpdatesActivity extends BaseListActivity implements INotifiableActivity<Notification> {

	private static final int DIALOG_NOTIFICATION_CODE = 1;

	/**
	 * Set in onCreate and cleared by the next onResume, so that the first resume skips the checks
	 * onCreate already did; being static, it is shared by every instance, group sub-lists
	 * included.
	 */
	static boolean _created;

	ArrayList<Notification> _notifications;
	/**
	 * Ids of notifications that are read: getView uses them to choose normal or bold type, and
	 * showNotification adds to them.
	 */
	ArrayList<Integer> _alReadNotifications;

	NotificationAdapter _adapter;
	ListView _listView;
	ProgressDialog _progressDialog;
	NotificationGateway _ng;
	/**
	 * Passed to the gateway when loading; taken from the "forceRefresh" extra, which is then
	 * removed from the intent so it is acted on only once.
	 */
	boolean _forceRefresh = false;
	/**
	 * Active instance id at the last full load; onResume reloads everything when the active id
	 * differs.
	 */
	int _lastLoadedInstanceId;
	/**
	 * When non-empty, the list is filtered to this group, group entries are shown as plain
	 * notifications, and Back uses the default behaviour.
	 */
	private String group;
	private MultiSwipeRefreshLayout multiSwipeRefreshLayout;

	private ApplicationInstanceGateway _ag;
	private TextView _tvInstanceName;
	private View viewNotification;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		_created = true;
		_lastLoadedInstanceId = Settings.GetActiveInstanceId(getApplicationContext());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.latestupdates);
		_ng = new NotificationGateway(getApplicationContext());
		_alReadNotifications = new ArrayList<Integer>();
		_notifications = new ArrayList<Notification>();
		// The adapter keeps this first list object; getNotifications later assigns new lists to
		// the field, so rows reach the adapter only through clear and add in returnRes.
		_adapter = new NotificationAdapter(this, R.layout.latestrow, _notifications);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("forceRefresh")) {
				_forceRefresh = extras.getBoolean("forceRefresh");
				getIntent().removeExtra("forceRefresh");
			}
			group = extras.getString("group");
		}
		_ag = new ApplicationInstanceGateway(getApplicationContext());
		_tvInstanceName = (TextView) findViewById(R.id.tvInstanceName);
		if (!Settings.getIsMultiApp(getApplicationContext())) {
			_tvInstanceName.setVisibility(View.GONE);
		}

		setListAdapter(_adapter);

		multiSwipeRefreshLayout = (MultiSwipeRefreshLayout)findViewById(R.id.multiSwipeRefreshLayout);
		multiSwipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh,
				android.R.color.white, android.R.color.white, android.R.color.white);
		multiSwipeRefreshLayout.setSwipeableChildren(android.R.id.list, android.R.id.empty);
		multiSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
			@Override public void onRefresh() {
				Toast.makeText(LatestUpdatesActivity.this, R.string.latestRetrievingLatest, Toast.LENGTH_SHORT).show();
				silentRefresh();
			}
		});

		_listView = getListView();
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				viewNotification = view;
				Notification notification = (Notification) adapterView.getItemAtPosition(position);
				int notificationId = notification.getId();
				String code = notification.getCode();
				String group = notification.getGroup();

				// The code dialog appears only when the entry has a code that Settings has not yet
				// recorded as entered for this id; otherwise the entry opens at once.
				if (!TextUtils.isEmpty(code) && !Settings.isLastNotificationCodeEntered(LatestUpdatesActivity.this, notificationId)) {
					Bundle args = new Bundle();
					args.putInt("notificationId", notificationId);
					args.putString("notificationTitle", notification.getTitle());
					args.putString("code", code);
					args.putString("group", group);
					// The args bundle reaches onPrepareDialog on every showing, so the reused
					// dialog is bound to the entry just clicked.
					showDialog(DIALOG_NOTIFICATION_CODE, args);
				} else {
					showNotification(notificationId, group);
				}
			}
		});
		// Must be assigned before refreshLastestUpdates below, which hands this runnable to a new
		// thread.
		_viewNotifications = new Runnable() {
			@Override
			public void run() {
				getNotifications();
			}
		};
		refreshLastestUpdates();
	}

	/**
	 * Warns when there is no network but still goes on; it clears the visible rows, starts
	 * getNotifications on a background thread and shows an indeterminate progress dialog, which
	 * returnRes dismisses.
	 */
	public void refreshLastestUpdates() {
		if (!NetworkUtil.hasNetworkConnectivity(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.refreshNoInternet),
					Toast.LENGTH_SHORT).show();
		}
		_adapter.clear();
		Thread thread = new Thread(null, _viewNotifications, "ZalroTecBackground");
		thread.start();
		_progressDialog = ProgressDialog
				.show(this, null, getResources().getString(R.string.latestRetrievingLatest), true);
	}

	Runnable _viewNotifications;
	int[] _latestIds;

	/**
	 * Runs off the UI thread. It replaces both lists with the gateway's data; on MeetupException
	 * it posts an error alert and keeps the previous lists.
	 */
	private void getNotifications() {
		try {
			_notifications = _ng.getNotifications(_forceRefresh, group);
			_alReadNotifications = _ng.GetNotificationReadStatus();
			Log.i("Retrieved notifications: ", _notifications.size() + "");
		} catch (final MeetupException e) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog alertDialog = new AlertDialog.Builder(LatestUpdatesActivity.this).create();
					alertDialog.setTitle(getResources().getString(R.string.errorAlertTitle));
					alertDialog.setMessage(e.getMessage());
					alertDialog.show();
				}
			});
		}

		// Posted after a failure as well, so the progress dialog is still dismissed and the
		// adapter redrawn.
		runOnUiThread(returnRes);

	}

	/**
	 * On the UI thread, copies the loaded list into the adapter and rebuilds _latestIds in list
	 * order; for ids 7, 4, 9 it becomes {7, 4, 9}. A null or empty result leaves the adapter and
	 * _latestIds unchanged.
	 */
	private Runnable returnRes = new Runnable() {
		@Override
		public void run() {
			if (_notifications != null && _notifications.size() > 0) {
				_adapter.clear();
				_latestIds = new int[_notifications.size()];
				for (int i = 0; i < _notifications.size(); i++) {
					Notification not = _notifications.get(i);
					_latestIds[i] = not.getId();
					_adapter.add(not);
				}
			}
			_progressDialog.dismiss();
			_adapter.notifyDataSetChanged();
		}
	};

	private class NotificationAdapter extends ArrayAdapter<Notification> {

		private ArrayList<Notification> items;

		public NotificationAdapter(Context context, int textViewResourceId, ArrayList<Notification> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses a recycled row when one is given and inflates latestrow only when none is.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.latestrow, null);
			}
			Notification n = items.get(position);
			if (n != null) {
				ImageView iv = (ImageView) v.findViewById(R.id.rowLatestExlMark);

				// The icon follows the type, compared without regard to case: "noaction" gives the
				// information icon, "textaction" or "TextMultipleAnswersOption" the text-feedback
				// icon, and any other type the choice icon.
				String notificationType = n.getNotificationType();
				if (notificationType.equalsIgnoreCase("noaction")) {
					iv.setImageDrawable(getResources().getDrawable(R.drawable.list_view_notifications_information));
				} else if (("textaction".equalsIgnoreCase(notificationType)) ||
						("TextMultipleAnswersOption".equalsIgnoreCase(notificationType))) {
					iv.setImageDrawable(getResources().getDrawable(R.drawable.list_view_notifications_text_feedback));
				} else {
					iv.setImageDrawable(getResources().getDrawable(R.drawable.list_view_notifications_choice));
				}

				TextView tt = (TextView) v.findViewById(R.id.rowLatestTitleLine);
				String group = n.getGroup();
				// A row counts as a group only in the top-level list; it then shows the group name
				// in normal type, and the group icon replaces the type icon.
				if (!TextUtils.isEmpty(group) && TextUtils.isEmpty(LatestUpdatesActivity.this.group)) {
					// it is a group of notifications
					tt.setText(group);
					tt.setTypeface(null, Typeface.NORMAL);
					iv.setImageDrawable(getResources().getDrawable(R.drawable.list_view_notifications_group));
				} else {
					// notification
					tt.setText(n.getTitle());

					// A title is bold until its id is in _alReadNotifications.
					if (_alReadNotifications.contains(n.getId()))
						tt.setTypeface(null, Typeface.NORMAL);
					else
						tt.setTypeface(null, Typeface.BOLD);
				}
			}
			return v;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Closes the progress dialog whenever state is saved; it depends on onCreate's refresh
		// having created _progressDialog.
		_progressDialog.dismiss();
	}

	/**
	 * Right after onCreate this only clears _created and redraws. On later resumes it does a full
	 * reload when the active instance changed or a forceRefresh extra is true; otherwise it starts
	 * a silent refresh when the list is older than the refresh interval.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Redraws visible rows so the bold or normal type follows the current
		// _alReadNotifications.
		_listView.invalidateViews();

		ApplicationInstance instance = _ag.getApplicationInstanceData(false);
		_tvInstanceName.setText(instance.getName());

		Bundle extras = getIntent().getExtras();
		if (!_created) {
			// When there are no extras, _forceRefresh keeps its previous value.
			if (extras != null) {
				if (extras.containsKey("forceRefresh")) {
					_forceRefresh = extras.getBoolean("forceRefresh");
					getIntent().removeExtra("forceRefresh");
				} else
					_forceRefresh = false;
			}
		} else
			_forceRefresh = false;
		if ((!_created)
				&& ((_lastLoadedInstanceId != Settings.GetActiveInstanceId(getApplicationContext())) || _forceRefresh)) {
			_lastLoadedInstanceId = Settings.GetActiveInstanceId(getApplicationContext());
			refreshLastestUpdates();
		} else {
			if (!_created) {
				Date resumeDate = new Date();
				// Whole minutes since the last "NotificationList" refresh, rounded down by integer
				// division: a refresh at 12:00 and a resume at 12:31 give 31, which triggers a
				// refresh when the interval is 30.
				long minutes = (resumeDate.getTime() - Settings.getLastRefreshTime("NotificationList", getApplicationContext()).getTime()) / (60*1000);
				if (minutes > Settings.getRefreshInterval()) {
					// The time is stamped before the refresh starts, so another resume inside the
					// interval does not start a second one.
					Settings.updateRefreshTime("NotificationList", getApplicationContext());
					silentRefresh();
				}
			} else {
				_created = false;
				_adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Unlike refreshLastestUpdates, this neither clears the rows nor shows a progress dialog; the
	 * gateway reports back through NotifyCallback.
	 */
	private void silentRefresh() {
		LatestRefreshRunnable notifiedrefresh = new LatestRefreshRunnable();
		notifiedrefresh.setData(this);
		Thread thread = new Thread(null, notifiedrefresh, "ZalroTecBackground");
		thread.start();
	}

	/**
	 * setData must be called before the thread starts; otherwise run passes a null activity to the
	 * gateway.
	 */
	class LatestRefreshRunnable implements Runnable {

		private INotifiableActivity<Notification> _activity;

		public void setData(INotifiableActivity<Notification> activity) {
			_activity = activity;
		}

		@Override
		public void run() {
			NotificationGateway ng = new NotificationGateway(getApplicationContext());
			ng.notifiedRefresh(_activity);
		}
	}

	@Override
	public void NotifyCallback(String event, boolean noUpdates) {
		if (!noUpdates)
			getNotifications();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				multiSwipeRefreshLayout.setRefreshing(false);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// In the top-level list Back brings StartActivity to the front instead of finishing this
		// activity; inside a group list the default Back returns to the parent list.
		if (keyCode == KeyEvent.KEYCODE_BACK && TextUtils.isEmpty(group)) {
			Intent startIntent = new Intent(this, StartActivity.class);
			startIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(startIntent);
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_NOTIFICATION_CODE:
			{
				// Built once with a null OK listener; onPrepareDialog installs the real listener
				// every time the dialog is shown.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.app_name);
				builder.setView(getLayoutInflater().inflate(R.layout.dialog_notification_code, null));
				builder.setNeutralButton(android.R.string.cancel, null);
				builder.setPositiveButton(android.R.string.ok, null);
				dialog = builder.create();
				break;
			}
			default:
				dialog = null;
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_NOTIFICATION_CODE:
			{
				final int notificationId = args.getInt("notificationId");
				String notificationTitle = args.getString("notificationTitle");
				((TextView) dialog.findViewById(R.id.textViewCodeTitle)).setText(getString(R.string.latest_updates_notification_input_code, notificationTitle));
				final String code = args.getString("code");
				final String group = args.getString("group");

				final EditText editTextNotificationCode = (EditText) dialog.findViewById(R.id.editTextNotificationCode);
				// Installed on every prepare, so the check uses the code, id and group of the
				// entry that was just clicked.
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						// own click listener so the dialog stays open on a wrong code
						((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										String currentCode = editTextNotificationCode.getText().toString();
										// The code must match exactly, case included; a match is
										// recorded in Settings so later clicks on this entry skip
										// the dialog.
										if (code.equals(currentCode)) {
											Settings.setLastNotificationCodeEntered(LatestUpdatesActivity.this, notificationId);
											showNotification(notificationId, group);
											dialog.dismiss();
										} else {
											Toast.makeText(LatestUpdatesActivity.this, R.string.latest_updates_notification_wrong_code, Toast.LENGTH_SHORT).show();
										}
									}
								}
						);
					}
				});
				break;
			}
		}
	}

	private void showNotification(int notificationId, String group) {
		// Uses the same group test as getView, so a click matches what the row shows.
		if (!TextUtils.isEmpty(group) && TextUtils.isEmpty(this.group)) {
			// group selected
			Intent intent = new Intent(this, LatestUpdatesActivity.class);
			intent.putExtra("group", group);
			startActivity(intent);
		} else {
			// notification selected
			Intent intentOpenLatestUpdate = new Intent(LatestUpdatesActivity.this, LatestUpdatesDetailActivity.class);
			intentOpenLatestUpdate.putExtra("LatestUpdateId", notificationId);
			intentOpenLatestUpdate.putExtra("LatestIds", _latestIds);

			// Read status is saved through the gateway, then the local set and the clicked row's
			// title are updated at once, without waiting for a reload.
			_ng.UpdateNotificationReadStatus(notificationId);

			if (!_alReadNotifications.contains(notificationId)) {
				_alReadNotifications.add(notificationId);
				// viewNotification is the row stored by onItemClick for the click being handled.
				TextView tvNotTitle = (TextView) viewNotification.findViewById(R.id.rowLatestTitleLine);
				SpannableString ss = new SpannableString(tvNotTitle.getText());
				ss.setSpan(new StyleSpan(Typeface.NORMAL), 0, tvNotTitle.getText().toString().length(), 0);
				tvNotTitle.setText(ss);
				_listView.invalidateViews();
			}

			startActivity(intentOpenLatestUpdate);
		}
	}
}
