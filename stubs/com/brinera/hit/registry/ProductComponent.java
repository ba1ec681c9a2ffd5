package com.brinera.hit.registry;

/**
 * Stand-in for a product of the EPM registry (Calculation Manager, Workspace, Shared Services, EPMA, Planning, HFM,
 * Essbase): its children are logical web apps, clusters and database connections.
 */
public class ProductComponent extends Component {
	ProductComponent(ComponentType type, String name) {
		super(type, name);
	}
}
