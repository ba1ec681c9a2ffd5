package com.brinera.hit.registry;

/**
 * Stand-in for an Essbase cluster of the EPM registry: named, with the clusterType property and Essbase servers as
 * children.
 */
public class Cluster extends Component {
	Cluster(ComponentType type, String name) {
		super(type, name);
	}

	public String getName() {
		return name;
	}
}
