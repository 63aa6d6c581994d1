/*
 * Tests GetRequest against a real HTTP server that is started before each test and stopped after
 * it. Its /race handler echoes the raw query string back as the body, so each assertion compares
 * the exact query that GetRequest built and sent.
 */
package com.ibm.coderally.autonomous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class GetRequestTest {

	private HttpServer server;

	/** The race server here answers /race with the query it was sent, and 404 elsewhere. */
	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and url() reads the chosen port back from the
		// bound address.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/race", exchange -> {
			// String.valueOf turns a request with no query into the text "null" instead of
			// throwing.
			byte[] body = String.valueOf(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		// A delay of 0 closes the server at once, so the next test does not wait on it.
		server.stop(0);
	}

	private URL url(String path) throws Exception {
		return new URL("http://localhost:" + server.getAddress().getPort() + path);
	}

	@Test
	public void sendsEncodedArgumentsAndReturnsTheBody() throws Exception {
		GetRequest request = new GetRequest(url("/race"));
		request.addArgument("track", "Dusty Hills & Co");
		request.addArgument(new Util.KeyValuePair("lap", "1"));
		// The expected text has spaces as plus signs and the ampersand as %26, so a value cannot
		// break into two arguments.
		assertEquals("track=Dusty+Hills+%26+Co&lap=1", request.sendRequest());
		// sent again, the same request carries the same query
		assertEquals("track=Dusty+Hills+%26+Co&lap=1", request.sendRequest());
	}

	@Test
	public void sendsOneArgumentObjectAddedTwiceTwice() throws Exception {
		GetRequest request = new GetRequest(url("/race"));
		Util.KeyValuePair lap = new Util.KeyValuePair("lap", "1");
		request.addArgument(lap);
		request.addArgument(lap);
		// Adding the same pair object twice must send it twice, so arguments are kept per call and
		// not de-duplicated.
		assertEquals("lap=1&lap=1", request.sendRequest());
	}

	@Test
	public void returnsNullWhenTheServerAnswers404() throws Exception {
		// No context matches /missing, so the server answers 404, and the request must give null.
		assertNull(new GetRequest(url("/missing")).sendRequest());
	}
}
