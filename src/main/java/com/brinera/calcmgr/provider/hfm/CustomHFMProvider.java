package com.brinera.calcmgr.provider.hfm;

import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.provider.WSLogon;

import java.net.URL;
import java.util.Properties;

public class CustomHFMProvider extends HFMProvider {

	/**
	 * Creates an instance of HFMProvider and replaces its token and URL with
	 * the ones obtained by logging on through the given URL.
	 * 
	 * @param ticket
	 * @param ssoToken
	 * @param url
	 */
	public CustomHFMProvider(String ticket, String ssoToken, String url) {
		super(ticket, ssoToken, url);
		try {
			String token = WSLogon.getToken(url);
			if (token != null) {
				super.setToken(token);

				Properties prop = WSLogon.getParams(url);
				URL netUrl = new URL(url);
				String host = netUrl.getHost();
				String path = netUrl.getPath();
				int port = netUrl.getPort() != -1 ? netUrl.getPort() : netUrl.getDefaultPort();
				url = netUrl.getProtocol() + "://" + host + ":" + port + path;
				// user and pwd are removed before the query string is rebuilt, so they do not
				// appear in the URL the provider keeps.
				prop.remove("user");
				prop.remove("pwd");
				String params = WSLogon.toURLString(prop);
				if (!Util.isEmpty(params)) {
					url = url + "?" + params;
				}
				super.setUrl(url);

			} else {
				GenericLogger.println("Could not get CSS token from: " + url);
			}
		} catch (Throwable t) {
			GenericLogger.logStackTrace(t);

		}

	}
}
