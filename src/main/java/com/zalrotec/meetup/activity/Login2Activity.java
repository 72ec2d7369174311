/*
 * Shows a login form prefilled with stored credentials and, when the button is pressed with
 * network available, authenticates on a background thread. onCreate wires the views and click
 * handler, and onResume refills the fields from Settings. login checks the input, shows a blocking
 * progress dialog and starts a thread running loginOnThread. On success that thread stores the
 * credentials and session, resolves the active app instance in single-app mode, and posts a
 * runnable that dismisses the dialog and redirects through LoginHelper. Invalid credentials and a
 * MeetupException also post runnables that dismiss the dialog.
 */
package com.zalrotec.meetup.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalrotec.meetup.LoginHelper;
import com.zalrotec.meetup.R;
import com.zalrotec.meetup.common.MeetupException;
import com.zalrotec.meetup.common.Settings;
import com.zalrotec.meetup.entity.ApplicationInstance;
import com.zalrotec.meetup.entity.AuthResult;
import com.zalrotec.meetup.gateway.ApplicationInstanceGateway;
import com.zalrotec.meetup.gateway.AuthGateway;
import com.zalrotec.meetup.gateway.NetworkUtil;
import com.zalrotec.meetup.gateway.PushNotificationGateway;

public class Login2Activity  extends BaseActivity{
	
	private Button _btnLogin;
	private EditText _etUsername;
	private EditText _etPassword;
	private ProgressDialog _progressDialog;
	
	private LoginHelper _loginHelper;
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle icicle) {
    	super.onCreate(icicle);
        setContentView(R.layout.login2);
		
        _btnLogin = (Button)findViewById(R.id.login_BtnLogin);
        _etUsername = (EditText)findViewById(R.id.login_TxtUsername);
        _etPassword = (EditText)findViewById(R.id.login_TxtPassword);
        
        _loginHelper = new LoginHelper(this, getApplicationContext());
        
        _btnLogin.setOnClickListener(
				new View.OnClickListener(){
					public void onClick(View view) {
						if(NetworkUtil.hasNetworkConnectivity(getApplicationContext())) {
							login();
						}
						else {
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.loadNoInternet), Toast.LENGTH_SHORT).show();
						}
				    }
				}
			);
	}
	
	@Override
	public void onResume() {
		
		// This runs on every resume, including right after onCreate, so anything typed is replaced
		// by the stored values whenever the activity returns to the foreground.
		_etUsername.setText(Settings.getUsername(getApplicationContext()));
		_etPassword.setText(Settings.getPassword(getApplicationContext()));
		
		super.onResume();
	}
	
	private void login() {
		// An empty field aborts before the dialog or thread exists, so nothing has to be dismissed
		// here.
		if(_etPassword.getText().length() == 0 || _etUsername.getText().length() == 0)
		{
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.loginEnterUsernameAndPassword), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The indeterminate dialog is closed only by one of the runnables that loginOnThread posts
		// back to the UI thread.
		_progressDialog = ProgressDialog.show(this, null, 
				getResources().getString(R.string.loginProgressDialog), true);
		
		// The network calls run off the main thread; the thread reads the EditText contents
		// directly when it runs.
		Thread thread = new Thread(null, new Runnable() {
									         public void run() {
									        	 loginOnThread();
									         }}, "LoginThread");
		thread.start();		
	}
	
	private void loginOnThread() {
		try {
			AuthGateway ag = new AuthGateway(getApplicationContext());
			final AuthResult ar = ag.AuthenticateUser(_etUsername.getText().toString(), _etPassword.getText().toString());
			
			// Nothing is stored when the credentials are rejected; returnInvalidLogin only
			// dismisses the dialog and shows a toast.
			if(!ar.getIsValid())
				runOnUiThread(returnInvalidLogin);
			else {
				// The device is registered for push only when a non-empty registration id is
				// stored and the API level is at least FROYO.
				if(!"".equals(Settings.getRegistrationId(getApplicationContext())) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					final PushNotificationGateway png = new PushNotificationGateway(getApplicationContext());
					png.registerAndroidDevice(Settings.getRegistrationId(getApplicationContext()));
				}
					
				//store credentials (if correct)
				Settings.setUsername(_etUsername.getText().toString(), getApplicationContext());
				Settings.setPassword(_etPassword.getText().toString(), getApplicationContext());

				//store session identifier
				Settings.setSessionIdentifier(ar.getSessionIdentifier(), getApplicationContext());
				Settings.setAllowLogout(true, getApplicationContext());
				
				// In single-app mode the current instance is fetched from the network and its id
				// stored as active, with push enabled; in multi-app mode this is skipped.
				if(!Settings.getIsMultiApp(getApplicationContext())) {			
					final ApplicationInstanceGateway aig = new ApplicationInstanceGateway(getApplicationContext());
					final ApplicationInstance ai = aig.getAndUpdateCurrentApplicationInstanceDataFromInternet();
					
					//Store active app instance ID
					Settings.SetActiveInstanceId(getApplicationContext(), ai.getId());
					
					aig.setAllowPush(true);
				}
				
				//change the layout of the activity
				Runnable returnValidLogin = new Runnable() {
					public void run() {
						_progressDialog.dismiss();
						// The auth result decides the next screen: missing instance id leads to
						// instance selection, otherwise to the start screen.
						if(ar.getAuthIsMissingInstanceId())
							_loginHelper.redirectToInstanceSelection();
						else
							_loginHelper.redirectToStart();
						}
				};
				runOnUiThread(returnValidLogin);
			}
		} 
		catch (final MeetupException mex) {
			// A MeetupException thrown anywhere in the try block ends up here and is shown in an
			// alert after the dialog is dismissed.
			runOnUiThread(new Runnable() {
			     public void run() {
			    	 _progressDialog.dismiss();
			    	 AlertDialog alertDialog = new AlertDialog.Builder(Login2Activity.this).create();
			    	 alertDialog.setTitle(getResources().getString(R.string.errorAlertTitle));
			    	 alertDialog.setMessage(mex.getMessage());
			    	 alertDialog.show();
			     }
			});
		}		
	}
	
	private Runnable returnInvalidLogin = new Runnable() {
       public void run() {
           _progressDialog.dismiss();
           Toast.makeText(getApplicationContext(), getResources().getString(R.string.loginInvalidCredentials), Toast.LENGTH_SHORT).show();
       }
	};
}
