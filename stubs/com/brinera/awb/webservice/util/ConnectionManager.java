package com.brinera.awb.webservice.util;

import com.brinera.bpm.webservice.util.Cluster;
import com.brinera.bpm.webservice.util.Server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the connection manager of the EPMA web-service clients: the endpoints registered with initialize are
 * the ones the clients reach (see DimensionServer). The stand-in answers in process, so there are no SOAP stubs to
 * pool and returnService keeps nothing.
 */
public class ConnectionManager {
	private static final ConnectionManager instance = new ConnectionManager();

	private final List<Server> servers = new CopyOnWriteArrayList<Server>();

	public static ConnectionManager getInstance() {
		return instance;
	}

	public void initialize(Cluster cluster) {
		servers.addAll(cluster.getServers());
	}

	public boolean isInitialized(Server server) {
		return servers.contains(server);
	}

	public void returnService(Server server, String type, Object service) {
		// no pool in process
	}
}
