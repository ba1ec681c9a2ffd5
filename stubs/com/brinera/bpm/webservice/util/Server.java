package com.brinera.bpm.webservice.util;

/**
 * Stand-in for a web-service endpoint of the EPMA/BPM client: a named URL (provider/epma uses one, the dimension
 * server). The EPMA stand-in answers in process, so the URL only names the endpoint.
 */
public class Server {
	private final String url;

	public Server(String name, String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
