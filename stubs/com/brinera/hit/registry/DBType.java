package com.brinera.hit.registry;

/**
 * Stand-in for the database vendors of the EPM registry, as core/RegistryManager.getDBConfig compares them; the
 * dbType property of a database connection in the registry data file names one.
 */
public enum DBType {
	MS_SQL_SERVER,
	ORACLE,
	IBM_DB2,
	MYSQL
}
