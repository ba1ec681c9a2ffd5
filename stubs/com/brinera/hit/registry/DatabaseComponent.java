package com.brinera.hit.registry;

/**
 * Stand-in for a database connection of the EPM registry, read by core/RegistryManager.getDBConfig: vendor, user,
 * password and JDBC URL are the properties dbType, userName, password and jdbcUrl.
 */
public class DatabaseComponent extends Component {
	DatabaseComponent(ComponentType type, String name) {
		super(type, name);
	}

	public DBType getDbType() {
		String dbType = getPropertyValue("dbType");
		return dbType == null ? null : DBType.valueOf(dbType);
	}

	public String getUserName() {
		return getPropertyValue("userName");
	}

	public String getPassword() {
		return getPropertyValue("password");
	}

	public String getJdbcUrl() {
		return getPropertyValue("jdbcUrl");
	}
}
