/*
 * Holds the applications of one product, loading them on demand from every provider the product
 * lists. Each accessor first calls refresh with the dirty flag, so the first call, or the first
 * call after setDirty, rebuilds the array and later calls reuse it. refresh collects raw
 * applications per provider, from the metadata cache when allowed. It wraps each one that belongs
 * to the product in a new instance of its own class and publishes the sorted result under the
 * object's lock. When isCalcMgrContext holds for the product, the filtered views hide excluded
 * applications.
 */
package com.brinera.calcmgr.metadata;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.CHashList;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.MessageManager;
import com.brinera.calcmgr.metadata.cache.MetadataCache;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;

public class CMApplications
{
	static final long serialVersionUID            = -6120121235882302065L;
	/**
	 * Constructor signature that createApplication looks up on each application's concrete class:
	 * a constructor taking (Product, IApplication).
	 */
	static final Class<?>[] createARGS            = new Class<?>[]{ Product.class, IApplication.class };
	
	protected Product product                     = null;
	protected boolean appsInitialized             = false;
	/**
	 * Starts as the empty array, so accessors called before a load see no applications rather than
	 * null; release sets it to null.
	 */
	protected IApplication[] applications         = IApplication.EMPTY_ARRAY;
	/**
	 * Set by setDirty and cleared after a completed refresh; while true, the next accessor forces
	 * a reload that skips the cache read.
	 */
	protected boolean dirty                       = false;
	
	public CMApplications( final Product product )
	{
		this.product = product;
	}
	
	public boolean isApplicationsRetrieved( )
	{
		synchronized( this )
		{
			return this.appsInitialized;
		}
	}
	
	/**
	 * The product argument is not consulted; filtering follows the product given at construction.
	 */
	public IApplication[] getApplications( final Product product ) throws Exception
	{
		refresh( dirty );
		if( this.product.isCalcMgrContext() )
			return getFilteredApplications();
		return this.applications;
	}
	
	private IApplication[] getFilteredApplications()
	{
		// Borrowed from a pool; the array is copied out by toArray before the finally block hands
		// the list back.
		List<IApplication> appList = ArrayListCache.getArrayList();
		try
		{
			for( IApplication app : this.applications )
			{
				if( !app.isExcluded() )
					appList.add( app );
			}
			return appList.toArray( new IApplication[appList.size()] );
		}
		finally
		{
			ArrayListCache.releaseList( appList );
		}
	}
	
	public IApplication[] getUnfilteredApplications( final Product product ) throws Exception
	{
		refresh( dirty );
		return this.applications;
	}
	
	public IApplication getApplication( final Product product, final String name ) throws Exception
	{
		refresh( dirty );
		synchronized( this )
		{
			for( IApplication app : this.applications )
			{
				if( Util.compare( app.getName(), name, true ) )
					return app;
			}
			return null;
		}
	}
	
	public IApplication getApplication( final Product product, final int id ) throws Exception
	{
		refresh( dirty );
		synchronized( this )
		{
			for( IApplication app : this.applications )
			{
				if( app.getApplicationID() == id )
					return app;
			}
			return null;
		}
	}
	
	public String[] getApplicationNames( ) throws Exception
	{
		refresh( dirty );
		synchronized( this )
		{
			if( product.isCalcMgrContext() )
				return Util.toStringArray( getFilteredApplications() );
			return Util.toStringArray( this.applications );
		}
	}
	
	void refresh( boolean force ) throws Exception
	{
		synchronized( this )
		{
			// Already loaded and not forced: the current array is kept.
			if( !force && isApplicationsRetrieved() )
				return;
			
			if( force || !isApplicationsRetrieved() )
			{
				CHashList<IApplication, IApplication> appList = new CHashList<IApplication, IApplication>();
				final IProvider[] providers = product.getProviders();
				
				try
				{
					for( IProvider provider : providers )
					{
						IApplication[] applications = null;
						// A forced reload skips the cache read so providers are queried afresh,
						// but the fresh result is still written back when caching is on.
						if( !force && product.isEnableCaching() )
							applications = MetadataCache.getApplications( provider.getKey() );
						
						if( Util.isEmpty( applications ) )
						{
							try
							{
								applications = provider.getApplications( product );
								if( product.isEnableCaching() )
									MetadataCache.setApplications( provider.getKey(), applications );
							}
							catch( Throwable t )
							{
								MessageManager.addMessage( t.getMessage() );
								GenericLogger.logStackTrace( t );
							}
						}
						
						if( !Util.isEmpty( applications ) )
							createApplications( applications, provider, appList );
					}
					
					// Reached even if every provider failed; the empty array is then published and
					// the applications count as retrieved.
					updateApplications( appList.toArray( new IApplication[appList.size()] ) );
					dirty = false;
				}
				finally
				{
					appList.clear();
				}
			}
		}
	}
	
	private void createApplications( final IApplication[] applications, final IProvider provider, final List<IApplication> list )
	{
		if( !Util.isEmpty( applications ) )
		{
			for( IApplication application : applications )
			{
				// Only applications the product claims are kept; each is replaced by a copy built
				// for this product and tagged with the provider it came from.
				if( product.isProductApplication( application ) )
				{
					application = createApplication( application );
					application.setProvider( provider );
					list.add( application );
				}
			}
		}
	}
	
	private void updateApplications( final IApplication[] applications )
	{
		if( applications != null )
		{
			synchronized( this )
			{
				// Sorting uses the applications' natural ordering, so every element must be
				// comparable with the others.
				Arrays.sort( applications );
				this.appsInitialized = true;
				this.applications = applications;
			}
		}
	}
	
	private IApplication createApplication( final IApplication application )
	{
		try
		{
			final Class<?> cl = application.getClass();
			
			@SuppressWarnings( "unchecked" )
			final Constructor<IApplication> constructor = (Constructor<IApplication>)cl.getConstructor( createARGS );
			final IApplication app = constructor.newInstance( product, application );
			
			return app;
		}
		catch( Throwable t )
		{
			GenericLogger.logStackTrace( t );
			return null;
		}
	}
	
	public void setDirty( )
	{
		this.dirty = true;
	}
	
	/**
	 * Releases each application, drops the array and the product, and marks the applications as
	 * not retrieved.
	 */
	public void release( )
	{
		synchronized( this )
		{
			if( this.applications != null )
			{
				for( IApplication app : this.applications )
					app.release();
				this.applications = null;
			}
			this.product = null;
			this.appsInitialized = false;
		}
	}
}
