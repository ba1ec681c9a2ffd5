/*
 * Reads and writes per-user settings addressed by category and key, either as a Properties set or
 * as a single string value.
 */
package com.brinera.calcmgr.interfaces;

import java.util.Properties;

public abstract interface IPropertySettings
{
  public abstract Properties getUserSettings(IUserContext userContext, String category, String key)
    throws Exception;
  
  public abstract String getUserSettingsValue(IUserContext userContext, String category, String key)
    throws Exception;
  
  /**
   * The boolean read takes a default value, and every method here declares Exception.
   */
  public abstract boolean getBooleanUserSettingsValue(IUserContext userContext, String category, String key, boolean defaultValue)
    throws Exception;
  
  public abstract void setUserSettings(IUserContext userContext, String category, String key, Properties settings)
    throws Exception;
  
  public abstract void setUserSettings(IUserContext userContext, String category, String key, String value)
    throws Exception;
}
