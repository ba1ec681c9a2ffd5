/*
 * Holds the databases of one application, fetched from the application's provider on first access
 * or after setDirty and republished under the object's lock. Each fetched entry is wrapped in a
 * new CMDatabase bound to this application. With caching on, the raw result is also stored in the
 * metadata cache as plan types.
 */
package com.brinera.calcmgr.metadata;

import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.metadata.cache.MetadataCache;

public class CMDatabases
{
	static final long serialVersionUID     = 1934892070759504395L;

	protected IApplication application    = null;
	protected boolean dbsInitialized       = false;
	protected IDatabase[] databases        = IDatabase.EMPTY_ARRAY;
	protected boolean dirty                = false;

	public CMDatabases( final IApplication app )
	{
		this.application = app;
	}

	public void updateDatabases( final Object[] dbs )
	{
		if( dbs != null )
		{
			// Wrappers are built outside the lock and swapped in together with the initialized
			// flag; each entry must be an IDatabase, and its map entries are copied into the
			// wrapper.
			IDatabase[] databases = new IDatabase[dbs.length];
			for( int i = 0; i < databases.length; i++ )
				databases[i] = new CMDatabase( this.application, (IDatabase)dbs[i] );

			synchronized( this )
			{
				this.dbsInitialized = true;
				this.databases = databases;
			}
		}
	}

	public boolean isDbsInitialized( )
	{
		synchronized( this )
		{
			return dbsInitialized;
		}
	}

	public IDatabase[] getDatabases( ) throws Exception
	{
		refresh( dirty );
		return databases;
	}

	public IDatabase getDatabase( final String name ) throws Exception
	{
		refresh( dirty );
		synchronized( this )
		{
			for( int i = 0; i < databases.length; i++ )
			{
				final IDatabase db = databases[i];
				if( Util.compare( db.getName(), name, true ) )
					return db;
			}
			return null;
		}
	}

	public IDatabase getDatabaseById( final String id ) throws Exception
	{
		refresh( dirty );
		synchronized( this )
		{
			for( int i = 0; i < databases.length; i++ )
			{
				final IDatabase db = databases[i];
				if( Util.compare( db.getId(), id, true ) )
					return db;
			}
			return null;
		}
	}

	void refresh( boolean force ) throws Exception
	{
		synchronized( this )
		{
			if( !force && isDbsInitialized() )
				return;

			// A provider exception propagates and leaves the current array and dirty flag
			// unchanged; a null result keeps the old array but still clears dirty.
			if( force || !isDbsInitialized() )
			{
				IDatabase[] dbs = getProvider().getDatabases( application );
				Product product = getProduct();
				if( product != null && product.isEnableCaching() )
					MetadataCache.setPlanTypes( getProvider().getKey(), application, dbs );

				updateDatabases( dbs );
				dirty = false;
			}
		}
	}

	Product getProduct( )
	{
		if( this.application != null )
			return this.application.getProduct();
		return null;
	}

	protected IProvider getProvider( )
	{
		return this.application.getProvider();
	}

	public void setDirty( )
	{
		this.dirty = true;
	}

	public void getCurrentState( Object stream, String indent )
	{
		try
		{
			if( this.databases != null )
			{
				for( IDatabase db : this.databases )
					db.getCurrentState( stream, indent );
			}
		}
		catch( Throwable t )
		{
		}
	}

	/**
	 * Releases every database and detaches the application; afterwards the array is null and the
	 * instance must not be queried again.
	 */
	public void release( )
	{
		synchronized( this )
		{
			if( this.databases != null )
			{
				for( int i = 0; i < this.databases.length; i++ )
					this.databases[i].release();
				this.databases = null;
			}
			this.application = null;
			this.dbsInitialized = false;
		}
	}
}
