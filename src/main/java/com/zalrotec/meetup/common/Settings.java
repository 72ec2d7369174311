/*
 * Stores app state in the default SharedPreferences and exposes it through static getters and
 * setters, alongside a few fixed configuration values. Most sync timestamps are saved as decimal
 * millisecond strings under composite keys built from the active instance id and the last loaded
 * version code, so those two values decide which stored timestamps every later read and write
 * reaches. Getters fall back to the epoch, an empty string, null, zero or false when nothing is
 * stored. Two lock objects serialise the program-timestamp pair and the refresh-time pair, and the
 * splash flag lives only in memory.
 */
package com.zalrotec.meetup.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalrotec.meetup.BuildConfig;

import java.util.Date;

public class Settings {

    /**
     * Guards getLastRefreshTime and updateRefreshTime; because Java monitors are reentrant,
     * getLastRefreshTime can call updateRefreshTime while it already holds this lock.
     */
    private static Object _lock = new Object();
    /**
     * Held only in memory, so it starts as true in each new process and, unlike the other
     * settings, never reaches SharedPreferences.
     */
    private static boolean _displaysplash = true;
    /**
     * Used only by the program update timestamp getter and setter; the other timestamp accessors
     * run without any lock.
     */
    private static Object _syncLockProgram = new Object();

    /**
     * Returns a constant fixed at build time in the generated BuildConfig, not a stored
     * preference.
     */
    public static int getApplicationIdentifier() { return BuildConfig.APPLICATION_IDENTIFIER; }

    public static int GetActiveInstanceId(Context applicationContext) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        // Defaults to 0 when no instance has been stored, so keys built before then begin with
        // "0|".
        return sp.getInt("activeInstanceId", 0);
    }

    public static void SetActiveInstanceId(Context applicationContext, int value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("activeInstanceId", value);
        // commit writes synchronously and its success flag is ignored; changing this id moves
        // every instance-scoped key below to a new prefix, so earlier values stay stored but are
        // no longer read.
        editor.commit();
    }

     public static String getServiceBaseUrl() { return   "http://api-service.example/"; }

    /**
     * Hard-coded to false; no preference can switch it at run time.
     */
    public static boolean useExternalAdSolution() { return false;  }

    public static String getSessionIdentifier(Context applicationContext) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        // Returns null when no session is stored, unlike username, password and registration id,
        // which default to an empty string.
        return sp.getString("sessionIdentifier", null);
    }

    public static void setSessionIdentifier(String key, Context applicationContext) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("sessionIdentifier", key);
        editor.commit();
    }



    public static boolean getDisplaySplash() {
        return _displaysplash;
    }

    public static void setDisplaySplash(boolean val) { _displaysplash = val; }

    public static String getUsername(Context applicationContext) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        return sp.getString("username", ""); }

    public static void setUsername(String value, Context applicationContext) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("username", value);
        editor.commit();
    }

    public static String getPassword(Context applicationContext) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        return sp.getString("password", ""); }

    public static void setPassword(String value, Context applicationContext) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("password", value);
        editor.commit();
    }

    /**
     * Fixed values rather than stored ones; callers decide how to interpret the numbers.
     */
    public static int getRefreshInterval() { return 15; }

    public static int getPollingInterval() { return 10; }

    public static String getRegistrationId(Context applicationContext) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        return sp.getString("registrationid", ""); }

    public static void setRegistrationId(String value, Context applicationContext) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("registrationid", value);
        editor.commit();
    }

    /**
     * The version code is part of most timestamp keys, so storing a new value makes previously
     * saved timestamps unreachable and their getters return Date(0) until written again.
     */
    public static void setLastLoadedVersionCode(int value, Context applicationContext) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("lastLoadedVersionCode", value);
        editor.commit();
    }

    public static int getLastLoadedVersionCode(Context applicationContext) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        // Defaults to 0 when never set, which then appears as the middle part of the composite
        // keys.
        return sp.getInt("lastLoadedVersionCode", 0);
    }

    /**
     * Builds the key from instance and version code; for instance 3 and version code 42 it reads
     * "3|42|lastProgramUpdateTimeStamp".
     */
    public static Date getLastProgramUpdateTimeStamp(Context applicationContext) {
        synchronized (_syncLockProgram) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(applicationContext);
            String key = String.valueOf(GetActiveInstanceId(applicationContext)) + "|" + String.valueOf(getLastLoadedVersionCode(applicationContext)) + "|lastProgramUpdateTimeStamp";
            String sDate = sp.getString(key, "");
            Date date;
            // A missing key yields the default empty string and maps to Date(0), the epoch, which
            // is earlier than any real timestamp; otherwise the string holds milliseconds as
            // written by the matching setter.
            if (sDate == "") {
                date = new Date(0);
            } else {
                // Long.parseLong throws NumberFormatException for non-numeric text; the setter
                // only ever writes the decimal form of getTime.
                long ms = Long.parseLong(sDate);
                date = new Date(ms);
            }
            return date;
        }
    }

    /**
     * Writes under the same key the getter reads, holding the same lock so a read and a write of
     * this timestamp never interleave.
     */
    public static void setLastProgramUpdateTimeStamp(Date date, Context applicationContext) {
        synchronized (_syncLockProgram) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(applicationContext);
            SharedPreferences.Editor editor = sp.edit();
            String key = String.valueOf(GetActiveInstanceId(applicationContext)) + "|" + String.valueOf(getLastLoadedVersionCode(applicationContext)) + "|lastProgramUpdateTimeStamp";
            editor.putString(key, String.valueOf(date.getTime()));
            editor.commit();
        }
    }

    /**
     * Same key pattern and epoch fallback as the program timestamp, but without a lock.
     */
    public static Date getLastCustomCategoryUpdateTimeStamp(Context applicationContext) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        String key = String.valueOf(GetActiveInstanceId(applicationContext)) + "|" + String.valueOf(getLastLoadedVersionCode(applicationContext)) + "|lastCustomCategoryUpdateTimeStamp";
        String sDate = sp.getString(key, "");
        Date date;
        if (sDate == "") {
            date = new Date(0);
        } else {
            long ms = Long.parseLong(sDate);
            date = new Date(ms);
        }
        return date;
    }

    /**
     * Overwrites the value for the current instance and version code only; other combinations keep
     * their own timestamps.
     */
    public static void setLastCustomCategoryUpdateTimeStamp(Date date, Context applicationContext) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        SharedPreferences.Editor editor = sp.edit();
        String key = String.valueOf(GetActiveInstanceId(applicationContext)) + "|" + String.valueOf(getLastLoadedVersionCode(applicationContext)) + "|lastCustomCategoryUpdateTimeStamp";
        editor.putString(key, String.valueOf(date.getTime()));
        editor.commit();
    }

    /**
     * Key is, for instance 3 and version code 42, "3|42|lastNewsFeedUpdateTimeStamp".
     */
    public static Date getLastNewsFeedUpdateTimeStamp(Context applicationContext) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        String key = String.valueOf(GetActiveInstanceId(applicationContext)) + "|" + String.valueOf(getLastLoadedVersionCode(applicationContext)) + "|lastNewsFeedUpdateTimeStamp";
        String sDate = sp.getString(key, "");
        Date date;
        if (sDate == "") {
            date = new Date(0);
        } else {
            long ms = Long.parseLong(sDate);
            date = new Date(ms);
        }
        return date;
    }

    public static void setLastNewsFeedUpdateTimeStamp(Date date, Context applicationContext) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        SharedPreferences.Editor editor = sp.edit();
        String key = String.valueOf(GetActiveInstanceId(applicationContext)) + "|" + String.valueOf(getLastLoadedVersionCode(applicationContext)) + "|lastNewsFeedUpdateTimeStamp";
        editor.putString(key, String.valueOf(date.getTime()));
        editor.commit();
    }

    /**
     * Tracks each feed separately by appending its id; instance 3, version code 42 and feed 7 give
     * "3|42|lastNewsItemUpdateTimeStamp|7".
     */
    public static Date getLastNewsItemUpdateTimeStamp(Context applicationContext, int feedId) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        String key = String.valueOf(GetActiveInstanceId(applicationContext)) + "|" + String.valueOf(getLastLoadedVersionCode(applicationContext)) + "|lastNewsItemUpdateTimeStamp|" + String.valueOf(feedId);
        String sDate = sp.getString(key, "");
        Date date;
        if (sDate == "") {
            date = new Date(0);
        } else {
            long ms = Long.parseLong(sDate);
            date = new Date(ms);
        }
        return date;
    }


    /**
     * Must be called with the same feed id as the getter for the value to be found again.
     */
    public static void setLastNewsItemUpdateTimeStamp(Date date, Context applicationContext, int feedId) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        SharedPreferences.Editor editor = sp.edit();
        String key = String.valueOf(GetActiveInstanceId(applicationContext)) + "|" + String.valueOf(getLastLoadedVersionCode(applicationContext)) + "|lastNewsItemUpdateTimeStamp|" + String.valueOf(feedId);
        editor.putString(key, String.valueOf(date.getTime()));
        editor.commit();
    }

    /**
     * Same composite key and Date(0) fallback as the other update timestamps.
     */
    public static Date getLastParticipantsUpdateTimeStamp(Context applicationContext) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        String key = String.valueOf(GetActiveInstanceId(applicationContext)) + "|" + String.valueOf(getLastLoadedVersionCode(applicationContext)) + "|lastParticipantsUpdateTimeStamp";
        String sDate = sp.getString(key, "");
        Date date;
        if (sDate == "") {
            date = new Date(0);
        } else {
            long ms = Long.parseLong(sDate);
            date = new Date(ms);
        }
        return date;
    }

    public static void setLastParticipantsUpdateTimeStamp(Date date, Context applicationContext) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        SharedPreferences.Editor editor = sp.edit();
        String key = String.valueOf(GetActiveInstanceId(applicationContext)) + "|" + String.valueOf(getLastLoadedVersionCode(applicationContext)) + "|lastParticipantsUpdateTimeStamp";
        editor.putString(key, String.valueOf(date.getTime()));
        editor.commit();
    }

    public static Date getLastMyParticipantInfoUpdateTimeStamp(Context applicationContext) {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(applicationContext);
        String key = String.valueOf(GetActiveInstanceId(applicationContext)) + "|" + String.valueOf(getLastLoadedVersionCode(applicationContext)) + "|lastMyParticipantInfoUpdateTimeStamp";
        String sDate = sharedPreferences.getString(key,"");
        Date date;
        // Tests the string with equals; a missing key still gives the epoch, as in the other
        // getters.
        if(sDate.equals(""))
            date = new Date(0);
        else {
            long milon = Long.parseLong(sDate);
            date = new Date(milon);
        }
        return date;
    }

    /**
     * Writes the key the getter above reads, using milliseconds from getTime.
     */
    public static void setLastMyParticipantInfoUpdateTimeStamp(Date date, Context applicationContext) {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(applicationContext);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String key = String.valueOf(GetActiveInstanceId(applicationContext)) + "|" + String.valueOf(getLastLoadedVersionCode(applicationContext)) + "|lastMyParticipantInfoUpdateTimeStamp";
        editor.putString(key, String.valueOf(date.getTime()));
        editor.commit();
    }

    /**
     * Key for instance 3 and version code 42 is "3|42|lastNotificationUpdateTimeStamp".
     */
    public static Date getLastNotificationUpdateTimeStamp(Context applicationContext) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        String key = String.valueOf(GetActiveInstanceId(applicationContext)) + "|" + String.valueOf(getLastLoadedVersionCode(applicationContext)) + "|lastNotificationUpdateTimeStamp";
        String sDate = sp.getString(key, "");
        Date date;
        if (sDate == "") {
            date = new Date(0);
        } else {
            long ms = Long.parseLong(sDate);
            date = new Date(ms);
        }
        return date;
    }

    public static void setLastNotificationUpdateTimeStamp(Date date, Context applicationContext) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        SharedPreferences.Editor editor = sp.edit();
        String key = String.valueOf(GetActiveInstanceId(applicationContext)) + "|" + String.valueOf(getLastLoadedVersionCode(applicationContext)) + "|lastNotificationUpdateTimeStamp";
        editor.putString(key, String.valueOf(date.getTime()));
        editor.commit();
    }

    /**
     * Key omits the version code, e.g. "3|lastNotificationPollTimeStamp", so unlike the update
     * timestamps this value survives a change of the last loaded version code.
     */
    public static Date getLastNotificationPollTimeStamp(Context applicationContext) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        String key = String.valueOf(GetActiveInstanceId(applicationContext)) + "|" + "lastNotificationPollTimeStamp";
        String sDate = sp.getString(key, "");
        Date date;
        if (sDate == "") {
            date = new Date(0);
        } else {
            long ms = Long.parseLong(sDate);
            date = new Date(ms);
        }
        return date;
    }

    /**
     * One boolean per notification id, scoped by instance and version code, e.g.
     * "3|42|lastNotificationIdCodeEntered_5"; false when never set.
     */
    public static boolean isLastNotificationCodeEntered(Context context, int notificationId) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String key = String.valueOf(GetActiveInstanceId(context)) + "|" + String.valueOf(getLastLoadedVersionCode(context)) + "|" + "lastNotificationIdCodeEntered_" + notificationId;
        return sharedPreferences.getBoolean(key,false);
    }

    /**
     * Only ever stores true; no method in this class clears the flag.
     */
    public static void setLastNotificationCodeEntered(Context context, int notificationId) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String key = String.valueOf(GetActiveInstanceId(context)) + "|" + String.valueOf(getLastLoadedVersionCode(context)) + "|" + "lastNotificationIdCodeEntered_" + notificationId;
        editor.putBoolean(key,true);
        editor.commit();
    }

    /**
     * Key begins with the activity name and omits the version code, e.g. "Main|3|lastRefreshTime"
     * for activity "Main" and instance 3.
     */
    public static Date getLastRefreshTime(String activityName, Context applicationContext) {
        Date returnDate;
        synchronized (_lock) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(applicationContext);
            String sDate = sp.getString(activityName + "|" + String.valueOf(GetActiveInstanceId(applicationContext)) + "|" + "lastRefreshTime", "");
            // On the first call for a key the current time is returned and also stored, so a later
            // call sees that first moment instead of a fresh current time each time.
            if (sDate != "") {
                long milis = Long.parseLong(sDate);
                returnDate = new Date(milis);
            } else {
                returnDate = new Date();
                updateRefreshTime(activityName, applicationContext);
            }
            return returnDate;
        }
    }

    /**
     * Always records the current time rather than a value supplied by the caller.
     */
    public static void updateRefreshTime(String activityName, Context applicationContext) {
        synchronized (_lock) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(applicationContext);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(activityName + "|" + String.valueOf(GetActiveInstanceId(applicationContext)) + "|" + "lastRefreshTime", String.valueOf(new Date().getTime()));
            editor.commit();
        }
    }

    /**
     * Writes the key read by getLastNotificationPollTimeStamp, which carries no version code.
     */
    public static void setLastNotificationPollTimeStamp(Date date, Context applicationContext) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        SharedPreferences.Editor editor = sp.edit();
        String key = String.valueOf(GetActiveInstanceId(applicationContext)) + "|" + "lastNotificationPollTimeStamp";
        editor.putString(key, String.valueOf(date.getTime()));
        editor.commit();
    }

    public static long getSDCardThreshold() {
        // The int product is 10,485,760, within int range, and is widened to long on return.
        return 10 * 1024 * 1024;
    }

    public static boolean getAllowLogout(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false when never set.
        return sp.getBoolean("allowLogout",false);
    }

    public static void setAllowLogout(boolean value, Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("allowLogout",value);
        editor.commit();
    }

    public static boolean getIsMultiApp(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false when never set.
        return sp.getBoolean("isMultiApp",false);
    }

    public static void setIsMultiApp(boolean value, Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("isMultiApp", value);
        editor.commit();
    }

    public static boolean isEnableMyProgram(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            return sp.getBoolean("enableMyProgram",false);
    }

    public static void setEnableMyProgram(boolean value, Context context) {
        // Put and commit are chained on the editor; the key matches isEnableMyProgram.
        SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sp.putBoolean("enableMyProgram",value).commit();
    }

    /**
     * Rotates through indexes 0 to maxAds-1 per instance and persists the result. The stored value
     * defaults to -1, so the first call returns 0; with maxAds 3 successive calls give 0, 1, 2,
     * then 3 exceeds 2 and wraps to 0.
     */
    public static int getNextAdIndex(Context context, int maxAds){

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        int i = sp.getInt(String.valueOf(GetActiveInstanceId(context)) + "|" + "nextAdIndex",-1) + 1;
        // Also resets when maxAds shrinks: a stored 5 with maxAds 3 gives 6, which exceeds 2 and
        // returns 0. For maxAds of 0 or less every call returns 0.
        if(i > maxAds-1)
            i = 0;

        // The chosen index is saved before returning so the next call advances from it.
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(String.valueOf(GetActiveInstanceId(context)) + "|" + "nextAdIndex",i);
        editor.commit();

        return i;


    }

    /**
     * Presence of the key marks membership; its stored value is never read. The key is per
     * instance without version code, e.g. "3|my_program|12".
     */
    public static boolean isAddedToMyProgram(Context context, int programId) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.contains(String.valueOf(GetActiveInstanceId(context)) + "|" + "my_program"+ "|" + programId);
    }

    public static void setAddedToMyProgram(Context context, int programId, boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // False removes the key instead of storing false, because isAddedToMyProgram only checks
        // whether the key exists.
        if(value)
            editor.putBoolean(String.valueOf(GetActiveInstanceId(context)) + "|" + "my_program"+ "|" + programId, true);
        else
            editor.remove(String.valueOf(GetActiveInstanceId(context)) + "|" + "my_program"+ "|" + programId);
        editor.commit();
    }

}
