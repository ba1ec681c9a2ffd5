package com.brinera.awb.web.repository;

import com.brinera.awb.web.common.DimensionServiceException;
import com.brinera.awb.webservice.util.DimensionServer;
import com.brinera.bpm.webservice.util.Server;
import com.brinera.hit.registry.Component;

/**
 * Stand-in for the EPMA repository client, as provider/epma/DimensionServerService calls it: the URL an application
 * was deployed to (the url attribute of the application in the EPMA data file).
 */
public class FileRepository {
	private String sessionId;

	/**
	 * A client of the repository of that endpoint (the in-process DimensionServer).
	 */
	public FileRepository(Server server) {
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getProductUrl(String applicationName, String ssoToken) throws DimensionServiceException {
		return Component.resolve(DimensionServer.getInstance().getApplication(sessionId, applicationName).url);
	}
}
