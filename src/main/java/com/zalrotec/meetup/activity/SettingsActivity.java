/*
 * Shows the active instance's name and its push-notification choice, and saves that choice to the
 * server. Save first checks for a network connection and shows a toast if there is none. Otherwise
 * it calls setAllowPush on a worker thread while an indeterminate progress dialog covers the
 * screen. On success the screen closes. On MeetupException an alert shows the exception message
 * and the screen stays open. Cancel closes the screen without saving.
 */
package com.zalrotec.meetup.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrotec.meetup.R;
import com.zalrotec.meetup.common.MeetupException;
import com.zalrotec.meetup.common.Settings;
import com.zalrotec.meetup.entity.ApplicationInstance;
import com.zalrotec.meetup.gateway.ApplicationInstanceGateway;
import com.zalrotec.meetup.gateway.NetworkUtil;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Used only for the reads in onCreate; the save path builds its own gateway inside the worker
	 * thread.
	 */
	private ApplicationInstanceGateway _ag;
	
	private Button _btnSave;
	private Button _btnCancel;
	
	private CheckBox _cbAllowPush;
	private TextView _tvInstanceName;

	@Override
	public void onCreate(Bundle icicle) {
	    super.onCreate(icicle);
	    setContentView(R.layout.settings);
	    _ag = new ApplicationInstanceGateway(getApplicationContext());
	    
	    _btnSave = (Button)findViewById(R.id.settings_btnSave);
	    _btnCancel = (Button)findViewById(R.id.settings_btnCancel);
	    _cbAllowPush = (CheckBox)findViewById(R.id.settings_cbAllowPush);
	    _tvInstanceName = (TextView)findViewById(R.id.settings_TvInstanceName);
	    
	    _btnSave.setOnClickListener(this);
	    _btnCancel.setOnClickListener(this);
	    
	    // Passes false, the same argument StartActivity uses on the UI thread; true is passed only
	    // from its background refresh.
	    ApplicationInstance ai = _ag.getApplicationInstanceData(false);
	    _tvInstanceName.setText(ai.getName());
	    
	    // The stored push flag is looked up per visited instance, keyed by the active instance id
	    // held in Settings.
	    _cbAllowPush.setChecked(_ag.getVisitedInstanceEnablePush(Settings.GetActiveInstanceId(getApplicationContext())));
	}
	
	@Override
	public void onClick(View v) {
		if (v == _btnSave) {
        	boolean internetAccess = NetworkUtil.hasNetworkConnectivity(getApplicationContext());
        	if (internetAccess == false) {
        		Toast.makeText(getApplicationContext(), getResources().getString(R.string.InternetRequired), Toast.LENGTH_SHORT).show();
        	} 
        	else {
        		// Both outcomes of the worker thread dismiss this dialog, so it never stays on
        		// screen after the request returns or fails.
        		final ProgressDialog _progressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.settingsUpdatingSettings), true);
        		Runnable updateSettings = new Runnable() {
            		public void run() {
            			ApplicationInstanceGateway aig = new ApplicationInstanceGateway(getApplicationContext());
            			try {
            				aig.setAllowPush(_cbAllowPush.isChecked());
            				// Dialogs and finish() touch the UI, so the results are posted back to
            				// the main thread rather than run on the worker thread.
            				runOnUiThread(new Runnable() {
								@Override
								public void run() {
									_progressDialog.dismiss();
									goToStart();
								}
							});
						} catch (final MeetupException mex) {
							runOnUiThread(new Runnable()
			        		{
			        		    @Override
								public void run() {
			        		       _progressDialog.dismiss();
			        		       
			        		       // The dialog is built with the activity as its context, because
			        		       // a dialog needs an activity window to attach to.
			        		       AlertDialog alertDialog = new AlertDialog.Builder(SettingsActivity.this).create();
						    	   alertDialog.setTitle(getResources().getString(R.string.errorAlertTitle));
						    	   alertDialog.setMessage(mex.getMessage());
						    	   alertDialog.show();
			        		    }
			        		});
						}
            		}
            	};
            	Thread t1 = new Thread(null, updateSettings, "AppWorks.BackgroundThread");
            	t1.start();
        	}
	    }
        else if (v == _btnCancel) {
        	goToStart();
        }
	}
	
	/**
	 * Only finishes this activity, so the screen below it in the back stack reappears; no new
	 * activity is started.
	 */
	private void goToStart() {
		finish();
	}
}
