/*
 * Looks up properties-only resource bundles and classpath resources for classes and packages. It
 * searches a "resources" subpackage beside the code and widens the search to superclasses, parent
 * packages and several class loaders until something loads. It also keeps a locale and an
 * accept-language string per thread in two concurrent maps keyed by Thread. The overloads that
 * take no locale read the calling thread's entry and fall back to English. Entries stay until
 * removeLocale, removeAll or removeAcceptLanguages drops them, and the static initializer
 * publishes both map sizes through an MBean.
 */
package com.brinera.calcmgr.common;

import com.brinera.calcmgr.common.mbeans.MBeansManager;
import com.brinera.calcmgr.common.mbeans.ResourceUtilStateMXBean;

import java.net.URL;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public final class ResourceUtils
{
	/**
	 * Resource bundle without any keys.
	 */
	public static class EmptyResourceBundle extends ResourceBundle
	{
		/**
		 * Never filled, so getKeys always yields an empty enumeration.
		 */
		private Vector<String> v = new Vector<String>( );

		public EmptyResourceBundle ()
		{
		}

		@Override
		public Enumeration<String> getKeys ()
		{
			return v.elements( );
		}

		@Override
		public Object handleGetObject ( String key )
		throws MissingResourceException
		{
			// Every lookup fails, so ResourceBundle.getString on this bundle throws
			// MissingResourceException; the getString helpers below catch it and return the key.
			throw new MissingResourceException( "", getClass( ).getName( ), key );
		}
	}

	/**
	 * Returned by the package-walking getBundle when nothing loads, so that overload never yields
	 * null.
	 */
	private static ResourceBundle EMPTY_BUNDLE = new EmptyResourceBundle( );

	public static final String RESOURCES = "resources";
	/**
	 * Inserted between package and simple name, so com.brinera.calcmgr.ui.Panel is looked up as
	 * com.brinera.calcmgr.ui.resources.Panel.
	 */
	public static final String RESOURCE_LOCATION = "." + RESOURCES;

	/**
	 * A superclass whose name has one of these prefixes ends the class-hierarchy walk in
	 * getSuperclass.
	 */
	private static final String[] javaClasses = { "java.", "javax.", "sun." };

	/**
	 * Keyed by the Thread object itself; the only removals are in removeLocale and removeAll, so a
	 * thread that never calls them keeps its entry.
	 */
	private static ConcurrentHashMap<Thread, Locale> localeMap = new ConcurrentHashMap<Thread, Locale>( );
	private static ConcurrentHashMap<Thread, String> acceptLangMap = new ConcurrentHashMap<Thread, String>( );

	public static final String MBEAN_NAME = "ResourceUtils";

	static
	{
		// Runs once, when this class is first initialized; the anonymous bean reads the live map
		// sizes on every call rather than a snapshot.
		MBeansManager.getInstance( ).registerMBean( MBEAN_NAME, new ResourceUtilStateMXBean( )
		{
			@Override
			public int getLocaleCacheCount ()
			{
				return localeMap.size( );
			}

			@Override
			public int getLanguageCacheCount ()
			{
				return acceptLangMap.size( );
			}
		} );
	}

	private ResourceUtils ()
	{
	}

	/**
	 * 
	 * @param baseName Base.properties
	 * @return
	 */
	public static ResourceBundle getBundle ( String baseName )
	{
		// Uses the calling thread's locale from getLocale, which is English when none was set.
		return getBundle( baseName, getLocale( ) );
	}

	/**
	 * 
	 * @param clazz
	 * @return Class resources
	 */
	public static ResourceBundle getBundle ( Class<?> clazz )
	{
		return getBundle( clazz, getLocale( ) );
	}

	/**
	 * 
	 * @param c
	 * @param locale
	 * @return Package resources of the specified class
	 */
	public static ResourceBundle getBundle ( Class<?> c, Locale locale )
	{
		return getBundle( c, locale, true );
	}
	
	/**
	 * Tries the context class loader, then the class's own loader, then a null loader, which
	 * selects the ResourceBundle.getBundle forms without an explicit loader; the first non-null
	 * result wins, and null comes back when all three fail.
	 */
	public static ResourceBundle getBundle ( Class<?> c, Locale locale, boolean allClasses )
	{
		ResourceBundle bundle = getBundle( c, locale, Thread.currentThread( )
										   .getContextClassLoader( ), allClasses );
		if( bundle == null )
		{
			bundle = getBundle( c, locale, c.getClassLoader( ), allClasses );
		}
		if( bundle == null )
		{
			bundle = getBundle( c, locale, null, allClasses );
		}
		return bundle;
	}

	/**
	 * @param baseName
	 * @param locale
	 * @return
	 */
	public static ResourceBundle getBundle ( String baseName, Locale locale )
	{
		try
		{
			// The FORMAT_PROPERTIES control limits the search to .properties files; any failure,
			// including a missing bundle, yields null instead of an exception.
			return ResourceBundle.getBundle( baseName, locale, Thread.currentThread( )
											 .getContextClassLoader( ),
											 ResourceBundle.Control.getControl(
												 ResourceBundle.Control.FORMAT_PROPERTIES ) );
		}
		catch( Exception ex )
		{
			return null;
		}
	}

	/**
	 * 
	 * @param c
	 * @param locale
	 * @param loader
	 * @return Package resources of the specified class and package parents
	 */
	public static ResourceBundle getBundle ( Class<?> c, Locale locale, ClassLoader loader )
	{
		return getBundle( c, locale, loader, true );
	}

	public static ResourceBundle getBundle ( Class<?> c, Locale locale, ClassLoader loader, boolean allClasses )
	{
		StringBuilder b;
		String s;
		// Each pass tries one class; the loop ends on a successful return or when c becomes null.
		while( c != null )
		{
			b = StringBufferCache.getBuffer( );
			try
			{
				b.append( c.getName( ) );
				// Inserting at the package-name length puts the marker right before the simple
				// name: com.brinera.calcmgr.ui is 22 characters, so com.brinera.calcmgr.ui.Panel
				// becomes com.brinera.calcmgr.ui.resources.Panel; nested classes keep their $
				// suffix.
				b.insert( c.getPackage( ).getName( ).length( ), RESOURCE_LOCATION );
				s = b.toString( );

				if( loader == null )
				{
					// A null locale selects the overload without one, which uses the JVM default
					// locale.
					if( locale == null )
					{
						return ResourceBundle.getBundle( s, ResourceBundle.Control.getControl(
													 ResourceBundle.Control.FORMAT_PROPERTIES ) );
					}
					return ResourceBundle.getBundle( s, locale, ResourceBundle.Control.getControl(
												 ResourceBundle.Control.FORMAT_PROPERTIES ) );
				}
				return ResourceBundle.getBundle( s, locale, loader, ResourceBundle.Control.getControl(
												 ResourceBundle.Control.FORMAT_PROPERTIES ) );
			}
			catch( Exception ex )
			{
				// A failed lookup moves on to the superclass only when allClasses is set;
				// otherwise the loop stops and null is returned.
				if( allClasses )
				{
					c = getSuperclass( c );
				}
				else
				{
					c = null;
				}
			}
			finally
			{
				// Hands the pooled builder back on every exit path, including the returns inside
				// try.
				StringBufferCache.releaseBuffer( b );
			}
		}
		return null;
	}


	/**
	 * @param pkg
	 * @param name
	 * @param locale
	 * @param loader
	 * @return
	 */
	public static ResourceBundle getBundle ( String pkg, String name, Locale locale, ClassLoader loader )
	{
		String s;
		// Tries pkg.resources.name, then repeats with each parent package, stopping after
		// com.brinera.calcmgr. For pkg com.brinera.calcmgr.ui and name Msgs it tries
		// com.brinera.calcmgr.ui.resources.Msgs, then com.brinera.calcmgr.resources.Msgs, then
		// returns EMPTY_BUNDLE.
		while( pkg != null )
		{
			try
			{
				s = pkg + RESOURCE_LOCATION + "." + name;
				if( loader == null )
				{
					if( locale == null )
					{
						return ResourceBundle.getBundle( s, ResourceBundle.Control.getControl(
													 ResourceBundle.Control.FORMAT_PROPERTIES ) );
					}
					return ResourceBundle.getBundle( s, locale, ResourceBundle.Control.getControl(
												 ResourceBundle.Control.FORMAT_PROPERTIES ) );
				}
				return ResourceBundle.getBundle( s, locale, loader,
											 ResourceBundle.Control.getControl(
												 ResourceBundle.Control.FORMAT_PROPERTIES ) );
			}
			catch( Exception ex )
			{
				pkg = getParentPackage( pkg );
			}
		}
		return EMPTY_BUNDLE;
	}

	/**
	 * Returns the direct superclass, or null at the top of the hierarchy or when the superclass is
	 * in java., javax. or sun.; a class extending javax.swing.JPanel is therefore the last one
	 * searched.
	 */
	private static Class<?> getSuperclass ( Class<?> cl )
	{
		if( cl == null )
		{
			return null;
		}
		cl = cl.getSuperclass( );
		if( cl == null )
		{
			return null;
		}
		String name = cl.getName( );
		for( int i = 0; i < javaClasses.length; i++ )
		{
			if( name.startsWith( javaClasses[i] ) )
			{
				return null;
			}
		}
		return cl;
	}

	// Format the string using the specified key and arguments.
	public static String getFormattedMessage ( ResourceBundle bundle, String patternKey,
		Object arguments )
	{
		// A missing key comes back as the key itself, which is then used as the pattern.
		String pattern = getString( bundle, patternKey );

		// A single non-array argument is wrapped so it fills {0}; null passes through as a null
		// array, and MessageFormat then leaves the placeholders as written.
		if( arguments != null && !arguments.getClass( ).isArray( ) )
		{
			arguments = new Object[] { arguments };
		}
		return MessageFormat.format( pattern, (Object[])arguments );
	}

	// Fetch the String for the given key from the specified ResourceBundle.
	public static String getString ( ResourceBundle b, String key )
	{
		// A null bundle or key gives an empty string; a key the bundle lacks, or any other lookup
		// error, gives the key itself.
		if( b == null || key == null )
		{
			return "";
		}
		try
		{
			return b.getString( key );
		}
		catch( Exception ex )
		{
			return key;
		}
	}

	public static String getSafeString ( ResourceBundle b, String key, String defaultValue )
	{
		if( b == null || key == null )
		{
			// Precedence is the bundle value, then defaultValue, then the key on a miss; with a
			// null bundle or key, the result is defaultValue or an empty string.
			return ( defaultValue == null ) ? "" : defaultValue;
		}

		try
		{
			return b.getString( key );
		}
		catch( Exception ex )
		{
			if( defaultValue != null )
			{
				return defaultValue;
			}
		}
		return key;
	}

	/**
	 * Returns the string for the key;
	 * 
	 * @param b
	 * @param b1
	 * @param key
	 * @return
	 */
	public static String getSafeString ( ResourceBundle b, ResourceBundle b1, String key )
	{
		// A null key gives an empty string and an empty key is returned as is; otherwise b is
		// tried first and b1 only as a fallback, and every miss ends by returning the key.
		if( key == null )
		{
			return "";
		}
		if( key.length( ) > 0 )
		{
			if( b != null )
			{
				try
				{
					return b.getString( key );
				}
				catch( Exception ex )
				{
					// The identity check keeps the same bundle from being searched twice.
					if( b1 != null && b1 != b )
					{
						try
						{
							return b1.getString( key );
						}
						catch( Exception e )
						{
							return key;
						}
					}
					return key;
				}
			}
			if( b1 != null )
			{
				try
				{
					return b1.getString( key );
				}
				catch( Exception ex )
				{
				}
			}
		}
		return key;
	}

	public static int getIntegerSafely ( ResourceBundle b, String key, int defaultValue )
	{
		// getString returns the key on a miss, so a missing entry fails to parse and yields
		// defaultValue; "12" gives 12 and "abc" gives defaultValue.
		String value = getString( b, key );
		// Empty means the bundle or key was null, or the stored value is itself empty.
		if( value.length( ) == 0 )
		{
			return defaultValue;
		}
		try
		{
			Integer anInt = new Integer( value );
			return anInt.intValue( );
		}
		catch( Exception e )
		{
			return defaultValue;
		}
	}

	/**
	 * 
	 * @param cl
	 * @return fileName of the class
	 */
	public static String getFileNameFromClass ( Class<?> cl )
	{
		int pos;
		String name = cl.getName( );
		// Drops everything up to and including each dot, so com.a.B gives B and com.a.B$C gives
		// B$C; the > 0 test stops at a leading dot.
		while( ( pos = name.indexOf( "." ) ) > 0 )
		{
			name = name.substring( pos + 1 );
		}
		return name;
	}

	/**
	 * @param pkg
	 * @return
	 */
	public static String getParentPackage ( String pkg )
	{
		// Package walks stop once the package equals com.brinera.calcmgr.
		return getParentPackage( pkg, "com.brinera.calcmgr" );
	}

	/**
	 * @param pkg
	 * @param limit
	 * @return
	 */
	public static String getParentPackage ( String pkg, String limit )
	{
		// The limit is matched only by equality; a package outside it climbs until no dot remains,
		// so org.x gives org and then null. pkg must not be null.
		if( limit != null && pkg.equals( limit ) )
		{
			return null;
		}
		int pos;
		if( ( pos = pkg.lastIndexOf( "." ) ) > 0 )
		{
			pkg = pkg.substring( 0, pos );
			return pkg;
		}
		return null;
	}

	// Get a string for the given key from this resource bundle or one of its parents.
	public static String getMessage ( ResourceBundle bundle, String key, Object arguments )
	{
		// Arguments are formatted only when non-null; a null bundle, a missing key, or any
		// Throwable from lookup or formatting returns the key unchanged.
		if( bundle != null )
		{
			try
			{
				String message = bundle.getString( key );
				if( arguments != null )
				{
					if( arguments.getClass( ).isArray( ) )
					{
						message = MessageFormat.format( message, (Object[])arguments );
					}
					else
					{
						message = MessageFormat.format( message, arguments );
					}
				}
				return message;
			}
			catch( Throwable t )
			{
				return key;
			}
		}
		return key;
	}

	public static Locale getLocale ()
	{
		// Falls back to English, not the JVM default locale, when the thread has no entry.
		Locale locale = localeMap.get( Thread.currentThread( ) );
		if( locale == null )
		{
			locale = Locale.ENGLISH;
		}
		return locale;
	}

	public static void setLocale ( Locale locale )
	{
		setLocale( Thread.currentThread( ), locale );
	}

	public static void setLocale ( Thread key, Locale locale )
	{
		localeMap.put( key, locale );
	}

	public static void removeLocale ()
	{
		removeLocale( Thread.currentThread( ) );
	}

	public static void removeLocale ( Thread key )
	{
		localeMap.remove( key );
	}
	
	public static void removeAll ()
	{
		removeAll( Thread.currentThread( ) );
	}
	
	public static void removeAll ( Thread key )
	{
		// Clears both the locale and the accept-language entry for the thread.
		localeMap.remove( key );
		acceptLangMap.remove( key );
	}
	
	public static ResourceBundle findResourceBundle ( String pkgName, String propsFileName,
		Locale locale )
	{
		// Tries the name as given first, then again under pkgName with a trailing slash added, so
		// com/x and msgs give com/x/msgs.
		ResourceBundle bundle = findResourceBundle( propsFileName, locale );
		if( bundle == null && pkgName != null )
		{
			if( ! pkgName.endsWith( "/" ) )
			{
				pkgName += "/";
			}
			bundle = findResourceBundle( pkgName + propsFileName, locale );
		}
		return bundle;
	}
	
    public static ResourceBundle findResourceBundle(String propsFileName, Locale locale){
        ResourceBundle bundle;
        try {
            // The two-argument lookup uses the class loader of this class; only
            // MissingResourceException is caught, so other errors propagate.
            bundle = ResourceBundle.getBundle(propsFileName, locale);
            return bundle;
        } catch (MissingResourceException ex) {
        }
        // Try with the context class loader, or the system class loader if there is none.
        ClassLoader cl = Thread.currentThread( ).getContextClassLoader( );
        if( cl == null )
        {
        	cl = ClassLoader.getSystemClassLoader( );
        }
        try {
            bundle = ResourceBundle.getBundle(propsFileName, locale, cl);
            return bundle;
        } catch (MissingResourceException ex) {
        }
        return null;
    }
	
	public static void setAcceptLanguages(String acceptLanguages){
        // A value that Util.isEmpty judges empty removes the thread's entry instead of being
        // stored.
        if(!Util.isEmpty( acceptLanguages )){
            acceptLangMap.put(Thread.currentThread(), acceptLanguages);
        } else {
        	acceptLangMap.remove(Thread.currentThread( ));
        }
    }
	
	public static void setAcceptLanguages(Thread key, String acceptLanguages){
        // ConcurrentHashMap rejects null values, so acceptLanguages must not be null here.
        acceptLangMap.put(key, acceptLanguages);
    }
    
    public static void removeAcceptLanguages(Object key){
    	acceptLangMap.remove(key);
    }
    
    public static void removeAcceptLanguages(){
    	acceptLangMap.remove(Thread.currentThread( ));
    }
    
    public static String getAcceptLanguages(){
    	return getAcceptLanguages( Thread.currentThread( ) );
    }
    
    /**
     * Builds a tag such as pt-BR, or just the language code when the locale has no country.
     */
    public static String getAcceptLanguagesFromLocale(){
        Locale locale = getLocale();
        String lang = locale.getLanguage();
        
        if ( !Util.isEmpty( locale.getCountry() ) ){
            lang+= "-" + locale.getCountry();
        }
        return lang;
    }
    
    public static String getAcceptLanguages(Object key){
        String accptLang = acceptLangMap.get(key);
        // Gives an empty string, never null, when nothing is stored.
        return (accptLang != null) ? accptLang : "";
    }
    
    public static URL getResoure(Package pkg, String name){
    	name = getResoureFormat( pkg, name );
    	return getResoure( ResourceUtils.class, name );
    }
    
    /**
     * Maps package com.x and name a.png to com/x/resources/a.png; an empty name leaves the
     * trailing slash.
     */
    public static String getResoureFormat(Package pkg, String name){
    	if ( !Util.isEmpty( name ) ) {
    		return convertToResourceFormat( pkg ) + "/" + RESOURCES + "/" + name;
    	} else {
    		return convertToResourceFormat( pkg ) + "/" + RESOURCES + "/";
    	}
    }
    
    public static String getResoureFormat(Package pkg){
    	return getResoureFormat( pkg, null );
    }
    
    public static URL getResoure(String name){
    	return getResoure( ResourceUtils.class, name );
    }
    
    public static String getLocaleExtension(){
    	return getLocaleExtension( getLocale( ) );
    }
    
    /**
     * The country is kept only for pt_BR, zh_TW and zh_CN: pt_BR gives _pt_BR, pt_PT gives _pt and
     * en_US gives _en.
     */
    public static String getLocaleExtension(Locale locale){
    	String lang = locale.getLanguage( );
    	String cntry = locale.getCountry( );
    	if( lang.equals( "pt" ) ){
    		if ( !cntry.equals( "BR" ) ) {
    			cntry = null;
    		}
    	} else if( lang.equals( "zh" ) ){
    		if ( !( cntry.equals( "TW" ) || cntry.equals( "CN" ) ) ){
    			cntry = null;
    		}
    	} else {
    		cntry = null;
    	}
    	if ( !Util.isEmpty( cntry ) ) {
    		return "_" + lang + "_" + cntry;
    	} else {
    		return "_" + lang;
    	}
    }
    
    /**
     * Tries the class's own loader, then the context loader, then the system loader, and returns
     * the first URL found or null.
     */
    public static URL getResoure(Class<?> clazz, String name){
    	URL url = null;


    	url = clazz.getClassLoader( ).getResource( name );    	

    	// Previous locator has failed?  Try the current context class loader...
    	if( url == null )
    	{
    		url = Thread.currentThread( ).getContextClassLoader( ).getResource( name );
    	}

    	// Previous locator has failed?  Try the system class loader...
    	if( url == null )
    	{
    		url = ClassLoader.getSystemResource( name );
    	}

      return url;
    }
    
    public static String convertToResourceFormat(Package pkg){
    	return convertToResourceFormat( pkg.getName( ) );
    }

    public static String convertToResourceFormat(Class<?> cl){
    	return convertToResourceFormat( cl.getName( ) );
    }

    public static String convertToResourceFormat(String name){
		if( name != null )	{
			return name.replace( '.', '/' );
		}
		// Null passes through unchanged.
		return name;
    }

    public static Locale getDefault ()
    {
    	return Locale.ENGLISH;
    }
    
    public static boolean isBiDiEnabled()
    {
        // True only when the language of the thread's locale is one of seven fixed codes.
        Locale locale = getLocale();
        String cny = locale.getLanguage();
        
        if (cny.equals("ar") || cny.equals("iw") || cny.equals("fa") || cny.equals("pa") ||
            cny.equals("ps") || cny.equals("ur") || cny.equals("ji"))
            return true;
        return false;
    }
}
