package com.zalrotec.meetup.gateway;

import android.content.Context;
import android.util.Log;

import com.zalrotec.meetup.common.DateUtil;
import com.zalrotec.meetup.common.MeetupException;
import com.zalrotec.meetup.common.Settings;
import com.zalrotec.meetup.dal.DataHelper;
import com.zalrotec.meetup.entity.INotifiableActivity;
import com.zalrotec.meetup.entity.Program;
import com.zalrotec.meetup.entity.ProgramResult;
import com.zalrotec.meetup.entity.TrackInformation;
import com.zalrotec.meetup.entity.parser.ProgramParser;
import com.zalrotec.meetup.entity.parser.TrackInformationParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs program items and tracks from "Program/ListPrograms" into the local database and reads
 * them back. Shared by the program, program detail and information screens through getInstance.
 */
public class ProgramGateway
{
	private static ProgramGateway _instance;
	private DataHelper _dataHelper;
	private Context _appContext;
	private LogGateway _logGateway;
	private String _uriList = "Program/ListPrograms";
	/**
	 * Static, so at most one notifiedRefresh runs at a time. Later callers return at once and are
	 * reported as having no data.
	 */
	private static boolean _updateInProgress = false;

	private ProgramGateway(Context c)
	{
		_dataHelper = DataHelper.getInstance(c);
		_appContext = c;
		_logGateway = new LogGateway(c);
	}

	/**
	 * One instance per application context, which in the app means one for the process.
	 */
	public static ProgramGateway getInstance(Context c)
	{
		synchronized (ProgramGateway.class) {
			if (_instance == null || _instance._appContext != c.getApplicationContext()) {
				_instance = new ProgramGateway(c.getApplicationContext());
			}
			return _instance;
		}
	}

	/**
	 * The callback always fires, from the finally block, even when offline, when another update is
	 * already running, or on error. noUpdates is false only when program changes were stored and
	 * the timestamp advanced. Tracks come in full with every answer, so they alone are no change.
	 * Errors are printed, not thrown.
	 */
	public void notifiedRefresh(INotifiableActivity<Program> activity)
	{
		boolean returnedNoData = true;
		// only the call that started the update clears the in-progress flag
		boolean startedUpdate = false;
		try
		{
			boolean internetAccess = NetworkUtil.hasNetworkConnectivity(_appContext);

			if (!internetAccess)
				return;

			if (_updateInProgress) {
				return;
			}

			_updateInProgress = true;
			startedUpdate = true;
			Date d = Settings.getLastProgramUpdateTimeStamp(_appContext);
			RestClient rc = new RestClient();
			String url = Settings.getServiceBaseUrl() + _uriList;
			ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
			nvp.add(new BasicNameValuePair("modifiedSince", DateUtil.Date2UTC(d)));
			JSONObject obj = rc.GetJSonAuth(url, Settings.getSessionIdentifier(_appContext), nvp, null);
			ProgramResult programResult = ProgramParser.ParseResponse(obj);
			saveResult(programResult);
			// An empty delta leaves the timestamp unchanged, and is reported as no data.
			if (programResult.get_items().size() == 0 && programResult.getdeletedPrograms().size() == 0) {
				return;
			}
			Settings.setLastProgramUpdateTimeStamp(programResult.getRequestTime(), _appContext);
			returnedNoData = false;
		}
		catch (Exception e){
			e.printStackTrace();
		}
		finally {
			activity.NotifyCallback(null, returnedNoData);
			if (startedUpdate) {
				_updateInProgress = false;
			}
		}
	}

	/**
	 * Before the first sync this fetches the full list from the server; offline, or once synced,
	 * it reads the database. Never returns null.
	 */
	public ArrayList<Program> getProgramsFromDb() throws MeetupException
	{
		Date d = Settings.getLastProgramUpdateTimeStamp(_appContext);

		if (d.equals(new Date(0L))) {
			return getPrograms();
		}
		else {
			return getProgramsFromDbInner();
		}
	}

	/**
	 * Called only before the first sync, so the full list is requested without modifiedSince.
	 */
	private ArrayList<Program> getPrograms() throws MeetupException
	{
		boolean internetAccess = NetworkUtil.hasNetworkConnectivity(_appContext);
		ProgramResult programResult = null;

		if (internetAccess)
		{
			RestClient rc = new RestClient();
			String url = Settings.getServiceBaseUrl() + _uriList;
			JSONObject obj = rc.GetJSonAuth(url, Settings.getSessionIdentifier(_appContext), null, null);
			programResult = ProgramParser.ParseResponse(obj);
			saveResult(programResult);
		}

		ArrayList<Program> programs = getProgramsFromDbInner();
		// The timestamp moves only after the database re-read succeeded.
		if (programResult != null)
			Settings.setLastProgramUpdateTimeStamp(programResult.getRequestTime(), _appContext);
		return programs;
	}

	/**
	 * Upserts items and tracks, then applies deletions, so an id listed in both ends up removed.
	 * A response missing one of its lists fails as a whole before anything is stored.
	 */
	private void saveResult(ProgramResult programResult) throws MeetupException
	{
		if (programResult.get_items() == null || programResult.getdeletedPrograms() == null
				|| programResult.getAllCurrentTracks() == null || programResult.getDeletedTrackIds() == null) {
			throw new MeetupException("ProgramGateway: Unable to parse JSON from server");
		}
		try {
			int appInstanceId = Settings.GetActiveInstanceId(_appContext);
			for (JSONObject json : programResult.get_items()) {
				_dataHelper.saveOrUpdateProgram(json.getInt("Id"), json.toString(), appInstanceId);
			}
			for (int id : programResult.getdeletedPrograms()) {
				_dataHelper.deleteProgramById(id);
			}
			for (JSONObject json : programResult.getAllCurrentTracks()) {
				_dataHelper.saveOrUpdateTrackInformation(json.getInt("Id"), json.toString(), appInstanceId);
			}
			for (int id : programResult.getDeletedTrackIds()) {
				_dataHelper.deleteTrackInfoById(id);
			}
		}
		catch (JSONException ex) {
			Log.e("ProgramGateway", ex.getMessage());
			_logGateway.LogError(ex);
			throw new MeetupException("ProgramGateway: Unable to parse JSON from server");
		}
	}

	private ArrayList<Program> getProgramsFromDbInner() throws MeetupException
	{
		ArrayList<String> programsFromDb = _dataHelper.getPrograms();
		ArrayList<JSONObject> objectsFromDb = new ArrayList<JSONObject>();

		try
		{
			for (int i = 0; i < programsFromDb.size(); i++)
			{
				objectsFromDb.add(new JSONObject(programsFromDb.get(i)));
			}
		}
		catch (JSONException ex)
		{
			Log.e("ProgramGateway", ex.getMessage());
			_logGateway.LogError(ex);
			throw new MeetupException("ProgramGateway: Unable to parse JSON from DB");
		}

		ArrayList<Program> programList = ProgramParser.ParseList(objectsFromDb);
		// Ordered by the compareTo of Program.
		Collections.sort(programList);

		return programList;
	}

	/**
	 * The tracks of the active instance, in id order. Never returns null.
	 */
	public ArrayList<TrackInformation> getAllTrackInformations() throws MeetupException
	{
		ArrayList<TrackInformation> tracks = new ArrayList<TrackInformation>();
		try
		{
			for (String s : _dataHelper.getTrackInfo()) {
				tracks.add(TrackInformationParser.ParseSingle(new JSONObject(s)));
			}
		}
		catch (JSONException ex)
		{
			Log.e("ProgramGateway", ex.getMessage());
			_logGateway.LogError(ex);
			throw new MeetupException("ProgramGateway: Unable to parse JSON from DB");
		}
		return tracks;
	}

	public boolean programExistsInDb(int id)
	{
		// A null from the helper is the only signal that the program is absent.
		return _dataHelper.getProgramById(id) != null;
	}

	/**
	 * Reads the database only. A missing program is a MeetupException, as is bad JSON.
	 */
	public Program getProgramById(int id) throws MeetupException
	{
		String json = _dataHelper.getProgramById(id);
		if (json == null) {
			throw new MeetupException("ProgramGateway: Program not found");
		}
		try
		{
			return ProgramParser.ParseSingle(new JSONObject(json));
		}
		catch (JSONException ex)
		{
			Log.e("ProgramGateway", ex.getMessage());
			_logGateway.LogError(ex);
			throw new MeetupException("ProgramGateway: Unable to parse single JSON from DB");
		}
	}
}
