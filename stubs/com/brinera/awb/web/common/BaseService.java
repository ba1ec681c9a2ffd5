package com.brinera.awb.web.common;

import com.brinera.awb.webservice.datatypes.Application;
import com.brinera.awb.webservice.datatypes.Dimension;
import com.brinera.awb.webservice.datatypes.Library;
import com.brinera.awb.webservice.datatypes.SessionInfo;
import com.brinera.awb.webservice.util.ConnectionManager;
import com.brinera.awb.webservice.util.DimensionServer;
import com.brinera.bpm.webservice.util.Server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the base of the EPMA web-service clients, as provider/epma calls it: sessions opened with an SSO
 * token, the master library, the applications and dimensions of the library. It answers from the in-process
 * DimensionServer, for an endpoint registered with ConnectionManager.
 */
public class BaseService {
	protected Server server;
	/**
	 * Pool key of the stub in use (see ConnectionPoolFactory).
	 */
	protected String type;

	public BaseService() {
	}

	public BaseService(Server server) {
		this.server = server;
	}

	/**
	 * Gives a stub back to its pool; the stand-in uses none.
	 */
	public void returnService(Object service) {
	}

	public SessionInfo openSession(String ssoToken, Locale locale) throws DimensionServiceException {
		if (server == null || !ConnectionManager.getInstance().isInitialized(server)) {
			throw new DimensionServiceException("No dimension server at " + (server == null ? null : server.getUrl()));
		}
		return new SessionInfo(DimensionServer.getInstance().openSession(ssoToken));
	}

	public void closeSession(String sessionID) throws DimensionServiceException {
		DimensionServer.getInstance().closeSession(sessionID);
	}

	public Library getMasterLibrary(String sessionID) throws DimensionServiceException {
		DimensionServer data = DimensionServer.getInstance();
		data.checkSession(sessionID);
		return new Library(data.libraryID);
	}

	/**
	 * The applications of the library whose class is one of the given ones.
	 */
	public Application[] enumApplications(String sessionID, int libraryID, String[] applicationTypes) throws DimensionServiceException {
		DimensionServer data = DimensionServer.getInstance();
		data.checkSession(sessionID);
		List<Application> list = new ArrayList<Application>();
		if (libraryID == data.libraryID) {
			for (DimensionServer.App app : data.applications) {
				if (Arrays.asList(applicationTypes).contains(app.applicationClass)) {
					list.add(new Application(app.name, app.id, data.libraryID, app.master, app.applicationClass, app.lastDeployedTransactionID));
				}
			}
		}
		return list.toArray(new Application[list.size()]);
	}

	/**
	 * All dimensions of the application (this code passes no filter).
	 */
	public Dimension[] enumDimensions(String sessionID, int libraryID, int applicationID, Object filter) throws DimensionServiceException {
		DimensionServer.App app = DimensionServer.getInstance().getApplication(sessionID, applicationID);
		Dimension[] dimensions = new Dimension[app.dimensions.size()];
		for (int i = 0; i < dimensions.length; i++) {
			dimensions[i] = toDimension(app.dimensions.get(i), libraryID);
		}
		return dimensions;
	}

	protected static Dimension toDimension(DimensionServer.Dim dimension, int libraryID) {
		return new Dimension(dimension.top.name, dimension.top.id, libraryID, dimension.dimensionClass);
	}
}
