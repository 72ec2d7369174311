/*
 * Keeps the signed-in user's participant profile in sync between the meetup service and the local
 * database. Reads go through the DataHelper copy, stored as raw JSON and parsed with
 * MyParticipantInfoParser. Server fetches save the JSON first, read it back from the database, and
 * record a last-update time stamp in Settings. When that time stamp equals the epoch, Date(0),
 * getMyParticipantInfoFromDb goes to the server. notifiedRefresh is a callback-style refresh
 * guarded by a class-wide in-progress flag, and updateMyParticipantInfo posts edits as a multipart
 * form.
 */
package com.zalrotec.meetup.gateway;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.http.multipart.FilePart;
import com.android.internal.http.multipart.Part;
import com.android.internal.http.multipart.StringPart;
import com.zalrotec.meetup.common.MeetupException;
import com.zalrotec.meetup.common.Settings;
import com.zalrotec.meetup.dal.DataHelper;
import com.zalrotec.meetup.entity.INotifiableActivity;
import com.zalrotec.meetup.entity.MyParticipantInfo;
import com.zalrotec.meetup.entity.parser.MyParticipantInfoParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class MyParticipantInfoGateway.
 */
public class MyParticipantInfoGateway {

    /**
     * Constant - the "TAG" for debugging/logging
     */
    private static final String TAG = "MyParticipantInfoGateway";

    private Context context;
    /**
     * The flag is static, so it is shared by every instance: a notifiedRefresh started while
     * another one is running skips the server call.
     */
    private static boolean isUpdateIsProgress;

    /**
     * The data helper - for accessing the DB.
     */
    private DataHelper dataHelper;

    private LogGateway logGateway;

    /**
     * Instantiates a new participant gateway.
     */
    public MyParticipantInfoGateway(final Context context) {
        dataHelper = DataHelper.getInstance(context);
        this.context = context;
        logGateway = new LogGateway(context);
    }

    /**
     * Gets my participant info from the service
     *
     * @throws MeetupException
     */
    public MyParticipantInfo getMyParticipantInfo() throws MeetupException {
        // When offline, the server step is skipped and the stored copy is returned unchanged, with
        // the time stamp left alone.
        boolean isTryServer = NetworkUtil.hasNetworkConnectivity(context);

        JSONObject jsonObject = null;
        RestClient restClient = new RestClient();
        String serviceUrl = Settings
                .getServiceBaseUrl() + "Participant/GetMyParticipantInfo";

        if (isTryServer) {
            jsonObject = restClient.GetJSonAuth(serviceUrl,
                    Settings.getSessionIdentifier(context), null, null);
            try {
                int appInstanceId = Settings.GetActiveInstanceId(context);
                int id = jsonObject.getInt("Id");
                // The server JSON is stored whole under its Id and the active app instance. It is
                // read back below rather than parsed here, so callers get what the database holds.
                dataHelper.saveOrUpdateMyParticipantInfo(id, jsonObject.toString(), appInstanceId);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
                logGateway.LogError(e);
                // A missing or non-integer Id surfaces as a MeetupException, after the error is
                // logged locally and reported to the service.
                throw new MeetupException(
                        "MyParticipantInfoGateway: Unable to parse JSON from server");
            }
        }
        MyParticipantInfo myParticipantInfo = getMyParticipantInfoFromDbInner();

        // jsonObject stays null when offline, so the time stamp is updated only after a server
        // answer was saved.
        if (isTryServer && jsonObject != null) {
            // Update time stamp if we actually got something from the server
            Settings.setLastMyParticipantInfoUpdateTimeStamp(new Date(), context);
        }

        return myParticipantInfo;
    }

    /**
     * Gets the participant from db or server in worst case.
     *
     * @throws MeetupException
     */
    public MyParticipantInfo getMyParticipantInfoFromDb() throws MeetupException {
        MyParticipantInfo myParticipantInfo;
        // Comparing to new Date(0) detects the epoch value. Only then does the call go to the
        // server; otherwise the stored copy is used, which may be null if none was saved.
        if (Settings.getLastMyParticipantInfoUpdateTimeStamp(context).equals(new Date(0))) {
            myParticipantInfo = getMyParticipantInfo();
        } else {
            myParticipantInfo = getMyParticipantInfoFromDbInner();
        }
        return myParticipantInfo;
    }

    /**
     * Get myParticipantInfo from DB
     *
     * @throws MeetupException
     */
    public MyParticipantInfo getMyParticipantInfoFromDbInner() throws MeetupException {
        // Returns null when the database yields null or empty text. Stored JSON that fails to
        // parse throws a MeetupException instead.
        MyParticipantInfo myParticipantInfo = null;
        String jsonString = dataHelper.getMyParticipantInfo();
        if (!TextUtils.isEmpty(jsonString)) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(jsonString);
                myParticipantInfo = MyParticipantInfoParser.parseSingle(jsonObject);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
                logGateway.LogError(e);
                throw new MeetupException(
                        "MyParticipantInfoGateway - Unable to parse JSON from DB");
            }
        }
        return myParticipantInfo;
    }

    /**
     * Gets my participant info by id from the DB.
     *
     * @param myParticipantInfoId the ID of the MyParticipantInfo object to load.
     * @throws MeetupException
     */
    public MyParticipantInfo getMyParticipantInfoById(int myParticipantInfoId) throws MeetupException {
        // Uses the same parsing as getMyParticipantInfoFromDbInner, but looks up the stored record
        // by its Id. The result is null when the lookup yields null or empty text.
        MyParticipantInfo myParticipantInfo = null;
        String jsonString = dataHelper.getMyParticipantInfoById(myParticipantInfoId);
        if (!TextUtils.isEmpty(jsonString)) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(jsonString);
                myParticipantInfo = MyParticipantInfoParser.parseSingle(jsonObject);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
                logGateway.LogError(e);
                throw new MeetupException(
                        "MyParticipantInfoGateway: Unable to parse JSON from DB");
            }
        }
        return myParticipantInfo;
    }

    /**
     * Fetches and stores the profile like getMyParticipantInfo but does not throw: failures are
     * printed and swallowed, and the activity is called back with "getMyParticipantInfo" in all
     * cases. The flag passed is false only when the server answer was saved and the time stamp
     * updated. Being offline, an update already in progress, or any error all give true.
     */
    public void notifiedRefresh(final INotifiableActivity activity) {
        // stays true unless the info was fetched and stored successfully
        boolean noUpdates = true;
        // only the call that started the update clears the in-progress flag
        boolean startedUpdate = false;
        try {
            boolean isHaveInternetConnect = NetworkUtil
                    .hasNetworkConnectivity(context);
            // The flag is set before the request, so a refresh that overlaps this one skips its
            // own request while this one waits.
            if (isHaveInternetConnect && !isUpdateIsProgress) {
                isUpdateIsProgress = true;
                startedUpdate = true;
                RestClient restClient = new RestClient();
                String serviceUrl = Settings
                        .getServiceBaseUrl() + "Participant/GetMyParticipantInfo";

                JSONObject jsonObject;
                jsonObject = restClient.GetJSonAuth(serviceUrl, Settings.getSessionIdentifier(context), null, null);

                try {
                    int appInstanceId = Settings.GetActiveInstanceId(context);
                    int id = jsonObject.getInt("Id");
                    dataHelper.saveOrUpdateMyParticipantInfo(id, jsonObject.toString(), appInstanceId);
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                    logGateway.LogError(e);
                    throw new MeetupException(
                            "MyParticipantInfoGateway: Unable to parse JSON from server");
                }

                // Update time stamp if we actually got something from the server
                Settings.setLastMyParticipantInfoUpdateTimeStamp(new Date(), context);
                noUpdates = false;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            activity.NotifyCallback("getMyParticipantInfo", noUpdates);
            // Only the owning call clears the flag, so a call that was skipped because of the flag
            // cannot release an update that is still running.
            if (startedUpdate) {
                isUpdateIsProgress = false;
            }
        }
    }

    /**
     * Builds a multipart form and posts it. The auth session identifier, FirstName and LastName
     * are always added; each other field is added only when it is non-null and non-empty.
     */
    public void updateMyParticipantInfo(MyParticipantInfo item, boolean resetLastNotificationUpdateTimeStamp) throws MeetupException {
        RestClient restClient = new RestClient();
        String serviceUrl = Settings
                .getServiceBaseUrl() + "Participant/UpdateMyParticipantInfo";

        List parts = new ArrayList();

        StringPart partAuth = new StringPart("auth", Settings.getSessionIdentifier(context));
        parts.add(partAuth);

        StringPart partFirstname = new StringPart("FirstName", item.getFirstName(), "UTF-8");
        parts.add(partFirstname);

        StringPart partLastname = new StringPart("LastName", item.getLastName(), "UTF-8");
        parts.add(partLastname);

        String email = item.getEmail();
        if (!TextUtils.isEmpty(email)) {
            StringPart partEmail = new StringPart("Email", email, "UTF-8");
            parts.add(partEmail);
        }

        String sCompany = item.getCompany();
        if (!TextUtils.isEmpty(sCompany)) {
            StringPart partCompany = new StringPart("Company", sCompany, "UTF-8");
            parts.add(partCompany);
        }

        String sNotes = item.getNotes();
        if (!TextUtils.isEmpty(sNotes)) {
            StringPart partNotes = new StringPart("Notes", sNotes, "UTF-8");
            parts.add(partNotes);
        }

        String sTwitter = item.getTwitterHandle();
        if (!TextUtils.isEmpty(sTwitter)) {
            StringPart partTwitterHandle = new StringPart("TwitterHandle", sTwitter, "UTF-8");
            parts.add(partTwitterHandle);
        }

        String sPhone = item.getPhone();
        if (!TextUtils.isEmpty(sPhone)) {
            StringPart partPhone = new StringPart("Phone", sPhone, "UTF-8");
            parts.add(partPhone);
        }

        String photoPath = item.getPhotoPath();
        if (!TextUtils.isEmpty(photoPath)) {
            FilePart partPhoto = null;
            try {
                // A photo path that does not exist is logged and the photo is left out; the rest
                // of the form is still posted.
                partPhoto = new FilePart("Photo", new File(photoPath));
                parts.add(partPhoto);
            } catch (FileNotFoundException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        List<String> interestList = item.getInterests();
        if (interestList != null && !interestList.isEmpty()) {
            // Each interest becomes its own part under the same name, so three interests give
            // three "Interests" parts.
            for (String interest : interestList) {
                StringPart partInterests = new StringPart("Interests", interest, "UTF-8");
                parts.add(partInterests);
            }
        }
        String title = item.getTitle();
        if (!TextUtils.isEmpty(title)) {
            StringPart partTitle = new StringPart("Title", title, "UTF-8");
            parts.add(partTitle);
        }

        String facebookProfileId = item.getFacebookProfileId();
        if (!TextUtils.isEmpty(facebookProfileId)) {
            StringPart partFacebookProfileId = new StringPart("FacebookProfileId", facebookProfileId, "UTF-8");
            parts.add(partFacebookProfileId);
        }

        String partLinkedInPublicProfileUrl = item.getLinkedInPublicProfileUrl();
        if (!TextUtils.isEmpty(partLinkedInPublicProfileUrl)) {
            StringPart partStringPartLinkedIn = new StringPart("LinkedInPublicProfileUrl", partLinkedInPublicProfileUrl, "UTF-8");
            parts.add(partStringPartLinkedIn);
        }

        String partInstagram = item.getInstagram();
        if (!TextUtils.isEmpty(partInstagram)) {
            StringPart partInstagramString = new StringPart("Instagram", partInstagram, "UTF-8");
            parts.add(partInstagramString);
        }

        String partWebsite = item.getWebsite();
        if (!TextUtils.isEmpty(partWebsite)) {
            StringPart partWebsiteString = new StringPart("Website", partWebsite, "UTF-8");
            parts.add(partWebsiteString);
        }

        // The raw List is copied into the Part[] that postMultiPart takes.
        Part[] partTypesR = new Part[parts.size()];
        parts.toArray(partTypesR);

        restClient.postMultiPart(serviceUrl, partTypesR);

        // This runs only if postMultiPart returned without throwing; it sets the notification time
        // stamp to the epoch, Date(0).
        if (resetLastNotificationUpdateTimeStamp) {
            Settings.setLastNotificationUpdateTimeStamp(new Date(0), context);
        }
    }
}
