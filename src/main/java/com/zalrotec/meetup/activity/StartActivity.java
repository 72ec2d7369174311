/*
 * Home dashboard for the active application instance. It shows the instance's name and
 * description, routes taps on the tiles to the feature activities, and lets the back key push the
 * task to the background. onResume fills the UI from stored instance data. When more minutes than
 * the refresh interval have passed, and a network is available, it also downloads fresh data on a
 * worker thread and fills the UI again on the main thread. updateApplicationInstanceDataInUi
 * rebuilds the three bottom cells from the news and participant flags and sets up either an
 * external ad page or a rotating banner. The banner is driven by a Timer that onPause cancels.
 */
package com.zalrotec.meetup.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrotec.meetup.R;
import com.zalrotec.meetup.common.Settings;
import com.zalrotec.meetup.entity.Advertisement;
import com.zalrotec.meetup.entity.ApplicationInstance;
import com.zalrotec.meetup.gateway.ApplicationInstanceGateway;
import com.zalrotec.meetup.gateway.ImageLoader;
import com.zalrotec.meetup.gateway.LogGateway;
import com.zalrotec.meetup.gateway.NetworkUtil;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("unused")
public class StartActivity extends BaseActivity implements View.OnClickListener {

	private ApplicationInstanceGateway _ag;
	/**
	 * Built once in onCreate and reused on each tap; the information and latest-updates intents
	 * bring an existing instance of their activity to the front instead of stacking a new one.
	 */
	Intent latestIntent;
	Intent programIntent;
	Intent informationIntent;

	private ImageView _btnProgram;
	private ImageView _btnInfo;
	private ImageView _btnLatest;
	private ImageView _btnNews;
	private ImageView imageViewConnecting;
	private LinearLayout _btnChangeInstance;
	private ImageView _btnParticipants;
	private ImageView _btnSettings;
	
	private TextView _tvInstanceName;
	private TextView _tvInstanceText;
	private TextView _tvNewsHeader;
	private TextView _tvSettingsHeader;
	private TextView textViewConnecting;
	private TextView _tvParticipants;
	/**
	 * Resource flag that decides whether the first free bottom cell holds the connecting tile or
	 * the settings tile.
	 */
	private boolean isConnectingEnabled;
	
	/**
	 * Replaced by onResume on the main thread and by the background download; read by the UI
	 * update, changeAd and AdWebViewClient.
	 */
	private ApplicationInstance _current;
	private ImageLoader _imageLoader;
		
	/**
	 * Null whenever no rotation is running; onPause cancels the timer and nulls it so the next
	 * resume can create a new one.
	 */
	private Timer _adTimer;

	/**
	 * The onCreate() method is where existing activities are setup and data is
	 * bound.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Set the layout to the target control.
		setContentView(R.layout.start);

		// Instantiate ApplicationInstanceGateway
		_ag = new ApplicationInstanceGateway(getApplicationContext());
		isConnectingEnabled = getResources().getBoolean(
				R.bool.is_connecting_enabled);

		// Setup connections to UI elements.
		_btnProgram = (ImageView) findViewById(R.id.start_btnProgram);
		_btnInfo = (ImageView) findViewById(R.id.start_btnInformation);
		_btnLatest = (ImageView) findViewById(R.id.start_btnLatest);
		_btnNews = (ImageView) findViewById(R.id.start_btnNews);
		_btnChangeInstance = (LinearLayout) findViewById(R.id.start_btnChangeInstance);
		_btnSettings = (ImageView) findViewById(R.id.start_btnSettings);
		imageViewConnecting = (ImageView) findViewById(R.id.imageViewConnecting);
		_btnParticipants = (ImageView) findViewById(R.id.start_btnParticipants);

		_tvInstanceName = (TextView) findViewById(R.id.start_TvInstanceName);
		_tvInstanceText = (TextView) findViewById(R.id.start_instanceText);
		_tvNewsHeader = (TextView) findViewById(R.id.start_tvNewsHeader);
		_tvSettingsHeader = (TextView) findViewById(R.id.start_tvSettingsHeader);
		textViewConnecting = (TextView) findViewById(R.id.textViewConnecting);
		_tvParticipants = (TextView) findViewById(R.id.start_tvParticipantsHeader);

		// Assign onClick event handlers.
		_btnProgram.setOnClickListener(this);
		_btnInfo.setOnClickListener(this);
		_btnLatest.setOnClickListener(this);
		_btnChangeInstance.setOnClickListener(this);
		_btnSettings.setOnClickListener(this);
		imageViewConnecting.setOnClickListener(this);
		_btnNews.setOnClickListener(this);
		_btnParticipants.setOnClickListener(this);

		// Asynchronous image loader.
		_imageLoader = new ImageLoader(getApplicationContext(), 1);
				
		// A single-instance app has nothing to switch to, so the switch row and the instance name
		// are hidden.
		if (!Settings.getIsMultiApp(getApplicationContext()))
		{
			_btnChangeInstance.setVisibility(View.GONE);
			_tvInstanceName.setVisibility(View.GONE);
		}
		
		programIntent = new Intent(this, ProgramActivity.class);
		informationIntent = new Intent(this, InformationActivity.class);
		informationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		latestIntent = new Intent(this, LatestUpdatesActivity.class);
		latestIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	}

	/**
	 * Handles onClick-events for the activity buttons.
	 */
	public void onClick(View v) {
		if (v == _btnProgram) {
			startActivity(programIntent);
		} else if (v == _btnChangeInstance) {
			Intent changeInstance = new Intent(this,
					SelectInstanceActivity.class);
			startActivity(changeInstance);
		} else if (v == _btnInfo) {
			startActivity(informationIntent);
		} else if (v == _btnLatest) {
			startActivity(latestIntent);
		} else if (v == _btnSettings) {
			Intent goToSettings = new Intent(this,
					SettingsActivity.class);
			startActivity(goToSettings);			
		} else if (v == imageViewConnecting) {
			Intent connectingActivity = new Intent(this, ConnectingActivity.class);
			startActivity(connectingActivity);
		} else if (v == _btnNews) {
			Intent goToNewsFeed = new Intent(this, NewsFeedActivity.class);
			startActivity(goToNewsFeed);
		} else if (v == _btnParticipants) {
			Intent participants = new Intent(this, ParticipantActivity.class);
			startActivity(participants);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back sends the whole task to the background instead of finishing, so the dashboard
			// is kept when the app is reopened.
			moveTaskToBack(true);
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		
		// The logout menu is inflated only when logout is allowed; true is returned either way.
		if (Settings.getAllowLogout(getApplicationContext()))
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.startmenu2, menu);
		}
		
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		// Opens Login2Activity on top of this one; the dashboard itself is not finished.
		case R.id.startMenu_Logout: {
			Intent intentChangeUser = new Intent(getApplicationContext(),
					Login2Activity.class);
			startActivity(intentChangeUser);

			handled = true;
			break;
		}
		default: {
			handled = super.onOptionsItemSelected(item);
			break;
		}
		}

		return handled;
	}

	@Override
	public void onResume() {
		overridePendingTransition(0, 0);

		// Update application instance
		_current = _ag.getApplicationInstanceData(false);

		updateApplicationInstanceDataInUi();

		// Minutes since the last refresh.
		long minutes = (new Date().getTime() - Settings
				.getLastRefreshTime("Start", getApplicationContext()).getTime()) / (60000);

		if (minutes > Settings.getRefreshInterval()) {
			// Update application instance data asynchronously.
			if (NetworkUtil.hasNetworkConnectivity(getApplicationContext())) {
				// The refresh time is stored only after a download, so a resume without a network
				// tries again next time.
				Thread t = new Thread(downloadApplicationInstanceAsync,
						"AppWorks: Download app instance data");
				t.start();
			}
		}

		// One instance, matched by id 222 or by that exact name, gets its own header texts; each
		// view is null-checked before it is changed.
		if (_current.getId() == 222 || "TRIATLON".equals(_current.getName())) {
			TextView textViewProgram = (TextView) findViewById(R.id.start_tvProgramHeader);
			if (textViewProgram != null) {
				textViewProgram.setText("OM TRI");
			}

			TextView textViewInfo = (TextView) findViewById(R.id.start_tvInfoHeader);
			if (textViewInfo != null) {
				textViewInfo.setText("UDSTYR");
			}

			TextView textViewLatest = (TextView) findViewById(R.id.start_tvLatestHeader);
			if (textViewLatest != null) {
				textViewLatest.setText("CHAT");
			}
			
			TextView textViewNews = (TextView) findViewById(R.id.start_tvNewsHeader);
			if (textViewNews != null) {
				textViewNews.setText("LOB");
			}

			TextView textViewParticipants = (TextView) findViewById(R.id.start_tvParticipantsHeader);
			if (textViewParticipants != null) {
				textViewParticipants.setText("NORDLYS\nFOND");
				textViewParticipants.setGravity(Gravity.CENTER_HORIZONTAL);
			}

			TextView textViewSettings = (TextView) findViewById(R.id.start_tvSettingsHeader);
			if (textViewSettings != null) {
				textViewSettings.setText("OPS?TNING");
				textViewSettings.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			}
		}
		// Called only after the UI has been filled.
		super.onResume();
	}

	/**
	 * Performs actual refresh of data.
	 */
	Runnable downloadApplicationInstanceAsync = new Runnable() {
		// Calls getApplicationInstanceData(true) on this worker thread; the refresh time and the
		// UI are updated on the main thread afterwards.
		public void run() {
			_current = _ag.getApplicationInstanceData(true);
			runOnUiThread(new Runnable() {
				public void run() {
					Settings.updateRefreshTime("Start",
							getApplicationContext());

					// Update UI with data.
					updateApplicationInstanceDataInUi();
				}
			});
		}
	};

	/**
	 * Updates the UI with data.
	 */
	private void updateApplicationInstanceDataInUi() {
		
		// Stores the server's multi-instance flag before opening instance selection, so later
		// calls see matching values and the selection opens once per change.
		if (_current.isEnableMultiInstance() != Settings.getIsMultiApp(getApplicationContext()))
		{
			Settings.setIsMultiApp(_current.isEnableMultiInstance(), getApplicationContext());
			Intent changeInstance = new Intent(this,
					SelectInstanceActivity.class);
			startActivity(changeInstance);
		}
		
		LinearLayout cell4 = (LinearLayout) findViewById(R.id.startFourthCell);
		LinearLayout cell5 = (LinearLayout) findViewById(R.id.startFifthCell);
		LinearLayout cell6 = (LinearLayout) findViewById(R.id.startSixthCell);
		LinearLayout startPlaceHolder = (LinearLayout) findViewById(R.id.startPlaceHolder);

		ImageView ivPh = (ImageView) findViewById(R.id.start_btnPlaceHolder);
		ImageView ivPh2 = (ImageView) findViewById(R.id.start_btnPlaceHolder2);
		// A view can have only one parent. Detaching the placeholders from the placeholder row and
		// clearing the cells frees every tile, so each branch can add them again on every call.
		startPlaceHolder.removeView(ivPh);
		startPlaceHolder.removeView(ivPh2);

		cell4.removeAllViews();
		cell5.removeAllViews();
		cell6.removeAllViews();

		// Fill the bottom cells depending on the enabled features
		if (!_current.isEnableNewsFeeds()
				&& !_current.isEnableParticipantList()) {
			if (isConnectingEnabled) {
				cell4.addView(imageViewConnecting);
				cell4.addView(textViewConnecting);
			} else {
				cell4.addView(_btnSettings);
				cell4.addView(_tvSettingsHeader);
			}
			
			cell5.addView(ivPh);
			cell6.addView(ivPh2);
			ivPh.setVisibility(View.VISIBLE);
			ivPh2.setVisibility(View.VISIBLE);
		} else if (_current.isEnableNewsFeeds()
				&& !_current.isEnableParticipantList()) {
			cell4.addView(_btnNews);
			cell4.addView(_tvNewsHeader);
			if (isConnectingEnabled) {
				cell5.addView(imageViewConnecting);
				cell5.addView(textViewConnecting);
			} else {
				cell5.addView(_btnSettings);
				cell5.addView(_tvSettingsHeader);
			}
			
			cell6.addView(ivPh);
			ivPh.setVisibility(View.VISIBLE);
		} else if (_current.isEnableParticipantList()
				&& !_current.isEnableNewsFeeds()) {
			cell4.addView(_btnParticipants);
			cell4.addView(_tvParticipants);
			if (isConnectingEnabled) {
				cell5.addView(imageViewConnecting);
				cell5.addView(textViewConnecting);
			} else {
				cell5.addView(_btnSettings);
				cell5.addView(_tvSettingsHeader);
			}

			cell6.addView(ivPh);
			ivPh.setVisibility(View.VISIBLE);
		} else if (_current.isEnableParticipantList()
				&& _current.isEnableNewsFeeds()) {
			cell4.addView(_btnNews);
			cell4.addView(_tvNewsHeader);
			cell5.addView(_btnParticipants);
			cell5.addView(_tvParticipants);
			if (isConnectingEnabled) {
				cell6.addView(imageViewConnecting);
				cell6.addView(textViewConnecting);
			} else {
				cell6.addView(_btnSettings);
				cell6.addView(_tvSettingsHeader);
			}
		}

		// Insert app instance name and description
		_tvInstanceName.setText(_current.getName());
		_tvInstanceText.setText(_current.getDescription());

		LinearLayout llAds = (LinearLayout) findViewById(R.id.start_LlAdBar);

		// The ad bar is hidden only when there are no own ads and the external ad solution is off.
		if ((_current.getAdvertisements() == null || _current
				.getAdvertisements().size() == 0)
				&& !Settings.useExternalAdSolution())
			llAds.setVisibility(View.GONE);
		else {
			// The external solution takes precedence: it loads a bundled page and starts no
			// rotation timer.
			if (Settings.useExternalAdSolution()) {
				makeRoomForAds();
				setupExternalAdSolution();
			} else {
				makeRoomForAds();

				// Only one timer runs at a time, so later refreshes do not add more. It rotates
				// ads every 10000 ms starting immediately, and posts to the UI thread because
				// TimerTask runs on the timer thread.
				if (_adTimer == null) {
					_adTimer = new Timer("AdTimer");
					TimerTask tt = new TimerTask() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								public void run() {
									changeAd();
								}
							});
						}
					};
					_adTimer.scheduleAtFixedRate(tt, 0, 10000);
				}
			}
		}
	}

	public void onPause() {
		super.onPause();
		// The ads stop rotating while the screen is away; onResume starts a new timer.
		if (_adTimer != null) {
			_adTimer.cancel();
			_adTimer = null;
		}
	}

	private void changeAd() {
		// A refresh may have taken every ad away while the timer runs.
		if (_current.getAdvertisements() == null || _current.getAdvertisements().size() == 0)
			return;
		// Settings picks the index from the ad count; the ad at that index becomes the banner.
		int adIndex = Settings.getNextAdIndex(getApplicationContext(),
				_current.getAdvertisements().size());
		Advertisement ad = _current.getAdvertisements().get(adIndex);

		WebView wv = (WebView) findViewById(R.id.start_adWebView);
		wv.setVisibility(View.VISIBLE);
		WebSettings webSettings = wv.getSettings();
		webSettings.setJavaScriptEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			webSettings.setPluginState(WebSettings.PluginState.ON);

		// Routes banner taps through AdWebViewClient so they are logged and opened outside the
		// WebView.
		wv.setWebViewClient(new AdWebViewClient());

		String data = "<!DOCTYPE html PUBLIC \"-//WAPFORUM//DTD XHTML Mobile 1.2//EN\" \"http://www.openmobilealliance.org/tech/DTD/xhtml-mobile12.dtd\">";
		data += "<html><head><meta name=\"HandheldFriendly\" content=\"true\" /><meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0; user-scalable=0;\" /></head>";
		data += "<body style=\"margin: 0px 0px 0px 0px; text-align: center;\">";
		// Both addresses are HTML-escaped before going into quoted attributes; String.valueOf
		// turns a null address into the text "null".
		data += "<a href='" + TextUtils.htmlEncode(String.valueOf(ad.getPageUrl()))
				+ "' target='_blank'><img style='width: 320px; height: 80px;' src='"
				+ TextUtils.htmlEncode(String.valueOf(ad.getBannerUrl())) + "' /></a>";
		data += "</body></html>";
		wv.loadData(data, "text/html", null);
	}

	/**
	 * Spans the full width, wraps the content and adds a 10-pixel bottom margin to the
	 * instance-switch row, leaving room for the ad bar.
	 */
	private void makeRoomForAds() {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 0, 10);

		_btnChangeInstance.setLayoutParams(lp);
	}

	private void setupExternalAdSolution() {
		WebView wv = (WebView) findViewById(R.id.start_adWebView);
		wv.setVisibility(View.VISIBLE);
		WebSettings webSettings = wv.getSettings();
		webSettings.setJavaScriptEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			webSettings.setPluginState(WebSettings.PluginState.ON);

		wv.loadUrl("file:///android_asset/idgad.html");
	}

	/**
	 * Intercepts banner navigation so each tap is logged and then opened by another app.
	 */
	private class AdWebViewClient extends WebViewClient {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			int adId = -1;
			// Case-insensitive, and a tapped address ending in "/" also matches a page address
			// that is the same without that slash. With no match, adId stays -1 and -1 is still
			// logged.
			for (Advertisement ad : _current.getAdvertisements()) {
				// Compared from the tapped URL, since an ad may have no page address.
				if (url.equalsIgnoreCase(ad.getPageUrl())
						|| url.substring(0, url.length()
								- (url.endsWith("/") ? 1 : 0)).equalsIgnoreCase(ad.getPageUrl())) {
					adId = ad.getId();
					break;
				}
			}

			final int foundId = adId;

			// Logs the click on a separate thread so the tap is handled without waiting for it.
			Thread t = new Thread(new Runnable() {
				public void run() {
					LogGateway logGateway = new LogGateway(
							getApplicationContext());
					logGateway.LogAdClick(foundId);
				}

			});
			t.start();

			// Hands the address to any app that can view it; returning true keeps the WebView from
			// loading the page itself.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse(url)));
			return true;
		}
	}
}
