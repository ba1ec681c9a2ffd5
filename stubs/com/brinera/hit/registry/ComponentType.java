package com.brinera.hit.registry;

/**
 * Stand-in for the component types of the EPM registry that core/RegistryManager looks up: products, their logical
 * web apps and web apps, the Essbase clusters and servers, database connections. The names are the type attribute
 * of the registry data file.
 */
public enum ComponentType {
	SHARED_SERVICES_PRODUCT,
	WORKSPACE,
	WORKSPACE_WEBAPP,
	CALC_MANAGER_PRODUCT,
	CALC_WEBAPP,
	EPMA_PRODUCT,
	EPMA_WEB_APP,
	DIMENSION_SERVER_WEBSERVICE,
	PLANNING_PRODUCT,
	PLANNING_WEBAPP,
	FINANCIAL_MANAGEMENT_PRODUCT,
	FINANCIAL_MANAGEMENT_WEB_APP,
	ESSBASE_PRODUCT,
	PROVIDER_SERVICES_WEB_APP,
	CLUSTER,
	ESSBASE_SERVER,
	LOGICAL_WEB_APP,
	DATABASE_CONN,
	DB_TYPE
}
