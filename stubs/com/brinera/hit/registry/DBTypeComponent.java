package com.brinera.hit.registry;

/**
 * Stand-in for the database type under a database connection of the EPM registry: its jdbcDriver property.
 */
public class DBTypeComponent extends Component {
	DBTypeComponent(ComponentType type, String name) {
		super(type, name);
	}

	public String getJDBCDriver() {
		return getPropertyValue("jdbcDriver");
	}
}
