package com.brinera.awb.webservice.util;

/**
 * Stand-in for the pool-key lookup of the EPMA web-service clients: the key of a service is the class name of its
 * stub.
 */
public class ConnectionPoolFactory {
	public static String getServiceTypeForWebService(String stubClassName) {
		return stubClassName;
	}
}
