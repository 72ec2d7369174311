/*
 * Caches app content in a local SQLite database as JSON strings keyed by integer id, plus
 * plain-value tables for notification feedback, read markers and per-instance settings. One lazily
 * created instance opens the database through the nested open helper. That helper builds all
 * thirteen tables on first use and drops and rebuilds them whenever the schema version changes.
 * Writes go through REPLACE statements compiled once in the constructor and rebound on every call,
 * so saving an existing id overwrites its row. Most list reads filter by the instance id that
 * Settings reports for the stored context, and every list read sorts by id ascending.
 */
package com.zalrotec.meetup.dal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.zalrotec.meetup.common.Settings;
import com.zalrotec.meetup.entity.NotificationFeedback;

import java.util.ArrayList;

/**
 * Shared access point for every table; callers obtain it through getInstance and never construct
 * it directly.
 */
public class DataHelper {

    /**
     * Schema version handed to the open helper; changing it makes onUpgrade drop and recreate
     * every table the next time the database opens, discarding all stored rows.
     */
    private static final int DATABASE_VERSION = 49;
    /**
     * The application identifier is appended to the base file name, so each identifier value gets
     * its own database file.
     */
    private static final String DATABASE_NAME = "zalrotec.db" + Settings.getApplicationIdentifier();

    /**
     * Table names used by the queries and by the open helper's CREATE and DROP statements. The
     * REPLACE strings below spell the names literally, so renaming a table here also needs the
     * matching string changed.
     */
    private static final String PROGRAM_TABLE_NAME = "program";
    private static final String NEWSFEED_TABLE_NAME = "newsfeed";
    private static final String NEWSITEM_TABLE_NAME = "newsitem";
    private static final String NOTIFICATION_TABLE_NAME = "notification";
    private static final String PARTICIPANT_TABLE_NAME = "participant";
    private static final String MY_PARTICIPANT_INFO_TABLE_NAME = "my_participant_info";
    private static final String CUSTOMCATEGORY_TABLE_NAME = "customcategory";
    private static final String NOTIFICATION_RESULT_TABLE_NAME = "notificationresult";
    private static final String NOTIFICATION_FEEDBACK_TABLE_NAME = "notificationfeedback";
    private static final String NOTIFICATION_READ = "notificationread";
    private static final String INSTANCE_SETTINGS_TABLE_NAME = "instancesettings";
    private static final String INSTANCE_CURRENT_TABLE_NAME = "instancecurrent";
    private static final String TRACKINFO_TABLE_NAME = "trackinfo";

    /**
     * Each REPLACE relies on the UNIQUE id column: when a row with the same id exists, SQLite
     * deletes it and inserts the new one, so saving id 5 twice leaves one row holding the second
     * JSON. Placeholder order matches the bind indexes used by the saveOrUpdate methods.
     */
    private static final String REPLACE_PROGRAM_STATEMENT =
            "REPLACE INTO program (id,json, instanceId) values (?, ?, ?)";
    private static final String REPLACE_CUSTOMCATEGORY_STATEMENT =
            "REPLACE INTO customcategory (id,json, instanceId) values (?, ?, ?)";
    private static final String REPLACE_NEWSFEED_STATEMENT =
            "REPLACE INTO newsfeed (id, json, instanceId) values (?,?,?)";
    private static final String REPLACE_NEWSITEM_STATEMENT =
            "REPLACE INTO newsitem (id, json, feedId) values (?,?,?)";
    private static final String REPLACE_NOTIFICATION_STATEMENT =
            "REPLACE INTO notification (id,json, instanceId) values (?, ?, ?)";
    private static final String REPLACE_NOTIFICATIONFEEDBACK_STATEMENT =
            "REPLACE INTO notificationfeedback (id,feedback,type) values (?, ?,?)";
    private static final String REPLACE_NOTIFICATION_RESULT_STATEMENT =
            "REPLACE INTO notificationresult(id, responses, instanceId) values (?, ?, ?)";
    private static final String REPLACE_NOTIFICATIONREAD_STATEMENT =
            "REPLACE INTO notificationread (id) values (?)";
    private static final String REPLACE_INSTANCE_ACCESS_ID =
            "REPLACE INTO instancesettings (id, code, enablePush, firstname, lastname) values (?,?,?, ?, ?)";
    private static final String REPLACE_INSTANCE_CURRENT =
            "REPLACE INTO instancecurrent (id, json) values (?,?)";
    private static final String REPLACE_PARTICIPANT_STATEMENT =
            "REPLACE INTO participant (id, json, instanceId) values (?,?,?)";
    private static final String REPLACE_MY_PARTICIPANT_INFO_STATEMENT =
            "REPLACE INTO my_participant_info (id, json, instanceId) values (?,?,?)";
    private static final String REPLACE_TRACKINFO_STATEMENT =
            "REPLACE INTO trackinfo (id,json, instanceId) values (?, ?, ?)";

    /**
     * Lazily created singleton, assigned only inside the _lock block in getInstance.
     */
    private static DataHelper _instance = null;
    private static Object _lock = new Object();
    /**
     * Context from the first getInstance call; used to build the open helper and to read the
     * active instance id in the filtered queries.
     */
    private Context context;

    private OpenHelper openHelper;
    /**
     * Writable handle opened once in the constructor and used by every query, delete and compiled
     * statement for the life of the singleton.
     */
    private SQLiteDatabase db;

    /**
     * Each statement is compiled once and reused. SQLiteStatement keeps its bindings between
     * executions, so each save method binds every placeholder before executing.
     */
    private SQLiteStatement replaceProgramStatement;
    private SQLiteStatement replaceCustomCategoryStatement;
    private SQLiteStatement replaceNewsFeedStatement;
    private SQLiteStatement replaceNewsItemStatement;
    private SQLiteStatement replaceNotificationStatement;
    private SQLiteStatement replaceNotificationFeedbackStatement;
    private SQLiteStatement replaceNotificationResultStatement;
    private SQLiteStatement replaceNotificationReadStatusStatement;
    private SQLiteStatement replaceInstanceAccessId;
    private SQLiteStatement replaceCurrentInstanceData;
    private SQLiteStatement replaceParticipantStatement;
    private SQLiteStatement replaceMyParticipantInfoStatement;
    private SQLiteStatement replaceTrackInfoStatement;

    /**
     * Returns the one shared helper, creating it on the first call. Only the first caller's
     * context is kept; contexts passed later are ignored. Construction happens inside the lock, so
     * concurrent first calls build a single instance.
     */
    public static DataHelper getInstance(Context context) {
        synchronized (_lock) {
            if (_instance == null) {
                _instance = new DataHelper(context);
            }
        }
        return _instance;
    }

    private DataHelper(Context context) {
        this.context = context;
        openHelper = new OpenHelper(this.context);
        // Opening the writable database runs onCreate or onUpgrade when needed, so the tables
        // exist before the statements below are compiled against them.
        db = openHelper.getWritableDatabase();
        replaceProgramStatement = db.compileStatement(REPLACE_PROGRAM_STATEMENT);
        replaceCustomCategoryStatement = db.compileStatement(REPLACE_CUSTOMCATEGORY_STATEMENT);
        replaceNewsFeedStatement = db.compileStatement(REPLACE_NEWSFEED_STATEMENT);
        replaceNewsItemStatement = db.compileStatement(REPLACE_NEWSITEM_STATEMENT);
        replaceNotificationStatement = db.compileStatement(REPLACE_NOTIFICATION_STATEMENT);
        replaceNotificationFeedbackStatement = db.compileStatement(REPLACE_NOTIFICATIONFEEDBACK_STATEMENT);
        replaceNotificationResultStatement = db.compileStatement(REPLACE_NOTIFICATION_RESULT_STATEMENT);
        replaceNotificationReadStatusStatement = db.compileStatement(REPLACE_NOTIFICATIONREAD_STATEMENT);
        replaceInstanceAccessId = db.compileStatement(REPLACE_INSTANCE_ACCESS_ID);
        replaceCurrentInstanceData = db.compileStatement(REPLACE_INSTANCE_CURRENT);
        replaceParticipantStatement = db.compileStatement(REPLACE_PARTICIPANT_STATEMENT);
        replaceMyParticipantInfoStatement = db.compileStatement(REPLACE_MY_PARTICIPANT_INFO_STATEMENT);
        replaceTrackInfoStatement = db.compileStatement(REPLACE_TRACKINFO_STATEMENT);
    }

    /**
     * Returns the JSON of every program stored for the active instance, ordered by id ascending,
     * or an empty list when none match.
     */
    public ArrayList<String> getPrograms() {
        ArrayList<String> programs = new ArrayList<String>();
        Cursor c = null;

        try {
            // The filter uses whatever instance id Settings returns for the stored context at call
            // time, so switching instances changes the rows returned without touching the table.
            c = db.query(PROGRAM_TABLE_NAME, new String[]{"json"}, "instanceId=" + Settings.GetActiveInstanceId(context), null, null, null, "id asc");

            // moveToFirst is false on an empty result, which skips the do-while; without this
            // check getString would be called with no current row.
            if (c.moveToFirst()) {
                do {
                    programs.add(c.getString(0));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return programs;
    }

    /**
     * Looks up by id alone, not by instance, and returns the JSON of the matching row or null when
     * no row has that id.
     */
    public String getProgramById(int id) {
        String n = null;
        Cursor c = null;

        try {
            c = db.query(PROGRAM_TABLE_NAME, new String[]{"json"}, "id=?",
                    new String[]{String.valueOf(id)}, null, null, null);

            if (c.moveToFirst()) {
                n = c.getString(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return n;
    }

    /**
     * Removes the program row with the given id whatever its instance; does nothing when no such
     * row exists.
     */
    public void deleteProgramById(int id) {
        db.delete(PROGRAM_TABLE_NAME, "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Same pattern as getPrograms for custom categories: active instance only, ascending id order,
     * empty list when none.
     */
    public ArrayList<String> getCustomCategories() {
        ArrayList<String> n = new ArrayList<String>();
        Cursor c = null;

        try {
            c = db.query(CUSTOMCATEGORY_TABLE_NAME, new String[]{"json"}, "instanceId=" + Settings.GetActiveInstanceId(context), null, null, null, "id asc");

            if (c.moveToFirst()) {
                do {
                    n.add(c.getString(0));
                } while (c.moveToNext());
            }

        } finally {
            if (c != null) {
                c.close();
            }
        }

        return n;
    }

    /**
     * Returns the category JSON for the id across all instances, or null when absent.
     */
    public String getCustomCategoryById(int id) {
        String n = null;
        Cursor c = null;

        try {
            c = db.query(CUSTOMCATEGORY_TABLE_NAME, new String[]{"json"}, "id=?",
                    new String[]{String.valueOf(id)}, null, null, null);

            if (c.moveToFirst()) {
                n = c.getString(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return n;
    }

    /**
     * Returns news feed JSON for the active instance in ascending id order, or an empty list.
     */
    public ArrayList<String> getNewsFeeds() {
        ArrayList<String> newsFeeds = new ArrayList<String>();
        Cursor c = null;

        try {
            c = db.query(NEWSFEED_TABLE_NAME, new String[]{"json"}, "instanceId=" + Settings.GetActiveInstanceId(context), null, null, null, "id asc");

            if (c.moveToFirst()) {
                do {
                    newsFeeds.add(c.getString(0));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return newsFeeds;
    }

    /**
     * News items are filtered by their parent feed id rather than by instance, so a feed's items
     * come back in ascending id order whichever instance is active.
     */
    public ArrayList<String> getNewsItems(int feedId) {
        ArrayList<String> newsItems = new ArrayList<String>();
        Cursor c = null;

        try {
            c = db.query(NEWSITEM_TABLE_NAME, new String[]{"json"}, "feedId=" + String.valueOf(feedId), null, null, null, "id asc");

            if (c.moveToFirst()) {
                do {
                    newsItems.add(c.getString(0));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return newsItems;
    }

    /**
     * Returns one news item's JSON by id, or null when absent.
     */
    public String getNewsItemById(int id) {
        String n = null;
        Cursor c = null;

        try {
            c = db.query(NEWSITEM_TABLE_NAME, new String[]{"json"}, "id=?",
                    new String[]{String.valueOf(id)}, null, null, null);

            if (c.moveToFirst()) {
                n = c.getString(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return n;
    }


    /**
     * Returns participant JSON for the active instance ordered by id, or an empty list when none.
     */
    public ArrayList<String> getParticipants() {
        ArrayList<String> participants = new ArrayList<String>();
        Cursor c = null;

        try {
            c = db.query(PARTICIPANT_TABLE_NAME, new String[]{"json"}, "instanceId=" + String.valueOf(Settings.GetActiveInstanceId(context)), null, null, null, "id asc");
            if (c.moveToFirst()) {
                do {
                    participants.add(c.getString(0));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return participants;
    }

    /**
     * Sorting by id descending and reading only the first row returns the highest-id entry for the
     * active instance. For example, rows with ids 3 and 8 give the JSON of 8. Returns null when
     * the instance has none.
     */
    public String getMyParticipantInfo() {
        String myParticipantInfo = null;

        Cursor cursor = null;
        try {
            cursor = db.query(MY_PARTICIPANT_INFO_TABLE_NAME, new String[]{"json"}, "instanceId="
                    + Settings.GetActiveInstanceId(context), null, null, null, "id desc");
            if (cursor.moveToFirst()) {
                myParticipantInfo = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return myParticipantInfo;
    }

    /**
     * Deletes the category row by id across all instances.
     */
    public void deleteCustomCategoryById(int id) {
        db.delete(CUSTOMCATEGORY_TABLE_NAME, "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Returns notification JSON for the active instance ordered by id, or an empty list.
     */
    public ArrayList<String> getNotifications() {
        ArrayList<String> notifications = new ArrayList<String>();
        Cursor c = null;

        try {
            c = db.query(NOTIFICATION_TABLE_NAME, new String[]{"json"}, "instanceId=" + Settings.GetActiveInstanceId(context), null, null, null, "id asc");

            if (c.moveToFirst()) {
                do {
                    notifications.add(c.getString(0));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return notifications;
    }

    /**
     * Clears the notification row together with its read marker and stored feedback, which share
     * the notification's id. Each delete does nothing when its row is missing.
     */
    public void deleteNotificationById(int id) {
        db.delete(NOTIFICATION_TABLE_NAME, "id=?", new String[]{String.valueOf(id)});
        db.delete(NOTIFICATION_READ, "id=?", new String[]{String.valueOf(id)});
        db.delete(NOTIFICATION_FEEDBACK_TABLE_NAME, "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Returns the stored responses text for the notification id, or null when none exists; the
     * lookup uses the id only, not the instance.
     */
    public String getNotificationResult(int notificationId) {
        String responses = null;
        Cursor cursor = null;

        try {
            cursor = db.query(NOTIFICATION_RESULT_TABLE_NAME, new String[]{"responses"}, "id="
                    + notificationId, null, null, null, null);
            if (cursor.moveToFirst()) {
                responses = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return responses;
    }

    /**
     * Deletes the feed row only; its news items stay until deleteNewsItemByFeedId is called with
     * the same id.
     */
    public void deleteNewsfeedById(int id) {
        db.delete(NEWSFEED_TABLE_NAME, "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Deletes the participant row by id across all instances.
     */
    public void deleteParticipantById(int id) {
        db.delete(PARTICIPANT_TABLE_NAME, "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Deletes a single news item by its own id.
     */
    public void deleteNewsItemById(int id) {
        db.delete(NEWSITEM_TABLE_NAME, "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Removes every news item belonging to the feed in one statement.
     */
    public void deleteNewsItemByFeedId(int feedId) {
        db.delete(NEWSITEM_TABLE_NAME, "feedId=?", new String[]{String.valueOf(feedId)});
    }

    /**
     * Returns the notification JSON by id across all instances, or null when absent.
     */
    public String getNotificationById(int id) {
        String n = null;
        Cursor c = null;

        try {
            c = db.query(NOTIFICATION_TABLE_NAME, new String[]{"json"}, "id=?",
                    new String[]{String.valueOf(id)}, null, null, null);

            if (c.moveToFirst()) {
                n = c.getString(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return n;
    }

    /**
     * Returns the participant JSON by id across all instances, or null when absent.
     */
    public String getParticipantById(int id) {
        String n = null;
        Cursor c = null;

        try {
            c = db.query(PARTICIPANT_TABLE_NAME, new String[]{"json"}, "id=?",
                    new String[]{String.valueOf(id)}, null, null, null);

            if (c.moveToFirst()) {
                n = c.getString(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return n;
    }

    /**
     * Unlike getMyParticipantInfo, this ignores the active instance and matches the id directly;
     * returns null when absent.
     */
    public String getMyParticipantInfoById(int id) {
        String myParticipantInfoFromDb = null;

        Cursor cursor = null;
        try {
            cursor = db.query(MY_PARTICIPANT_INFO_TABLE_NAME, new String[]{"json"}, "id=?",
                    new String[]{String.valueOf(id)}, null, null, null);
            if (cursor.moveToFirst()) {
                myParticipantInfoFromDb = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return myParticipantInfoFromDb;
    }

    /**
     * Inserts or overwrites the program row for id. json must not be null because bindString
     * rejects null. The stored appInstanceId is what getPrograms compares against the active
     * instance, so a different value keeps the row out of that list.
     */
    public void saveOrUpdateProgram(int id, String json, int appInstanceId) {
        replaceProgramStatement.bindLong(1, id);
        replaceProgramStatement.bindString(2, json);
        replaceProgramStatement.bindLong(3, appInstanceId);
        replaceProgramStatement.executeInsert();
    }

    /**
     * Same REPLACE pattern for custom categories; appInstanceId decides whether
     * getCustomCategories lists the row.
     */
    public void saveOrUpdateCustomCategory(int id, String json, int appInstanceId) {
        replaceCustomCategoryStatement.bindLong(1, id);
        replaceCustomCategoryStatement.bindString(2, json);
        replaceCustomCategoryStatement.bindLong(3, appInstanceId);
        replaceCustomCategoryStatement.executeInsert();
    }

    /**
     * Same REPLACE pattern for news feeds; appInstanceId decides whether getNewsFeeds lists the
     * row.
     */
    public void saveOrUpdateNewsFeed(int id, String json, int appInstanceId) {
        replaceNewsFeedStatement.bindLong(1, id);
        replaceNewsFeedStatement.bindString(2, json);
        replaceNewsFeedStatement.bindLong(3, appInstanceId);
        replaceNewsFeedStatement.executeInsert();
    }

    /**
     * Same REPLACE pattern for participants, filtered later by getParticipants on appInstanceId.
     */
    public void saveOrUpdateParticipant(int id, String json, int appInstanceId) {
        replaceParticipantStatement.bindLong(1, id);
        replaceParticipantStatement.bindString(2, json);
        replaceParticipantStatement.bindLong(3, appInstanceId);
        replaceParticipantStatement.executeInsert();
    }

    /**
     * Stores participant info under id. getMyParticipantInfo returns the highest id for the
     * instance, so saving a larger id replaces what it returns.
     */
    public void saveOrUpdateMyParticipantInfo(int id, String json, int appInstanceId) {
        replaceMyParticipantInfoStatement.bindLong(1, id);
        replaceMyParticipantInfoStatement.bindString(2, json);
        replaceMyParticipantInfoStatement.bindLong(3, appInstanceId);
        replaceMyParticipantInfoStatement.executeInsert();
    }

    /**
     * feedId goes into the column that getNewsItems and deleteNewsItemByFeedId filter on.
     */
    public void saveOrUpdateNewsItem(int id, String json, int feedId) {
        replaceNewsItemStatement.bindLong(1, id);
        replaceNewsItemStatement.bindString(2, json);
        replaceNewsItemStatement.bindLong(3, feedId);
        replaceNewsItemStatement.executeInsert();
    }

    /**
     * Same REPLACE pattern for notifications; appInstanceId decides whether getNotifications lists
     * the row.
     */
    public void saveOrUpdateNotification(int id, String json, int appInstanceId) {
        replaceNotificationStatement.bindLong(1, id);
        replaceNotificationStatement.bindString(2, json);
        replaceNotificationStatement.bindLong(3, appInstanceId);
        replaceNotificationStatement.executeInsert();
    }

    /**
     * Stores the feedback text and its type label under the notification id.
     * getNotificationFeedback rebuilds an object only for the types String and MultipleIntegers,
     * matched case-insensitively, so other labels read back as null.
     */
    public void saveOrUpdateNotificationFeedback(int notificationId, String feedback, String type) {
        replaceNotificationFeedbackStatement.bindLong(1, notificationId);
        replaceNotificationFeedbackStatement.bindString(2, feedback);
        replaceNotificationFeedbackStatement.bindString(3, type);
        replaceNotificationFeedbackStatement.executeInsert();
    }

    /**
     * Overwrites any earlier responses for the notification; getNotificationResult reads them back
     * by id.
     */
    public void saveOrUpdateNotificationResult(int notificationId, String responses, int appInstanceId) {
        replaceNotificationResultStatement.bindLong(1, notificationId);
        replaceNotificationResultStatement.bindString(2, responses);
        replaceNotificationResultStatement.bindLong(3, appInstanceId);
        replaceNotificationResultStatement.executeInsert();
    }

    /**
     * Rebuilds the stored feedback for a notification: a String type fills the text,
     * MultipleIntegers fills the option ids, and any other type or a missing row yields null.
     */
    public NotificationFeedback getNotificationFeedback(int notificationId) {
        NotificationFeedback nf = null;

        Cursor c = null;
        try {
            c = db.query(NOTIFICATION_FEEDBACK_TABLE_NAME, new String[]{"feedback", "type"}, "id=?",
                    new String[]{String.valueOf(notificationId)}, null, null, null);

            if (c.moveToFirst()) {
                String feedbackString = c.getString(0);
                String type = c.getString(1);

                // The two type checks are separate ifs, but a given type can match at most one of
                // them.
                if (type.equalsIgnoreCase("String")) {
                    nf = new NotificationFeedback();
                    nf.setText(feedbackString);
                }

                // Option ids are stored as a comma-separated list
                if (type.equalsIgnoreCase("MultipleIntegers")) {
                    nf = new NotificationFeedback();
                    // Each piece is parsed as a whole int, so "3,7,12" becomes {3, 7, 12}, and a
                    // single value "5" gives a one-element array.
                    String[] options = feedbackString.split(",");
                    int[] iOptions = new int[options.length];

                    for (int i = 0; i < options.length; ++i) {
                        iOptions[i] = Integer.parseInt(options[i]);
                    }

                    nf.setOptionIds(iOptions);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return nf;
    }

    /**
     * Deletes the feedback row, so getNotificationFeedback returns null for that notification
     * afterwards.
     */
    public void revokeNotificationFeedback(int notificationId) {
        db.delete(NOTIFICATION_FEEDBACK_TABLE_NAME, "id=?", new String[]{String.valueOf(notificationId)});
    }

    /**
     * Marks the notification as read. The table holds only ids, so repeating the call for the same
     * id still leaves one row.
     */
    public void saveOrUpdateNotificationReadStatus(int notificationId) {
        replaceNotificationReadStatusStatement.bindLong(1, notificationId);
        replaceNotificationReadStatusStatement.executeInsert();
    }

    /**
     * Returns every read notification id across all instances, in ascending order. An id stays
     * here from the time it is marked read until deleteNotificationById removes it.
     */
    public ArrayList<Integer> getNotificationReadStatus() {
        ArrayList<Integer> notificationIds = new ArrayList<Integer>();
        Cursor c = null;

        try {
            c = db.query(NOTIFICATION_READ, new String[]{"id"}, null, null, null, null, "id asc");

            if (c.moveToFirst()) {
                do {
                    notificationIds.add(c.getInt(0));
                } while (c.moveToNext());
            }

        } finally {
            if (c != null) {
                c.close();
            }
        }

        return notificationIds;
    }

    /**
     * Stores the per-instance code, push preference and names under the instance id, replacing any
     * earlier row for that id. code must not be null, since it goes through bindString.
     */
    public void saveOrUpdateInstanceId(int instanceId, String code, Boolean enablePush,
                                       String firstName, String lastName) {
        replaceInstanceAccessId.bindLong(1, instanceId);
        replaceInstanceAccessId.bindString(2, code);
        // bindString rejects null and the statement keeps the previous call's bindings, so
        // nullable values are bound to NULL explicitly. Otherwise an earlier instance's value
        // would be written again. true maps to 1 and false to 0, which
        // getVisitedInstanceEnablePush reads back.
        if (enablePush == null) {
            replaceInstanceAccessId.bindNull(3);
        } else {
            int e = 0;
            if (enablePush) {
                e = 1;
            }
            replaceInstanceAccessId.bindLong(3, e);
        }

        // A missing name is stored as SQL NULL and reads back as null from the name getters.
        if (firstName == null) {
            replaceInstanceAccessId.bindNull(4);
        } else {
            replaceInstanceAccessId.bindString(4, firstName);
        }

        if (lastName == null) {
            replaceInstanceAccessId.bindNull(5);
        } else {
            replaceInstanceAccessId.bindString(5, lastName);
        }

        replaceInstanceAccessId.executeInsert();
    }

    // The current instance data is kept in a single row with id 1
    public void saveOrUpdateCurrentInstanceData(String json) {
        replaceCurrentInstanceData.bindLong(1, 1);
        replaceCurrentInstanceData.bindString(2, json);
        replaceCurrentInstanceData.executeInsert();
    }

    /**
     * Returns the JSON of row 1, or an empty string rather than null when nothing has been saved
     * yet.
     */
    public String getCurrentInstanceData() {
        Cursor c = null;
        String json = "";

        try {
            c = db.query(INSTANCE_CURRENT_TABLE_NAME, new String[]{"json"}, "id=1", null, null, null, null);

            if (c.moveToFirst()) {
                json = c.getString(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return json;
    }

    /**
     * Returns the code stored for the instance, or an empty string when the instance has no
     * settings row.
     */
    public String getVisitedInstanceCode(int instanceId) {
        String ret = "";
        Cursor c = null;

        try {
            c = db.query(INSTANCE_SETTINGS_TABLE_NAME, new String[]{"code"}, "id=?", new String[]{String.valueOf(instanceId)}, null, null, null);

            if (c.moveToFirst()) {
                ret = c.getString(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return ret;
    }

    /**
     * Returns one of three results: null when there is no row or the column is NULL, true when the
     * stored value is 1, and false for any other number. For example, saving enablePush as false
     * writes 0, which reads back as false.
     */
    public Boolean getVisitedInstanceEnablePush(int instanceId) {
        Boolean e = null;
        Cursor c = null;

        try {
            c = db.query(INSTANCE_SETTINGS_TABLE_NAME, new String[]{"enablePush"}, "id=?", new String[]{String.valueOf(instanceId)}, null, null, null);

            if (c.moveToFirst()) {
                if (c.isNull(0)) {
                    e = null;
                } else {
                    e = (c.getInt(0) == 1);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return e;
    }

    /**
     * Returns the stored first name, or null when no row matches or the name was saved as null.
     */
    public String getVisitedInstanceFirstName(Integer instanceId) {
        String result = null;
        Cursor cursor = null;
        try {
            // Without an instance id, take the first stored row
            if (instanceId == null) {
                // No ORDER BY is given, so the single row allowed by the limit is whichever row
                // SQLite yields first.
                cursor = db.query(INSTANCE_SETTINGS_TABLE_NAME, new String[]{"firstname"}, null, null,
                        null, null, null, "1");
            } else {
                cursor = db.query(INSTANCE_SETTINGS_TABLE_NAME, new String[]{"firstname"}, "id = ?", new String[]{String.valueOf(instanceId)},
                        null, null, null);
            }
            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Mirror of getVisitedInstanceFirstName for the lastname column, with the same null handling.
     */
    public String getVisitedInstanceLastName(Integer instanceId) {
        String result = null;
        Cursor cursor = null;
        try {
            // Without an instance id, take the first stored row
            if (instanceId == null) {
                // As in the first-name lookup, no ORDER BY is given, so the row returned is
                // whichever SQLite yields first.
                cursor = db.query(INSTANCE_SETTINGS_TABLE_NAME, new String[]{"lastname"}, null, null,
                        null, null, null, "1");
            } else {
                cursor = db.query(INSTANCE_SETTINGS_TABLE_NAME, new String[]{"lastname"}, "id = ?", new String[]{String.valueOf(instanceId)},
                        null, null, null);
            }
            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns true when a settings row exists for the id, whatever its code, push or name values.
     * In this class only saveOrUpdateInstanceId creates such rows.
     */
    public boolean hasVisitedInstanceBefore(int instanceId) {
        boolean ret = false;

        Cursor c = null;

        try {
            c = db.query(INSTANCE_SETTINGS_TABLE_NAME, new String[]{"id"}, "id=?", new String[]{String.valueOf(instanceId)}, null, null, null);

            if (c.moveToFirst()) {
                ret = true;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return ret;
    }

    /**
     * Same REPLACE pattern as the other JSON tables; appInstanceId decides whether getTrackInfo
     * lists the row.
     */
    public void saveOrUpdateTrackInformation(int id, String json, int appInstanceId) {
        replaceTrackInfoStatement.bindLong(1, id);
        replaceTrackInfoStatement.bindString(2, json);
        replaceTrackInfoStatement.bindLong(3, appInstanceId);
        replaceTrackInfoStatement.executeInsert();
    }

    /**
     * Returns track JSON for the active instance ordered by id ascending, or an empty list.
     */
    public ArrayList<String> getTrackInfo() {
        ArrayList<String> tracks = new ArrayList<String>();
        Cursor c = null;

        try {
            c = db.query(TRACKINFO_TABLE_NAME, new String[]{"json"}, "instanceId=" + Settings.GetActiveInstanceId(context), null, null, null, "id asc");

            if (c.moveToFirst()) {
                do {
                    tracks.add(c.getString(0));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return tracks;
    }

    /**
     * Deletes the track row by id across all instances.
     */
    public void deleteTrackInfoById(int id) {
        db.delete(TRACKINFO_TABLE_NAME, "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Creates the schema on first open and replaces it wholesale on a version change;
     * SQLiteOpenHelper calls these methods from getWritableDatabase in the outer constructor.
     */
    private static class OpenHelper extends SQLiteOpenHelper {
        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Every id is UNIQUE, which makes the REPLACE statements overwrite rows instead of
            // adding duplicates. The JSON tables carry instanceId, except newsitem, which links to
            // its feed through feedId.
            db.execSQL("CREATE TABLE " + PROGRAM_TABLE_NAME + "(id INTEGER UNIQUE, json TEXT, instanceId INTEGER)");
            db.execSQL("CREATE TABLE " + CUSTOMCATEGORY_TABLE_NAME + "(id INTEGER UNIQUE, json TEXT, instanceId INTEGER)");
            db.execSQL("CREATE TABLE " + NEWSFEED_TABLE_NAME + " (id INTEGER UNIQUE, json TEXT, instanceId INTEGER)");
            db.execSQL("CREATE TABLE " + NOTIFICATION_TABLE_NAME + "(id INTEGER UNIQUE, json TEXT, instanceId INTEGER)");
            // feedback holds either free text or a comma-separated id list, told apart by the type
            // column.
            db.execSQL("CREATE TABLE " + NOTIFICATION_FEEDBACK_TABLE_NAME + "(id INTEGER UNIQUE, feedback TEXT, type TEXT)");
            db.execSQL("CREATE TABLE " + NOTIFICATION_RESULT_TABLE_NAME + "(id INTEGER UNIQUE, responses TEXT, instanceId INTEGER)");
            // Read markers need no payload, because a notification counts as read when its id is
            // present.
            db.execSQL("CREATE TABLE " + NOTIFICATION_READ + " (id INTEGER UNIQUE)");
            db.execSQL("CREATE TABLE " + INSTANCE_SETTINGS_TABLE_NAME + " (id INTEGER UNIQUE, code TEXT, enablePush INTEGER, firstname TEXT, lastname TEXT)");
            db.execSQL("CREATE TABLE " + INSTANCE_CURRENT_TABLE_NAME + " (id INTEGER UNIQUE, json TEXT)");
            db.execSQL("CREATE TABLE " + NEWSITEM_TABLE_NAME + " (id INTEGER UNIQUE, json TEXT, feedId INTEGER)");
            db.execSQL("CREATE TABLE " + PARTICIPANT_TABLE_NAME + " (id INTEGER UNIQUE, json TEXT, instanceId INTEGER)");
            db.execSQL("CREATE TABLE " + MY_PARTICIPANT_INFO_TABLE_NAME + " (id INTEGER UNIQUE, json TEXT, instanceId INTEGER)");
            db.execSQL("CREATE TABLE " + TRACKINFO_TABLE_NAME + " (id INTEGER UNIQUE, json TEXT, instanceId INTEGER)");
        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Every table is dropped whatever oldVersion is, so all cached content, feedback, read
            // markers and instance settings are lost on upgrade.
            db.execSQL("DROP TABLE IF EXISTS " + PROGRAM_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + CUSTOMCATEGORY_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + NEWSFEED_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + NOTIFICATION_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + NOTIFICATION_FEEDBACK_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + NOTIFICATION_RESULT_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + NOTIFICATION_READ);
            db.execSQL("DROP TABLE IF EXISTS " + INSTANCE_SETTINGS_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + INSTANCE_CURRENT_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + NEWSITEM_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + PARTICIPANT_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + MY_PARTICIPANT_INFO_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + TRACKINFO_TABLE_NAME);
            // Rebuilding through onCreate keeps the upgraded schema identical to a fresh install.
            onCreate(db);
        }
    }
}
