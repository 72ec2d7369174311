/*
 * Shows a splash layout and, after SPLASHTIME milliseconds, decides where the app goes next. A
 * delayed STOPSPLASH message to splashHandler triggers changeView. changeView resets stored login
 * state when the installed version code differs from the stored one. It then asks LoginHelper on a
 * worker thread whether to open the start screen or instance selection, and otherwise opens
 * account creation. The static _created flag and the display-splash flag in Settings decide what
 * each onResume does: switch at once, or show the splash again and schedule a new message. onPause
 * removes any pending message.
 */
package com.zalrotec.meetup.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zalrotec.meetup.LoginHelper;
import com.zalrotec.meetup.R;
import com.zalrotec.meetup.common.Settings;

public class SplashScreenActivity extends BaseActivity
{
	private LoginHelper lh;
	
	private static final int STOPSPLASH = 0;
	/**
	 * Delay in milliseconds before STOPSPLASH is handled: 2000 gives a two-second splash.
	 */
	private static long SPLASHTIME = 2000;
	
	/**
	 * Static, so it is shared by every instance. onCreate sets it and the first onResume clears
	 * it, so the resume that follows creation does not schedule a second message.
	 */
	static boolean _created = false;
	
	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.splashscreen);
		
		_created = true;
		lh = new LoginHelper(this, getApplicationContext());
		
		// Cleared here so a later resume switches straight away, unless other code has set the
		// flag back to true.
		Settings.setDisplaySplash(false);
		
		Message msg = new Message();
		msg.what = STOPSPLASH;
		splashHandler.sendMessageDelayed(msg, SPLASHTIME);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		if (_created == true)
		{
			// Do nothing, just created.
			_created = false;
		}
		else
		{
			boolean doSplash = Settings.getDisplaySplash();
			if (!doSplash)
			{
				// Change view
				changeView();
			}
			else
			{
				// Display splash
				Settings.setDisplaySplash(false);
				
				Message msg = new Message();
				msg.what = STOPSPLASH;
				splashHandler.sendMessageDelayed(msg, SPLASHTIME);
			}
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// A pending switch is dropped while the splash is away; onResume switches or schedules anew.
		splashHandler.removeMessages(STOPSPLASH);
	}
	
	/**
	 * Created during construction on the main thread, so handleMessage and changeView run there;
	 * message codes other than STOPSPLASH are ignored.
	 */
	private Handler splashHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case STOPSPLASH:
					changeView();
					break;
			}
			super.handleMessage(msg);
		}
	};
	
	private void changeView()
	{
		// Stays -1 if the package lookup fails, and is then compared with the stored code like any
		// other value.
		int vCode = -1;
		try {
			vCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// A differing code resets the stored state. For example, stored 5 and installed 6 sets the
		// active instance to 0, stores 6 and clears the registration id, so the reset happens once
		// per version change.
		if (vCode != Settings.getLastLoadedVersionCode(getApplicationContext())) {
			Settings.SetActiveInstanceId(getApplicationContext(), 0);
			Settings.setLastLoadedVersionCode(vCode, getApplicationContext());
			Settings.setRegistrationId(null, getApplicationContext());
		}
		
		// The redirect checks run off the main thread; each branch only starts an activity, which
		// may be called from any thread.
		new Thread(forceRedirecting).start();
	}
	
	private Runnable forceRedirecting = new Runnable() {
		@Override
		public void run() {
			// The order of the checks matters: the start screen wins over instance selection, and
			// account creation is the fallback when neither applies.
			if (lh.shouldRedirectToStart())
				lh.redirectToStart();
			else if (lh.shouldRedirectToInstanceSelection())
				lh.redirectToInstanceSelection();
			else {
				// Change view
				Intent goToCreate = new Intent(SplashScreenActivity.this,
						CreateAccountActivity.class);
				goToCreate.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(goToCreate);
			}
		}
	};  
}
