package com.zalrotec.meetup.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.rules.ExternalResource;

/**
 * Test-only: a one-answer HTTP server that the app's RestClient reaches through the proxy
 * setting, as it reaches the stand-in service. It answers every request with the status and body
 * last set, and keeps what the last request carried.
 */
public class TinyService extends ExternalResource {
	private HttpServer _server;
	private String _oldHost, _oldPort;
	public volatile int status = 200;
	public volatile String body = "{}";
	public volatile String method, path, query, requestBody;
	/** When set, the answer announces more bytes than it sends, as a download broken midway. */
	public volatile boolean cutShort;

	@Override
	protected void before() throws Exception {
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		_server.createContext("/", (HttpExchange ex) -> {
			method = ex.getRequestMethod();
			path = ex.getRequestURI().getPath();
			query = ex.getRequestURI().getRawQuery();
			requestBody = read(ex.getRequestBody());
			byte[] out = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(status, out.length + (cutShort ? 100 : 0));
			try (OutputStream os = ex.getResponseBody()) { os.write(out); }
		});
		_server.start();
		_oldHost = System.getProperty("http.proxyHost");
		_oldPort = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(_server.getAddress().getPort()));
	}

	@Override
	protected void after() {
		_server.stop(0);
		restore("http.proxyHost", _oldHost);
		restore("http.proxyPort", _oldPort);
	}

	/** Stops answering: the proxy port then refuses connections. */
	public void stop() {
		_server.stop(0);
	}

	private static void restore(String key, String value) {
		if (value == null) System.clearProperty(key); else System.setProperty(key, value);
	}

	private static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		in.transferTo(b);
		return b.toString(StandardCharsets.UTF_8);
	}
}
