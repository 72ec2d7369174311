/*
 * Stand-in for the app's backend service (Settings.getServiceBaseUrl(), http://api-service.example/),
 * not part of the app: a small HTTP server on the JDK's com.sun.net.httpserver, bound to the
 * loopback address, with its state in memory, loaded from its data file (stubs/service/data.json).
 * The app reaches it through the JVM proxy setting (http.proxyHost=127.0.0.1, http.proxyPort=<port>),
 * so request lines hold absolute URIs and calls are routed by host and path: the service's calls,
 * the YouTube and Vimeo video look-ups of ExternalVideoDataHelper, and the placeholder images and
 * uploaded photos at its own address. Calls does the work.
 *
 * Started by
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test
 *       -Dexec.mainClass=com.zalrotec.meetup.standin.StandInService -Dexec.args="8080 stubs/service/data.json"
 * and by the tests' StandInServiceRule, in-process on a free port.
 */
package com.zalrotec.meetup.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInService
{
	private final Calls _calls;
	private HttpServer _server;
	private ExecutorService _executor;
	private boolean _verbose;

	/** Loads the data file; from then on the service keeps its state in memory. */
	public StandInService(String dataFile) throws IOException, JSONException
	{
		_calls = new Calls(new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)));
	}

	/** Starts on the port at the loopback address; port 0 takes a free one. */
	public void start(int port) throws IOException
	{
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		_executor = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r)
			{
				Thread t = new Thread(r, "stand-in service");
				t.setDaemon(true);
				return t;
			}
		});
		_server.setExecutor(_executor);
		_server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException
			{
				answer(exchange);
			}
		});
		_server.start();
		_calls.setBaseUrl(getBaseUrl());
	}

	public void stop()
	{
		_server.stop(0);
		_executor.shutdownNow();
	}

	public int getPort()
	{
		return _server.getAddress().getPort();
	}

	/** The loopback address and port, which the URLs of images and photos use. */
	public String getBaseUrl()
	{
		InetAddress address = _server.getAddress().getAddress();
		String host = address instanceof Inet6Address ? "[" + address.getHostAddress() + "]" : address.getHostAddress();
		return "http://" + host + ":" + getPort() + "/";
	}

	/** The live data: what was loaded plus what calls stored (users, answers, profiles, push settings). */
	public JSONObject getData()
	{
		return _calls.data();
	}

	/** The lines recorded for logged errors, ad clicks, accounts, push settings and profile updates. */
	public List<String> getLog()
	{
		return _calls.log();
	}

	public JSONObject getUser(String username) throws JSONException
	{
		synchronized (_calls)
		{
			return _calls.user(username);
		}
	}

	public JSONObject getInstance(int instanceId) throws JSONException
	{
		synchronized (_calls)
		{
			return _calls.instance(instanceId);
		}
	}

	private void answer(HttpExchange exchange) throws IOException
	{
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
		String path = uri.getPath() == null ? "" : uri.getPath().replaceFirst("^/+", "");
		int status = 200;
		Calls.Reply reply;
		try
		{
			Request request = new Request(exchange);
			synchronized (_calls)
			{
				reply = _calls.answer(host == null ? "" : host.toLowerCase(), path, request);
			}
		}
		catch (Calls.Refusal r)
		{
			status = r.status;
			reply = error(r.getMessage());
		}
		catch (Exception e)
		{
			status = 500;
			reply = error(String.valueOf(e));
			e.printStackTrace();
		}
		if (_verbose || status >= 400)
		{
			System.out.println("stand-in service: " + exchange.getRequestMethod() + " " + host + "/" + path + " -> " + status
					+ (status >= 400 ? " " + new String(reply.body, StandardCharsets.UTF_8) : ""));
		}
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		exchange.sendResponseHeaders(status, reply.body.length == 0 ? -1 : reply.body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply.body);
		out.close();
		exchange.close();
	}

	private static Calls.Reply error(String message)
	{
		String body;
		try
		{
			body = new JSONObject().put("Message", message).toString();
		}
		catch (JSONException e)
		{
			body = "{}";
		}
		return new Calls.Reply("application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	/** Arguments: port (default 8080) and data file (default stubs/service/data.json). */
	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		String dataFile = args.length > 1 ? args[1] : "stubs/service/data.json";
		StandInService service = new StandInService(dataFile);
		service._verbose = true;
		service.start(port);
		System.out.println("stand-in service: answering at " + service.getBaseUrl() + " with " + dataFile
				+ "; point a JVM at it with -Dhttp.proxyHost=" + InetAddress.getLoopbackAddress().getHostAddress()
				+ " -Dhttp.proxyPort=" + service.getPort());
		Thread.currentThread().join();
	}
}
