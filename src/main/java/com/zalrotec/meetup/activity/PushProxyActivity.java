/*
 * Handles a tap on a push notification for a given instance. It clears that instance's
 * notification, then either opens the notification screen directly or, in a multi-instance app
 * whose active instance differs, switches instances first. The switch runs on a worker thread
 * behind a progress dialog, and each outcome is sent back to the UI thread to redirect and finish.
 */
package com.zalrotec.meetup.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Toast;

import com.zalrotec.meetup.LoginHelper;
import com.zalrotec.meetup.R;
import com.zalrotec.meetup.common.MeetupException;
import com.zalrotec.meetup.common.NotificationHelper;
import com.zalrotec.meetup.common.Settings;
import com.zalrotec.meetup.entity.AuthResult;
import com.zalrotec.meetup.gateway.NetworkUtil;

public class PushProxyActivity extends BaseActivity{

	private int instance = 0;
	private LoginHelper lh;
	private ProgressDialog _dialog;
	
	@Override
	protected void onCreate(Bundle icicle) {		
		super.onCreate(icicle);
		
		lh = new LoginHelper(this, getApplicationContext());
		// A missing "instanceId" extra yields 0.
		instance = getIntent().getExtras().getInt("instanceId");
        
        NotificationHelper.clearNotification(getApplicationContext(), instance);
        
		if (Settings.getIsMultiApp(getApplicationContext()) && instance != Settings.GetActiveInstanceId(getApplicationContext())) {
			// Switching needs the network; without it the user is sent to instance selection
			// instead.
			if (NetworkUtil.hasNetworkConnectivity(getApplicationContext()) == false) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.InternetRequired), Toast.LENGTH_SHORT).show();
				lh.redirectToInstanceSelection();
				finish();
			} else {		
				_dialog = ProgressDialog.show(PushProxyActivity.this, 
		                null, getResources().getString(R.string.pushProxyChangingInstance), true);
				Thread t1 = new Thread(switchActiveInstance);
				t1.start();
			}
		} else {			
			lh.redirectToCurrentAppInstanceNotification();	
			finish();
		}
	}	
	
	Runnable switchActiveInstance = new Runnable() {		
		@Override
		public void run() {
						
			try {
				// This call runs off the UI thread, and the redirects are posted with
				// runOnUiThread. A result that is not valid ends at instance selection, as an
				// exception does.
				AuthResult ar = lh.switchActiveInstance(instance);
				_dialog.dismiss();
				
				if (ar.getIsValid()) {
					runOnUiThread( new Runnable(){
		                public void run(){ 
		                	lh.redirectToCurrentAppInstanceNotification();
		                	finish();
		                }
		            });					
				} else {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							lh.redirectToInstanceSelection();
			                finish();
						}
					});
				}
			} catch (MeetupException e) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						_dialog.dismiss();
						lh.redirectToInstanceSelection();
		                finish();						
					}
				});
			}
		}	
	};
}
