package com.brinera.css.registry;

import com.brinera.css.CSSAPI;
import com.brinera.css.CSSException;
import com.brinera.css.common.configuration.CSSConfigurationException;

import java.util.Map;

/**
 * Stand-in for the CSS registry access that core/RegistryManager.getTrustedServiceKey uses: the trusted-service key,
 * from the CSS data file (see CSSAPI).
 */
public class RegistryManager {
	private final String trustedKey;

	private RegistryManager(String trustedKey) {
		this.trustedKey = trustedKey;
	}

	public static RegistryManager getInstance(Map<String, String> context) throws CSSConfigurationException {
		try {
			return new RegistryManager(CSSAPI.getInstance().getTrustedKey());
		}
		catch (CSSException e) {
			throw new CSSConfigurationException(e.getMessage(), e);
		}
	}

	public String getTrustedKey1() {
		return trustedKey;
	}
}
