package com.brinera.awb.web.common;

import com.brinera.bpm.web.common.BaseServiceException;

/**
 * Stand-in for the checked exception of the EPMA dimension-server client: an unknown session, application,
 * dimension, member or job.
 */
public class DimensionServiceException extends BaseServiceException {
	private static final long serialVersionUID = 1L;

	public DimensionServiceException(String message) {
		super(message);
	}
}
