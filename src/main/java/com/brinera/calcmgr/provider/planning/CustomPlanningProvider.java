/*
 * A PlanningProvider that replaces the given token with one from WSLogon.getToken(url) and cuts
 * the URL to end at "HspAppManagerServlet". Any failure is logged, and the passed token and URL
 * remain.
 */
package com.brinera.calcmgr.provider.planning;

import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.provider.WSLogon;

public class CustomPlanningProvider extends PlanningProvider
{
	public CustomPlanningProvider(String token, String user, String url)
	{
		super(token, user, url);
		try
		{
			String userToken = WSLogon.getToken(url);
			if (userToken != null)
			{
				super.setToken(userToken);
				int i = url.indexOf("HspAppManagerServlet");
				super.setUrl(url.substring(0, i + "HspAppManagerServlet".length()));
			}
			else
			{
				GenericLogger.println("Could not get CSS token from: " + url);
			}
		}
		catch (Throwable t)
		{
			GenericLogger.logStackTrace(t);
		}
	}
}
