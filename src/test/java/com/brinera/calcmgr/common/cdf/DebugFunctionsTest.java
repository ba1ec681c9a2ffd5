/*
 * Starts a local HTTP server to act as the return address, records each request body and answers
 * with a text the test can set, then calls DebugFunctions.sendDebug and counts the posts. One test
 * shows that a value sent before a line is held until the call after that line, and then both go
 * in a single post. The other shows that an answer of STOP_DEBUG stops further posts until a reset
 * call.
 */
package com.brinera.calcmgr.common.cdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** What the debugger back-channel sends to a return address, and when it stops sending. */
public class DebugFunctionsTest {

	private HttpServer server;
	private String address;
	private final List<String> posted = new ArrayList<String>();
	private String answer = "ok";

	@Before
	public void listen() throws IOException {
		// Port 0 lets the system choose a free loopback port; the address below reads back the
		// port it chose.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				// The answer is read on each request, so a test that sets it before its calls
				// controls what every sendDebug call gets back.
				byte[] body = answer.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		address = "http://127.0.0.1:" + server.getAddress().getPort() + "/debug";
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void sendsTheValuesBeforeAndAfterALineTogether() {
		String[] cell = { "Sales", "Jan" };
		// Without the after flag nothing is posted yet; the value comes back in the next post for
		// the same line.
		DebugFunctions.sendDebug(DebugFunctions.value, address, cell, new double[] { 100 }, "line1");
		assertEquals(0, posted.size());

		DebugFunctions.sendDebug(DebugFunctions.value | DebugFunctions.after, address, cell, new double[] { 150 }, "line1");
		assertEquals(1, posted.size());
		// The after values come first in the body, and the cell's member names are joined with ->
		// and escaped as &gt; in the XML.
		assertTrue(posted.get(0), posted.get(0).contains("<LineData name=\"line1\" after=\"true\"><value name=\"Sales-&gt;Jan\" value=\"150\" /></LineData>"
				+ "<LineData name=\"line1\" after=\"false\"><value name=\"Sales-&gt;Jan\" value=\"100\" /></LineData>"));

		DebugFunctions.sendDebug(DebugFunctions.value, address, cell, new double[] { -50 }, "line2");
		DebugFunctions.sendDebug(DebugFunctions.value | DebugFunctions.after, address, cell, new double[] { -75 }, "line2");
		// A second line is posted on its own, with both its negative values.
		assertTrue(posted.get(1), posted.get(1).contains("value=\"-75\"") && posted.get(1).contains("value=\"-50\""));
	}

	@Test
	public void stopsSendingWhenTheReturnAddressSaysSoUntilItIsReset() {
		String[] cell = { "Sales", "Jan" };
		answer = DebugFunctions.STOP_DEBUG;
		// The first call posts and receives STOP_DEBUG, so the second call posts nothing.
		DebugFunctions.sendDebug(DebugFunctions.cond, address, cell, new double[] { 1 }, "line1");
		DebugFunctions.sendDebug(DebugFunctions.cond, address, cell, new double[] { 2 }, "line1");
		assertEquals(1, posted.size());

		// Reset combined with breakPoint clears the stop, so the next cond call posts again.
		DebugFunctions.sendDebug(DebugFunctions.reset | DebugFunctions.breakPoint, address, null, null, "");
		DebugFunctions.sendDebug(DebugFunctions.cond, address, cell, new double[] { 3 }, "line1");
		assertEquals(2, posted.size());
	}
}
