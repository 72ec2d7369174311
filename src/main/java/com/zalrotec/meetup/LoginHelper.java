/*
 * Decides which screen a launching activity should open next, based on the stored session
 * identifier and active instance id, and then starts that screen. The owner activity starts
 * activities and services, while the context reads settings and resources and backs the gateways.
 * Before opening the start screen or instance selection, it registers for push messages. On FROYO
 * and later it gets a GCM id in the background and stores it only after the push gateway accepts
 * it; older devices start the polling service instead. switchActiveInstance authenticates against
 * another instance and, when the result is valid, saves it as the active session.
 */
package com.zalrotec.meetup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zalrotec.meetup.activity.LatestUpdatesActivity;
import com.zalrotec.meetup.activity.SelectInstanceActivity;
import com.zalrotec.meetup.activity.SelectInstanceDetailsActivity;
import com.zalrotec.meetup.activity.StartActivity;
import com.zalrotec.meetup.common.LatestUpdatesPollerService;
import com.zalrotec.meetup.common.MeetupException;
import com.zalrotec.meetup.common.Settings;
import com.zalrotec.meetup.entity.ApplicationInstance;
import com.zalrotec.meetup.entity.AuthResult;
import com.zalrotec.meetup.gateway.ApplicationInstanceGateway;
import com.zalrotec.meetup.gateway.PushNotificationGateway;

import java.io.IOException;

public class LoginHelper {

    /**
     * Used to start activities and services; _context is used for settings, resources and the
     * gateways.
     */
    private Activity _owner;
    private Context _context;

    public LoginHelper(Activity owner, Context context)
    {
        _owner = owner;
        _context = context;
    }

    /**
     * Returns false when there is no session or no active instance (id 0). If the hide_all_events
     * resource is true and the current instance requires an application code, it logs in again
     * with the stored code, push flag and names. It returns true only for a valid result. A null
     * or invalid result clears the active instance to 0, so shouldRedirectToInstanceSelection
     * holds afterwards. A MeetupException is printed and returns false without clearing anything.
     * In every other case the result is true.
     */
    public boolean shouldRedirectToStart()
    {
        if(Settings.getSessionIdentifier(_context) == null || Settings.GetActiveInstanceId(_context) == 0 )
            return false;

        if(_context.getResources().getBoolean(R.bool.hide_all_events))
        {
            ApplicationInstanceGateway ag = new ApplicationInstanceGateway(_context);
            ApplicationInstance ai = ag.getApplicationInstanceData(false);
            if(ai.isRequiresApplicationCode() )
            {
                try {
                    //If this is a withCode instance we must re-login to ensure the user is still valid.
                Boolean push = ag.getVisitedInstanceEnablePush(ai.getId());
                    String firstName = ag.getVisitedInstanceFirstName(ai.getId());
                    String lastName = ag.getVisitedInstanceLastName(ai.getId());

                    // Unlike switchActiveInstance, the session identifier in this result is not
                    // stored here.
                    AuthResult ar = ag.ChangeActiveInstance(ai,ag.getVisistedInstanceCode(ai.getId()),push,firstName,lastName,false);
                    if(ar != null && ar.getIsValid())
                    return true;
                    else
                    {
                        Settings.SetActiveInstanceId(_context,0);
                    }

                } catch (MeetupException e) {
                    e.printStackTrace();
                }
                return false;
            }
        }

        return true;
    }

    /**
     * True only when a session exists but no instance is active (id 0).
     */
    public boolean shouldRedirectToInstanceSelection()
    {
        return Settings.getSessionIdentifier(_context) != null && Settings.GetActiveInstanceId(_context) == 0;
    }

    public void redirectToStart()
    {
        registerForC2dm();
        Intent startIntent = new Intent(_context, StartActivity.class);
        _owner.startActivity(startIntent);
    }

    public void redirectToInstanceSelection()
    {
        registerForC2dm();
        Intent selectInstance = new Intent(_context, SelectInstanceActivity.class);
        _owner.startActivity(selectInstance);
    }

    /**
     * Does not register for push itself; it passes the instance and a registerForC2dm flag as
     * extras to the details screen.
     */
    public void redirectToInstanceDetails(ApplicationInstance applicationInstance)
    {
        Intent intent = new Intent(_context, SelectInstanceDetailsActivity.class);
        intent.putExtra("instance", applicationInstance);
        intent.putExtra("registerForC2dm",true);
        _owner.startActivity(intent);
    }

    public void registerForC2dm()
    {
        // Devices below FROYO (API 8) start the polling service instead of using GCM.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        {
            // Registration runs only while no id is stored, so once an id is saved no new one is
            // requested.
            if(Settings.getRegistrationId(_context) == "")
            {
                final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(_context);
                final String regid = Settings.getRegistrationId(_context);
                if (regid.isEmpty()) {
                    // gcm.register does network I/O, so it runs on an AsyncTask background thread.
                    // Any IOException or MeetupException is only logged.
                    new AsyncTask<Void,Void,Void>()
                    {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try
                            {
                                String gcmRegId = gcm.register(BuildConfig.SENDER_ID);

                                // The id is saved only after the server took it, so a failed
                                // registration is tried again next time.
                                try {
                                    PushNotificationGateway png = new PushNotificationGateway(_context);
                                    png.registerAndroidDevice(gcmRegId);
                                    Settings.setRegistrationId(gcmRegId, _context);
                                } catch (MeetupException mex) {
                                    Log.e("LoginHelper",mex.getMessage(),mex);
                                }
                            }
                            catch ( IOException ex )
                            {
                                Log.e("LoginHelper", ex.getMessage(), ex);
                            }
                            return null;
                        }
                    }.execute(null, null, null);
                }
            }
        }
        else{
            Intent svc = new Intent(_context, LatestUpdatesPollerService.class);
            _owner.startService(svc);
        }
    }

    public void redirectToCurrentAppInstanceNotification() {
        Intent currAppNot = new Intent(_context,LatestUpdatesActivity.class);
        currAppNot.putExtra("forceRefresh",true);
        _owner.startActivity(currAppNot);
    }

    /**
     * Loads the instance fresh from the internet, then authenticates with the code, push flag and
     * names stored from an earlier visit to that instance. The session identifier and active
     * instance id are saved only when the result is valid. An invalid result is still returned so
     * the caller can inspect it. A MeetupException from the gateway reaches the caller.
     */
    public AuthResult switchActiveInstance(int newInstance) throws MeetupException {
        ApplicationInstanceGateway aig = new ApplicationInstanceGateway(_context);
        ApplicationInstance ai = aig.getApplicationInstanceDataFromInternet(newInstance);

        String code = aig.getVisistedInstanceCode(newInstance);
        Boolean enablePush = aig.getVisitedInstanceEnablePush(newInstance);
        String firstName = aig.getVisitedInstanceFirstName(newInstance);
        String lastName = aig.getVisitedInstanceLastName(newInstance);

        AuthResult ar = aig.ChangeActiveInstance(ai,code,enablePush,firstName,lastName, true);

        if(ar.getIsValid())
        {
            Settings.setSessionIdentifier(ar.getSessionIdentifier(),_context);
            Settings.SetActiveInstanceId(_context,newInstance);
        }

        return ar;
    }

}
