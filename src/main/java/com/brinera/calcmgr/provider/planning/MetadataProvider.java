/*
 * Talks to a remote planning server over HTTP for application metadata, rule migration, deployment
 * and calc-script checks. Each request method gets a fresh HttpClientMessage from getClient with a
 * fixed action name, sets the application and parameters, posts, and turns the response into
 * metadata objects, raw text, a Reader or an exception. isValidReturnCode records the status in
 * the shared rc field and queues failure bodies in MessageManager; getXML reads the body and can
 * copy it to the debug directory. XML bodies are parsed by handler objects disposed in finally,
 * find and enum results by JSON converters, and every method that creates a client releases it in
 * finally.
 */
package com.brinera.calcmgr.provider.planning;

import com.brinera.calcmgr.beans.ValidationBean;
import com.brinera.calcmgr.common.CHashMapCache;
import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.common.CalcManagerTraceMessages;
import com.brinera.calcmgr.common.CalcMgrLogger;
import com.brinera.calcmgr.common.ConfigurationManager;
import com.brinera.calcmgr.common.DefaultLogger;
import com.brinera.calcmgr.common.EnumPropJSONConverter;
import com.brinera.calcmgr.common.FileUtils;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.MemberJSONConverter;
import com.brinera.calcmgr.common.ResourceUtils;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.MessageManager;
import com.brinera.calcmgr.core.OptimizerWarnings;
import com.brinera.calcmgr.excp.CalcRuntimeException;
import com.brinera.calcmgr.excp.DeploymentException;
import com.brinera.calcmgr.excp.ValidationException;
import com.brinera.calcmgr.interfaces.IStatusMonitor;
import com.brinera.calcmgr.metadata.CMMember;
import com.brinera.calcmgr.metadata.Currency;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.metadata.IMember;
import com.brinera.calcmgr.metadata.IPlanningApplication;
import com.brinera.calcmgr.net.HttpClientMessage;
import com.brinera.calcmgr.provider.planning.xml.ApplicationHandler;
import com.brinera.calcmgr.provider.planning.xml.ApplicationsHandler;
import com.brinera.calcmgr.provider.planning.xml.DimensionsHandler;
import com.brinera.calcmgr.provider.planning.xml.MembersHandler;
import com.brinera.calcmgr.provider.planning.xml.RunTimeStatsHandler;
import com.brinera.calcmgr.provider.planning.xml.ValidationHandler;
import com.brinera.calcmgr.xml.SAXXmlFormatter;
import com.brinera.calcmgr.xml.handlers.OptimizationWarningsHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One instance is bound to one server URL and fallback token; the rc field it holds is rewritten
 * by each request checked through isValidReturnCode, so its value only describes the latest such
 * request on this instance.
 */
public class MetadataProvider {

	/**
	 * Action names passed to HttpClientMessage.setAction; each public request method uses one of
	 * these, except launchPlanningTask, which takes its action from the caller.
	 */
	public static final String GET_APPS_ACTION = "calc_get_apps_metadata";
	public static final String GET_APP_ACTION = "calc_get_app_metadata";
	public static final String GET_MEMBERS_ACTION = "calc_get_members_metadata";
	public static final String GET_DIMS_ACTION = "calc_get_dim_metadata";
	public static final String GET_MBR_ACTION = "calc_get_member_details_metadata";
	public static final String GET_MEMBER_CHILDREN_ACTION = "calc_get_member_children_metadata";
	public static final String GET_MEMBER_DESC_ACTION = "calc_get_member_descendants_metadata";
	public static final String GET_APP_LOCALE_ACTION = "get_app_init_locale";
	public static final String GET_CDFCDM_ACTION = "calc_get_cdf_cdm";
	public static final String GET_RULES_ACTION = "get_rules_file";
	public static final String MIGRATE_ACTION = "calc_migrate";
	public static final String PARTIAL_DEPLOY_ACTION = "calc_partial_deploy";
	public static final String CALC_UPDATE_MIGRATE_STATUS_ACTION = "calc_update_migrate_status";
	public static final String CALC_ANALYSE_ACTION = "calc_analyse";
	public static final String CALC_OPTIMIZE_ACTION = "calc_analyse_optimize";
	public static final String CALC_RUNTIME_STATS = "calc_get_runtimestats";
	public static final String CALC_START_DIMESNION_ACTION = "calc_start_dimension_change";
	public static final String CALC_UPDATE_DIMESNION_ACTION = "calc_update_dimension_change";
	public static final String CALC_VALIDATE_ACTION = "calc_validate";
	
	/**
	 * Actions for the JSON-returning member search and enum-property calls, and for the Essbase
	 * connection lookup.
	 */
	public static final String FIND_MEMBERS = "find_members";
	public static final String ENUM_PROPERTIES = "enum_properties";
	public static final String ESSBASE_INFO = "essbase_info";
	
	/**
	 * Request parameter names; APP_NAME and APPLICATION_NAME hold the same key text, so either
	 * constant sends the same parameter.
	 */
	private static final String PARAM_INCL_CHILDREN = "include_children";
	private static final String PARAM_INCL_ALL_APPS = "include_all_classic_apps";
	private static final String PARAM_DIM_ID = "dim_id";
	private static final String PARAM_PLAN_TYPE = "plantype";
	private static final String PARAM_MEMBERS = "members";
	private static final String PARENT_ID = "parent_id";
	private static final String DEF_APPLICATION = "default_application";
	private static final String DEF_PLANTYPE = "default_plantype";
	private static final String APP_NAME = "applicationName";
	private static final String DB_NAME = "databaseName";

	
	/**
	 * Configuration property keys read through ConfigurationManager: the token that overrides the
	 * constructor token and the Essbase credentials copied into an application.
	 */
	private static final String PLANNING_TOKEN = "PLANNING_TOKEN";
	private static final String ESSBASE_USER = "PLANNING_ESSBASE_USER";
	private static final String ESSBASE_PASSWORD = "PLANNING_ESSBASE_PASSWORD";
	
	// Find members
	private static final String SEARCH_PROP = "searchProperty";
	/**
	 * Parameters used only by findMembers and enumProperties, which send the application identity
	 * as explicit fields rather than relying on setApplication alone.
	 */
	private static final String SEARCH_VALUE = "propertyValue";
	private static final String DIMENSION_ID = "dimensionID";
	private static final String APPLICATION = "application";
	private static final String PRODUCT_NAME = "productName";
	private static final String PRODUCT_TYPE = "productType";
	private static final String APPLICATION_ID = "applicationID";
	private static final String APPLICATION_NAME = "applicationName";
	private static final String SSO_TOKEN = "sso_token";
	private static final String LIBRARY_ID = "libraryID";
	
	
	/**
	 * Base server URL; every client built by getClient points here, and release sets it to null.
	 */
	private String url;
	private String token;
	/**
	 * Last HTTP status stored by isValidReturnCode; migrateRules reads it right after that check
	 * to put the failing code into its exception.
	 */
	private int rc;
	
	/**
	 * Stores the URL and token only; no request is made until a method is called.
	 */
	public MetadataProvider(String baseUrl, String token ) {
		this.url = baseUrl;
		this.token = token;
	}
	 
	/**
	 * Each call returns a new client that the caller must release; the SSO token is attached only
	 * when getToken yields non-null, so with neither a configured nor a constructor token the
	 * request goes out without one.
	 */
	private HttpClientMessage getClient(String action){
		HttpClientMessage client = new HttpClientMessage(this.url);
		String token = getToken();
		if (token != null) {
			client.setSSOToken(token);
		}
		client.setAction(action);
		return client;
	}
	
	/**
	 * Returns an empty array, never null, on a non-200 status, an empty body or a parse failure;
	 * parse failures log the whole response and its stack trace first. include_children is always
	 * sent as false here, and include_all_classic_apps follows the flag.
	 */
	public IApplication[] getApplications( boolean allApplications )
			throws Exception {
		IApplication[] apps;
		GenericLogger.entering();
		HttpClientMessage client = getClient(GET_APPS_ACTION);
		try {
			
			client.setParameter(PARAM_INCL_CHILDREN, "false", false);
			client.setParameter(PARAM_INCL_ALL_APPS, allApplications? "true" : "false" , false);
			
			client.postMessage();
			if (isValidReturnCode(client)) {
				String xml = getXML(client);
				if (xml != null && xml.length() > 0) {					
					// The handler gets the server URL, unlike the per-application handlers below,
					// which get null or no argument.
					ApplicationsHandler handler = new ApplicationsHandler(this.url);
					try {
						handler.importXML(xml);
						apps = handler.getApplications();
					} catch (Throwable t) {
						GenericLogger.println(xml);
						GenericLogger.logStackTrace(t);
						apps = IApplication.EMPTY_ARRAY;
					} finally {
						handler.dispose();
					}
				} else {
					apps = IApplication.EMPTY_ARRAY;
				}
			} else {
				apps = IApplication.EMPTY_ARRAY;
			}
		} finally {
			client.release();
			GenericLogger.exiting();
		}
		return apps;
	}	
	
	/**
	 * Returns the raw response body, or null when the status is not 200; no parsing is done here.
	 */
	public String getCDFCDMXml( String appName ) 
			throws Exception  {
		String cdfXml;
		GenericLogger.entering();
		HttpClientMessage client = getClient(GET_CDFCDM_ACTION);
		try {
			client.setApplication(appName);
			client.postMessage();
			if (isValidReturnCode(client)) {
				cdfXml = getXML(client);
			} else {
				cdfXml = null;
			}
		} finally {
			client.release();
			GenericLogger.exiting();
		}
		return cdfXml;
	}

	/**
	 * Requests the full application description with children included and extracts only plan
	 * types; getAliasTables, getCurrencies and getDimensions(appName) send the same request, so
	 * each of those calls is a separate round trip.
	 */
	public IDatabase[] getPlanTypes( String appName ) 
			throws Exception {
		IDatabase[] planTypes;
		GenericLogger.entering();
		HttpClientMessage client = getClient(GET_APP_ACTION);
		try {
		    client.setApplication(appName);
			client.setParameter(PARAM_INCL_CHILDREN, "true", false);

			client.postMessage();
			if (isValidReturnCode(client)) {
				String xml = getXML(client);
				if (xml != null && xml.length() > 0) {
					ApplicationHandler appHandler = new ApplicationHandler(null);
					try {
						appHandler.importXML(xml);
						planTypes = appHandler.getPlanTypes();
					} catch (Throwable t) {
						GenericLogger.println(xml);
						GenericLogger.logStackTrace(t);
						planTypes = IDatabase.EMPTY_ARRAY;
					} finally {
						appHandler.dispose();
					}
				} else {
					planTypes = IDatabase.EMPTY_ARRAY;
				}
			} else {
				planTypes = IDatabase.EMPTY_ARRAY;
			}
		} finally {
			client.release();
			GenericLogger.exiting();
		}
		return planTypes;
	}	

	/**
	 * Same request as getPlanTypes, reading alias tables from the parsed application; failures of
	 * any kind give Util.EMPTY_STRINGS.
	 */
	public String[]
		getAliasTables( String appName ) 
			throws Exception {
		String[] aliasTables;
		GenericLogger.entering();
		HttpClientMessage client = getClient(GET_APP_ACTION);
		try {
			client.setApplication(appName);
			client.setParameter(PARAM_INCL_CHILDREN, "true", false);

			client.postMessage();
			if (isValidReturnCode(client)) {
				String xml = getXML(client);
				if (xml != null && xml.length() > 0) {
					ApplicationHandler appHandler = new ApplicationHandler(null);
					try {
						appHandler.importXML(xml);
						aliasTables = appHandler.getAliasTables();
					} catch (Throwable t) {
						GenericLogger.println(xml);
						GenericLogger.logStackTrace(t);
						aliasTables = Util.EMPTY_STRINGS;
					} finally {
						appHandler.dispose();
					}
				} else {
					aliasTables = Util.EMPTY_STRINGS;
				}
			} else {
				aliasTables = Util.EMPTY_STRINGS;
			}
		} finally {
			client.release();
			GenericLogger.exiting();
		}
		return aliasTables;
	}		
	
	/**
	 * Always returns a value: the server's response when non-empty, otherwise the locale extension
	 * of ResourceUtils' default, both for an empty body and for a non-200 status.
	 */
	public String getApplicationLocale( String appName )
			throws Exception {
		String xml;
		GenericLogger.entering();
		HttpClientMessage client = getClient(GET_APP_LOCALE_ACTION);
		try {
			client.setApplication(appName);
			client.postMessage();
			if (isValidReturnCode(client)) {
				String appLocale = getXML(client);
				if( !Util.isEmpty(appLocale)) {
					xml = appLocale;
				} else {
					xml = ResourceUtils.getLocaleExtension( ResourceUtils.getDefault() );
				}
			} else {
					xml = ResourceUtils.getLocaleExtension( ResourceUtils.getDefault() );
			}
		} finally {
			client.release();
			GenericLogger.exiting();
		}
		return xml;
	}

	/**
	 * Same application request as getPlanTypes; yields Currency.EMPTY_ARRAY on a non-200 status,
	 * an empty body or a parse error.
	 */
	public Currency[] getCurrencies( String appName ) 
			throws Exception {
		Currency[] currencies;
		GenericLogger.entering();
		HttpClientMessage client = getClient(GET_APP_ACTION);
		try {
			client.setApplication(appName);
			client.setParameter(PARAM_INCL_CHILDREN, "true", false);

			client.postMessage();
			if (isValidReturnCode(client)) {
				String xml = getXML(client);
				if (xml != null && xml.length() > 0) {
					ApplicationHandler appHandler = new ApplicationHandler(null);
					try {
						appHandler.importXML(xml);
						currencies = appHandler.getCurrencies();
					} catch (Throwable t) {
						GenericLogger.println(xml);
						GenericLogger.logStackTrace(t);
						currencies = Currency.EMPTY_ARRAY;
					} finally {
						appHandler.dispose();
					}
				} else {
					currencies = Currency.EMPTY_ARRAY;
				}
			} else {
				currencies = Currency.EMPTY_ARRAY;
			}
		} finally {
			client.release();
			GenericLogger.exiting();
		}
		return currencies;
	}

	/**
	 * Application-wide dimension list parsed from the full application response, as opposed to the
	 * per-plan-type overload below, which uses the dimension action and DimensionsHandler.
	 */
	public IDimension[] getDimensions( String appName ) 
			throws Exception {
		IDimension[] dimensions;
		GenericLogger.entering();
		HttpClientMessage client = getClient(GET_APP_ACTION);
		try {
			client.setApplication(appName);
			client.setParameter(PARAM_INCL_CHILDREN, "true", false);

			client.postMessage();
			if (isValidReturnCode(client)) {
				String xml = getXML(client);
				if (xml != null && xml.length() > 0) {
					ApplicationHandler appHandler = new ApplicationHandler();
					try {
						appHandler.importXML(xml);
						dimensions = appHandler.getDimensions();
					} catch (Throwable t) {
						GenericLogger.println(xml);
						GenericLogger.logStackTrace(t);
						dimensions = IDimension.EMPTY_ARRAY;
					} finally {
						appHandler.dispose();
					}
				} else {
					dimensions = IDimension.EMPTY_ARRAY;
				}
			} else {
				dimensions = IDimension.EMPTY_ARRAY;
			}
		} finally {
			client.release();
			GenericLogger.exiting();
		}
		return dimensions;
	}

	/**
	 * Returns dimensions of one plan type; like the other array getters, failure of any kind gives
	 * an empty array rather than null.
	 */
	public IDimension[] getDimensions( String appName, String planType )
			throws Exception {
		IDimension[] dimensions;
		GenericLogger.entering();
		HttpClientMessage client = getClient(GET_DIMS_ACTION);
		try {
			client.setApplication(appName);
			client.setParameter(PARAM_PLAN_TYPE, planType, true);

			client.postMessage();
			if (isValidReturnCode(client)) {
				String xml = getXML(client);
				if (xml != null && xml.length() > 0) {
					DimensionsHandler appHandler = new DimensionsHandler();
					try {
						appHandler.importXML(xml);
						dimensions = appHandler.getDimensions();
					} catch (Throwable t) {
						GenericLogger.println(xml);
						GenericLogger.logStackTrace(t);
						dimensions = IDimension.EMPTY_ARRAY;
					} finally {
						appHandler.dispose();
					}
				} else {
					dimensions = IDimension.EMPTY_ARRAY;
				}
			} else {
				dimensions = IDimension.EMPTY_ARRAY;
			}
		} finally {
			client.release();
			GenericLogger.exiting();
		}
		return dimensions;
	}

	/**
	 * Builds the XML request body for member lookups, one element per name with the name escaped
	 * as an attribute. For names needing no escaping, {"Jan","Feb"} gives "<members>\n<member
	 * name=\"Jan\"></member>\n<member name=\"Feb\"></member>\n</members>"; an empty array gives
	 * "<members>\n</members>".
	 */
	private String getDimeMemberString( String[] members ) {
		StringBuilder buff = StringBufferCache.getBuffer();
		StringBuilder buf1 = StringBufferCache.getBuffer();
		// Both buffers come from StringBufferCache and go back to it in finally, after toString
		// has copied the result out.
		try {
			buff.append( "<members>\n" );
			for( int i=0; i<members.length; i++ ) {
				buff.append( "<member name=\"" ).append( SAXXmlFormatter.escapeXMLString(buf1, members[i], true) ).append( "\"" ).append( "></member>\n" );
			}
			buff.append( "</members>" );
			return buff.toString();
		} finally {
			StringBufferCache.releaseBuffer( buf1 );
			StringBufferCache.releaseBuffer( buff );
		}
	}

	/**
	 * Posts the member list as the body and returns members in the order the server lists them;
	 * returns null, not an empty array, on a bad status, an empty body or a parse failure.
	 */
	public IMember[] validateMembers( String appName, String planType, 
									  String[] members ) throws Exception {
		IMember[] mbrs;
		GenericLogger.entering();
		HttpClientMessage client = getClient(GET_MBR_ACTION);
		try {
			client.setApplication(appName);
			client.setParameter(PARAM_PLAN_TYPE, planType, true);
			
			client.postMessage(getDimeMemberString(members));
			if (isValidReturnCode(client)) {
				String xml = getXML(client);
				if (xml != null && xml.length() > 0) {
					MembersHandler appHandler = new MembersHandler();
					try {
						appHandler.importXML(xml);
						mbrs = appHandler.getMembers();
					} catch (Throwable t) {
						GenericLogger.println(xml);
						GenericLogger.logStackTrace(t);
						mbrs = null;
					} finally {
						appHandler.dispose();
					}
				} else {
					mbrs = null;
				}
			} else {
				mbrs = null;
			}
		} finally {
			client.release();
			GenericLogger.exiting();
		}
		return mbrs;
	
	}
	
	/**
	 * Same request as validateMembers, but the result is realigned to the requested names: its
	 * length equals members.length and a slot is null when that name came back unmatched. A
	 * non-200 status returns null, while an empty or unparsable body returns an all-null array of
	 * the requested length.
	 */
	public  IMember[] getMembers( String appName, String planType, String[] members ) throws Exception {
		IMember[] mbrs;
		GenericLogger.entering();
		HttpClientMessage client = getClient(GET_MBR_ACTION);
		try {
			client.setApplication(appName);
			client.setParameter(PARAM_PLAN_TYPE, planType, true);
			
			client.postMessage(getDimeMemberString(members));
			if (isValidReturnCode(client)) {
				String xml = getXML(client);
				if (xml != null && xml.length() > 0) {
					MembersHandler appHandler = new MembersHandler();
					try {
						appHandler.importXML(xml);
                        // The overload taking IMember[] maps server results back onto the request
                        // order.
                        mbrs = getMembers( appHandler.getMembers(), members );
					} catch (Throwable t) {
						GenericLogger.println(xml);
						GenericLogger.logStackTrace(t);
						mbrs = getMembers(IMember.EMPTY_ARRAY, members);
					} finally {
						appHandler.dispose();
					}
				} else {
					mbrs = getMembers(IMember.EMPTY_ARRAY, members);
				}
			} else {
				mbrs = null;
			}
		} finally {
			client.release();
			GenericLogger.exiting();
		}
		return mbrs;
	}
	
	/**
	 * allChildren picks the descendants action over the children action and is also sent as
	 * include_children. A non-200 status returns null while an empty body or parse failure returns
	 * an empty array, so callers can tell a failed request from an empty result.
	 */
	public  IMember[] getMembers( String appName, String planType, String dimensionID, String memberID, boolean allChildren ) 
			throws Exception {
		IMember[] mbrs;
		GenericLogger.entering();
		HttpClientMessage client = null;
		if (allChildren) {
			client = getClient(GET_MEMBER_DESC_ACTION);
		} else {	
			client = getClient(GET_MEMBER_CHILDREN_ACTION);
		}
		try {
			client.setApplication(appName);
			client.setParameter(PARAM_PLAN_TYPE, planType, true);
			client.setParameter(PARAM_DIM_ID, dimensionID, true);
			client.setParameter(PARENT_ID, memberID, true);
			client.setParameter(PARAM_INCL_CHILDREN, allChildren ? "true" : "false", false);

			client.postMessage();
			if (isValidReturnCode(client)) {
				String xml = getXML(client);
				if (xml != null && xml.length() > 0) {
					MembersHandler appHandler = new MembersHandler();
					try {
						appHandler.importXML(xml);
						mbrs = appHandler.getMembers();
					} catch (Throwable t) {
						GenericLogger.println(xml);
						GenericLogger.logStackTrace(t);
						mbrs = IMember.EMPTY_ARRAY;
					} finally {
						appHandler.dispose();
					}
				} else {
					mbrs = IMember.EMPTY_ARRAY;
				}
			} else {
				mbrs = null;
			}
		} finally {
			client.release();
			GenericLogger.exiting();
		}
		return mbrs;
	}
	
	/**
	 * Lists the members of one dimension; same null-versus-empty convention as the parent-based
	 * overload above.
	 */
	public  IMember[] getMembers( String appName, String planType, String dimension, boolean allChildren ) 
			throws Exception {
		IMember[] mbrs;
		GenericLogger.entering();
		HttpClientMessage client = getClient(GET_MEMBERS_ACTION);
		try {
			client.setApplication(appName);
			client.setParameter(PARAM_PLAN_TYPE, planType, true);
			client.setParameter(PARAM_DIM_ID, dimension, true);
			client.setParameter(PARAM_INCL_CHILDREN, allChildren ? "true" : "false", false);

			client.postMessage();
			if (isValidReturnCode(client)) {
				String xml = getXML(client);
				if (xml != null && xml.length() > 0) {
					MembersHandler appHandler = new MembersHandler();
					try {
						appHandler.importXML(xml);
						mbrs = appHandler.getMembers();
					} catch (Throwable t) {
						GenericLogger.println(xml);
						GenericLogger.logStackTrace(t);
						mbrs = IMember.EMPTY_ARRAY;
					} finally {
						appHandler.dispose();
					}
				} else {
					mbrs = IMember.EMPTY_ARRAY;
				}
			} else {
				mbrs = null;
			}
		} finally {
			client.release();
			GenericLogger.exiting();
		}
		return mbrs;
	}
	
	/**
	 * Unlike the array lookups, the single name travels as a double-quoted request parameter
	 * instead of an XML body; the first parsed member is returned, and null covers no match, an
	 * empty body, a parse failure and a bad status alike.
	 */
	public  IMember getMember( String appName, String planType, String member )
			throws Exception {
		IMember mbr;
		GenericLogger.entering();
		HttpClientMessage client = getClient(GET_MBR_ACTION);
		try {
			client.setApplication(appName);
			client.setParameter(PARAM_PLAN_TYPE, planType, true);
			client.setParameter(PARAM_MEMBERS, Util.dQuoteString(member), true);
			
			client.postMessage();
			if (isValidReturnCode(client)) {
				String xml = getXML(client);
				if (xml != null && xml.length() > 0) {
					MembersHandler appHandler = new MembersHandler();
					try {
						appHandler.importXML(xml);
						IMember[] members = appHandler.getMembers();
	
						if (Util.isEmpty(members)) {
							mbr = null;
						} else {
							mbr = members[0];
						}
					} catch (Throwable t) {
						GenericLogger.println(xml);
						GenericLogger.logStackTrace(t);
						mbr = null;
					} finally {
						appHandler.dispose();
					}
				} else {
					mbr = null;
				}
			} else {
				mbr = null;
			}
		} finally {
			client.release();
			GenericLogger.exiting();
		}
		return mbr;
	}
	
	/**
	 * Lookup is by the requested name against the map CMMember.createMap builds. For a request
	 * {"Jan","Foo","Jan"} where only Jan came back, the result is [Jan, null, Jan]; duplicate
	 * names share one member object.
	 */
	private IMember[] getMembers( IMember[] mbrs, String[] members ) {
		Map<String, IMember> map = CMMember.createMap(mbrs);
		try {
			IMember[] orderedMembers = new IMember[members.length];
			for( int i=0, len=members.length; i<len; i++ ) {
				orderedMembers[i] = map.get( members[i] );
			}
			// The array is complete before finally returns the map to CHashMapCache, so the pooled
			// map is not read after release.
			return orderedMembers;
		} finally {
			CHashMapCache.releaseMap( map );
		}
	}
	
	/**
	 * Streams the rules file back instead of loading it as a string. A transport failure is logged
	 * with the caller and application and rethrown as CalcRuntimeException 2198 with the cause's
	 * message; a non-200 status closes the stream and throws 2199 with the request URL. The
	 * returned Reader is not closed here, so the caller owns it.
	 */
	public Reader getPredefinedRules( String appName, String planType )
			throws Exception {
		Reader reader;
		GenericLogger.entering();
		HttpClientMessage client = getClient(GET_RULES_ACTION);
		try {
			client.setApplication(appName);			
			client.setParameter(PARAM_PLAN_TYPE, planType, false);

			InputStream inp = null;

			try {
				inp = client.sendPostMessage(null);
			} catch (Throwable t) {
				GenericLogger.println(CalcMgrLogger.getCallerName() + ":"
						+ appName + "\n" + Util.getStackTrace(t));
				throw new CalcRuntimeException(2198, new Object[] { t.getMessage() });
			}
			if (!isValidReturnCode(client)) {
				FileUtils.close(inp);
				GenericLogger.println(CalcMgrLogger.getCallerName() + ":"
						+ appName);
				throw new CalcRuntimeException(2199, client.getUrl());
			} else {
				reader = getReader(client, inp, "load_rules");
			}
		} finally {
			client.release();
			GenericLogger.exiting();
		}
		return reader;
	}
	
	/**
	 * Asks the server to migrate rules from another application and plan type into appName and
	 * returns the output as a Reader the caller must close. A non-200 status throws
	 * ValidationException 2145 carrying the code that isValidReturnCode just stored in rc.
	 */
	public Reader migrateRules(String appName, String fromApp, String fromPlantype) 
			throws Exception {
		Reader reader;
		GenericLogger.entering();
		HttpClientMessage client = getClient(MIGRATE_ACTION);
		try {
			if( DefaultLogger.isDebug() ) {
				DefaultLogger.getLogger().logFunctionParams( new Object[] {appName, fromApp, fromPlantype} );
			}
			
			client.setApplication(appName);			
			client.setParameter(DEF_APPLICATION, fromApp, false );
			client.setParameter(DEF_PLANTYPE, fromPlantype, false );

			InputStream inp = null;

			try {
				inp = client.sendPostMessage(null);
			} catch (Throwable t) {
				throw new CalcRuntimeException(2198, new Object[] { t.getMessage() });
			}
			// The stream is closed before throwing because nothing else keeps a reference to it on
			// this path.
			if (!isValidReturnCode(client)) {
				FileUtils.close(inp);
				throw new ValidationException(2145, new Object[] {String.valueOf(this.rc) } );
			} else {
				reader = getReader(client, inp, "migrate_output");
			}
		} finally {
			client.release();
			GenericLogger.exiting();
		}
		return reader;
	}
	
    /**
     * Posts the status XML as the body after writing it to the debug directory; checks the status
     * directly, so a failure skips MessageManager and leaves rc unchanged, and surfaces as
     * CalcRuntimeException 2185 with the application and code.
     */
    public void sendMigrateUpdateStatus( String appName, String xml ) throws Exception {
        GenericLogger.entering();
        HttpClientMessage client = getClient(CALC_UPDATE_MIGRATE_STATUS_ACTION);
        try {
            FileUtils.writeXMLFile( "DEBUG_DIR", "migrate_status",  xml );
            if( DefaultLogger.isDebug() ) {
                CalcManagerTraceMessages.trace( DefaultLogger.getLogger(), 53, url );
            } 
            client.setApplication(appName);
            client.postMessage( xml );
            int rc = client.getResponseCode();
            if( rc != 200 ) {
                throw new CalcRuntimeException( 2185, new Object[] {appName, String.valueOf( rc ) } );
            }
        } finally {
            client.release();
            GenericLogger.exiting();
        } 
    }
    
	/**
	 * String form of deployment; an empty string is accepted and ends without a request.
	 */
	public void deploy( String appName, String xml, IStatusMonitor monitor ) throws Exception {
		do_Deploy(appName, xml, monitor);		
	}
	
	/**
	 * File form of deployment; a file that does not exist ends without a request.
	 */
	public void deploy( String appName, File xmlfile, IStatusMonitor monitor ) throws Exception {
		do_Deploy(appName, xmlfile, monitor);		
	}
	
	/**
	 * Shared deployment path for both overloads, so the parameter is only ever a String, a File or
	 * null.
	 */
	private void do_Deploy( String appName, Object xmlObjectParam, IStatusMonitor monitor ) throws Exception {
		GenericLogger.entering();
		HttpClientMessage client = getClient(PARTIAL_DEPLOY_ACTION);
        String xml = null;
        File fXml = null;
		try {
		    // Null, an empty string or a missing file each return early after writing the debug
		    // copy; finally still sets the monitor to 100 and releases the unused client.
		    if (xmlObjectParam == null) {
		        FileUtils.writeXMLFile( "DEBUG_DIR", "deploy_output",  "" );
		        return;
		    }
		    
		    if (xmlObjectParam instanceof String) {
		        xml = (String)xmlObjectParam;
	            FileUtils.writeXMLFile( "DEBUG_DIR", "deploy_output",  xml );
	            if (xml.length() == 0) {
	                return;
	            }
            } else if (xmlObjectParam instanceof File) {
                fXml = (File) xmlObjectParam;
                if (!fXml.exists()) {
                    FileUtils.writeXMLFile( "DEBUG_DIR", "deploy_output",  "" );
                    return;
                }
                FileUtils.writeXMLFile( "DEBUG_DIR", "deploy_output",  fXml );
            }
    		
			client.setApplication(appName);
			// The String or File is passed through as is, so the client decides how to send each
			// form.
			client.postMessage(xmlObjectParam);
			int rc = client.getResponseCode();
			String msg = client.getResponseAsString();
			// Progress jumps to 90 once any response arrives, before its status is judged; finally
			// moves it to 100 whether deployment succeeded or failed.
			if( monitor != null ) {
				monitor.setPercentCompleted( 90 );
			}
			// A non-200 status turns the response body itself into the deployment error text.
			if( rc != 200 ) {
				DeploymentException.throwException( msg );
			}
			FileUtils.writeXMLFile( "DEBUG_DIR", "deploy_status",  msg );
			//do parsing of XML
			if( msg != null && msg.length() > 0 ) {
				ValidationHandler appHandler = new ValidationHandler();
				try {
					appHandler.importXML(msg);
					msg = appHandler.toString();
					if( !Util.isEmpty(msg) ) {
						DeploymentException.throwException( msg );
					}
				} finally {
					appHandler.dispose();
				}
			}
		} catch (DeploymentException e ) {
			throw e;
		} catch (Throwable t ) {
			DeploymentException.throwException( t.getMessage() );
		} finally {
			if( monitor != null ) {
				monitor.setPercentCompleted( 100 );
			}
			client.release();
			GenericLogger.exiting();
		}
	}
	
	/**
	 * Only status 200 counts as success; 201 or 204, for example, return false. On failure the
	 * body is logged with the client's log URL, queued in MessageManager for later display and the
	 * client logs itself, so callers only need to pick a fallback value.
	 */
	private boolean isValidReturnCode(HttpClientMessage client) {

		this.rc = client.getResponseCode();

		if (this.rc != 200) {
			String msg = client.getResponseAsString();
			GenericLogger.println(client.getLogURL() + ":" + msg);
			MessageManager.addMessage(msg);
			client.toLog();
			return false;
		}
		return true;
	}

	/**
	 * Reads the whole body as a string; when DEBUG_DIR is configured the body is also written
	 * there under the name CalcMgrLogger.getCallerName(2) returns.
	 */
	private String getXML(HttpClientMessage client ) {
		PlanningProvider.logger.entering( true );
		try {
			String xml = client.getResponseAsString();
			if( ConfigurationManager.getProperty( "DEBUG_DIR" ) != null ) {
				String funcName = CalcMgrLogger.getCallerName( 2 );
				FileUtils.writeXMLFile( "DEBUG_DIR", funcName,  xml );
			}
			return xml;
		} finally {
			PlanningProvider.logger.exiting( true, 5000L );
		}
	}
	
	/**
	 * Replaces the raw stream with the one client.getZippedStream returns, then has
	 * FileUtils.getFileReader build a Reader in the client's encoding, given the DEBUG_DIR key,
	 * the prefix and the .xml suffix.
	 */
	private Reader getReader(HttpClientMessage client, InputStream inp, String prefix) 
			throws IOException {
		
		inp = client.getZippedStream(inp);

		return FileUtils.getFileReader(inp, "DEBUG_DIR",
				client.getStringEncoding(), prefix, ".xml");
	}

	/**
	 * Sends a calc script for analysis and returns normally when nothing is reported. A non-200
	 * status also returns normally, leaving the failure body in MessageManager; non-empty
	 * validation text in a 200 response throws CalcRuntimeException with that text.
	 */
	public void 
		executeCalcScript( String appName, String planType, Object xml ) 
				throws Exception  {
		GenericLogger.entering();
		HttpClientMessage client = getClient(CALC_ANALYSE_ACTION);
		try {
			client.setApplication(appName);
			client.setParameter(PARAM_PLAN_TYPE, planType, true);
			String funcName = CalcMgrLogger.getCallerName();
			FileUtils.writeXMLFile( "DEBUG_DIR", funcName,  xml );
			client.postMessage( xml );
			if (isValidReturnCode(client)) {
				String xmlmsgs = getXML( client );
				if ( xmlmsgs != null && xmlmsgs.length() > 0) {
					ValidationHandler appHandler = new ValidationHandler();
					try {
						appHandler.importXML(xmlmsgs);
						String msgs = appHandler.toString();
						if( !Util.isEmpty(msgs) ) {
							throw new CalcRuntimeException(msgs, false);
						}
					} finally {
						appHandler.dispose();
					}
				}
			}
		} finally {
			client.release();
			GenericLogger.exiting();
		}        
	}
	
	/**
	 * Returns null when the status is not 200 or the body is empty, otherwise whatever warnings
	 * the handler collected. Unlike the metadata getters, parse errors are not caught and reach
	 * the caller.
	 */
	public OptimizerWarnings 
		generateOptmizationMessages( String appName, String planType, String xml ) 
				throws Exception  {
		OptimizerWarnings warnings = null;
		GenericLogger.entering();
		HttpClientMessage client = getClient(CALC_OPTIMIZE_ACTION);
		try {
			client.setApplication(appName);
			client.setParameter(PARAM_PLAN_TYPE, planType, true);
			String funcName = CalcMgrLogger.getCallerName();
			FileUtils.writeXMLFile( "DEBUG_DIR", funcName,  xml );
			client.postMessage( xml );
			if( isValidReturnCode( client ) ) {
				// The xml parameter is reused to hold the response once the request body has been
				// sent.
				xml = getXML( client );
				if( xml != null && xml.length() > 0 ) {
					OptimizationWarningsHandler warningHandler = new OptimizationWarningsHandler();
					try {
						warningHandler.importXML( xml );
						warnings = warningHandler.getWarnings();
					} finally {
						warningHandler.dispose();
					}
				}
			}
		} finally {
			client.release();
			GenericLogger.exiting();
		}        
		return warnings;
	}
	
	/**
	 * Generic passthrough: the caller supplies the action, the plan type is sent only when
	 * non-empty, and the raw response body is returned, or null on a non-200 status; the early
	 * return still runs finally and releases the client.
	 */
	public String 
		launchPlanningTask(IApplication  application, String action, String planType, String xml)
			throws Exception  {
		GenericLogger.entering();
		HttpClientMessage client = getClient( action );
		try {
			String funcName = CalcMgrLogger.getCallerName();
			FileUtils.writeXMLFile( "DEBUG_DIR", funcName,  xml );
			client.setApplication( application.getName() );						
			if( !Util.isEmpty( planType )) {
				client.setParameter(PARAM_PLAN_TYPE, planType, true);
			}
			client.postMessage( xml );
			if( isValidReturnCode( client ) ) {
				xml = getXML( client );
				return xml;
			}
		} finally {
			client.release();
			GenericLogger.exiting();
		}        
		return null;
	}
	
	/**
	 * Starts from an empty LinkedHashMap so a bad status, empty body or parse failure gives an
	 * empty map rather than null; on success the handler's map replaces it. The application name
	 * goes both to setApplication and as the applicationName parameter.
	 */
	public Map<String, String>
     getRunTimeStatsForPlanningBSODatabase ( String applicationName, 
            String databaseName) throws Exception{
	    GenericLogger.entering();
	    Map<String, String> runTimeStats = new LinkedHashMap<String, String>();
	    HttpClientMessage client = getClient( CALC_RUNTIME_STATS );
	    try {
		client.setApplication(applicationName);			
		client.setParameter(APP_NAME, applicationName, true);
		client.setParameter(DB_NAME, databaseName, true);
		client.postMessage();

		if (isValidReturnCode(client)) {
		    String xml = getXML(client);
		    
		    if( xml != null && xml.length() > 0 ) {
			RunTimeStatsHandler rtsHandler = new RunTimeStatsHandler();
			try {
			    rtsHandler.importXML( xml );
			    runTimeStats = rtsHandler.getRunTimeStats();
			} catch ( Throwable t ) {
			    GenericLogger.println( xml );
			    GenericLogger.logStackTrace( t );
			} finally {
			    rtsHandler.dispose();
			}
		    }
		}
	    } finally {
		client.release();
		GenericLogger.exiting();
	    }
	    return runTimeStats;
	}
	
	/**
	 * Signals the start of a dimension change for one database. A non-200 status is logged with
	 * strings 2355 and 120 and the code, and any Exception raised inside the try ends up rethrown
	 * as CalcRuntimeException 2355 with the database and application, so callers see a single form
	 * for every failure.
	 */
	public void
	    sendDimensionChangesStartToPlanning( String applicationName, 
		String databaseName ) throws Exception {
	    
	    GenericLogger.entering();
	    HttpClientMessage client = getClient( CALC_START_DIMESNION_ACTION );
	    try {
		if( DefaultLogger.isDebug() ) {
		    CalcManagerTraceMessages.trace( DefaultLogger.getLogger(), 
			316, 
			new Object [] { databaseName, applicationName, url });
		}
		client.setApplication( applicationName );			
		client.setParameter( APPLICATION_NAME, applicationName, true );
		client.setParameter( DB_NAME, databaseName, true );
		client.postMessage();
		int rc = client.getResponseCode();
		if( rc != 200 ) {
		    GenericLogger.println( CalcManagerStrings.getString( 2355,
				    new Object[] { databaseName, applicationName }) + 
				    CalcManagerStrings.getString( 120 ) + rc );
		    throw new CalcRuntimeException(
			    2355, new Object[] {databaseName, applicationName } );
		}
	    } catch( Exception e ) {
		throw new CalcRuntimeException(
			2355, new Object[] {databaseName, applicationName } );
	    } finally {
		client.release();
		GenericLogger.exiting();
	    }
	}
    
	/**
	 * Posts dimension-change XML after writing it to the debug directory; a null or blank xml is
	 * sent as an empty body. Only a non-200 status is turned into CalcRuntimeException 2353, and
	 * other exceptions pass through unchanged.
	 */
	public void 
	    sendDimensionChangesToPlanning( String applicationName, 
	    	String databaseName, String xml ) throws Exception {
	    
	    GenericLogger.entering();
	    HttpClientMessage client = getClient( CALC_UPDATE_DIMESNION_ACTION );
	    try {
	    	FileUtils.writeXMLFile( "DEBUG_DIR", "dimension_order_sparsity_output",  xml );
	    	if( DefaultLogger.isDebug() ) {
	    		CalcManagerTraceMessages.trace( DefaultLogger.getLogger(), 
	    				315, 
	    				new Object [] { databaseName, applicationName, url });
	    	}
	    	client.setApplication( applicationName );			
	    	client.setParameter( APPLICATION_NAME, applicationName, true );
	    	client.setParameter( DB_NAME, databaseName, true );
	    	client.postMessage( Util.isBlank( xml ) ? "" : xml );
	    	int rc = client.getResponseCode();
	    	if( rc != 200 ) {
	    		GenericLogger.println( CalcManagerStrings.getString( 2353,
	    				new Object[] { databaseName, applicationName }) + 
	    				CalcManagerStrings.getString( 120 ) + rc );
	    		throw new CalcRuntimeException(
	    				2353, new Object[] {databaseName, applicationName } );
	    	}
	    } finally {
	    	client.release();
	    	GenericLogger.exiting();
	    }	    	    
	}
	
	/**
	 * Validates an ASO function script. A non-200 status throws ValidationException 2130 with the
	 * code, without going through isValidReturnCode. A 200 response with validation text throws
	 * ValidationException whose message is wrapped by string 2129 and whose status comes from the
	 * handler's ValidationBean.
	 */
	public void validateASOFunction(String appName, String planType, String xml)
			throws Exception  {
		GenericLogger.entering();
		HttpClientMessage client = getClient(CALC_VALIDATE_ACTION);
		try {
			client.setApplication(appName);
			client.setParameter(PARAM_PLAN_TYPE, planType, true);
			String funcName = CalcMgrLogger.getCallerName();
			FileUtils.writeXMLFile( "DEBUG_DIR", funcName,  xml );
			client.postMessage( xml );
			int rc = client.getResponseCode();
			if( rc != 200 ) {
				throw new ValidationException( 2130, new Object[] {String.valueOf( rc ) } );
			}
			// Reached only on status 200, so the response is read without a second status check.
			xml = getXML( client);
			if ( xml != null && xml.length() > 0) {
				ValidationHandler appHandler = new ValidationHandler();
				try {
					appHandler.importXML(xml);
					String msgs = appHandler.toString();
					if (!Util.isEmpty(msgs)) {
						ValidationBean valBean = appHandler.getValidateBean();
						int status = valBean.getStatus();
						msgs = CalcManagerStrings.getString(2129,
								new Object[] { msgs });
						ValidationException excp = new ValidationException(
						msgs, false, status);
						throw excp;
					}
				} finally {
						appHandler.dispose();
				}
			}
		} finally {
			client.release();
			GenericLogger.exiting();
		}        
	}
	
	/**
	 * Searches members of one dimension; the response is JSON despite being read through getXML. A
	 * non-200 status returns an empty array at once, without logging or queuing a message, and an
	 * empty body or conversion failure also gives an empty array.
	 */
	public IMember []
         findMembers (IApplication application, String planType, String dimensionID, String seachProp, String searchValue) throws Exception {
		IMember [] members = null;
		GenericLogger.entering();
		HttpClientMessage client = getClient( FIND_MEMBERS);
		try {
			// Identity is sent as explicit parameters, with the application name under two keys
			// and the product name under both productName and productType; the SSO token is sent
			// as a parameter in addition to the client header.
			client.setParameter( DIMENSION_ID, dimensionID, true);
			client.setParameter( APPLICATION, application.getName(), true );
			client.setParameter( APPLICATION_NAME, application.getName(), true );
			client.setParameter( PARAM_PLAN_TYPE, planType, true);			
			client.setParameter( PRODUCT_NAME, application.getProduct().getName(), true);
			client.setParameter( PRODUCT_TYPE, application.getProduct().getName(), true);
			client.setParameter( APPLICATION_ID, "" +application.getId(), true);
			client.setParameter( LIBRARY_ID, "" + application.getLibraryID(), true);
			client.setParameter( SSO_TOKEN, getToken(), true);
            // Search property and value are sent only when non-empty, so with neither the request
            // carries just the dimension and application identity.
            if( !Util.isEmpty(seachProp)) {
                client.setParameter( SEARCH_PROP, seachProp, true);                
            }
            if( !Util.isEmpty(searchValue)) {
                client.setParameter( SEARCH_VALUE, searchValue, true);                
            }
			client.postMessage();
			int rc = client.getResponseCode();
			if( rc != 200 ) {
				return IMember.EMPTY_ARRAY;
			}
			String xml = getXML( client);
			if ( xml != null && xml.length() > 0) {
				try {
					members = MemberJSONConverter.getMembers(xml);
				} catch (Throwable t) {
					GenericLogger.println(xml);
					GenericLogger.logStackTrace(t);
					members = IMember.EMPTY_ARRAY;
				}
			} else {
				members = IMember.EMPTY_ARRAY;
			}
		} finally {
			client.release();
			GenericLogger.exiting();
		}
		return members;
	}
	
	/**
	 * Returns null for a non-200 status, an empty body or a conversion failure, otherwise the
	 * string table EnumPropJSONConverter builds from the JSON response.
	 */
	public String [][]
	  enumProperties (IApplication application, String dimensionID) throws Exception {
		String [][] properties = null;
		GenericLogger.entering();
		HttpClientMessage client = getClient( ENUM_PROPERTIES);
		try {
			client.setParameter( DIMENSION_ID, dimensionID, true);
			client.setParameter( APPLICATION, application.getName(), true);
			client.setParameter( APPLICATION_NAME, application.getName(), true);
			client.setParameter( PRODUCT_NAME, application.getProduct().getName(), true);
			client.setParameter(PRODUCT_TYPE, application.getProduct().getName(), true);
			// The numeric ids are converted with String.valueOf here, where findMembers
			// concatenates with an empty string; both produce the same text.
			client.setParameter(APPLICATION_ID, String.valueOf(application.getId()), true);
			client.setParameter(LIBRARY_ID, String.valueOf(application.getLibraryID()), true);
			client.setParameter(SSO_TOKEN, getToken(), true);
			client.postMessage();
			int rc = client.getResponseCode();
			if( rc != 200 ) {
				return null;
			}
			String xml = getXML( client);
			if ( xml != null && xml.length() > 0) {
				try {
					properties = EnumPropJSONConverter.getEnumProperties(xml);
				} catch (Throwable t) {
					GenericLogger.println(xml);
					GenericLogger.logStackTrace(t);
					properties = null;
					t.printStackTrace();
				}
			} else {
				properties = null;
			}
		} finally {
			client.release();
			GenericLogger.exiting();
		}
		return properties;
	}
	
	/**
	 * Get the planning sso token from the configuration, falling back to the token given at construction
	 * @return the token
	 */
	private String getToken() {
		// A non-empty configured token always wins: with PLANNING_TOKEN set to "" and a
		// constructor token "abc", the result is "abc".
		String token = ConfigurationManager.getProperty(PLANNING_TOKEN);
		if (token == null || token.isEmpty()) {
			token = this.token;
		}		
		return token;
	}

	/**
	 * Populate essbase connection information in IApplication, usually user and password
	 * @param application
	 * @throws Exception
	 */
	public void getEssbaseConnectionInformation(IApplication application) throws Exception  {
		// The Essbase user and password placed into the application come from configuration
		// properties, so absent properties put null values under both keys.
		GenericLogger.entering();
		HttpClientMessage client = getClient( ESSBASE_INFO);
		try {
			client.setApplication(application.getName());
			application.put(IPlanningApplication.ESSBASE_USER_KEY, ConfigurationManager.getProperty(ESSBASE_USER));
			application.put(IPlanningApplication.ESSBASE_PWD_KEY, ConfigurationManager.getProperty(ESSBASE_PASSWORD));
		} finally {
			client.release();
			GenericLogger.exiting();
		}
	}
	
	/**
	 * Clears the URL and fallback token; clients built afterwards would carry a null URL and only
	 * a configured token, so the instance should not be reused.
	 */
	public void release() {
		this.url = null;
		this.token = null;
	}
}
