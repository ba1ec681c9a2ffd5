/*
 * Serves application, database, dimension and member metadata, mostly by delegating to the
 * inherited DimensionServerService. Each delegated call is wrapped so that any Throwable is logged
 * and replaced by an empty or neutral result. Two lookups of its own, findMembers and
 * enumProperties, post a form request to an action path built from the configured URL. They check
 * the HTTP status, can dump the response to a debug directory, and convert the returned text with
 * a JSON converter. The user and URL given at construction form the provider's key and its
 * registration with ProviderFactory.
 */
package com.brinera.calcmgr.provider.epma;

import com.brinera.calcmgr.common.CalcMgrLogger;
import com.brinera.calcmgr.common.ConfigurationManager;
import com.brinera.calcmgr.common.EnumPropJSONConverter;
import com.brinera.calcmgr.common.FileUtils;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.MemberJSONConverter;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.MessageManager;
import com.brinera.calcmgr.deploy.JobService;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.metadata.IMember;
import com.brinera.calcmgr.metadata.IProvider;
import com.brinera.calcmgr.metadata.Product;
import com.brinera.calcmgr.net.HttpClientMessage;
import com.brinera.calcmgr.provider.ProviderFactory;
import com.brinera.calcmgr.provider.ProviderKey;

import java.util.Map;

public class EPMAProvider
  extends DimensionServerService
  implements IProvider
{
  static final long serialVersionUID = -9143544614733725782L;
  private String user = null;
  /**
   * Base address for the two direct requests; the action name is appended to it directly, so any
   * trailing separator must already be part of it.
   */
  private String url = null;
  
  private static final String DIMENSION_ID = "dimensionID";
  	private static final String SEARCH_PROP = "searchProperty";
  	private static final String SEARCH_VALUE = "propertyValue";
  	private static final String APPLICATION = "application";
  	private static final String PRODUCT_NAME = "productName";
  	private static final String PRODUCT_TYPE = "productType";
  	private static final String APPLICATION_ID = "applicationID";
  	private static final String APPLICATION_NAME = "applicationName";
  	private static final String SSO_TOKEN = "sso_token";
  	private static final String LIBRARY_ID = "libraryID";

  	private static final String FIND_MEMBERS_ACTION = "dimeditor.findMembers.do";
  	private static final String ENUM_PROPS_ACTION = "dimeditor.enumPropertyDefinitions.do";

  /**
   * The URL goes both to the superclass and to this class's own field; getURL, getKey and the two
   * direct requests read the local copy.
   */
  public EPMAProvider(String token, String user, String url)
  {
    super(token, url);
    this.user = user;
    this.url = url;
  }
  
  public boolean isType(int type)
  {
    // Only type code 4 identifies this provider.
    return type == 4;
  }
  
  public String getURL()
  {
    return this.url;
  }
  
  public Object deploy(Map<Object, Object> parameters)
    throws Exception
  {
    // Deployment does nothing here and always returns an empty string.
    return "";
  }
  
  public int hashCode()
  {
    // Every instance hashes to 4 and equals any other EPMAProvider, so a hash set or map of
    // providers holds at most one of them whatever the user or URL; getKey carries those instead.
    return 4;
  }
  
  public boolean equals(Object obj)
  {
    return obj instanceof EPMAProvider;
  }
  
  public JobService createJob(String token)
    throws Exception
  {
    return new EPMAJobService(token);
  }
  
  public boolean isApplicationSource(int applicationSourceType)
  {
    // Tests bit 0x10 only: 0x11 (17) gives true, 0x01 gives false, and other bits are ignored.
    if ((applicationSourceType & 0x10) != 0) {
      return true;
    }
    return false;
  }
  
  public IApplication[] getApplications(Product product)
    throws Exception
  {
    // Unlike the lookups below, this one delegates even when the dimension-server URL is empty;
    // failures still give the empty array.
    try {
      return super.getApplications(product);
    } catch (Throwable t) {
      GenericLogger.logStackTrace(t);
    }
    return IApplication.EMPTY_ARRAY;
  }
  
  public IDatabase[] getDatabases(IApplication application)
    throws Exception
  {
    // The delegating lookups skip the remote call when the inherited dimension-server URL is
    // empty, and turn any Throwable from the superclass into a log entry plus an empty result, so
    // callers never see those errors despite the throws clause.
    if (!Util.isEmpty(dimServerURL)) {
      try {
        return super.getDatabases(application);
      } catch (Throwable t) {
        GenericLogger.logStackTrace(t);
      }
    }
    return IDatabase.EMPTY_ARRAY;
  }
  
  public IDimension[] getDimensions(IApplication application)
    throws Exception
  {
    if (!Util.isEmpty(dimServerURL)) {
      try
      {
        return super.getDimensions(application);
      } catch (Throwable t) {
        GenericLogger.logStackTrace(t);
      }
    }
    return IDimension.EMPTY_ARRAY;
  }
  
  public IDimension[] getDimensions(IDatabase planType)
    throws Exception
  {
    if (!Util.isEmpty(dimServerURL)) {
      try
      {
        return super.getDimensions(planType);
      } catch (Throwable t) {
        GenericLogger.logStackTrace(t);
      }
    }
    return IDimension.EMPTY_ARRAY;
  }
  
  public IMember[] getMembers(IDimension dimension)
    throws Exception
  {
    if (!Util.isEmpty(dimServerURL)) {
      try
      {
        return super.getMembers(dimension);
      } catch (Throwable t) {
        GenericLogger.logStackTrace(t);
      }
    }
    return IMember.EMPTY_ARRAY;
  }
  
  public IMember[] getMembers(IMember memeber)
    throws Exception
  {
    if (!Util.isEmpty(dimServerURL)) {
      try
      {
        return super.getMembers(memeber);
      } catch (Throwable t) {
        GenericLogger.logStackTrace(t);
      }
    }
    return IMember.EMPTY_ARRAY;
  }
  
  public boolean validateMember(IApplication application, String dimension, String member)
    throws Exception
  {
    if (!Util.isEmpty(dimServerURL)) {
      try {
        return super.validateMember(application, dimension, member);
      } catch (Throwable t) {
        GenericLogger.logStackTrace(t);
      }
    }
    // False covers three cases: an invalid member, a failed check, or no server URL at all.
    return false;
  }
  
  public boolean validateMember(IDatabase planType, String dimension, String member)
    throws Exception
  {
    if (!Util.isEmpty(dimServerURL)) {
      try {
        return super.validateMember(planType, dimension, member);
      } catch (Throwable t) {
        GenericLogger.logStackTrace(t);
      }
    }
    return false;
  }
  
  public String[] validateMembers(IApplication application, String[] dimensions, String[] members)
    throws Exception
  {
    if (!Util.isEmpty(dimServerURL)) {
      try {
        return super.validateMembers(application, dimensions, members);
      } catch (Throwable t) {
        GenericLogger.logStackTrace(t);
      }
    }
    return Util.EMPTY_STRINGS;
  }
  
  public String[] validateMembers(IDatabase planType, String[] dimensions, String[] members)
    throws Exception
  {
    if (!Util.isEmpty(dimServerURL)) {
      try
      {
        return super.validateMembers(planType, dimensions, members);
      } catch (Throwable t) {
        GenericLogger.logStackTrace(t);
      }
    }
    // This fallback hands back the input array itself, while the IApplication overload returns an
    // empty array.
    return members;
  }
  
  public IMember getMember(IApplication application, String dimension, String member)
    throws Exception
  {
    if (!Util.isEmpty(dimServerURL)) {
      try {
        return super.getMember(application, dimension, member);
      } catch (Throwable t) {
        GenericLogger.logStackTrace(t);
      }
    }
    // Callers must handle null, which comes back on any failure or when no server URL is set.
    return null;
  }
  
  public IMember getMember(IDatabase planType, String dimension, String member)
    throws Exception
  {
    if (!Util.isEmpty(dimServerURL)) {
      try {
        return super.getMember(planType, dimension, member);
      } catch (Throwable t) {
        GenericLogger.logStackTrace(t);
      }
    }
    return null;
  }
  
  public String[] getDimensionsForMembers(IApplication application, String[] members)
    throws Exception
  {
    if (!Util.isEmpty(dimServerURL)) {
      try {
        return super.getDimensionsForMembers(application, members);
      } catch (Throwable t) {
        GenericLogger.logStackTrace(t);
      }
    }
    return Util.EMPTY_STRINGS;
  }
  
  public String[] getDimensionsForMembers(IDatabase planType, String[] members)
    throws Exception
  {
    if (!Util.isEmpty(dimServerURL)) {
      try {
        return super.getDimensionsForMembers(planType, members);
      } catch (Throwable t) {
        GenericLogger.logStackTrace(t);
      }
    }
    // The fallback keeps positions aligned with the input, so three members give three empty
    // strings; a null members array fails here.
    String[] dims = new String[members.length];
    for (int i = 0; i < members.length; i++) {
      dims[i] = "";
    }
    return dims;
  }
  
  public String getDimensionForMember(IApplication application, String member)
    throws Exception
  {
    if (!Util.isEmpty(dimServerURL)) {
      try
      {
        return super.getDimensionForMember(application, member);
      } catch (Throwable t) {
        GenericLogger.logStackTrace(t);
      }
    }
    return "";
  }
  
  public String getDimensionForMember(IDatabase planType, String member)
    throws Exception
  {
    if (!Util.isEmpty(dimServerURL)) {
      try {
        return super.getDimensionForMember(planType, member);
      } catch (Throwable t) {
        GenericLogger.logStackTrace(t);
      }
    }
    return "";
  }
  
  public String getUser()
  {
    return this.user;
  }
  
  public void unregister()
  {
    // Removes this instance from the factory under its user name.
    ProviderFactory.unregister(this.user, this);
  }
  
  public ProviderKey getKey()
  {
    // Builds a fresh key on each call from user, class name and URL; these three values tell
    // providers apart, which equals does not.
    return new ProviderKey(this.user, EPMAProvider.class.getName(), this.url);
  }
  
  public void release()
  {
    try {
      // Errors during release are discarded, so cleanup never throws.
      super.release();
    } catch (Throwable localThrowable) {}
  }
  
  public IMember[] findMembers(IApplication application, String dimensionID, String seachProp, String searchValue)
    throws Exception
  {
    GenericLogger.entering();
    String url = null;
    // Any query string is dropped before the action is appended: a base of "base/?a=1" becomes
    // "base/dimeditor.findMembers.do", and "base/" gets the same result without trimming.
    if (this.url.indexOf("?") > -1) {
      url = this.url.substring(0, this.url.indexOf("?")) + "dimeditor.findMembers.do";
    } else {
      url = this.url + "dimeditor.findMembers.do";
    }
    
    HttpClientMessage message = getClient(url, application);
    try {
      message.setParameter("dimensionID", dimensionID, true);
      message.setParameter("application", application.getName(), true);
      message.setParameter("applicationName", application.getName(), true);
      message.setParameter("productName", application.getProduct().getName(), true);
      message.setParameter("productType", application.getProduct().getName(), true);
      message.setParameter("applicationID", String.valueOf(application.getId()), true);
      
      message.setParameter("libraryID", String.valueOf(application.getLibraryID()), true);
      
      
      // The session token travels as a form parameter on each request.
      message.setParameter("sso_token", getToken(), true);
      
      // Search filters are sent only when non-empty, so a null or blank value leaves the parameter
      // out instead of sending it empty.
      if (!Util.isEmpty(seachProp)) {
        message.setParameter("searchProperty", seachProp, true);
      }
      if (!Util.isEmpty(searchValue)) {
        message.setParameter("propertyValue", searchValue, true);
      }
      
      message.postMessage();
      // A non-200 status ends the call with an empty array after the response text has been
      // reported.
      if (!isValidReturnCode(message, true)) {
        return IMember.EMPTY_ARRAY;
      }
      
      String xml = getXML(message);
      
      // With DEBUG_DIR configured, the response is written twice: once inside getXML and again
      // here under the caller name with an OUT suffix.
      if (ConfigurationManager.getProperty("DEBUG_DIR") != null) {
        String name = CalcMgrLogger.getCallerName();
        FileUtils.writeXMLFile("DEBUG_DIR", name + "OUT", xml);
      }
      if ((xml != null) && (xml.length() > 0)) {
        try {
          try {
            // A conversion error is logged together with the raw text and falls through to the
            // empty array instead of propagating.
            return MemberJSONConverter.getMembers(xml);
          } catch (Throwable t) {
            GenericLogger.println(xml);
            GenericLogger.logStackTrace(t);
          }
          
        } catch (Throwable e)
        {
          throw e;
        }
      }
      return IMember.EMPTY_ARRAY;
    } finally {
      // Runs on every exit, early returns included, so the message is released and the exit trace
      // logged each time.
      message.release();
      GenericLogger.exiting();
    }
  }
  
  public String[][] enumProperties(IApplication application, String dimensionID)
    throws Exception
  {
    // Follows findMembers with a different action and sends only the dimension, application name
    // and token. It signals every failure (bad status, empty response, conversion error) with null
    // rather than an empty array.
    GenericLogger.entering();
    String url = null;
    if (this.url.indexOf("?") > -1) {
      url = this.url.substring(0, this.url.indexOf("?")) + "dimeditor.enumPropertyDefinitions.do";
    } else {
      url = this.url + "dimeditor.enumPropertyDefinitions.do";
    }
    
    HttpClientMessage message = getClient(url, application);
    try {
      message.setParameter("dimensionID", dimensionID, true);
      message.setParameter("applicationName", application.getName(), true);
      
      message.setParameter("sso_token", getToken(), true);
      
      message.postMessage();
      if (!isValidReturnCode(message, true)) {
        return null;
      }
      
      String xml = getXML(message);
      
      if (ConfigurationManager.getProperty("DEBUG_DIR") != null) {
        String name = CalcMgrLogger.getCallerName();
        FileUtils.writeXMLFile("DEBUG_DIR", name + "OUT", xml);
      }
      if ((xml != null) && (xml.length() > 0)) {
        try {
          try {
            return EnumPropJSONConverter.getEnumProperties(xml);
          } catch (Throwable t) {
            GenericLogger.println(xml);
            GenericLogger.logStackTrace(t);
          }
          
        } catch (Throwable e)
        {
          throw e;
        }
      }
      return null;
    } finally {
      message.release();
      GenericLogger.exiting();
    }
  }
  
  private boolean isValidReturnCode(HttpClientMessage message, boolean addMessage) {
    int rc = message.getResponseCode();
    // Only exactly 200 counts as success, so 201 or 204 are rejected too; with addMessage set, the
    // response body is also queued in MessageManager.
    if (rc != 200) {
      message.toLog();
      String msg = message.getResponseAsString();
      if (addMessage)
        MessageManager.addMessage(msg);
      message.toLog();
      GenericLogger.println(msg);
      return false;
    }
    return true;
  }
  
  private HttpClientMessage getClient(String url, IApplication application) {
    HttpClientMessage message = new HttpClientMessage(url);
    return message;
  }
  
  private String getXML(HttpClientMessage message)
  {
    // Reads the body once as a string; with DEBUG_DIR set, it is saved under the name from
    // CalcMgrLogger.getCallerName(2).
    String xml = message.getResponseAsString();
    if (ConfigurationManager.getProperty("DEBUG_DIR") != null) {
      String name = CalcMgrLogger.getCallerName(2);
      FileUtils.writeXMLFile("DEBUG_DIR", name, xml);
    }
    return xml;
  }
}
