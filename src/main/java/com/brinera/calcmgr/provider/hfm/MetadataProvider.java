/*
 * Wraps a remote metadata service reached over HTTP and turns its replies into applications,
 * dimensions, members, function stores, enumerated properties or raw response text. Most public
 * methods follow one path: getClient builds an HttpClientMessage with token, action, locale and
 * headers, the request is posted, isValidReturnCode checks for status 200 and stores the code in
 * the rc field, getXML reads the body, and a handler or JSON converter parses it. Handlers are
 * disposed and messages released in finally blocks, so cleanup runs on every exit. Most parse
 * failures are logged and become an empty array or null; some bad statuses throw instead,
 * depending on the method. getMemberList builds its message directly and sends its parameters as a
 * form-encoded body.
 */
package com.brinera.calcmgr.provider.hfm;

import com.brinera.calcmgr.common.CalcMgrLogger;
import com.brinera.calcmgr.common.ConfigurationManager;
import com.brinera.calcmgr.common.EnumPropJSONConverter;
import com.brinera.calcmgr.common.FileUtils;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.MemberJSONConverter;
import com.brinera.calcmgr.common.ResourceUtils;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.MessageManager;
import com.brinera.calcmgr.excp.CalcRuntimeException;
import com.brinera.calcmgr.excp.HttpStatusException;
import com.brinera.calcmgr.excp.ValidationException;
import com.brinera.calcmgr.functions.FunctionStore;
import com.brinera.calcmgr.metadata.CMMember;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.metadata.IHFMApplication;
import com.brinera.calcmgr.metadata.IMember;
import com.brinera.calcmgr.net.HttpClientMessage;
import com.brinera.calcmgr.provider.hfm.xml.ApplicationHandler;
import com.brinera.calcmgr.provider.hfm.xml.ApplicationsHandler;
import com.brinera.calcmgr.provider.hfm.xml.MembersHandler;
import com.brinera.calcmgr.xml.XmlUtil;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class MetadataProvider
{
    private static final String GET_APPS_ACTION       = "calc_classic_getapplications";
    private static final String GET_APP_ACTION        = "calc_classic_getapplication";
    private static final String VALIDATE_MEMBERS      = "calc_classic_validate_members";
    private static final String GET_MEMBERS           = "calc_classic_getmembers";
    private static final String GET_DESCANDANTS       = "calc_classic_getdescendants";
    private static final String LOAD_EPMIRGN_ACTION   = "load_drillable_regions";
    private static final String EXTRACT_EPMIRGN_ACTION = "extract_drillable_regions";
    private static final String GET_MEMBERLIST_ACTION = "getmemberlists";
    private static final String VALIDATE_XML_ACTION   = "validatexml";
    private static final String FIND_MEMBERS          = "find_members";
    private static final String ENUM_PROPERTIES       = "enum_properties";
    private static final String GET_LIST              = "get_list";
    public static final String  AWB_HEADER_XML         = "awb-header-xml";
    
    private static final String DIMENSION_NAME  = "dimension_name";
    private static final String TOP_MEMBER      = "top_member";
    private static final String MEMBER_ID       = "memberID";
    private static final String DIMENSION_ID    = "dimensionID";
    private static final String APP_TYPE        = "app_type";
    private static final String BPMA            = "BPMA";
    private static final String CLUSTER         = "cluster";
    public static final  String AWB_CALLBACK_URL = "awb-callback-url";
    public static final  String AWB_JOB_PAYLOAD  = "awb-jobstatus-payload";
    public static final  String AWB_JOB_CALLBACK = "awb-jobstatus-callback";
    protected static final String SC             = "HFM-VS-SC";
    protected static final String SCODE          = "YOUR_HFM_SERVICE_CODE";
    private static final String SEARCH_PROP      = "searchProperty";
    private static final String SEARCH_VALUE     = "propertyValue";
    private static final String APPLICATION      = "application";
    private static final String PRODUCT_NAME     = "productName";
    private static final String PRODUCT_TYPE     = "productType";
    private static final String APPLICATION_ID   = "applicationID";
    private static final String APPLICATION_NAME = "applicationName";
    private static final String DIMENSIONNAME   = "dimensionName";
    private static final String RETURN_PROPERTIES = "returnProperties";
    private static final String DESCENDANT_COUNT  = "DescendantCount";
    private static final String SSO_TOKEN       = "sso_token";
    private static final String LIBRARY_ID      = "libraryID";
    private static final String LIST_ID         = "listID";
    private static final String TEXT          = "text";
    private static final String MEMBER_TYPE     = "memberType";
    private static final String MEMBER_CLASS    = "memberClass";
    private static final String LIST          = "list";
    private static final String MEMBER        = "member";
    private static final String HAS_CHILDREN    = "hasChildren";
    private static final String EXPANDED        = "expanded";
    private static final String DEPTH           = "depth";
    private static final String ACTIVE_FLAG     = "activeFlag";
    private static final String CHILDREN        = "children";
    private static final String ZERO            = "0";

     
    /**
     * Endpoint for every message except getUserDefinedLists, which replaces it with the
     * application's deployed URL; release() sets it to null.
     */
    private String url;
    /**
     * Fallback SSO token, used only when the HFM_TOKEN configuration property is null or empty
     * (see getToken).
     */
    private String token;
    /**
     * Status code of the most recent isValidReturnCode call, read afterwards when building
     * exceptions; because it is an instance field, every call made on the same provider shares it.
     */
    private int rc;
    
   
    public  MetadataProvider( String url, String token )
    {
    	this.url = url;
        this.token = token;
    }

    /**
     * Order matters here: the token, action, locale and service-code header are set for every
     * request, while the application name and the awb-header-xml header are added only when app is
     * non-null, as in getApplications.
     */
    private HttpClientMessage getClient( String action, IApplication app ) throws XMLStreamException
    {
        HttpClientMessage message = new HttpClientMessage( this.url );   
        String token = getToken();
        message.setSSOToken( token );
        message.setAction( action );
        message.setLanguage( ResourceUtils.getLocale().toString());
        message.setRequestHeader( SC, SCODE, true );
        if(app != null)
        {
            message.setApplication( app.getName() );
            message.setRequestHeader( AWB_HEADER_XML, getApplicationHeaderXML( app ), true );
        }
        return message;
    }
    
    /**
     * The url argument is passed only to ApplicationsHandler; the request itself goes to the url
     * field given at construction.
     */
    public IApplication[] getApplications( String url ) throws Exception
    {
    	GenericLogger.entering();
        HttpClientMessage message = getClient( GET_APPS_ACTION, null );
        try
        {
        	message.postMessage();
        	// addMessage is false, so the server's body is not queued; message 2241 is queued in
        	// its place and the caller gets an empty array.
        	if( !isValidReturnCode( message, false ) )
        	{
        		MessageManager.addMessage( 2241 );
        		return IApplication.EMPTY_ARRAY;
        	}
        	String xml = getXML( message );
        	if( xml != null && xml.length() > 0 )
        	{
        		ApplicationsHandler handler = new ApplicationsHandler( url );
        		try
        		{
                    // Any Throwable from parsing is caught below and logged with the raw text, so
                    // the method falls through to the empty array rather than throwing.
                    handler.importXML( xml );
                    return handler.getApplications();
        		}
        		catch( Throwable t )
        		{
        		   GenericLogger.println( xml );
        		   GenericLogger.logStackTrace( t );
        		}
        		finally
            	{
                	// Runs before the outer finally, so the handler is disposed before the message
                	// is released, even when the return above succeeds.
                	handler.dispose();
            	}
        	  
        	}
        	return IApplication.EMPTY_ARRAY;
        	
        }
        finally
        {
        	message.release();
        	GenericLogger.exiting();
        }
    }
    
    /**
     * Requires a non-null app: getClient would accept null, but app.isHFM() is called once parsing
     * succeeds.
     */
    public IDimension[] getDimensions( IApplication app ) throws Exception
    {
    	GenericLogger.entering();
        HttpClientMessage message = getClient( GET_APP_ACTION, app );
        try
        {
        	message.postMessage();
        	if( !isValidReturnCode( message, true ) )
        	{
        		return IDimension.EMPTY_ARRAY;
        	}
            String xml = getXML( message );
            if( xml != null && xml.length() > 0 )
        	{
        		ApplicationHandler handler = new ApplicationHandler();
        		try
        		{
        		    handler.importXML( xml );
        		    {
	        		    // Apart from returning dimensions, this writes a side effect into the
	        		    // caller's app object: its OBP flag is overwritten with the value parsed
	        		    // from the server's application record.
	        		    if( app.isHFM() )
	        		    {
	                        boolean obp = handler.getApplication().getInterface( IHFMApplication.class ).isOBPEnabled();
	                        // hack: copy metadata attributes to initial application
	                        app.getInterface( IHFMApplication.class ).setOBPEnabled(obp);
	        		    }
                    }
        		    return handler.getDimensions();
        		}
        		catch( Throwable t )
        		{
        		    GenericLogger.println( xml );
        		    GenericLogger.logStackTrace( t );
        		}
        		finally
            	{
                	handler.dispose();
            	}
        	}
        	return IDimension.EMPTY_ARRAY;
        }
        finally
        {
        	message.release();
        	GenericLogger.exiting();
        }
    }

    /**
     * Reuses the member-validation action with a single dimension/member pair and returns the
     * server's first matching member, or null when the status is bad, the body is empty, no
     * members come back or parsing fails.
     */
    public IMember getMember( IApplication app, String dimension, String name ) throws Exception
    {
    	GenericLogger.entering();
        HttpClientMessage message = getClient( VALIDATE_MEMBERS, app );
        try
        {
        	// The application name and header set by getClient are replaced here with the raw
        	// cluster name, which skips the null-to-empty substitution done by getClusterName.
        	String appServer = app.getInterface( IHFMApplication.class ).getClusterName();
            message.setApplication( app.getName());
            message.setRequestHeader( AWB_HEADER_XML, getApplicationHeaderXML(app.getName(), appServer), true );
        	String xml = getDimeMemberString( app, new String[]{ dimension }, new String[]{ name }); 
            // When DEBUG_DIR is configured, the outgoing XML is written to a file named after the
            // caller plus "OUT" before it is sent.
            if( ConfigurationManager.getProperty( "DEBUG_DIR" ) != null )
            {
                String tmp = CalcMgrLogger.getCallerName();
                FileUtils.writeXMLFile( "DEBUG_DIR", tmp + "OUT", xml);
            }
            message.postMessage(xml); 
            
            if( !isValidReturnCode( message, true ) )
            {
                return null;
            }
        	xml = getXML( message );
        	if(xml != null && xml.length() > 0)
        	{
        	    // open handler for membername
           		MembersHandler handler = new MembersHandler();
           		try
           		{
                    handler.importXML( xml );
                    IMember[] members = handler.getMembers();
                    // Only members[0] is used; further members in the reply are ignored.
                    if (Util.isEmpty(members)) {
                        return null;
                    }
                    return members[0];
               }
               catch( Throwable t )
               {
                    GenericLogger.println( xml );
                    GenericLogger.logStackTrace( t );
               }
               finally
           	   {
           	      handler.dispose();
           	   }
        	}
        	return null;
        }
        finally
        {
        	message.release();
        	GenericLogger.exiting();
        }
    }

    /**
     * The dimension name and ID are always sent; top_member and memberID are added only when
     * non-empty, so either one can narrow the request. Any failure gives IMember.EMPTY_ARRAY,
     * never null.
     */
    public IMember[] getMembers( IApplication app, String dimensionName, String dimensionID, String memberName, String memberID ) throws Exception
    {
    	GenericLogger.entering();
        HttpClientMessage message = getClient( GET_MEMBERS, app );
        try
        {
            message.setParameter( DIMENSION_NAME, dimensionName, true );
            message.setParameter( DIMENSION_ID, dimensionID, true );
            if(!Util.isEmpty( memberName ))
            {
                message.setParameter( TOP_MEMBER, memberName, true );
            }
            if(!Util.isEmpty( memberID ))
            {
                message.setParameter( MEMBER_ID, memberID, true );
            }

            message.postMessage();
            if( !isValidReturnCode( message, true ) )
            {
            	return IMember.EMPTY_ARRAY;
            }
            String xml = getXML( message );
            if( xml != null && xml.length() > 0 )
        	{
                // open handler for getting top member
            	MembersHandler handler = new MembersHandler();
	       		try 
	       		{
	                handler.importXML( xml );
	                return handler.getMembers();
	       		} 
	       		catch( Throwable t ) 
	       		{
	                GenericLogger.println( xml );
	                GenericLogger.logStackTrace( t );
	       		} 
	       		finally 
	       		{
	          	   handler.dispose();
	       		}
        	}
            return IMember.EMPTY_ARRAY;
        }
        finally
        {
        	message.release();
        	GenericLogger.exiting();
        }
    }

    /**
     * Same flow as getMembers, with the dimension ID required and the member ID optional; without
     * a member ID the request carries only the dimension.
     */
    public IMember[] getDescendants( IApplication app, String dimensionID, String memberID ) throws Exception
    {
    	GenericLogger.entering();
        HttpClientMessage message = getClient( GET_DESCANDANTS, app );
        try
        {
            message.setParameter( DIMENSION_ID, dimensionID, true );
            if(!Util.isEmpty( memberID ))
            {
                message.setParameter( MEMBER_ID, memberID, true );
            }

            message.postMessage();
            if(!isValidReturnCode( message, true ))
            {
            	return IMember.EMPTY_ARRAY;
            }
        	String xml = getXML( message );
        	if(xml != null && xml.length() > 0)
        	{
        		// open handler for getting descendants
        		MembersHandler handler = new MembersHandler();
           		try 
           		{
	                handler.importXML( xml );
	                return handler.getMembers();
           		} 
           		catch( Throwable t ) 
           		{
	                GenericLogger.println( xml );
	                GenericLogger.logStackTrace( t );
           		} 
           		finally 
           		{
           	   	  handler.dispose();
           		}
        	}
        	return IMember.EMPTY_ARRAY;
        }
        finally
        {
        	message.release();
        	GenericLogger.exiting();
        }
    }

    //validates input mbrs arrays and
    //returns the invalid mbrs
    
    public String[] validateMembers( IApplication app, String[] dimensions, String[] mbrs ) throws Exception
    {
    	GenericLogger.entering();
        HttpClientMessage message = getClient( VALIDATE_MEMBERS, app );
        try {
        	String appServer = app.getInterface( IHFMApplication.class ).getClusterName();
            message.setApplication( app.getName());
            message.setRequestHeader( AWB_HEADER_XML, getApplicationHeaderXML(app.getName(), appServer), true );
        	String xml = getDimeMemberString( app, dimensions, mbrs ); 
            if( ConfigurationManager.getProperty( "DEBUG_DIR" ) != null )
            {
                String tmp = CalcMgrLogger.getCallerName();
                FileUtils.writeXMLFile( "DEBUG_DIR", tmp + "OUT", xml);
            }
            message.postMessage(xml); 
            
            if( !isValidReturnCode( message, true ) )
            {
                return mbrs;
            }
        	xml = getXML( message );
        	if(xml != null && xml.length() > 0)
        	{
        	    // open handler
           		MembersHandler handler = new MembersHandler();
           		try
           		{
                    handler.importXML( xml );
                    // The invalid names are worked out by CMMember.getInvalidMembers from the
                    // parsed reply and the requested names.
                    return CMMember.getInvalidMembers(null, handler.getMembers(), mbrs);
           		}
           		catch( SAXException t )
           		{
              	  	GenericLogger.println( xml );
              	  	GenericLogger.logStackTrace( t );
              	  	throw t;
           		}
           		catch( Throwable t )
           		{
                   GenericLogger.println( xml );
                   GenericLogger.logStackTrace( t );
           		}
           		finally
           		{
           	   	  handler.dispose();
           		}
        	}
        	return mbrs;
        }
        finally
        {
        	message.release();
        	GenericLogger.exiting();
        }
    }

    /* 
    <application name="SampleApp" description="" appServer="DefaultCluster" /> 
    */
    static String getApplicationHeaderXML( IApplication app ) throws XMLStreamException {
        String cluster = getClusterName(app);
        return getApplicationHeaderXML(app.getName(), cluster);
    }
    /**
     * A null cluster becomes "", so callers of the one-argument getApplicationHeaderXML always
     * pass a string for appServer.
     */
    static String getClusterName(IApplication app)
    {
        String cluster = app.getInterface( IHFMApplication.class ).getClusterName();
        if(cluster != null){ return cluster;}
        
        return "";
    }
    
    /**
     * Writes a document with one empty application element whose description is always empty, as
     * in the sample shown above.
     */
    static String getApplicationHeaderXML( String app, String cluster ) throws XMLStreamException
    {
        StringWriter writer = new StringWriter();
        XMLStreamWriter xmlWriter = XmlUtil.getXMLWriter( writer );
        XmlUtil.startDocument( xmlWriter );
        XmlUtil.createNode( xmlWriter, "application" );
        XmlUtil.setAttribute( xmlWriter, "name", app );
        XmlUtil.setAttribute( xmlWriter, "description", "" );
        XmlUtil.setAttribute( xmlWriter, "appServer", cluster );
        XmlUtil.endNode( xmlWriter );
        XmlUtil.endDocument( xmlWriter );
        return writer.toString();
    }
    //construct XML to be passed in body
    private String getDimeMemberString(IApplication app, String[] dimensions, String[] mbrs) throws XMLStreamException
    {
       
        StringWriter writer = new StringWriter();
        XMLStreamWriter xmlWriter = XmlUtil.getXMLWriter( writer );
        // The raw cluster name is read here, without the empty-string substitution of
        // getClusterName.
        String appServer = app.getInterface( IHFMApplication.class ).getClusterName();
        XmlUtil.startDocument( xmlWriter );
        XmlUtil.createNode( xmlWriter, "application" );
        XmlUtil.setAttribute( xmlWriter, "name", app.getName() );
        XmlUtil.setAttribute( xmlWriter, "description", "" );
        XmlUtil.setAttribute( xmlWriter, "appServer", appServer );

        XmlUtil.createNode( xmlWriter, "members" );
        // The loop is bounded by dimensions.length, so extra entries in mbrs are ignored and a
        // shorter mbrs throws ArrayIndexOutOfBoundsException.
        for(int ii = 0; ii < dimensions.length; ii++)
        {
            XmlUtil.createNode( xmlWriter, "member" );
            XmlUtil.setAttribute( xmlWriter, "name", mbrs[ ii ] );
            XmlUtil.setAttribute( xmlWriter, "dimensionname", dimensions[ ii ] );
            XmlUtil.endNode( xmlWriter );
        }

        // The first endNode closes members and the second closes application; removing either one
        // would leave the document unbalanced.
        XmlUtil.endNode( xmlWriter );
        
        XmlUtil.endNode( xmlWriter );
        XmlUtil.endDocument( xmlWriter );
        
        return writer.toString();
    }

    /**
     * Posts the caller's XML as is and returns the raw reply; a non-200 status throws
     * HttpStatusException carrying rc and the body, so no message is queued.
     */
    public String loadEPMIRegions( IApplication app, String xml ) throws Exception
    {
    	GenericLogger.entering();
    	HttpClientMessage message = getClient( LOAD_EPMIRGN_ACTION, app );
    	try
    	{
    		message.postMessage( xml );
    		if( !isValidReturnCode( message, false ) )
    		{
    			throw new HttpStatusException( rc, message.getResponseAsString());
    		}
    		xml = getXML( message );
    		return xml;
    	}
    	finally
    	{
    		message.release();
    		GenericLogger.exiting();
    	}
    }

    public String extractEPMIRegions( IApplication app, String xml ) throws Exception
    {
    	GenericLogger.entering();
    	HttpClientMessage message = getClient( EXTRACT_EPMIRGN_ACTION, app );
    	try
    	{
    		// An empty or null xml sends the request with no body, so the server can handle
    		// extraction with no filter.
    		if(Util.isEmpty( xml ))
    		{
    		   message.postMessage();
    		}
    		else
    		{
    		   message.postMessage( xml );
    		}
    		if( !isValidReturnCode( message, false ) )
    		{
    			throw new HttpStatusException( rc, message.getResponseAsString());
    		}
    		xml = getXML( message );
    		return xml;
    	}
    	finally
    	{
    		message.release();
    		GenericLogger.exiting();
    	}
    }

    /**
     * The action name comes from the caller, so this path can send any action with the standard
     * headers built for app. A non-200 status throws HttpStatusException, as in loadEPMIRegions.
     */
    public String launchHFMTask( IApplication app, String action, String xml ) throws Exception
    {
        GenericLogger.entering();
        HttpClientMessage message = getClient( action, app );
        try
        {
            message.postMessage( xml );
            if( !isValidReturnCode( message, false ) )
            {
                throw new HttpStatusException( rc, message.getResponseAsString());
            }
            xml = getXML( message );
            return xml;
        }
        finally
        {
            message.release();
            GenericLogger.exiting();
        }
    }
    
    /**
     * Sends the request to the application's deployed URL, reduced by convertURL, instead of the
     * url field, and returns a FunctionStore built from the reply. A non-200 status throws
     * CalcRuntimeException 2240 after queuing message 2239; a parse failure, or a null reader,
     * yields null.
     */
    public FunctionStore getUserDefinedLists( IApplication app ) throws Exception
    {
      	GenericLogger.entering();
        HttpClientMessage message = getClient( GET_MEMBERLIST_ACTION, app );
        // The buffer is borrowed from StringBufferCache and returned in finally, so it must not be
        // used after this method exits.
        StringBuilder buf = StringBufferCache.getBuffer();
       	try
       	{
       	   String cluster = this.getClusterName(app);
       	   String url = convertURL(app.getDeployedUrl());
       	   
       	   message.setUrl( url );
       	   message.setParameter( APP_TYPE, BPMA, true );
       	   message.setParameter( CLUSTER, cluster, true );
       	   // The header XML is built by string concatenation in the form <application name="..."
       	   // appServer="..." webServerUrl="..."/>, using the same converted URL the request is
       	   // posted to.
       	   buf.append("<application name=");
       	   buf.append("\"").append( app.getName() ).append("\"");
       	   buf.append( " appServer=" ).append("\"").append( cluster ).append("\"");
       	   buf.append( " webServerUrl=" ).append("\"").append( url ).append("\"");
       	   buf.append( "/>");
       	   // The job-callback and payload headers are sent with fixed values: empty callback URLs
       	   // and a placeholder payload element.
       	   message.setRequestHeader( AWB_CALLBACK_URL, "", false );
       	   message.setRequestHeader( AWB_HEADER_XML, buf.toString(), true );
       	   message.setRequestHeader( AWB_JOB_PAYLOAD, "<fake/>", true );
       	   message.setRequestHeader( AWB_JOB_CALLBACK, "", false );
       	   
       	   InputStream inp = message.sendPostMessage( null );
       	   // On a bad status the body text is read before the stream is closed; the exception then
       	   // carries rc, the application name and that text.
       	   if( !isValidReturnCode( message, false ) )
       	   {
       		   String msg = message.getResponseAsString();
       		   FileUtils.close( inp );
       		   MessageManager.addMessage( 2239, app.getName() );
      		       throw new CalcRuntimeException( 2240, new Object[] { String.valueOf( rc ), app.getName(), msg } );
       	   }
       	   inp = message.getZippedStream( inp );
       	   // When DEBUG_DIR is set, the reader is asked to also record the reply under the name
       	   // userlist_output with an .xml suffix.
       	   Reader reader = FileUtils.getDebugFileReader( inp, message.getStringEncoding(), ConfigurationManager.getProperty( "DEBUG_DIR" ), "userlist_output", ".xml" );
       	   
       	   if( reader != null )
       	   {
       		   String xml = FileUtils.readFile( reader );
          	   try
          	   {
                  FunctionStore store = FunctionStore.createInstance( app.getName(), xml );
           	      return store;
          	   }
          	   catch( SAXParseException e )
         	   {
           	      message.toLog();
                  MessageManager.addMessage( 2239, app.getName() );
           	      GenericLogger.println( "Invalid User List XML: " + xml );
         	   }
          	   catch( Throwable t )
          	   {
                  MessageManager.addMessage( 2239, app.getName() );
          	      GenericLogger.logStackTrace( t );
          	   }
          	   finally
          	   {
                  FileUtils.close( reader );
          	   }
       	   }
       	}
       	finally
       	{
       		message.release();
       		StringBufferCache.releaseBuffer(buf);
       		GenericLogger.exiting();
        }
       	// Reached only when the reader is null or parsing failed, since a bad status throws above.
       	return null;
   }
    private String convertURL(String address){
        try
        {
            URL url = new URL( address );
            String path = url.getPath();
            url = new URL(url.getProtocol(), url.getHost(),url.getPort(), path); 
            return url.toString();
        }
        catch( Throwable e )
        {
            GenericLogger.logStackTrace( e );
            return address;
        }
    }

    /**
     * Returns the response body as text; when DEBUG_DIR is set, it also writes that text to a file
     * named after a caller frame taken from CalcMgrLogger.getCallerName(2).
     */
    private String getXML( HttpClientMessage message )
    {
        String result = message.getResponseAsString();
        if(ConfigurationManager.getProperty( "DEBUG_DIR" ) != null)
        {
            String tmp = CalcMgrLogger.getCallerName(2);
            FileUtils.writeXMLFile( "DEBUG_DIR", tmp, result );
        }
        return result;
    }
    /**
     * Only 200 counts as success, so other 2xx codes such as 204 are treated as failures. The code
     * is always saved in rc first, so callers can read it after a false result. When addMessage is
     * true, the raw body is also queued with MessageManager for the user.
     */
    private boolean isValidReturnCode( HttpClientMessage message, boolean addMessage )
    {
    	this.rc = message.getResponseCode();
    	if( this.rc != 200 )
    	{
    		message.toLog();

            String tmp = message.getResponseAsString();
            if( addMessage)
            {
               MessageManager.addMessage( tmp );
            }
            message.toLog();
    		GenericLogger.println( tmp );
    		return false;
    	}
    	return true;
    }
    
	/**
	 * Returns the server's reply on success. A non-200 status throws ValidationException 2137 with
	 * rc and the body, and any other Exception is logged and returns xml, which is still "" on
	 * that path.
	 */
	public String validate( IApplication app, Object xmlStream ) throws Exception 
	{
		GenericLogger.entering();
		String xml = "";
		HttpClientMessage message = null;
        try
        {
            // The input is written before getClient runs, so the debug copy exists even if
            // building or sending the request fails.
            FileUtils.writeXMLFile( "DEBUG_DIR", "validate_output", xmlStream );
           	// message starts as null and is assigned here, so the finally block must null-check it
           	// in case getClient throws.
           	message = getClient( VALIDATE_XML_ACTION, app );
           	message.postMessage( xmlStream );
           	if( !isValidReturnCode( message , true) )
           	{
           		xml = message.getResponseAsString();
           		throw new ValidationException(2137, new Object[]{ String.valueOf( rc ), xml });
           	}
                
    		return getXML( message );
        }
        catch( ValidationException e )
        {
        	throw e;
        }
        catch( Exception e )
        {
      		GenericLogger.logStackTrace( e );
      		return xml;
        }
        finally
        {
            // xml is set only on a bad status, so validate_status holds the error body after a
            // failure and the empty string after a success.
            FileUtils.writeXMLFile( "DEBUG_DIR", "validate_status", xml );
            if( message != null )
            {
                message.release();
            }
        	GenericLogger.exiting();
        }
    }
	
	/**
	 * Sends the application's identity several ways (name twice, product name as both productName
	 * and productType, ID, library ID and token as a parameter) plus the optional search property
	 * and value. The reply is parsed as JSON, and any failure returns an empty array.
	 */
	public IMember[] findMembers( IApplication app, String dimensionID, String searchProperty, String searchValue ) throws Exception {
    	GenericLogger.entering();
        HttpClientMessage message = getClient( FIND_MEMBERS, app );
        try {
        	message.setParameter( DIMENSION_ID, dimensionID, true );
        	message.setParameter( APPLICATION, app.getName(), true );
        	message.setParameter( APPLICATION_NAME, app.getName(), true );
        	message.setParameter( PRODUCT_NAME, app.getProduct().getName(), true );
    		message.setParameter( PRODUCT_TYPE, app.getProduct().getName(), true );
        	message.setParameter( APPLICATION_ID, ""+app.getId(), true );
        	message.setParameter( LIBRARY_ID, ""+app.getLibraryID(), true );
        	message.setParameter( SSO_TOKEN, getToken(), true );
        	
        	if (!Util.isEmpty( searchProperty )) {
        		
        	message.setParameter( SEARCH_PROP, searchProperty, true );
        	}
        	if (!Util.isEmpty( searchValue )) {
        		
            	message.setParameter( SEARCH_VALUE, searchValue, true );
            } 

        	message.postMessage();
        	if (!isValidReturnCode( message , true ))
            {
            	return IMember.EMPTY_ARRAY;
            }
        	String xml = getXML( message );
        	if (xml != null && xml.length() > 0)
        	{
        		 try {
                     return MemberJSONConverter.getMembers( xml);
              	} catch( Throwable t ) {
                     GenericLogger.println( xml );
                     GenericLogger.logStackTrace( t );
              	} 
        	}
        	return IMember.EMPTY_ARRAY;
        }
        finally
        {
        	message.release();
        	GenericLogger.exiting();
        }
    }
	
	/**
	 * Same parameters as findMembers without the search filter, but every failure returns null
	 * instead of an empty array, so callers must check for null.
	 */
	public String[][] enumProperties( IApplication app, String dimensionID) throws Exception {
    	GenericLogger.entering();
        HttpClientMessage message = getClient( ENUM_PROPERTIES, app );
        try {
        	message.setParameter( DIMENSION_ID, dimensionID, true );
        	message.setParameter( APPLICATION, app.getName(), true );
        	message.setParameter( APPLICATION_NAME, app.getName(), true );
        	message.setParameter( PRODUCT_NAME, app.getProduct().getName(), true );
    		message.setParameter( PRODUCT_TYPE, app.getProduct().getName(), true );
        	message.setParameter( APPLICATION_ID, ""+app.getId(), true );
        	message.setParameter( LIBRARY_ID, ""+app.getLibraryID(), true );
        	message.setParameter( SSO_TOKEN, getToken(), true );

        	message.postMessage();
        	if (!isValidReturnCode( message , true ))
            {
            	return null;
            }
        	String xml = getXML( message );
        	if (xml != null && xml.length() > 0)
        	{
        		 try {
                     return EnumPropJSONConverter.getEnumProperties( xml);
              	} catch( Throwable t ) {
                     GenericLogger.println( xml );
                     GenericLogger.logStackTrace( t );
              	} 
        	}
        	return null;
        }
        finally
        {
        	message.release();
        	GenericLogger.exiting();
        }
    }
	
	/**
	 * Builds its message directly instead of through getClient, so no SSO header, service-code
	 * header or application header is set; the token travels only as the sso_token parameter.
	 */
	public IMember[] getMemberList( IApplication app, String dimensionName, int dimensionID, int id, String text, String memberType, int depth ) throws Exception
	{
		GenericLogger.entering();
        HttpClientMessage message = new HttpClientMessage( this.url );
        try
        {
        	message.setContentType( "application/x-www-form-urlencoded;charset=UTF-8" );
        	message.setAction( GET_LIST );
        	
        	String cluster = app.getInterface( IHFMApplication.class ).getClusterName();
        	message.setParameter( CLUSTER, cluster, true );
        	message.setParameter( "appServer", cluster, true );
        	message.setParameter( "dimensionID", String.valueOf( dimensionID ), true );
        	message.setParameter( DIMENSIONNAME, dimensionName, true );
        	message.setParameter( RETURN_PROPERTIES, DESCENDANT_COUNT, true );
        	message.setParameter( LIBRARY_ID, String.valueOf( app.getLibraryID() ), true );
        	message.setParameter( APPLICATION_ID, String.valueOf( app.getId() ), true );
        	message.setParameter( APPLICATION_NAME, app.getName(), true );
        	message.setParameter( PRODUCT_NAME, app.getProduct().getName(), true );
    		message.setParameter( PRODUCT_TYPE, app.getProduct().getName(), true );
        	
        	message.setParameter( SSO_TOKEN, getToken(), true );
        	
        	if (!Util.isEmpty( text )) {
        		
            	message.setParameter( TEXT, text, true );
            	message.setParameter( "description", text, true );
            }
        	
        	// A "list" type asks for a list node by listID/id with fixed tree-state flags at depth
        	// 0; a "member" type asks for member id at the given depth, with dimensionName as
        	// memberClass. Any other non-null type sends only memberType, and a null type sends
        	// none of these.
        	if (memberType != null) {
        		
        		if (memberType.equals( "list" )) {
        			
                	message.setParameter( LIST_ID, String.valueOf( id ), true );
                	message.setParameter( "id", String.valueOf( id ), true );
                	message.setParameter( HAS_CHILDREN, "true", true );
                	message.setParameter( EXPANDED, "false", true );
                	message.setParameter( DEPTH, ZERO, true );
                	message.setParameter( ACTIVE_FLAG, "false", true );
                	message.setParameter( CHILDREN, null, true );
        		} else if (memberType.equals( MEMBER )) {
        			
        			message.setParameter( DEPTH, String.valueOf(depth), true );
        			message.setParameter( MEMBER_CLASS, dimensionName, true );
        			message.setParameter( MEMBER_ID, String.valueOf( id ), true );
        		}
            	
            	message.setParameter( MEMBER_TYPE, memberType, true );
            	
            }
        	
        	// parameters go into the body, not into the request URL
        	String bodyText = message.getParametersAsBodyText();
        	message.setParameter( null );
        	
        	InputStream in = message.sendPostMessage( bodyText );
        	message.readResponse( in );
        	
        	// Checked after readResponse, so rc holds the status of this list request.
        	if (!isValidReturnCode( message , true ))
            {
            	return IMember.EMPTY_ARRAY;
            }
        	String xml = getXML( message );
        	if (xml != null && xml.length() > 0)
        	{
        		 try {
                     // The dimension name and numeric ID are passed to the converter along with
                     // the JSON text, so the parsed members can be tagged with their dimension.
                     return MemberJSONConverter.getListMembers( xml, dimensionName, dimensionID );
              	} catch( Throwable t ) {
                     GenericLogger.println( xml );
                     GenericLogger.logStackTrace( t );
              	} 
        	}
        	return IMember.EMPTY_ARRAY;
        	
        }
        finally
        {
        	message.release();
        	GenericLogger.exiting();
        }
	}

	/**
	 * The configuration property takes priority over the constructor token; for example, if
	 * HFM_TOKEN is unset or "", the token given to the constructor is used.
	 */
	private String getToken() {
        String t = ConfigurationManager.getProperty( "HFM_TOKEN" );
        if( t == null || t.isEmpty() ) t = this.token;
        return t;
	}
	
   /**
    * Clears only the endpoint and fallback token; rc keeps its last value.
    */
   public void release(){
	   this.url = null;
	   this.token = null;
   }
}
