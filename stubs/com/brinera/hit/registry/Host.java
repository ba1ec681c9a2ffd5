package com.brinera.hit.registry;

/**
 * Stand-in for the host of an Essbase server in the EPM registry: core/RegistryManager only asks its name.
 */
public class Host {
	private final String hostName;

	Host(String hostName) {
		this.hostName = hostName;
	}

	public String getHostName() {
		return Component.resolve(hostName);
	}
}
