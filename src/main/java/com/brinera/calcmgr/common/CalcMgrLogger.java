/*
 * Wraps a delegate ICalcMgrLogger that each instance picks once in its constructor, passes level
 * checks and messages on to it, and adds helpers: per-thread timing of entering/exiting pairs,
 * caller lookup from the stack trace, reflective dumps of objects, and finding the log file and
 * writing it out as HTML. All instances share static state: the lazily loaded resource bundle, the
 * Log4j switch, the two tracking settings that a configuration listener keeps current, and a map
 * from each thread to a stack of entry timestamps. Each entering() pushes a timestamp that a later
 * exiting() on the same thread pops, so calls must be paired per thread, and nested pairs unwind
 * last-in, first-out.
 */
package com.brinera.calcmgr.common;

import com.brinera.calcmgr.interfaces.ICalcMgrLogger;
import com.brinera.calcmgr.interfaces.IPropertyChangeListener;
import com.brinera.calcmgr.parser.tokenizer.ScanToken;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The central class for all logging facility
 **/
public class CalcMgrLogger
{
    private static ResourceBundle resBundle = null;
    private static final String DOMAIN_HOME = "domain.home";
    private static final String INST_NAME = "weblogic.Name";
    private static final String LOGS = "logs";
    private static final String LOGFILENAME = "CalcManager.log";
    private static final String PROPERTY_RESOURCE_BUNDLE_CLC = "CalcManagerMessages";
    /**
     * Each thread's stack holds the start times of its open entering() calls. getTimestamp removes
     * the entry and hands the stack back through ListStack.releaseList once it is empty, so a
     * thread with no open pairs has no entry.
     */
    private static final ConcurrentHashMap< Thread, ListStack< Long > > timeMap = new ConcurrentHashMap< Thread, ListStack< Long > >();
    /**
     * Read from the system property once, at class load. Because the delegate is chosen in the
     * constructor, a later change through setUseLog4J only affects loggers built after that
     * change.
     */
    private static boolean useLog4j = PropertyUtil.getBooleanProperty( System.getProperty( "USELOG4J" ), false );
    /**
     * These two defaults (tracking off, limit 0) come from ConfigurationManager and are then kept
     * current by the listener registered below.
     */
    static boolean trackTime = ConfigurationManager.getProperty( "TRACK_ELAPSED", false );
    static int elapsedMinTime = ConfigurationManager.getProperty( "ELAPSED_MINTIME", 00 );
    static
    {
        // Keys are compared ignoring case. Only the two timing keys are handled, and any other key
        // is ignored.
        ConfigurationManager.addListener( new IPropertyChangeListener()
        {
            @Override
            public void propertyChanged( String key, String value, String oldValue )
            {
                if( "TRACK_ELAPSED".equalsIgnoreCase( key ) )//$NON-NLS-1$
                {
                    trackTime = PropertyUtil.getBooleanProperty( value, false );
                }
                else if( "ELAPSED_MINTIME".equalsIgnoreCase( key ) )
                { //$NON-NLS-1$
                    // A value that does not parse leaves the previous limit in place. For example,
                    // "abc" keeps a limit of 0 unchanged.
                    try
                    {
                        elapsedMinTime = Integer.parseInt( value );
                    }
                    catch( Throwable t )
                    {
                        // ignore
                    }
                }
            }

            @Override
            public void propertyRemoved( String key )
            {
                // Removing TRACK_ELAPSED turns tracking off. Removing ELAPSED_MINTIME is not
                // handled, so the last limit stays.
                if( "TRACK_ELAPSED".equalsIgnoreCase( key ) )//$NON-NLS-1$
                {
                    trackTime = false;
                }
            }
        } );
    }

    /**
     * Only loggers constructed after this call get the Log4j delegate. Existing instances keep
     * their current one.
     */
    public static void setUseLog4J()
    {
        useLog4j = true;
    }

    /**
     * Gets Calcmgr logger
     * 
     * @param sourceClass
     * @return Calcmgr logger
     */
    public static CalcMgrLogger getLogger( Class< ? > sourceClass )
    {
        return getLogger( sourceClass.getName() );
    }

    /**
     * There is no caching: every call creates a new wrapper and a new delegate.
     */
    public static CalcMgrLogger getLogger( String sourceClass )
    {
        return new CalcMgrLogger( sourceClass );
    }

    /**
     * Gets logger bundle
     * 
     * @return logger bundle
     */
    public static ResourceBundle getLoggerBundle()
    {
        // The bundle is loaded on first use. If it is missing, the stack trace is printed and the
        // field stays null, so the next call tries the load again and callers may get null.
        if( resBundle == null )
        {
            try
            {
                resBundle = CalcManagerMessages.getBundle(Locale.ENGLISH );
            }
            catch( MissingResourceException ex )
            {
                ex.printStackTrace();
            }
        }
        return resBundle;
    }

    private ICalcMgrLogger logger;

    public CalcMgrLogger( String sourceClass )
    {
        this( sourceClass, getLoggerBundle() );
    }

    /**
     * constructs the logger privately handling the Log4J flag
     * 
     * @param sourceClass
     * @param bundle
     */
    private CalcMgrLogger( String sourceClass, ResourceBundle bundle )
    {
        // Unless Log4j is forced, this tries CalcMgrODLLogger with the bundle name. Any Throwable
        // from that construction, including class-loading errors, falls through to the Log4j
        // delegate, which gets the bundle object instead.
        if( !useLog4j )
        {
            try
            {
                logger = new CalcMgrODLLogger( sourceClass, PROPERTY_RESOURCE_BUNDLE_CLC );
                return;
            }
            catch( Throwable t )
            {}
        }
        logger = new CalcMgrLog4jLogger( sourceClass, bundle );
    }

    public void setDebug()
    {
        logger.setDebug();
    }

    public void setWarning()
    {
        logger.setWarning();
    }

    public void setInfo()
    {
        logger.setInfo();
    }

    public void setError()
    {
        logger.setError();
    }

    /**
     * logs critical exception
     * 
     * @param t
     */
    public void severe( Throwable t )
    {
        logger.severe( t );
    }

    public void warning( String msg )
    {
        warning( msg, null );
    }

    /**
     * logs warning message
     * 
     * @param msg
     * @param params
     */
    public void warning( String msg, Object params )
    {
        warning( msg, params, (Throwable) null );
    }

    /**
     * logs Warning
     * 
     * @param msg
     * @param params
     * @param t
     */
    public void warning( String msg, Object params, Throwable t )
    {
        // The message is logged first and the throwable second. The shorter overloads pass a null
        // Throwable, so the delegate's warning(Throwable) is also called with null.
        logger.warning( msg, params );
        logger.warning( t );
    }

    public void warning( Throwable t )
    {
        logger.warning( t );
    }

    public void info( String msg )
    {
        info( msg, null );
    }

    /**
     * logs Info of message
     * 
     * @param msg
     * @param params
     */
    public void info( String msg, Object params )
    {
        info( msg, params, null );
    }

    /**
     * logs Info of exception
     * 
     * @param msg
     * @param params
     * @param t
     */
    public void info( String msg, Object params, Throwable t )
    {
        // Same message-then-throwable order as warning. The shorter info overloads reach the
        // second call with a null Throwable.
        logger.info( msg, params );
        logger.info( t );
    }

    public void config( String msg )
    {
        config( msg, null );
    }

    public void config( String msg, Object params )
    {
        config( msg, params, null );
    }

    /**
     * logs config message
     * 
     * @param msg
     * @param params
     * @param error
     */
    public void config( String msg, Object params, Throwable error )
    {
        // The one- and two-argument config overloads end up here, so config(Throwable) on the
        // delegate receives null for them.
        logger.config( msg, params );
        logger.config( error );
    }

    public void debug( String msg )
    {
        logger.debug( msg );
    }

    /**
     * logs debug function with arguments to debug
     * 
     * @param msg
     */
    public void debugMessage( Object... msg )
    {
        // The arguments are joined by getMessage into one string, then logged at debug level
        // through the delegate's string method.
        logDebugMsg( getMessage( msg ) );
    }

    /**
     * logs info message with arguments
     * 
     * @param msg
     */
    public void infoMessage( Object... msg )
    {
        logInfoMsg( getMessage( msg ) );
    }

    /**
     * logs Warning message with arguments
     * 
     * @param msg
     */
    public void warningMessage( Object... msg )
    {
        logWarnMsg( getMessage( msg ) );
    }

    /**
     * get the actual message
     * 
     * @param msg
     * @return string
     */
    private String getMessage( Object... msg )
    {
        // Joins the arguments with commas, but a comma is added only after a non-empty result, and
        // null adds no text. So (null, "b") gives "b", while ("a", null, "b") gives "a,,b".
        String message = "";
        for( Object object : msg )
        {
            if( message.length() != 0 )
            {
                message += ",";
            }
            if( object != null )
            {
                message += object.toString();
            }
        }
        return message;
    }

    public void debug( String msg, Object params )
    {
        logger.debug( msg, params );
    }

    public void debug( Throwable t )
    {
        logger.debug( t );
    }

    public void trace( String msg, Object params, Throwable t )
    {
        logger.trace( msg, params );
        logger.trace( t );
    }

    /**
     * stores the time stamp for the current thread
     */
    private void timeStamp()
    {
        ListStack< Long > stack;
        // The key is always the current thread, so only that thread reads or writes its entry, and
        // the separate get and put need no lock between them.
        stack = timeMap.get( Thread.currentThread() );
        if( stack == null )
        {
            // The stack comes from ListStack's pool and goes back to it in getTimestamp when
            // emptied.
            stack = ListStack.getList();
            timeMap.put( Thread.currentThread(), stack );
        }
        stack.push( new Long( System.currentTimeMillis() ) );
    }

    /**
     * returns the time difference between exiting and entering of the function in thread
     */
    private String getTimestamp( long elapsedLimit )
    {
        // Pops the newest start time for this thread. The elapsed milliseconds are returned as
        // text only when strictly above the limit: with a limit of 0, an elapsed 0 gives null and
        // an elapsed 5 gives "5". It returns null when the thread has no open entry.
        ListStack< Long > stack;
        stack = timeMap.get( Thread.currentThread() );
        if( stack != null )
        {
            try
            {
                if( !stack.isEmpty() )
                {
                    long elapsed = System.currentTimeMillis() - stack.pop().longValue();
                    if( elapsed > elapsedLimit )
                    {
                    	return String.valueOf(elapsed);
                    }
                }
            }
            finally
            {
                // Runs whether or not a value was returned, so the pop that empties the stack also
                // clears the map entry.
                if( stack.isEmpty() )
                {
                    ListStack.releaseList( timeMap.remove( Thread.currentThread() ) );
                }
            }
        }
        return null;
    }

    /**
     * logs the entering of the function with time (differences)
     */
    public void entering()
    {
        // Level 2 makes getCaller skip this overload as well as entering(int, boolean), so the
        // frame reported is the method that called entering().
        entering( 2, trackTime );
    }

    /**
     * logs the entering of the function, optionally tracking the time
     */
    public void entering( boolean trackTime )
    {
        entering( 2, trackTime );
    }

    /**
     * logs the Entering of the function with the time difference
     * 
     * @param level
     */
    public void entering( int level, boolean trackTime )
    {
        // Under trace a timestamp is pushed even when trackTime is false, so that exiting(), which
        // also checks trace first, has one to pop.
        if( isTraceEnabled() )
        {
            // Level counts frames above entering(int, boolean): 1 is its direct caller, 2 is the
            // caller of a one-line overload.
            Object[] elem = getCaller( level, null );

            if( elem != null )
            {
                // elem holds class name, method name and an empty third slot, since no elapsed
                // time exists yet.
                logger.trace( "EPMCAL-00006", elem );
            }

            timeStamp();
        }
        else if( trackTime )
        {
            timeStamp();
        }
    }

    /**
     * Logs the executing and the elapsed time
     */
    public void exiting()
    {
        exiting( 2, trackTime, elapsedMinTime );
    }

    /**
     * logs the exiting with thread and boolean time
     * 
     * @param trackTime
     */
    public void exiting( boolean trackTime )
    {
        exiting( 2, trackTime, elapsedMinTime );
    }

    /**
     * logs the exiting with boolean and max-time for thread
     * 
     * @param trackTime
     * @param elapsedLimit
     */
    public void exiting( boolean trackTime, long elapsedLimit )
    {
        exiting( 2, trackTime, elapsedLimit );
    }

    /**
     * logs the exiting of the function with the elapsed time
     * 
     * @param level
     * @param trackTime
     * @param elapsedLimit
     */
    public void exiting( int level, boolean trackTime, long elapsedLimit )
    {
        // With trace on, an exit line is always logged. If the elapsed time is not above the limit
        // or no entry exists, getCaller fills the third slot with "".
        if( logger.isTraceEnabled() )
        {
            String elapsed = getTimestamp( elapsedLimit );
            Object[] elem = getCaller( level, elapsed );

            if( elem != null )
            {
                logger.trace( "EPMCAL-00002", elem );
            }
        }
        else if( trackTime )
        {
            // Without trace, only calls slower than the limit are logged. They go to info when
            // info is enabled and otherwise to warning, so slow calls still show at a stricter
            // level.
            String elapsed = getTimestamp( elapsedLimit );
            if( elapsed != null )
            {
                Object[] elem = getCaller( level, elapsed );

                if( elem != null )
                {
                    if( logger.isInfoEnabled() )
                    {
                        logger.info( "EPMCAL-00002", elem );
                    }
                    else
                    {
                        logger.warning( "EPMCAL-00002", elem );
                    }
                }
            }
        }
    }

    public void logSevereMsg( String msg )
    {
        logger.logSevereMsg( msg );
    }

    /**
     * logs the callback exception into info trace stack
     * 
     * @param thrown
     */
    public void logInfoStackTrace( Throwable thrown )
    {
        logger.info( thrown );
    }

    public void logStackTrace( Throwable thrown )
    {
        logger.trace( thrown );
    }

    public void logStackTrace( String msg, Throwable thrown )
    {
        logger.logStackTrace( msg, thrown );
    }

    public void logInfoMsg( String msg )
    {
        logger.logInfoMsg( msg );
    }

    public void logConfigMsg( String msg )
    {
        logger.logConfigMsg( msg );
    }

    public void logInfoMsg( Throwable t )
    {
        logger.logInfoMsg( t );
    }

    public void logWarnMsg( String msg )
    {
        logWarnMsg( msg, null );
    }

    public void logWarnMsg( String msg, Throwable t )
    {
        logger.logWarnMsg( msg, t );
    }

    public void logDebugMsg( String msg )
    {
        logger.logDebugMsg( msg );
    }

    /**
     * Gets calcmgr caller name
     * 
     * @return the caller name
     */
    public static String getCallerName()
    {
        // Returns the method name (slot 1), not the class, of whoever called getCallerName. It
        // returns "" if the stack is too short.
        Object[] e = getCaller( 1, null );
        if( e != null )
        {
            return e[1].toString();
        }
        return "";
    }

    /**
     * Gets the caller name with given index
     * 
     * @param index
     * @return the caller name
     */
    public static String getCallerName( int index )
    {
        Object[] e = getCaller( index, null );
        if( e != null )
        {
            return e[1].toString();
        }
        return "";
    }

    /**
     * Gets the caller elements
     * 
     * @param index
     * @param elapsed
     * @return the caller elements
     */
    public static String[] getCaller( int index, String elapsed )
    {
        // Frame 0 is getCaller itself, so index is raised by one. The null check and length check
        // return null when the trace is shorter than needed.
        StackTraceElement[] elem = ( new Throwable() ).getStackTrace();
        index++;
        if( elem != null && elem.length > index )
        {
            if( elapsed != null )
            {
                return new String[]
                        {
                                elem[index].getClassName(), elem[index].getMethodName(), elapsed
                        };
            }
            return new String[]
                    {
                            elem[index].getClassName(), elem[index].getMethodName(), ""
            };
        }
        return null;
    }

    public void logInfo( Object object )
    {
        // With a null message, getObjectString uses its default prefix for non-primitive objects.
        // The result goes to the delegate at info level.
        String message = getObjectString( null, object );
        logger.logInfoMsg( message );
    }

    public void logInfo( String message, Object object )
    {
        message = getObjectString( message, object );
        logger.logInfoMsg( message );
    }

    public void traceDebug( String key, String value )
    {
        // The level is checked before concatenating, so no string is built when debug is off.
        if( logger.isDebugEnabled() )
        {
            logDebugMsg( key + "=" + value );
        }
    }

    public void traceDebug( String key, int value )
    {
        if( logger.isDebugEnabled() )
        {
            logDebugMsg( key + "=" + value );
        }
    }

    public void traceDebug( String key, Object[] values )
    {
        if( logger.isDebugEnabled() )
        {
            if( values == null )
            {
                logDebugMsg( key + "=" + "[" + "NULL" + "]" );
                return;
            }
            // The buffer comes from a shared pool and is returned in finally even if appending
            // fails. Each element is appended through StringBuilder, so a null element prints as
            // "null", for example "k=[a,null]".
            StringBuilder buf = StringBufferCache.getBuffer();
            try
            {
                buf.append( key );
                buf.append( "=" );
                buf.append( "[" );

                for( int i = 0; i < values.length; i++ )
                {
                    if( i != 0 )
                    {
                        buf.append( "," );
                    }
                    buf.append( values[i] );
                }

                buf.append( "]" );
                logDebugMsg( buf.toString() );
            }
            finally
            {
                StringBufferCache.releaseBuffer( buf );
            }
        }
    }

    /**
     * Logs the function params. Can be useful for debugging issues
     * 
     * @param params
     */
    public void logFunctionParams( Object params )
    {
        // Logs "Class.method(params)" for the method that called this one, found with getCaller
        // level 1.
        if( isDebugEnabled() && params != null )
        {
            String[] elem = getCaller( 1, null );

            if( elem != null )
            {
                if( params.getClass().isArray() )
                {
                    // Wrapping the array lets deepToString print primitive and nested arrays.
                    // int[]{1, 2} becomes "[[1, 2]]", and the substring strips the outer "[[" and
                    // "]]" to leave "1, 2". An empty array gives "[[]]", which becomes "".
                    String p = Arrays.deepToString( new Object[] { params } );
                    if( p.length() > 1 )
                    {
                        p = p.substring( 2, p.length() - 2 );
                    }
                    params = p;
                }
                logDebugMsg( elem[0] + "." + elem[1] + "(" + params + ")" );
            }
        }
    }

    /**
     * @return the directory containing the log file, or null if it is not found
     */
    @SuppressWarnings( "nls" )
    public static String getLogDirectory()
    {
        // Checks three directories in a fixed order and returns the first that holds the log file.
        // It returns null if either system property is unset or none of them has the file. The ""
        // start value is never returned.
        String logDir = "";
        String domainHome = System.getProperty( DOMAIN_HOME );
        String instName = System.getProperty( INST_NAME );
        if( domainHome != null && instName != null )
        {
            logDir = domainHome + "/servers/" + instName + "/" + LOGS;
            if( new File( logDir + "/" + LOGFILENAME ).exists() )
            {
                return logDir;
            }
            logDir = domainHome + "/servers/" + instName + "/" + LOGS + "/calc";
            if( new File( logDir + "/" + LOGFILENAME ).exists() )
            {
                return logDir;
            }
            logDir = domainHome + "/servers/" + instName;
            if( new File( logDir + "/" + LOGFILENAME ).exists() )
            {
                return logDir;
            }
        }
        return null;
    }

    /**
     * Gets calcmgr context
     * 
     * @return String
     */
    public String getExecutionID()
    {
        return logger.getExecutionID();
    }

    public Object getExecutionKey()
    {
        return logger.getExecutionKey();
    }

    /**
     * to set the calcmgr context
     * 
     * @param ecid
     */
    public void setExecutionID( String ecid )
    {
        logger.setExecutionID( ecid );
    }

    public boolean isWarningEnabled()
    {
        return logger.isWarningEnabled();
    }

    public boolean isInfoEnabled()
    {
        return logger.isInfoEnabled();
    }

    public boolean isConfigEnabled()
    {
        return logger.isConfigEnabled();
    }

    public boolean isDebugEnabled()
    {
        return logger.isDebugEnabled();
    }

    public boolean isArgumentEnabled()
    {
        return logger.isArgumentEnabled();
    }

    public boolean isTraceEnabled()
    {
        return logger.isTraceEnabled();
    }

    /**
     * Returns the object string
     * 
     * @param message
     * @param object
     * @return message
     */
    private static String getObjectString( String message, Object object )
    {
        // The pooled buffer is released in finally on every return path. For String or Number, the
        // output is message, type name and value, so "v=" with 5 gives "v=java.lang.Integer: 5".
        StringBuilder buf = StringBufferCache.getBuffer();
        try
        {
            if( ( object instanceof String ) || ( object instanceof Number ) )
            {
                buf.append( message );
                buf.append( object.getClass().getName() );
                buf.append( ":" );
                buf.append( " " );
                buf.append( object.toString() );
                return buf.toString();
            }

            // Other objects get the default prefix "Class: " when no message is given, and a null
            // object yields just the prefix followed by "null".
            if( message == null )
            {
                message = "Class: ";
            }
            buf.append( message );
            if( object == null )
            {
                buf.append( "null" );
                return buf.toString();
            }
            buf.append( object.getClass().getName() );
            // getFields returns only public fields, inherited ones included, and static ones are
            // skipped below. A Foo with a = 1 and b = null prints "Class: Foo [a: 1, b: ]" (with
            // the full class name).
            Field[] fields = object.getClass().getFields();
            buf.append( " " );
            buf.append( "[" );
            Object o = null;
            Field field;
            boolean first = true;
            for( int i = 0; i < fields.length; i++ )
            {
                o = null;
                field = fields[i];
                try
                {
                    if( !Modifier.isStatic( field.getModifiers() ) )
                    {
                        // If reading a field throws, the catch below skips that field before
                        // anything of it is appended, and the loop goes on.
                        o = field.get( object );
                        if( !first )
                        {
                            buf.append( "," );
                            buf.append( " " );
                        }
                        else
                        {
                            first = false;
                        }
                        buf.append( field.getName() );
                        buf.append( ":" );
                        buf.append( " " );
                        if( ( o != null ) && o.getClass().isArray() )
                        {
                            // A byte array shows only the field name and ": ". Other arrays print
                            // every element as "[0]: x[1]: y", with no separator between elements.
                            if( o instanceof byte[] )
                            {
                                // skip
                            }
                            else
                            {
                                int len = Array.getLength( o );
                                for( int j = 0; j < len; j++ )
                                {
                                    buf.append( "[" );
                                    buf.append( String.valueOf( j ) );
                                    buf.append( "]" );
                                    buf.append( ":" );
                                    buf.append( " " );
                                    buf.append( Array.get( o, j ) );
                                }
                            }
                        }
                        else
                        {
                            buf.append( o != null ? o.toString() : "" );
                        }
                    }
                }
                catch( Exception e )
                {
                    // ignore
                }
            }
            // When no instance field was written (none exist, or all are static or unreadable),
            // the object's own toString is put inside the brackets instead.
            if( first )
            {
                // either none or all elements are static. log the object
                // eventually.
                buf.append( object );
            }
            buf.append( "]" );
            return buf.toString();
        }
        finally
        {
            StringBufferCache.releaseBuffer( buf );
        }
    }

    public static void getLogFileHTML(Object stream)
    	throws IOException
    {
        // Writes a heading with the absolute path, then the file's contents inside a pre block,
        // passed through ScanToken.normalize. If Util.isEmpty reports no directory, only a "could
        // not locate" heading is written.
        String logDir = getLogDirectory();
        if (!Util.isEmpty(logDir))
        {
        	File file = new File(logDir + File.separator + LOGFILENAME);
	    	StreamWriter.write(stream, "<h1>" + "File:" + file.getAbsolutePath() + "</h1>" );
	    	StreamWriter.write(stream, "<pre>");
	        // The file existed when the directory was found, but it is checked again here. If it
	        // is gone, only the heading and an empty pre block are written.
	        if (file.exists())
	        {
	        	Reader reader = FileUtils.getReader(file, "UTF-8", true);
                try
                {
                	// The reader is closed in finally, so a failure while streaming still releases
                	// the file before the IOException propagates.
                	ScanToken.normalize(reader, stream);
                }
                finally
                {
                	FileUtils.close(reader);
                }
	        }
	    	StreamWriter.write(stream, "</pre>");
        }
        else             
        	StreamWriter.write(stream, "<h1>Could not locate the log file</h1>" );        	
    }
}
