/*
 * Shows a create-account screen whose fields depend on application info fetched on a background
 * thread, then creates and signs in the user on a second worker thread. The download stores its
 * result in _appInfo, and onUiSetFields uses it on the UI thread to reveal the fields and buttons.
 * Pressing create validates the visible fields, and _createRunnable then calls CreateUser and
 * AuthenticateUser. It stores the session and credentials in Settings and, through LoginHelper,
 * routes to instance selection, instance details or the start screen. Creating an account needs
 * _appInfo, and the create button stays hidden until the download succeeds.
 */
package com.zalrotec.meetup.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrotec.meetup.LoginHelper;
import com.zalrotec.meetup.R;
import com.zalrotec.meetup.common.MeetupException;
import com.zalrotec.meetup.common.Settings;
import com.zalrotec.meetup.entity.ApplicationInfo;
import com.zalrotec.meetup.entity.ApplicationInstance;
import com.zalrotec.meetup.entity.AuthResult;
import com.zalrotec.meetup.entity.CreatedUserResponse;
import com.zalrotec.meetup.gateway.ApplicationInstanceGateway;
import com.zalrotec.meetup.gateway.AuthGateway;
import com.zalrotec.meetup.gateway.NetworkUtil;

public class CreateAccountActivity extends BaseActivity 
{	
	private Button _btnCreate;
	private	Button _btnLogin;
	
	private TextView _tvUsername;
	private TextView _tvPassword;
	private TextView _tvAppCode;
	
	private EditText _edUsername;
	private EditText _edPassword;
	private EditText _edAppCode;
	
	private TextView _tvCreateIntro;
	private TextView _tvLoginIntro;
	
	/**
	 * Written by the download thread and null until it finishes. Both onUiSetFields and
	 * _createRunnable read it.
	 */
	private ApplicationInfo _appInfo;
	/**
	 * Holds whichever progress dialog is current, the download one or the create one. Every
	 * success or error path in the thread that opened it dismisses it.
	 */
	private ProgressDialog _progressDialog;	
	private LoginHelper _loginHelper;
	
   @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.createaccount);
    	_loginHelper = new LoginHelper(this, getApplicationContext());
    	
        _btnCreate = (Button)findViewById(R.id.createaccount_BtnCreate);
        _btnLogin = (Button)findViewById(R.id.createaccount_BtnLogin);
        _tvUsername = (TextView)findViewById(R.id.createaccount_LblUsername);
        _tvPassword = (TextView)findViewById(R.id.createaccount_LblPassword);
        _tvAppCode = (TextView)findViewById(R.id.createaccount_LblAppCode);
        _edUsername = (EditText)findViewById(R.id.createaccount_TxtUsername);
        _edPassword = (EditText)findViewById(R.id.createaccount_TxtPassword);
        _edAppCode = (EditText)findViewById(R.id.createaccount_TxtAppCode);
        _tvCreateIntro = (TextView)findViewById(R.id.createaccount_LblCreateIntro);
        _tvLoginIntro = (TextView)findViewById(R.id.createaccount_LblLoginIntro);
        
        //Set default states such that all label and controls are not visible. We will enable them at runtime after downloading application info
        setUsernameVisibility(View.GONE);
        setPasswordVisibility(View.GONE);
        setAppCodeVisibility(View.GONE);
        setRemaniningControlsVisibility(View.GONE);
       
        _btnLogin.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent loginUsingExisting = new Intent(getApplicationContext(), Login2Activity.class);
				startActivity(loginUsingExisting);						
			}
		});
        
        _btnCreate.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Connectivity is checked only here, before creating; the application info
				// download runs without this check.
				if(NetworkUtil.hasNetworkConnectivity(getApplicationContext())){
					createAccount();
				}
				else
				{
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.InternetRequired), Toast.LENGTH_SHORT).show();
				}	
			}
		});
        
        // Started last, so the listeners are set and all controls are already GONE before
        // onUiSetFields can run.
        downloadApplicationInfo();
	}      
   
   private void setRemaniningControlsVisibility(int visibility){
	  _tvCreateIntro.setVisibility(visibility);
      _tvLoginIntro.setVisibility(visibility);
	  _btnCreate.setVisibility(visibility);
      _btnLogin.setVisibility(visibility);
   }
   
   private void setUsernameVisibility(int visibility){
	   _tvUsername.setVisibility(visibility);
       _edUsername.setVisibility(visibility);	
   }
   
   private void setAppCodeVisibility(int visibility){
	   _tvAppCode.setVisibility(visibility);
       _edAppCode.setVisibility(visibility);	
   }
   
   private void setPasswordVisibility(int visibility){
	   _tvPassword.setVisibility(visibility);
       _edPassword.setVisibility(visibility);	
   }
   
   private void downloadApplicationInfo(){
	   // Indeterminate dialog with no title. It stays up until the download thread's success or
	   // error path dismisses it.
	   _progressDialog = ProgressDialog.show(this,null, getResources().getString(R.string.createaccountPreparingApplication), true);
	   Thread threadDlAppInfo = new Thread(null, downloadAppInfo, "DownloadAppInfoThread");
	   threadDlAppInfo.start();
   }
   
   //Download the application info that decides which of username, password, application code and the remaining controls are shown
   Runnable downloadAppInfo = new Runnable()
   {
		public void run() {
			AuthGateway ag = new AuthGateway(getApplicationContext());
			try {			
				_appInfo = ag.GetApplicationInfo();
				
				// These flags are only ever set to true here; a value of false in the downloaded
				// info leaves an earlier stored setting as it was.
				if(_appInfo.isMultiInstanceApplication()){
					Settings.setIsMultiApp(true, getApplicationContext());
				}
				
				if(_appInfo.isEnableMyProgram()){
					Settings.setEnableMyProgram(true, getApplicationContext());
				}
				
				//Now populate the downloaded data on UI
				runOnUiThread(onUiSetFields);
				
				_progressDialog.dismiss();
			}
			catch (final MeetupException mex) {
				// On failure the controls stay GONE, so the user sees only the alert and cannot
				// start a create.
				runOnUiThread(new Runnable() {
					public void run() {
						_progressDialog.dismiss();
						
						AlertDialog alertDialog = new AlertDialog.Builder(CreateAccountActivity.this).create();
				    	alertDialog.setTitle(getResources().getString(R.string.errorAlertTitle));
				    	alertDialog.setMessage(mex.getMessage());
				    	alertDialog.show();		
					}
				});
			}
		}
	}; 	 
   	 
   	 //Enable controls in UI thread whose availability state has been downloaded
	 private Runnable onUiSetFields = new Runnable() {
			public void run() {	
				
				// Type names are compared without regard to case. "Normal" shows username and
				// password, and "AutoCreatePassword" shows only the username.
				if(_appInfo.getCreateAccountType().equalsIgnoreCase("Normal")){
					setUsernameVisibility(View.VISIBLE);
					setPasswordVisibility(View.VISIBLE);
					setRemaniningControlsVisibility(View.VISIBLE);
				}
				else if(_appInfo.getCreateAccountType().equalsIgnoreCase("AutoCreatePassword")){
					setUsernameVisibility(View.VISIBLE);
					setRemaniningControlsVisibility(View.VISIBLE);
				}
				else if(_appInfo.getCreateAccountType().equalsIgnoreCase("AutoCreateUsernameAndPassword")){
					//Direct create account
					if(!_appInfo.isHasApplicationCode())
						createAccount();
				}
				
				// The code field is shown only for single-instance applications. Otherwise its
				// empty text is what gets sent to CreateUser.
				if(_appInfo.isHasApplicationCode() && !_appInfo.isMultiInstanceApplication()){
					setAppCodeVisibility(View.VISIBLE);

				}
				// Runs for every type, including unrecognised ones, so the intro texts and both
				// buttons always appear once the info has arrived.
				setRemaniningControlsVisibility(View.VISIBLE);
			}
		};
		
		//Create account 
		private void createAccount(){
			//Perform validation
			if(_edUsername.getText().length() == 0 && _edUsername.getVisibility() == View.VISIBLE){
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.createaccountUsernameRequired), Toast.LENGTH_SHORT).show();
			}
			else if(_edPassword.getVisibility() == View.VISIBLE && _edPassword.getText().length() == 0){
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.createaccountPasswordRequired), Toast.LENGTH_SHORT).show();
			}
			else if(_edAppCode.getVisibility() == View.VISIBLE && _edAppCode.getText().length() == 0){
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.createaccountAppCodeRequired), Toast.LENGTH_SHORT).show();
			}
			else{
				// The dialog is shown on the UI thread before the worker starts; the worker
				// dismisses it on every path.
				_progressDialog = ProgressDialog.show(this,null, getResources().getString(R.string.createaccountCreatingAccount), true);
				Thread createThread = new Thread(null, _createRunnable, "CreateThread");
				createThread.start();
			}
		}
	 
	 Runnable _createRunnable = new Runnable()
	 {
			public void run() {
				try {
					AuthGateway ag = new AuthGateway(getApplicationContext());
					// All three field texts are sent whatever their visibility, so hidden fields
					// contribute their text as it stands, normally "".
					CreatedUserResponse cu = ag.CreateUser(_appInfo.getCreateAccountType(),
												_edUsername.getText().toString(), _edPassword.getText().toString(), _edAppCode.getText().toString());
					
					 if(cu.isSuccess())
					 {
						 //User account created successfully
						 AuthResult ar = ag.AuthenticateUser(cu.getUsername(), cu.getPassword());

							// The account exists but login failed, so nothing is stored in
							// Settings and the user stays on this screen.
							if(!ar.getIsValid())
							{
								_progressDialog.dismiss();
								runOnUiThread(new Runnable() {
									public void run() {	
										//Logging user in failed though the create account was successful
										Toast.makeText(getApplicationContext(), 
												     getResources().getString(R.string.createaccountUnknownError), 
												     Toast.LENGTH_SHORT).show();
									}
								});
							}
							else
							{
								//Since the credentials are valid, the user has successfully logged-in
								Settings.setSessionIdentifier(ar.getSessionIdentifier(), getApplicationContext()); 
								
								//If the password was required to be entered, then the user is allowed to logout
								if(_edPassword.getVisibility() == View.VISIBLE)
								{
									// Logout is allowed only when the user typed a password, which
									// among the handled types means "Normal".
									Settings.setAllowLogout(true, getApplicationContext());
								}
								// The credentials from the response are stored, so generated ones
								// are kept for later logins.
								Settings.setUsername(cu.getUsername(), getApplicationContext()); 
								Settings.setPassword(cu.getPassword(), getApplicationContext()); 
								
								//Without an instance id the user has to select an instance first
								if(ar.getAuthIsMissingInstanceId()){
									_progressDialog.dismiss();
									runOnUiThread(new Runnable() {
										public void run() {
											_loginHelper.redirectToInstanceSelection();
										}
									});
								}
								else{
									ApplicationInstanceGateway aig = new ApplicationInstanceGateway(getApplicationContext());
									// Network call made on this worker thread; its result decides
									// whether the user must give a name before joining.
									final ApplicationInstance ai = aig.getAndUpdateCurrentApplicationInstanceDataFromInternet();
									boolean requiresNameToJoin = ai.isRequiresNameToJoin();									
									if(requiresNameToJoin){
										_progressDialog.dismiss();
										//Redirect user to the instance details before joining
										runOnUiThread(new Runnable() {
											public void run() {
												_loginHelper.redirectToInstanceDetails(ai);
											}
										});

									}
									else{
										// Joins the instance directly and passes the typed app
										// code, which is "" when that field was hidden.
										aig.ChangeActiveInstance(ai, _edAppCode.getText().toString(), true, null, null, true);
										
										//Remember the instance the user has joined as the active one
										Settings.SetActiveInstanceId(getApplicationContext(), ai.getId());
										
										_progressDialog.dismiss();
																	
										runOnUiThread(new Runnable() {
											public void run() {
												_loginHelper.redirectToStart();
											}
										});
									}
								}
							}
					 }
					 else
					 {
							_progressDialog.dismiss();	
							
							// Copied into a final local so the UI-thread runnable below can read
							// it.
							final String errorCode = cu.getErrorCode();
							
							runOnUiThread(new Runnable() {
								public void run() {
									// InvalidUsername and MissingUserName share one message. Any
									// code not listed leaves the message empty, and the toast is
									// shown anyway.
									String friendlyMessage = "";
									
									if(errorCode.equalsIgnoreCase("CreateAccount_InvalidUsername"))
									{
										friendlyMessage = getResources().getString(R.string.createaccountUsernameRequired);
									}
									
									else if(errorCode.equalsIgnoreCase("CreateAccount_InvalidApplication"))
									{
										friendlyMessage = getResources().getString(R.string.createaccountErrorInvalidApplication);
									}
									else if(errorCode.equalsIgnoreCase("CreateAccount_InvalidAppCode"))
									{
										friendlyMessage = getResources().getString(R.string.createaccountInvalidAppCode);
									}
									else if(errorCode.equalsIgnoreCase("CreateAccount_MissingUserName"))
									{
										friendlyMessage = getResources().getString(R.string.createaccountUsernameRequired);
									}
									else if(errorCode.equalsIgnoreCase("CreateAccount_UserNameTaken"))
									{
										friendlyMessage = getResources().getString(R.string.createaccountErrorUsernameTaken);
									}
									else if(errorCode.equalsIgnoreCase("CreateAccount_InvalidPassword"))
									{
										friendlyMessage = getResources().getString(R.string.createaccountInvalidPassword);
									}
									
									Toast.makeText(getApplicationContext(), 
											     friendlyMessage, 
											     Toast.LENGTH_SHORT).show();
								}
							});
					 }
				} catch (final MeetupException mex) {
					// Catches a MeetupException from any gateway call above. The dialog is
					// dismissed and the exception's message is shown in an alert on the UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							_progressDialog.dismiss();
							
							AlertDialog alertDialog = new AlertDialog.Builder(CreateAccountActivity.this).create();
					    	alertDialog.setTitle(getResources().getString(R.string.errorAlertTitle));
					    	alertDialog.setMessage(mex.getMessage());
					    	alertDialog.show();		
						}
					});
				}
			}
		};
}
