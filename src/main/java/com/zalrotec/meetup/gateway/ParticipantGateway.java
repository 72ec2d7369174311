/*
 * Keeps a local database copy of participants in step with a REST service. Each pull asks for
 * participants modified since a stored timestamp, upserts returned records by their Id and deletes
 * those listed as removed. It then advances the timestamp to the server's request time and rereads
 * the list from the database. Reads by id and cached listings come from the database alone, and a
 * static flag shared by every instance keeps two background refreshes from overlapping.
 */
package com.zalrotec.meetup.gateway;

import android.content.Context;
import android.util.Log;

import com.zalrotec.meetup.common.DateUtil;
import com.zalrotec.meetup.common.MeetupException;
import com.zalrotec.meetup.common.Settings;
import com.zalrotec.meetup.dal.DataHelper;
import com.zalrotec.meetup.entity.INotifiableActivity;
import com.zalrotec.meetup.entity.Participant;
import com.zalrotec.meetup.entity.ParticipantResult;
import com.zalrotec.meetup.entity.parser.ParticipantParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ParticipantGateway {
	private DataHelper _dataHelper;
	private Context _appContext;
	private LogGateway _logGateway;

	public ParticipantGateway(Context context) {
		_dataHelper = DataHelper.getInstance(context);
		_appContext = context;
		_logGateway = new LogGateway(context);
	}

	/**
	 * When online, syncs changes into the database first; the returned list is always read back
	 * from the database, so offline calls return stored rows. A JSONException in the upsert loop
	 * leaves earlier rows saved and the timestamp unchanged.
	 */
	public ArrayList<Participant> getParticipants() throws MeetupException {
		boolean internetAccess = NetworkUtil.hasNetworkConnectivity(_appContext);
		Date d = Settings.getLastParticipantsUpdateTimeStamp(_appContext);
		
		RestClient rc = new RestClient();
		String url = Settings.getServiceBaseUrl() + "Participant/Index";
		ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
		String ds = DateUtil.Date2UTC(d);
		nvp.add(new BasicNameValuePair("modifiedSince", ds));

		ParticipantResult result = null;

		if (internetAccess) {
			JSONObject obj;
			// A timestamp equal to new Date(0) sends no modifiedSince parameter at all.
			if (d.equals(new Date(0)))
				obj = rc.GetJSonAuth(url, Settings.getSessionIdentifier(_appContext), null, null);
			else
				obj = rc.GetJSonAuth(url, Settings.getSessionIdentifier(_appContext), nvp, null);
			//TODO: if obj is null returned throw error
			result = ParticipantParser.ParseResponse(obj);

			try {
				int appInstanceId = Settings.GetActiveInstanceId(_appContext);
				for (int i = 0; i < result.getParticipants().size(); i++) {
					JSONObject json = result.getParticipants().get(i);
					int id = json.getInt("Id");

					_dataHelper.saveOrUpdateParticipant(id, json.toString(), appInstanceId);
				}

				for (int id : result.getDeletedParticipants()) {
					_dataHelper.deleteParticipantById(id);
				}
			} catch (JSONException e) {
				Log.e("ParticipantGateway", e.getMessage());
				_logGateway.LogError(e);
				throw new MeetupException("ParticipantGateway: Unable to parse JSON from server");
			}
		}

		ArrayList<Participant> participants = getParticipantsFromDbInner();

		// Advanced only after the database read succeeded, so a failure above makes the next pull
		// repeat the same range.
		if (internetAccess && result != null) {
			Settings.setLastParticipantsUpdateTimeStamp(result.getRequestTime(), _appContext);
		}

		return participants;
	}

	/**
	 * Goes to the server only while the stored timestamp still equals new Date(0); after a
	 * successful pull it reads the database alone.
	 */
	public ArrayList<Participant> getParticipantsFromDb() throws MeetupException {
		if (Settings.getLastParticipantsUpdateTimeStamp(_appContext).equals(new Date(0)))
			return getParticipants();

		return getParticipantsFromDbInner();
	}

	private ArrayList<Participant> getParticipantsFromDbInner() throws MeetupException {
		// TODO: Use cache if there is a good one.
		ArrayList<String> participantsFromDb = _dataHelper.getParticipants();
		ArrayList<JSONObject> objectsFromDb = new ArrayList<JSONObject>();
		ArrayList<Participant> participants = null;

		try {
			for (int i = 0; i < participantsFromDb.size(); i++) {
				objectsFromDb.add(new JSONObject(participantsFromDb.get(i)));
			}

			participants = ParticipantParser.ParseList(objectsFromDb);
		} catch (JSONException e) {
			Log.e("ParticipantGateway", e.getMessage());
			_logGateway.LogError(e);
			throw new MeetupException("ParticipantGateway - Feeds: Unable to parse JSON from DB");
		}

		// Sorted by Participant's own ordering; one unparsable stored row has already failed the
		// whole call above.
		Collections.sort(participants);
		return participants;
	}

	/**
	 * Reads from the database only, never the server.
	 */
	public Participant getParticipantById(int id) throws MeetupException {
		String jsonNot = _dataHelper.getParticipantById(id);
		JSONObject obj;
		try {
			obj = new JSONObject(jsonNot);
			return ParticipantParser.ParseSingle(obj);

		} catch (JSONException e) {
			Log.e("ParticipantGateway", e.getMessage());
			_logGateway.LogError(e);
			throw new MeetupException("ParticipantGateway: Unable to parse single JSON from DB");
		}
	}

	/**
	 * Static and separate from NotificationGateway's flag, so a participant refresh and a
	 * notification refresh can run together, but two participant refreshes cannot.
	 */
	private static boolean _updateInProgress = false;

	/**
	 * Exceptions here, including the MeetupException thrown for bad JSON, are printed and
	 * swallowed. The finally block always calls NotifyCallback with "getParticipants" and
	 * noUpdates, which stays true on no network, a refresh already running, an empty response or
	 * any failure.
	 */
	public void notifiedRefresh(INotifiableActivity<Participant> activity) {
		boolean noUpdates = true;
		// only the call that started the update clears the in-progress flag
		boolean startedUpdate = false;

		try {
			boolean internetAccess = NetworkUtil.hasNetworkConnectivity(_appContext);

			if (!internetAccess) {
				// TODO: Notify UI that there was no Internet access.
				return;
			}

			if (_updateInProgress) {
				return;
			}

			_updateInProgress = true;
			startedUpdate = true;
			Date d = Settings.getLastParticipantsUpdateTimeStamp(_appContext);

			RestClient rc = new RestClient();
			String url = Settings.getServiceBaseUrl() + "Participant/Index";
			ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
			String ds = DateUtil.Date2UTC(d);
			nvp.add(new BasicNameValuePair("modifiedSince", ds));

			ParticipantResult participantResult = ParticipantParser.ParseResponse(rc.GetJSonAuth(url, Settings.getSessionIdentifier(_appContext), nvp, null));

			if (participantResult.getParticipants().size() > 0 || participantResult.getDeletedParticipants().size() > 0) {
				try {
					int appInstanceId = Settings.GetActiveInstanceId(_appContext);
					for (int i = 0; i < participantResult.getParticipants().size(); i++) {
						JSONObject json = participantResult.getParticipants().get(i);
						int id = json.getInt("Id");
						_dataHelper.saveOrUpdateParticipant(id, json.toString(), appInstanceId);
					}

					for (int id : participantResult.getDeletedParticipants()) {
						_dataHelper.deleteParticipantById(id);
					}
				} catch (JSONException e) {
					Log.e("ParticipantGateway", e.getMessage());
					_logGateway.LogError(e);
					throw new MeetupException("ParticipantGateway: Unable to parse JSON from server");
				}

			} else {
				return;
			}

			// Reached only when the response had changes and all database writes succeeded.
			Settings.setLastParticipantsUpdateTimeStamp(participantResult.getRequestTime(), _appContext);
			noUpdates = false;
		} catch (Exception e) {
			// TODO: Properly handle error.
			e.printStackTrace();
		} finally {
			activity.NotifyCallback("getParticipants", noUpdates);
			if (startedUpdate) {
				_updateInProgress = false;
			}
		}
	}
}
