package com.brinera.hit.registry;

/**
 * Stand-in for an Essbase server of the EPM registry: its host, and the agent port and secure-mode properties that
 * core/RegistryManager builds the server URL from.
 */
public class ESSBaseServerComponent extends Component {
	private final Host host;

	ESSBaseServerComponent(ComponentType type, String name, String hostName) {
		super(type, name);
		this.host = new Host(hostName);
	}

	public Host getHost() {
		return host;
	}
}
