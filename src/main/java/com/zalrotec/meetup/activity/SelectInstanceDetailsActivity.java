/*
 * Shows one instance passed in the intent and joins it using an optional code, a push checkbox and
 * optional first and last names. changeinstance shows a progress dialog and runs
 * changeInstanceRunnable on a background thread, which calls ChangeActiveInstance and posts the
 * outcome to the UI thread. A null result shows an internet-required toast, an invalid result
 * shows a toast (and in hide mode returns to the list), and a valid result may first update the
 * participant's name before afterChangeInstance stores the session and opens StartActivity.
 * Instances visited before are prefilled from stored values and usually joined automatically from
 * onCreate.
 */
package com.zalrotec.meetup.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrotec.meetup.LoginHelper;
import com.zalrotec.meetup.R;
import com.zalrotec.meetup.common.MeetupException;
import com.zalrotec.meetup.common.Settings;
import com.zalrotec.meetup.common.UIUtils;
import com.zalrotec.meetup.entity.ApplicationInstance;
import com.zalrotec.meetup.entity.AuthResult;
import com.zalrotec.meetup.entity.MyParticipantInfo;
import com.zalrotec.meetup.gateway.ApplicationInstanceGateway;
import com.zalrotec.meetup.gateway.MyParticipantInfoGateway;

public class SelectInstanceDetailsActivity extends BaseActivity {
	ApplicationInstanceGateway _ag;
	
	ApplicationInstance _instance;
	
	Button _btnCancel;
	Button _btnOk;
	EditText _code;
	CheckBox _enablePush;
    TextView _reqCode;
    
    TextView _tvInstanceName;

    ProgressDialog _progressDialog;
    boolean hideAllEvents;
    
    private LoginHelper loginHelper;
    /**
     * Taken from the optional "registerForC2dm" extra and false when absent; afterChangeInstance
     * uses it to decide whether to register for push messages.
     */
    private boolean registerForC2dm;

    private LinearLayout linearLayoutFirstName;
    private LinearLayout linearLayoutLastName;

    private EditText editTextFirstName;
    private EditText editTextLastName;

    private MyParticipantInfoGateway myParticipantInfoGateway;

    /**
     * Called when the activity is first created. 
     */
    @Override
	public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.selectedinstancedetails);
		
        hideAllEvents = getResources().getBoolean(R.bool.hide_all_events);
        
        _ag = new ApplicationInstanceGateway(getApplicationContext());

        this.myParticipantInfoGateway = new MyParticipantInfoGateway(this);
        this.loginHelper = new LoginHelper(this, getApplicationContext());

        // The "instance" extra is required: _instance is dereferenced below without a null check.
        Bundle extrasBundle = getIntent().getExtras();
        
        if(extrasBundle != null){
            if(extrasBundle.containsKey("instance")){
            	_instance = (ApplicationInstance)extrasBundle.getSerializable("instance");
            }
            
            if (extrasBundle.containsKey("registerForC2dm")) {
            	registerForC2dm = extrasBundle.getBoolean("registerForC2dm");
            }
        }
        
        _reqCode = (TextView) findViewById(R.id.selectedinstancedetails_tvRequiresCode);
        _code = (EditText)findViewById(R.id.selectedinstancedetails_txtInstanceCode);
        
        this.linearLayoutFirstName = (LinearLayout)findViewById(R.id.linearLayoutFirstName);
        this.editTextFirstName = (EditText)findViewById(R.id.participantCreateEditFirstName);

        this.linearLayoutLastName = (LinearLayout)findViewById(R.id.linearLayoutLastName);
        this.editTextLastName = (EditText)findViewById(R.id.participantCreateEditLastName);

        _enablePush = (CheckBox)findViewById(R.id.selectedinstancedetails_cbAllowPush);
        // Defaults to enabled; a stored push choice for a previously visited instance overrides it
        // further down.
        _enablePush.setChecked(true);
        _tvInstanceName = (TextView)findViewById(R.id.selectedinstancedetails_TvInstanceName);
        _tvInstanceName.setText(_instance.getName());
        
		// The code field is hidden in hide mode, but changeInstanceRunnable still reads its text
		// whenever the instance requires a code, so the saved code prefilled below is still sent.
		if(!_instance.isRequiresApplicationCode() || hideAllEvents) {
	        _reqCode.setVisibility(View.GONE);
	        _code.setVisibility(View.GONE);
		}

		// Name fields and the disclaimer are shown only when the instance requires a name; the
		// disclaimer is rendered from HTML and made clickable.
		if(_instance.isRequiresNameToJoin()) {
			TextView textViewDisclaimerText = (TextView) this.linearLayoutLastName.findViewById(R.id.textViewDisclaimerText);
			String disclaimerText = getString(R.string.selectInstanceDetailDisclaimer, "http://info.example/data-information-v1/");
			textViewDisclaimerText.setText(Html.fromHtml(disclaimerText));
	        UIUtils.makeClickable(getResources(), textViewDisclaimerText);
		} else {
	        this.linearLayoutFirstName.setVisibility(View.GONE);
	        this.linearLayoutLastName.setVisibility(View.GONE);
		}

        _btnCancel = (Button)findViewById(R.id.selectedinstancedetails_btnCancel);
        
        _btnCancel.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v)
			{
				finish();
			}
        });
        
        _btnOk = (Button)findViewById(R.id.selectedinstancedetails_btnOk);
        
        _btnOk.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v)
			{
				changeinstance();			
			}
        });
        
        // A previously visited instance gets its stored code, push choice and names filled in and
        // is joined at once, unless hide mode is on and no push choice was stored. Example: with
        // hideAllEvents false, joining always starts; with it true and allowPush null, the form
        // just stays open.
        if(_ag.hasVisitedInstanceBefore(_instance.getId())){
        	_code.setText(_ag.getVisistedInstanceCode(_instance.getId()));
            Boolean allowPush = _ag.getVisitedInstanceEnablePush(_instance.getId());
        	if(allowPush != null){
        		_enablePush.setChecked(allowPush);
        	}

    		String firstName = _ag.getVisitedInstanceFirstName(_instance.getId());
    		String lastName = _ag.getVisitedInstanceLastName(_instance.getId());
    		this.editTextFirstName.setText(firstName);
    		this.editTextLastName.setText(lastName);

    		if (!hideAllEvents || allowPush != null) {
				changeinstance();
    		}
        } else {
    		this.editTextFirstName.setText(_ag.getVisitedInstanceFirstName(null));
    		this.editTextLastName.setText(_ag.getVisitedInstanceLastName(null));
        }    
	}

    /**
     * The dialog is shown before the thread starts, so every result path posted back to the UI
     * thread has a dialog to dismiss.
     */
    private void changeinstance(){
        _progressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.selectInstanceDetailChangingEvent), true);
        Thread thread = new Thread(null, changeInstanceRunnable, "ZalroTecBackground");
        thread.start();
    }
    
    Runnable changeInstanceRunnable = new Runnable(){
		
		@Override
		public void run() {
			try{
				// An empty code is sent when the instance does not require one, whatever the
				// hidden field contains.
				String code = "";
				if(_instance.isRequiresApplicationCode()){
					code = _code.getText().toString();		
				}
				
				String firstName = null;
				String lastName = null;
				
				if (_instance.isRequiresNameToJoin()) {
					firstName = editTextFirstName.getText().toString();
					lastName = editTextLastName.getText().toString();
					
					// Missing names stop the join before any gateway call: the dialog is dismissed
					// and a toast lists both required fields.
					if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName)) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								_progressDialog.dismiss();
								
								String message = "- " + getString(R.string.participantCreateEditFirstNameRequired) + "\n- " + getString(R.string.participantCreateEditLastNameRequired);
								Toast.makeText(SelectInstanceDetailsActivity.this, message, Toast.LENGTH_SHORT).show();								
							}
						});
						
						return;
					}
				}

				final Boolean enablePush = _enablePush.isChecked();
				final AuthResult ar = _ag.ChangeActiveInstance(_instance, code, enablePush, firstName, lastName, true);
				// A null AuthResult is reported to the user as a missing internet connection.
				if(ar == null){
                    runOnUiThread(new Runnable() {
    					@Override
    					public void run() {
    	                    _progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(),
                            		getResources().getString(R.string.selectInstanceDetailInternetRequired),
                            		Toast.LENGTH_SHORT).show();
    					}
                    });
				}
                else if(!ar.getIsValid()){
                    runOnUiThread(new Runnable() {
    					@Override
    					public void run() {
    	                    _progressDialog.dismiss();
                    		// In hide mode an invalid result means the stored code is no longer
                    		// accepted, so the user goes back to the list; CLEAR_TOP brings back
                    		// an existing list activity and drops the activities above it.
                    		if (hideAllEvents) {
                    			Toast.makeText(getApplicationContext(), R.string.selectInstanceDetailDeprecatedCode, Toast.LENGTH_SHORT).show();
    
								Intent intentStart = new Intent(getApplicationContext(), SelectInstanceActivity.class);
								intentStart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intentStart);
								finish();
                    		} else {
                    			Toast.makeText(getApplicationContext(), R.string.selectInstanceDetailInvalidCode, Toast.LENGTH_SHORT).show();
                    		}
    					}
                    });
                }
                else if(ar.getIsValid()){
                	// The participant update runs here on the background thread, so
                	// afterChangeInstance is only posted once it returns.
                	if (_instance.isRequiresNameToJoin()) {
	                	// update user
						MyParticipantInfo myParticipantInfo = new MyParticipantInfo();
						myParticipantInfo.setFirstName(editTextFirstName.getText().toString());
						myParticipantInfo.setLastName(editTextLastName.getText().toString());
						
						myParticipantInfoGateway.updateMyParticipantInfo(myParticipantInfo, false);
						
	                    runOnUiThread(new Runnable() {
	    					@Override
	    					public void run() {
					            afterChangeInstance(ar);
	    					}
	                    });
                	} else {
	                    runOnUiThread(new Runnable() {
	    					@Override
	    					public void run() {
					            afterChangeInstance(ar);
	    					}
	                    });                		
                	}
                }
			}
			catch(final MeetupException e){
                // Gateway failures dismiss the dialog and show the exception message in an alert,
                // leaving the user on this screen.
                runOnUiThread(new Runnable() {
					@Override
					public void run() {
	                    _progressDialog.dismiss();
	                    AlertDialog alertDialog = new AlertDialog.Builder(SelectInstanceDetailsActivity.this).create();
	                    alertDialog.setTitle(getResources().getString(R.string.errorAlertTitle));
	                    alertDialog.setMessage(e.getMessage());
	                    alertDialog.show();
					}
                });
			}
		}
    };
    
    /**
     * Runs on the UI thread for a valid result: it stores the session identifier and then the
     * active instance id, optionally registers for push messages, and starts StartActivity with
     * CLEAR_TOP before finishing this screen.
     */
    private void afterChangeInstance(AuthResult authResult) {
        _progressDialog.dismiss();
        
        Settings.setSessionIdentifier(authResult.getSessionIdentifier(), getApplicationContext());
        Settings.SetActiveInstanceId(getApplicationContext(), _instance.getId());
        
		if (registerForC2dm) {
			loginHelper.registerForC2dm();
		}
		
		Intent intentStart = new Intent(getApplicationContext(), StartActivity.class);
		intentStart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intentStart);
		finish();        
    }
}
