package com.brinera.bpm.webservice.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a cluster of web-service endpoints of the EPMA/BPM client, registered with
 * awb.webservice.util.ConnectionManager.
 */
public class Cluster {
	private final List<Server> servers = new ArrayList<Server>();

	public void addServer(Server server) {
		servers.add(server);
	}

	public List<Server> getServers() {
		return servers;
	}
}
