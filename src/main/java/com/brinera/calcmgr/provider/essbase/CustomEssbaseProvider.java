package com.brinera.calcmgr.provider.essbase;

import com.brinera.calcmgr.common.ConfigurationManager;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.provider.WSLogon;

/**
 * Essbase provider that replaces its token with one obtained from the workspace.
 */
public class CustomEssbaseProvider extends EssbaseProvider {

  /**
   * Create a new instance of the provider with the given token
   * 
   * @param token An OLAP token
   * @param user A user id
   * @param url The URL defining the source instance
   */
  public CustomEssbaseProvider(String token, String user, String url) {
    super(token, user, url);

    // The superclass already received the caller's url. Only the workspace lookup uses
    // WORKSPACE_URL.
    url = ConfigurationManager.getProperty("WORKSPACE_URL");

    try {
      String userToken = WSLogon.getToken(url);

      // The original token stays when the workspace returns none or the lookup throws.
      if (userToken != null) {
        super.setToken(userToken);
      }

    } catch (Throwable e) {
      GenericLogger.logStackTrace(e);
    }
  }
  
}
