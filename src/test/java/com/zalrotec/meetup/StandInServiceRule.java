/*
 * JUnit rule for tests: runs the stand-in for the app's backend service (stubs/service,
 * StandInService) in-process for each test, on a free loopback port with a fresh copy of its data
 * (stubs/service/data.json), and points the JVM proxy setting at it so the app's RestClient and
 * the video look-ups reach it, with a new app database. After the test it stops the service,
 * clears the setting and closes the database.
 */
package com.zalrotec.meetup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zalrotec.meetup.common.Settings;
import com.zalrotec.meetup.dal.DataHelper;
import com.zalrotec.meetup.entity.ApplicationInstance;
import com.zalrotec.meetup.entity.AuthResult;
import com.zalrotec.meetup.gateway.ApplicationInstanceGateway;
import com.zalrotec.meetup.gateway.AuthGateway;
import com.zalrotec.meetup.standin.StandInService;

import java.net.InetAddress;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class StandInServiceRule extends ExternalResource
{
	private static final String DATA_FILE = "stubs/service/data.json";
	private StandInService _service;

	@Override
	protected void before() throws Throwable
	{
		// DataHelper is a process-wide singleton; each test starts with a new app and its own database.
		ReflectionHelpers.setStaticField(DataHelper.class, "_instance", null);
		_service = new StandInService(DATA_FILE);
		_service.start(0);
		System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
		System.setProperty("http.proxyPort", String.valueOf(_service.getPort()));
	}

	@Override
	protected void after()
	{
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		_service.stop();
		DataHelper helper = ReflectionHelpers.getStaticField(DataHelper.class, "_instance");
		if (helper != null)
		{
			ReflectionHelpers.<SQLiteDatabase>getField(helper, "db").close();
		}
	}

	/** The running service, to look at what it stored (getData, getUser, getLog). */
	public StandInService getService()
	{
		return _service;
	}

	/**
	 * Signs the user in and joins the event through the app's own gateways, as Login2Activity and
	 * SelectInstanceDetailsActivity do, giving the event's code from the service's data; afterwards
	 * the app holds the session and the active event, so a screen test can start behind the log-in.
	 */
	public void signIn(String user, String password, int instanceId) throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		AuthResult ar = new AuthGateway(context).AuthenticateUser(user, password);
		if (!ar.getIsValid())
		{
			throw new IllegalStateException("Sign-in of " + user + " refused: " + ar.getError());
		}
		Settings.setUsername(user, context);
		Settings.setPassword(password, context);
		Settings.setSessionIdentifier(ar.getSessionIdentifier(), context);
		Settings.setAllowLogout(true, context);

		ApplicationInstanceGateway aig = new ApplicationInstanceGateway(context);
		ApplicationInstance ai = aig.getApplicationInstanceDataFromInternet(instanceId);
		String code = _service.getInstance(instanceId).optString("Code");
		AuthResult joined = aig.ChangeActiveInstance(ai, code, true, null, null, true);
		if (joined == null || !joined.getIsValid())
		{
			throw new IllegalStateException("Joining event " + instanceId + " refused");
		}
		Settings.setSessionIdentifier(joined.getSessionIdentifier(), context);
		Settings.SetActiveInstanceId(context, instanceId);
	}
}
