/*
 * Part of the stand-in for the app's backend service (not part of the app): the calls it answers,
 * worked out from the data it loaded (stubs/service/data.json) and from what earlier calls stored
 * there, all in memory: accounts, sessions bound to an event, event codes, lists filtered by the
 * time the app sends, feedback and the responses page, profiles with photos, push settings, logs,
 * and the YouTube and Vimeo look-ups for the videos of its data.
 *
 * Records of the data are sent in the shape the app's parsers read, less the service's own keys
 * (OWN_KEYS). Image paths ("img/...", "photos/...") become URLs at the service's own address, and
 * the times of TIME_KEYS ("yyyy-MM-dd HH:mm", UTC) become "/Date(ms)/". Every record carries the
 * time it was last changed ("Modified", set at load); a record with "Deleted": true is only sent
 * as a deleted id.
 */
package com.zalrotec.meetup.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Calls
{
	/** A call that is refused with the given HTTP status; the app's RestClient reports it as an error. */
	static class Refusal extends RuntimeException
	{
		final int status;

		Refusal(int status, String message)
		{
			super(message);
			this.status = status;
		}
	}

	static class Reply
	{
		final String type;
		final byte[] body;

		Reply(String type, byte[] body)
		{
			this.type = type;
			this.body = body;
		}
	}

	private static class Session
	{
		String username;
		int instanceId;
	}

	private interface Wire
	{
		JSONObject of(JSONObject record) throws JSONException;
	}

	private static final List<String> OWN_KEYS = Arrays.asList("Deleted", "Modified", "Username", "Answers",
			"TrackId", "LinkedProgramIds", "LinkedCustomCategoryIds");
	private static final List<String> TIME_KEYS = Arrays.asList("StartDate", "EndDate", "TimeUtc", "Created");
	private static final String[] INSTANCE_CONTENT = {"Code", "TrackInformations", "Programs", "CustomCategories",
			"NewsFeeds", "Participants", "Interests", "Notifications"};
	private static final String[] PROFILE_KEYS = {"FirstName", "LastName", "Phone", "Email", "Company", "Notes",
			"TwitterHandle", "Title", "FacebookProfileId", "LinkedInPublicProfileUrl", "Instagram", "Website"};

	private final JSONObject _data;
	private final Map<String, Session> _sessions = new HashMap<String, Session>();
	private final Map<String, byte[]> _photos = new HashMap<String, byte[]>();
	private final List<String> _log = new ArrayList<String>();
	private final SecureRandom _random = new SecureRandom();
	private String _baseUrl;
	private int _nextId;

	Calls(JSONObject data) throws JSONException
	{
		_data = data;
		_nextId = stamp(data, System.currentTimeMillis()) + 1;
	}

	JSONObject data()
	{
		return _data;
	}

	List<String> log()
	{
		return _log;
	}

	/** The service's own address, e.g. "http://127.0.0.1:8080/", known once it is bound. */
	void setBaseUrl(String baseUrl)
	{
		_baseUrl = baseUrl;
	}

	Reply answer(String host, String path, Request r) throws JSONException, IOException
	{
		if (host.contains("youtube"))
		{
			return video("youtube", path, "feeds/api/videos/", "");
		}
		if (host.contains("vimeo"))
		{
			return video("vimeo", path, "api/v2/video/", ".xml");
		}
		if (path.startsWith("img/") && path.endsWith(".png"))
		{
			return new Reply("image/png", Placeholder.png(path));
		}
		if (path.startsWith("photos/") && _photos.containsKey(path))
		{
			byte[] photo = _photos.get(path);
			return new Reply(photo.length > 1 && (photo[0] & 0xFF) == 0xFF && (photo[1] & 0xFF) == 0xD8 ? "image/jpeg" : "image/png", photo);
		}
		switch (path)
		{
			case "Client/GetApplicationInfo": return json(applicationInfo(r));
			case "Client/CreateAccountPhoneNormal": return json(createAccount(r, true, true));
			case "Client/CreateAccountPhoneAutoPassword": return json(createAccount(r, true, false));
			case "Client/CreateAccountPhoneAutoUsernameAndPassword": return json(createAccount(r, false, false));
			case "MobileAuth/AutoGenerateAccount": return json(autoGenerateAccount(r));
			case "MobileAuth/Auth": return json(auth(r));
			case "MobileAuth/ListApplicationInstances": return json(listInstances(session(r, false)));
			case "MobileAuth/ChangeInstance": return json(changeInstance(r));
			case "Application/GetInstanceInformation": return json(instanceInformation(r));
			case "Application/GetCurrentInstanceInformation": return json(currentInstanceInformation(r));
			case "PushNotification/SetPushNotificationPermission": return json(setPushPermission(r));
			case "PushNotification/RegisterAndroidDevice": return json(registerDevice(r));
			case "Program/ListPrograms": return json(listPrograms(r));
			case "CustomCategory/ListCustomCategories": return json(listCustomCategories(r));
			case "News/Index": return json(listNewsFeeds(r));
			case "News/ListNewsItems": return json(listNewsItems(r));
			case "Participant/Index": return json(listParticipants(r));
			case "Participant/GetMyParticipantInfo": return json(myParticipantInfo(r));
			case "Participant/UpdateMyParticipantInfo": return json(updateMyParticipantInfo(r));
			case "Notification/ListNotification": return json(listNotifications(r));
			case "Notification/PostTextFeedback": return json(postTextFeedback(r));
			case "Notification/PostOptionFeedback": return json(postOptionFeedback(r));
			case "Notification/RevokeFeedback": return json(revokeFeedback(r));
			case "Notification/ViewResponses": return new Reply("text/html; charset=utf-8", viewResponses(r).getBytes(StandardCharsets.UTF_8));
			case "Log/LogError": return json(logError(r));
			case "Analytics/ReportAdvertisementClick": return json(reportAdvertisementClick(r));
			default: throw new Refusal(404, "No such call: " + path);
		}
	}

	// #region accounts and sessions

	private JSONObject app() throws JSONException
	{
		return _data.getJSONObject("Application");
	}

	private boolean isOwnApp(Request r) throws JSONException
	{
		return String.valueOf(app().getInt("AppId")).equals(r.get("appId"));
	}

	/** Looks a user up by name, ignoring case; null when there is none. */
	JSONObject user(String username) throws JSONException
	{
		for (JSONObject u : each(_data.getJSONArray("Users")))
		{
			if (u.getString("Username").equalsIgnoreCase(username))
			{
				return u;
			}
		}
		return null;
	}

	private JSONObject applicationInfo(Request r) throws JSONException
	{
		if (!isOwnApp(r))
		{
			throw new Refusal(404, "Unknown application " + r.get("appId"));
		}
		JSONObject o = new JSONObject();
		o.put("CreateAccountType", app().getString("CreateAccountType"));
		o.put("HasApplicationCode", app().getBoolean("HasApplicationCode"));
		o.put("IsMultiInstanceApplication", app().getBoolean("IsMultiInstanceApplication"));
		o.put("EnableMyProgram", app().getBoolean("EnableMyProgram"));
		return o;
	}

	/**
	 * The user name is taken from the call when withUsername, else generated; so is the password.
	 * A failure answers Success false with the error code the create-account screen knows.
	 */
	private JSONObject createAccount(Request r, boolean withUsername, boolean withPassword) throws JSONException
	{
		String username = withUsername ? r.get("username") : null;
		String password = withPassword ? r.get("password") : null;
		String code = r.get("applicationCode");
		String error = null;
		if (!isOwnApp(r))
		{
			error = "CreateAccount_InvalidApplication";
		}
		else if (app().getBoolean("HasApplicationCode") && !app().getString("ApplicationCode").equalsIgnoreCase(code == null ? "" : code.trim()))
		{
			error = "CreateAccount_InvalidAppCode";
		}
		else if (withUsername && (username == null || username.trim().isEmpty()))
		{
			error = "CreateAccount_MissingUserName";
		}
		else if (withUsername && !username.matches("[A-Za-z0-9._@+-]{1,50}"))
		{
			error = "CreateAccount_InvalidUsername";
		}
		else if (withUsername && user(username) != null)
		{
			error = "CreateAccount_UserNameTaken";
		}
		else if (withPassword && (password == null || password.length() < app().getInt("MinPasswordLength")))
		{
			error = "CreateAccount_InvalidPassword";
		}

		JSONObject o = new JSONObject();
		if (error != null)
		{
			o.put("Success", false);
			o.put("ErrorCode", error);
			o.put("Username", username == null ? "" : username);
			o.put("Password", "");
			return o;
		}
		JSONObject user = newUser(username, password);
		o.put("Success", true);
		o.put("Username", user.getString("Username"));
		o.put("Password", user.getString("Password"));
		return o;
	}

	private JSONObject autoGenerateAccount(Request r) throws JSONException
	{
		if (!isOwnApp(r))
		{
			throw new Refusal(404, "Unknown application " + r.get("appId"));
		}
		JSONObject user = newUser(null, null);
		JSONObject o = new JSONObject();
		o.put("Username", user.getString("Username"));
		o.put("Password", user.getString("Password"));
		return o;
	}

	/** Adds a user, generating a free "guestN" name and an 8-letter password where none is given. */
	private JSONObject newUser(String username, String password) throws JSONException
	{
		JSONArray users = _data.getJSONArray("Users");
		for (int n = users.length() + 1; username == null; n++)
		{
			username = user("guest" + n) == null ? "guest" + n : null;
		}
		if (password == null)
		{
			StringBuilder sb = new StringBuilder();
			String letters = "abcdefghkmnpqrstuvwxyz23456789";
			for (int i = 0; i < 8; i++)
			{
				sb.append(letters.charAt(_random.nextInt(letters.length())));
			}
			password = sb.toString();
		}
		JSONObject user = new JSONObject();
		user.put("Username", username);
		user.put("Password", password);
		users.put(user);
		record("CreateAccount", username, 0, "account created");
		return user;
	}

	/**
	 * In a multi-event application a new session is bound to no event and AuthIsMissingInstanceId is true:
	 * the user picks the event, and ChangeInstance binds the session. In a single-event application the
	 * session is bound to the user's current event; AuthIsMissingInstanceId while there is none.
	 */
	private JSONObject auth(Request r) throws JSONException
	{
		JSONObject user = user(r.get("username"));
		if (!isOwnApp(r) || user == null || !user.getString("Password").equals(r.get("password")))
		{
			return authResult("", false, isOwnApp(r) ? "Wrong user name or password" : "Unknown application", false, false);
		}
		int instanceId = app().getBoolean("IsMultiInstanceApplication") || instance(user.optInt("CurrentInstanceId")) == null
				? 0 : user.getInt("CurrentInstanceId");
		String session = open(user.getString("Username"), instanceId);
		return authResult(session, true, "", user.optBoolean("IsApplicationAdmin"), instanceId == 0);
	}

	private static JSONObject authResult(String session, boolean valid, String error, boolean admin, boolean missingInstance) throws JSONException
	{
		JSONObject o = new JSONObject();
		o.put("SessionIdentifier", session);
		o.put("Valid", String.valueOf(valid));
		o.put("ErrorMessage", error);
		o.put("IsApplicationAdmin", admin);
		o.put("AuthIsMissingInstanceId", missingInstance);
		return o;
	}

	private String open(String username, int instanceId)
	{
		Session s = new Session();
		s.username = username;
		s.instanceId = instanceId;
		String id = UUID.randomUUID().toString().replace("-", "");
		_sessions.put(id, s);
		return id;
	}

	/** The session named by "auth"; refused (401) when unknown, and (403) when inEvent and none is chosen. */
	private Session session(Request r, boolean inEvent)
	{
		Session s = r.get("auth") == null ? null : _sessions.get(r.get("auth"));
		if (s == null)
		{
			throw new Refusal(401, "Invalid or missing session");
		}
		if (inEvent && s.instanceId == 0)
		{
			throw new Refusal(403, "No event chosen for this session");
		}
		return s;
	}

	// #region events

	/** The event with that id, null when there is none or it was deleted. */
	JSONObject instance(int id) throws JSONException
	{
		JSONObject inst = byId(_data.getJSONArray("Instances"), id);
		return inst == null || inst.optBoolean("Deleted") ? null : inst;
	}

	private JSONObject eventOf(Session s) throws JSONException
	{
		JSONObject inst = instance(s.instanceId);
		if (inst == null)
		{
			throw new Refusal(404, "The event of this session no longer exists");
		}
		return inst;
	}

	private JSONObject instanceWire(JSONObject inst, Session s) throws JSONException
	{
		JSONObject o = wire(inst, INSTANCE_CONTENT);
		o.put("IsCurrent", inst.getInt("Id") == s.instanceId);
		o.put("IsMultiInstanceApplication", app().getBoolean("IsMultiInstanceApplication"));
		o.put("RequiresApplicationCode", inst.optString("Code").length() > 0);
		return o;
	}

	private JSONArray listInstances(Session s) throws JSONException
	{
		JSONArray list = new JSONArray();
		for (JSONObject inst : each(_data.getJSONArray("Instances")))
		{
			if (!inst.optBoolean("Deleted"))
			{
				list.put(instanceWire(inst, s));
			}
		}
		return list;
	}

	private JSONObject instanceInformation(Request r) throws JSONException
	{
		Session s = session(r, false);
		JSONObject inst = instance(intParam(r, "instanceId"));
		if (inst == null)
		{
			throw new Refusal(404, "No such event: " + r.get("instanceId"));
		}
		return instanceWire(inst, s);
	}

	private JSONObject currentInstanceInformation(Request r) throws JSONException
	{
		Session s = session(r, true);
		return instanceWire(eventOf(s), s);
	}

	/** Checks the event's code; a new session is bound to the event, the old one stays valid. */
	private JSONObject changeInstance(Request r) throws JSONException
	{
		Session s = session(r, false);
		JSONObject inst = instance(intParam(r, "applicationInstanceId"));
		if (inst == null)
		{
			throw new Refusal(404, "No such event: " + r.get("applicationInstanceId"));
		}
		JSONObject user = user(s.username);
		String code = inst.optString("Code");
		String given = r.get("code") == null ? "" : r.get("code").trim();
		if (code.length() > 0 && !code.equalsIgnoreCase(given))
		{
			return authResult("", false, "Invalid event code", user.optBoolean("IsApplicationAdmin"), false);
		}
		user.put("CurrentInstanceId", inst.getInt("Id"));
		String session = open(s.username, inst.getInt("Id"));
		return authResult(session, true, "", user.optBoolean("IsApplicationAdmin"), false);
	}

	// #region push

	private JSONObject setPushPermission(Request r) throws JSONException
	{
		Session s = session(r, true);
		String value = required(r, "allowPush");
		JSONObject user = user(s.username);
		if (!user.has("AllowPush"))
		{
			user.put("AllowPush", new JSONObject());
		}
		user.getJSONObject("AllowPush").put(String.valueOf(s.instanceId), Boolean.parseBoolean(value));
		record("SetPushNotificationPermission", s.username, s.instanceId, "allowPush=" + Boolean.parseBoolean(value));
		return new JSONObject();
	}

	private JSONObject registerDevice(Request r) throws JSONException
	{
		Session s = session(r, false);
		String id = required(r, "registrationId");
		user(s.username).put("RegistrationId", id);
		record("RegisterAndroidDevice", s.username, s.instanceId, "registrationId=" + id);
		return new JSONObject();
	}

	// #region lists of the session's event

	private JSONObject listPrograms(Request r) throws JSONException
	{
		final JSONObject inst = eventOf(session(r, true));
		long since = since(r, "modifiedSince");
		JSONObject o = new JSONObject();
		o.put("TotalProgramItems", count(inst.getJSONArray("Programs")));
		o.put("RequestTime", date(System.currentTimeMillis()));
		changes(inst.getJSONArray("Programs"), since, null, o, "ProgramItems", "DeletedPrograms", new Wire() {
			public JSONObject of(JSONObject p) throws JSONException
			{
				JSONObject w = wire(p);
				JSONObject track = p.has("TrackId") ? byId(inst.getJSONArray("TrackInformations"), p.getInt("TrackId")) : null;
				if (track != null && !track.optBoolean("Deleted"))
				{
					w.put("Track", track.getString("Name"));
				}
				if (p.has("LinkedCustomCategoryIds"))
				{
					w.put("LinkedCustomCategories", linked(inst.getJSONArray("CustomCategories"), p.getJSONArray("LinkedCustomCategoryIds"), "CustomCategoryId", "Name"));
				}
				return w;
			}
		});
		// All current tracks, and the ids of those deleted since the time asked.
		JSONArray tracks = new JSONArray();
		for (JSONObject track : each(inst.getJSONArray("TrackInformations")))
		{
			if (!track.optBoolean("Deleted"))
			{
				tracks.put(wire(track));
			}
		}
		o.put("TrackInformations", tracks);
		JSONObject changed = new JSONObject();
		changes(inst.getJSONArray("TrackInformations"), since, null, changed, "Changed", "Deleted", plain());
		o.put("DeletedTrackInformations", changed.getJSONArray("Deleted"));
		return o;
	}

	private JSONObject listCustomCategories(Request r) throws JSONException
	{
		final JSONObject inst = eventOf(session(r, true));
		JSONObject o = new JSONObject();
		o.put("TotalCustomCategories", count(inst.getJSONArray("CustomCategories")));
		changes(inst.getJSONArray("CustomCategories"), since(r, "modifiedSince"), null, o, "CustomCategoryItems", "DeletedCustomCategories", new Wire() {
			public JSONObject of(JSONObject c) throws JSONException
			{
				JSONObject w = wire(c);
				if (c.has("LinkedProgramIds"))
				{
					w.put("LinkedPrograms", linked(inst.getJSONArray("Programs"), c.getJSONArray("LinkedProgramIds"), "ProgramId", "Title"));
				}
				return w;
			}
		});
		o.put("RequestTime", date(System.currentTimeMillis()));
		return o;
	}

	private JSONObject listNewsFeeds(Request r) throws JSONException
	{
		JSONObject inst = eventOf(session(r, true));
		JSONObject o = new JSONObject();
		changes(inst.getJSONArray("NewsFeeds"), since(r, "modifiedSince"), null, o, "NewsFeeds", "DeletedNewsFeeds", new Wire() {
			public JSONObject of(JSONObject feed) throws JSONException
			{
				return wire(feed, "NewsItems");
			}
		});
		o.put("RequestTime", date(System.currentTimeMillis()));
		return o;
	}

	private JSONObject listNewsItems(Request r) throws JSONException
	{
		JSONObject inst = eventOf(session(r, true));
		JSONObject feed = byId(inst.getJSONArray("NewsFeeds"), intParam(r, "feedId"));
		if (feed == null || feed.optBoolean("Deleted"))
		{
			throw new Refusal(404, "No such news feed in this event: " + r.get("feedId"));
		}
		JSONObject o = new JSONObject();
		changes(feed.getJSONArray("NewsItems"), since(r, "modifiedSince"), null, o, "NewsItems", "DeletedNewsItems", plain());
		o.put("RequestTime", date(System.currentTimeMillis()));
		return o;
	}

	private JSONObject listParticipants(Request r) throws JSONException
	{
		JSONObject inst = eventOf(session(r, true));
		JSONObject o = new JSONObject();
		changes(inst.getJSONArray("Participants"), since(r, "modifiedSince"), null, o, "Participants", "DeletedParticipants", new Wire() {
			public JSONObject of(JSONObject p) throws JSONException
			{
				return participantWire(p);
			}
		});
		o.put("RequestTime", date(System.currentTimeMillis()));
		return o;
	}

	/** Latest updates are filtered by when they were created (createdSince). */
	private JSONObject listNotifications(Request r) throws JSONException
	{
		JSONObject inst = eventOf(session(r, true));
		JSONObject o = new JSONObject();
		o.put("RequestTime", date(System.currentTimeMillis()));
		changes(inst.getJSONArray("Notifications"), since(r, "createdSince"), "Created", o, "Notifications", "DeletedNotifications", plain());
		return o;
	}

	/**
	 * Puts the records changed at or after since as items (through wire) and the ids of those
	 * deleted at or after since. timeKey names a data time to filter on instead of "Modified".
	 */
	private void changes(JSONArray records, long since, String timeKey, JSONObject o, String itemsKey, String deletedKey, Wire wire) throws JSONException
	{
		JSONArray items = new JSONArray();
		JSONArray deleted = new JSONArray();
		for (JSONObject rec : each(records))
		{
			boolean isDeleted = rec.optBoolean("Deleted");
			// A record added without a time (e.g. by a test through the data) counts as just changed.
			long time = timeKey == null || isDeleted ? rec.optLong("Modified", Long.MAX_VALUE) : time(rec.getString(timeKey));
			if (time >= since)
			{
				if (isDeleted)
				{
					deleted.put(rec.getInt("Id"));
				}
				else
				{
					items.put(wire.of(rec));
				}
			}
		}
		o.put(itemsKey, items);
		o.put(deletedKey, deleted);
	}

	private Wire plain()
	{
		return new Wire() {
			public JSONObject of(JSONObject record) throws JSONException
			{
				return wire(record);
			}
		};
	}

	/** {idKey: id, "Title": title} for each id naming a current record. */
	private static JSONArray linked(JSONArray records, JSONArray ids, String idKey, String titleKey) throws JSONException
	{
		JSONArray list = new JSONArray();
		for (int i = 0; i < ids.length(); i++)
		{
			JSONObject rec = byId(records, ids.getInt(i));
			if (rec != null && !rec.optBoolean("Deleted"))
			{
				JSONObject o = new JSONObject();
				o.put(idKey, rec.getInt("Id"));
				o.put("Title", rec.getString(titleKey));
				list.put(o);
			}
		}
		return list;
	}

	// #region my participant entry

	private JSONObject participantWire(JSONObject p) throws JSONException
	{
		JSONObject w = wire(p);
		if (!w.has("Interests"))
		{
			w.put("Interests", new JSONArray());
		}
		return w;
	}

	private static JSONObject mine(JSONObject inst, String username) throws JSONException
	{
		for (JSONObject p : each(inst.getJSONArray("Participants")))
		{
			if (!p.optBoolean("Deleted") && username.equalsIgnoreCase(p.optString("Username")))
			{
				return p;
			}
		}
		return null;
	}

	/** Id 0 while the user has no entry in the session's event. */
	private JSONObject myParticipantInfo(Request r) throws JSONException
	{
		Session s = session(r, true);
		JSONObject inst = eventOf(s);
		JSONObject mine = mine(inst, s.username);
		JSONObject o = mine == null ? new JSONObject().put("Id", 0) : participantWire(mine);
		o.put("AllAvailableInterests", inst.getJSONArray("Interests"));
		return o;
	}

	/**
	 * Creates or replaces the user's entry from the parts sent (a field not sent is cleared); a
	 * photo sent is kept and served, else the earlier photo stays.
	 */
	private JSONObject updateMyParticipantInfo(Request r) throws JSONException
	{
		Session s = session(r, true);
		JSONObject inst = eventOf(s);
		JSONObject mine = mine(inst, s.username);
		if (mine == null)
		{
			mine = new JSONObject();
			mine.put("Id", _nextId++);
			mine.put("Username", s.username);
			inst.getJSONArray("Participants").put(mine);
		}
		for (String key : PROFILE_KEYS)
		{
			String value = r.get(key);
			if (value == null || value.isEmpty())
			{
				mine.remove(key);
			}
			else
			{
				mine.put(key, value);
			}
		}
		mine.put("Interests", new JSONArray(r.all("Interests")));
		Request.Upload photo = r.upload("Photo");
		if (photo != null && photo.bytes.length > 0)
		{
			String name = photo.fileName.toLowerCase();
			String path = "photos/participant-" + mine.getInt("Id") + "-" + (_photos.size() + 1) + (name.endsWith(".jpg") || name.endsWith(".jpeg") ? ".jpg" : ".png");
			_photos.put(path, photo.bytes);
			mine.put("PhotoUrl", path);
		}
		mine.put("Modified", System.currentTimeMillis());
		record("UpdateMyParticipantInfo", s.username, s.instanceId, "participant " + mine.getInt("Id") + (photo != null ? " with photo " + mine.optString("PhotoUrl") : ""));
		return new JSONObject();
	}

	// #region feedback

	private JSONObject notification(Session s, Request r, String param) throws JSONException
	{
		JSONObject n = byId(eventOf(s).getJSONArray("Notifications"), intParam(r, param));
		if (n == null || n.optBoolean("Deleted"))
		{
			throw new Refusal(404, "No such latest update in this event: " + r.get(param));
		}
		if (!n.has("Answers"))
		{
			n.put("Answers", new JSONArray());
		}
		return n;
	}

	/** Drops the user's answers to the notification. */
	private static void revoke(JSONObject n, String username) throws JSONException
	{
		JSONArray kept = new JSONArray();
		for (JSONObject a : each(n.getJSONArray("Answers")))
		{
			if (!a.getString("Username").equalsIgnoreCase(username))
			{
				kept.put(a);
			}
		}
		n.put("Answers", kept);
	}

	/** TextAction keeps one answer per user; TextMultipleAnswersOption adds each one. */
	private JSONObject postTextFeedback(Request r) throws JSONException
	{
		Session s = session(r, true);
		JSONObject n = notification(s, r, "notificationId");
		String type = n.getString("NotificationType");
		String text = required(r, "text");
		if (type.equalsIgnoreCase("TextAction"))
		{
			revoke(n, s.username);
		}
		else if (!type.equalsIgnoreCase("TextMultipleAnswersOption"))
		{
			throw new Refusal(400, "A " + type + " takes no text");
		}
		JSONObject a = new JSONObject();
		a.put("Username", s.username);
		a.put("Text", text);
		n.getJSONArray("Answers").put(a);
		return new JSONObject();
	}

	/** A ChoiceAction takes one option, a MultipleChoiceAction one or more; they replace the user's answer. */
	private JSONObject postOptionFeedback(Request r) throws JSONException
	{
		Session s = session(r, true);
		JSONObject n = notification(s, r, "notificationId");
		String type = n.getString("NotificationType");
		Set<Integer> chosen = new LinkedHashSet<Integer>();
		for (String value : r.all("optionIds"))
		{
			JSONObject option = byId(n.getJSONArray("NotificationOptions"), parseInt("optionIds", value));
			if (option == null)
			{
				throw new Refusal(400, "No such option: " + value);
			}
			chosen.add(option.getInt("Id"));
		}
		boolean choice = type.equalsIgnoreCase("ChoiceAction");
		if (!choice && !type.equalsIgnoreCase("MultipleChoiceAction"))
		{
			throw new Refusal(400, "A " + type + " takes no options");
		}
		if (chosen.isEmpty() || (choice && chosen.size() > 1))
		{
			throw new Refusal(400, "A " + type + " takes " + (choice ? "one option" : "one or more options"));
		}
		revoke(n, s.username);
		JSONObject a = new JSONObject();
		a.put("Username", s.username);
		a.put("OptionIds", new JSONArray(chosen));
		n.getJSONArray("Answers").put(a);
		return new JSONObject();
	}

	private JSONObject revokeFeedback(Request r) throws JSONException
	{
		Session s = session(r, true);
		revoke(notification(s, r, "notificationId"), s.username);
		return new JSONObject();
	}

	/** A page computed from all stored answers: counts per option, or the texts. */
	private String viewResponses(Request r) throws JSONException
	{
		Session s = session(r, true);
		JSONObject n = notification(s, r, "Id");
		List<JSONObject> answers = each(n.getJSONArray("Answers"));
		Set<String> people = new LinkedHashSet<String>();
		for (JSONObject a : answers)
		{
			people.add(a.getString("Username").toLowerCase());
		}
		StringBuilder h = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>");
		h.append(html(n.getString("Title"))).append("</title></head><body>\n<h1>").append(html(n.getString("Title"))).append("</h1>\n");
		h.append("<p class=\"total\">").append(answers.size()).append(answers.size() == 1 ? " answer" : " answers")
				.append(" from ").append(people.size()).append(people.size() == 1 ? " participant" : " participants").append("</p>\n");
		JSONArray options = n.getJSONArray("NotificationOptions");
		if (options.length() > 0)
		{
			h.append("<table>\n<tr><th>Option</th><th>Answers</th><th>Share</th></tr>\n");
			for (JSONObject option : each(options))
			{
				int count = 0;
				for (JSONObject a : answers)
				{
					JSONArray ids = a.optJSONArray("OptionIds");
					for (int i = 0; ids != null && i < ids.length(); i++)
					{
						count += ids.getInt(i) == option.getInt("Id") ? 1 : 0;
					}
				}
				h.append("<tr><td>").append(html(option.getString("Text"))).append("</td><td>").append(count).append("</td><td>")
						.append(people.isEmpty() ? 0 : Math.round(100.0 * count / people.size())).append("%</td></tr>\n");
			}
			h.append("</table>\n");
		}
		else if (!answers.isEmpty())
		{
			h.append("<ul>\n");
			for (JSONObject a : answers)
			{
				h.append("<li>").append(html(a.optString("Text"))).append("</li>\n");
			}
			h.append("</ul>\n");
		}
		return h.append("</body></html>\n").toString();
	}

	// #region logs

	private JSONObject logError(Request r)
	{
		Session s = session(r, false);
		record("LogError", s.username, s.instanceId, String.valueOf(r.get("stacktrace")));
		return new JSONObject();
	}

	private JSONObject reportAdvertisementClick(Request r) throws JSONException
	{
		Session s = session(r, false);
		int id = intParam(r, "id");
		for (JSONObject inst : each(_data.getJSONArray("Instances")))
		{
			JSONObject ad = inst.has("Advertisements") ? byId(inst.getJSONArray("Advertisements"), id) : null;
			if (ad != null)
			{
				record("ReportAdvertisementClick", s.username, s.instanceId, "advertisement " + id + " (" + ad.optString("PageUrl") + ")");
				return new JSONObject();
			}
		}
		throw new Refusal(404, "No such advertisement: " + id);
	}

	/** Records a line in the log and prints it on the console. */
	private void record(String call, String username, int instanceId, String text)
	{
		String line = call + " [user " + username + ", event " + instanceId + "] " + text;
		_log.add(line);
		System.out.println("stand-in service: " + line);
	}

	// #region videos

	/** The YouTube feed entry or the Vimeo video for a video of the data; an unknown one is not found. */
	private Reply video(String site, String path, String prefix, String suffix) throws JSONException
	{
		String id = path.startsWith(prefix) && path.endsWith(suffix) ? path.substring(prefix.length(), path.length() - suffix.length()) : "";
		for (JSONObject v : each(_data.getJSONArray("Videos")))
		{
			if (v.getString("Site").equals(site) && v.getString("VideoId").equals(id))
			{
				String title = html(v.getString("Title"));
				// The thumbnail URL points at this service's own address rather than at the video
				// site's image host.
				String thumb = html(_baseUrl + v.getString("Thumbnail"));
				// Only the id, title and one thumbnail are sent. The Vimeo simple API's video also
				// carries a description, URL, upload date, user, and small and large thumbnails,
				// and YouTube's entry carries further media fields.
				String xml = site.equals("youtube")
						? "<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:media=\"http://search.yahoo.com/mrss/\"><id>" + html(id)
							+ "</id><title type=\"text\">" + title + "</title><media:group><media:thumbnail url=\"" + thumb
							+ "\" height=\"180\" width=\"320\"/></media:group></entry>"
						: "<videos><video><id>" + html(id) + "</id><title>" + title + "</title><thumbnail_medium>" + thumb
							+ "</thumbnail_medium></video></videos>";
				return new Reply("application/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml + "\n").getBytes(StandardCharsets.UTF_8));
			}
		}
		throw new Refusal(404, "No such " + site + " video: " + path);
	}

	// #region helpers

	private static Reply json(Object value)
	{
		return new Reply("application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** A copy of the record as sent, less the service's own keys and the keys named. */
	private JSONObject wire(JSONObject record, String... leaveOut) throws JSONException
	{
		JSONObject o = (JSONObject) wireValue(record, null);
		for (String key : leaveOut)
		{
			o.remove(key);
		}
		return o;
	}

	private Object wireValue(Object value, String key) throws JSONException
	{
		if (value instanceof JSONObject)
		{
			JSONObject src = (JSONObject) value;
			JSONObject o = new JSONObject();
			for (Iterator<String> it = src.keys(); it.hasNext();)
			{
				String k = it.next();
				if (!OWN_KEYS.contains(k))
				{
					o.put(k, wireValue(src.get(k), k));
				}
			}
			return o;
		}
		if (value instanceof JSONArray)
		{
			JSONArray src = (JSONArray) value;
			JSONArray a = new JSONArray();
			for (int i = 0; i < src.length(); i++)
			{
				a.put(wireValue(src.get(i), key));
			}
			return a;
		}
		if (value instanceof String)
		{
			String s = (String) value;
			if (TIME_KEYS.contains(key))
			{
				return date(time(s));
			}
			if (s.startsWith("img/") || s.startsWith("photos/"))
			{
				return _baseUrl + s;
			}
		}
		return value;
	}

	private static String date(long ms)
	{
		return "/Date(" + ms + ")/";
	}

	/** A data time, "yyyy-MM-dd HH:mm" in UTC. */
	private static long time(String text)
	{
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		try
		{
			return f.parse(text).getTime();
		}
		catch (ParseException e)
		{
			throw new IllegalStateException("Bad time in the data: " + text);
		}
	}

	/** The time the app sends ("yyyy-MM-dd HH:mm:ss", UTC); every record when none is sent. */
	private static long since(Request r, String name)
	{
		String text = r.get(name);
		if (text == null || text.isEmpty())
		{
			return Long.MIN_VALUE;
		}
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		f.setLenient(false);
		try
		{
			return f.parse(text).getTime();
		}
		catch (ParseException e)
		{
			throw new Refusal(400, "Bad " + name + ": " + text);
		}
	}

	private static String required(Request r, String name)
	{
		String value = r.get(name);
		if (value == null || value.isEmpty())
		{
			throw new Refusal(400, "Missing " + name);
		}
		return value;
	}

	private static int intParam(Request r, String name)
	{
		return parseInt(name, required(r, name));
	}

	private static int parseInt(String name, String value)
	{
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			throw new Refusal(400, "Bad " + name + ": " + value);
		}
	}

	private static JSONObject byId(JSONArray records, int id) throws JSONException
	{
		for (JSONObject rec : each(records))
		{
			if (rec.optInt("Id", Integer.MIN_VALUE) == id)
			{
				return rec;
			}
		}
		return null;
	}

	private static int count(JSONArray records) throws JSONException
	{
		int n = 0;
		for (JSONObject rec : each(records))
		{
			n += rec.optBoolean("Deleted") ? 0 : 1;
		}
		return n;
	}

	private static List<JSONObject> each(JSONArray array) throws JSONException
	{
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++)
		{
			list.add(array.getJSONObject(i));
		}
		return list;
	}

	private static String html(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Sets "Modified" on every record with an "Id" that has none; returns the highest id. */
	private static int stamp(Object value, long now) throws JSONException
	{
		int max = 0;
		if (value instanceof JSONObject)
		{
			JSONObject o = (JSONObject) value;
			if (o.has("Id"))
			{
				max = o.getInt("Id");
				if (!o.has("Modified"))
				{
					o.put("Modified", now);
				}
			}
			for (Iterator<String> it = o.keys(); it.hasNext();)
			{
				max = Math.max(max, stamp(o.get(it.next()), now));
			}
		}
		else if (value instanceof JSONArray)
		{
			JSONArray a = (JSONArray) value;
			for (int i = 0; i < a.length(); i++)
			{
				max = Math.max(max, stamp(a.get(i), now));
			}
		}
		return max;
	}
}
