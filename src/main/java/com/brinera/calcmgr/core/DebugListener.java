package com.brinera.calcmgr.core;

import com.brinera.calcmgr.interfaces.IShutdown;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The program's end of the debugger back-channel: an HTTP listener on loopback whose address is the return address
 * that the calc script gives common/cdf/DebugFunctions (RunJava ... DebugFunctions, @JDebug, @JSendDebug). It keeps
 * the XML documents they post and answers each with "ok", which lets them go on sending.
 */
public class DebugListener implements IShutdown {

	private final HttpServer server;
	private final List<String> received = new ArrayList<String>();

	public DebugListener() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/calcmgr/debug", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String xml = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				synchronized (received) {
					received.add(xml);
				}
				byte[] answer = "ok".getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, answer.length);
				OutputStream out = exchange.getResponseBody();
				out.write(answer);
				out.close();
			}
		});
		server.start();
		ShutdownManager.add(this);
	}

	public String getReturnAddress() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort()
				+ "/calcmgr/debug";
	}

	/**
	 * @return the documents posted since the last call
	 */
	public String[] takeReceived() {
		synchronized (received) {
			String[] documents = received.toArray(new String[received.size()]);
			received.clear();
			return documents;
		}
	}

	public void shutDown() {
		server.stop(0);
	}
}
