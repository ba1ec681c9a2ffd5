/*
 * Represents one database of an application as a map of attribute values keyed by small Integer
 * constants, plus a CMDimensions holder for its dimensions. Equality, hashing and ordering use the
 * application name and database name ignoring case, so two instances built for the same database
 * match. Values not stored locally, such as source type and application name, fall back to the
 * owning application, and member lookup and validation go to the application's provider. The
 * member-block member and the non-unique-member flag are computed once, kept in the map and also
 * written into the database held by the metadata cache.
 */
package com.brinera.calcmgr.metadata;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.CHashMap;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.StreamWriter;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.OptimizerWarnings;
import com.brinera.calcmgr.interfaces.ICellFixer;
import com.brinera.calcmgr.metadata.cache.DimensionKey;
import com.brinera.calcmgr.metadata.cache.MetadataCache;

import java.util.ArrayList;
import java.util.Iterator;

public class CMDatabase extends CHashMap<Object,Object> implements Comparable<Object>, IDatabase
{
	static final long serialVersionUID        = -4908279021467837902L;

	/**
	 * Map keys for the stored attributes; LAST_KEY_VALUE equals the highest of them.
	 */
	public static final Integer ID_KEY              = new Integer(  1 );
	public static final Integer NAME_KEY            = new Integer(  2 );
	public static final Integer NON_UNQ_MEMBERS_KEY = new Integer(  3 );
	public static final Integer MEMBER_BLOCK_KEY    = new Integer(  4 );
	public static final Integer TYPE_KEY            = new Integer(  5 );
	public static final Integer SRC_TYPE_KEY        = new Integer(  6 );
	public static final Integer IS_LOADED           = new Integer(  7 );
	public static final Integer APP_NAME            = new Integer(  8 );
	public static final Integer UNQ_ALIAS_TBL_NAME  = new Integer(  9 );
	public static final Integer CUBE_NAME           = new Integer( 10 );
	public static final int LAST_KEY_VALUE			=	10;

   protected IApplication application               = null;
   protected CMDimensions dimensions                 = null;

   public CMDatabase()
   {
	   this( null, null );
   }

   public CMDatabase( final IApplication app )
   {
	   this( app, null );
   }

   /**
    * When cachedDB is given, its entries are copied into this map and its dimensions are adopted
    * if already loaded; a failure while adopting them is ignored, leaving the holder as
    * constructed.
    */
   public CMDatabase( final IApplication app, final IDatabase cachedDB )
   {
	   this.application = app;
	   this.dimensions = new CMDimensions( this );

	   if( cachedDB != null )
	   {
		   Util.copyMap( cachedDB, this );
		   if( cachedDB.isDimensionsInitialized() )
		   {
			   try
			   {
				   this.dimensions.updateDimensions( cachedDB.getDimensions() );
			   }
			   catch( Throwable t )
			   {
			   }
		   }
	   }
   }

   /**
    * Both names are lowercased before hashing to match the case-insensitive comparison in equals,
    * so App1/Plan1 and APP1/plan1 hash alike.
    */
   public int hashCode( )
   {
      int result  = getApplicationName().toLowerCase().hashCode();
      result = result * 31 + getName().toLowerCase().hashCode();
      return(result);
   }

   public boolean equals( Object o )
   {
      if( o == this )
         return(true);
      if( !(o instanceof CMDatabase) )
         return(false);
      CMDatabase db = (CMDatabase)o;
      return(getName().equalsIgnoreCase( db.getName() ) && getApplicationName().equalsIgnoreCase( db.getApplicationName())  );
   }

   /**
    * Orders by application name, then database name, both ignoring case; any object that is not a
    * CMDatabase sorts after this one, since -1 is returned.
    */
   public int compareTo( Object o )
   {
      if( !(o instanceof CMDatabase) )
         return(-1);

      CMDatabase db = (CMDatabase)o;

      int result = getApplicationName().compareToIgnoreCase( db.getApplicationName() );
      if( result != 0 )
         return(result);

      return(getName().compareToIgnoreCase( db.getName() ));
   }

   public String toString( )
   {
      return(getName());
   }

   /**
    * With an application attached the result is its name, a dot and the database name, for example
    * App1.Plan1; otherwise just the database name.
    */
   public String getFullName( )
   {
      if( this.application != null )
    	  return(""+this.application.getName()+"."+getName());
      return getName();
   }

   public String getName()
   {
      return super.getString( NAME_KEY, "" );
   }

   public String getDatabaseName( )
   {
      return(getName());
   }

   public void setName( final String name )
   {
      super.put( NAME_KEY, name );
   }

   public String getId( )
   {
      return super.getString( ID_KEY, "" );
   }

   public void setId( final String id )
   {
      super.put( ID_KEY, id );
   }

   public void setLoaded(boolean loaded)
   {
	   super.put(IS_LOADED, loaded );
   }

   /**
    * A database with no IS_LOADED entry counts as loaded.
    */
   public boolean isLoaded( )
   {
	   return super.getBoolean(IS_LOADED, true);
   }
   public IDimension[] getDimensions( ) throws Exception
   {
      return(this.dimensions.getDimensions());
   }

   /**
    * Keeps each dimension whose class equals any given type ignoring case; the break stops a
    * dimension being added twice when types repeat, so {"Account","ACCOUNT"} still yields one
    * Account dimension. A null or empty types array returns every dimension.
    */
   public IDimension[] getDimensions( String[] types ) throws Exception
   {
      IDimension[] dims = this.dimensions.getDimensions();
      if( Util.isEmpty( types ) )
         return(dims);

      ArrayList<IDimension> list = ArrayListCache.getArrayList();
      try
      {
	      for( int i = 0; i < dims.length; i++ )
	      {
	         for( int j = 0; j < types.length; j++ )
	         {
	            if( dims[i].getDimensionClass().equalsIgnoreCase( types[j] ) )
	            {
	               list.add( dims[i] );
	               break;
	            }
	         }
	      }
	      // The array is copied out before the finally block returns the pooled list, so the
	      // result does not share storage with it.
	      dims = list.toArray( new IDimension[list.size()] );
	      return(dims);
      }
      finally
      {
    	  ArrayListCache.releaseList( list );
      }
   }

   /**
    * Only dimensions that were already loaded are reloaded; errors are logged rather than thrown,
    * so invalidate does not throw.
    */
   public void refresh( )
   {
      try
      {
	      if( this.dimensions.isDimensionsInitialized() )
	         this.dimensions.refresh( true );
      }
      catch( Exception e )
      {
         GenericLogger.logStackTrace( e );
      }
   }

   public IDimension[] getDimensionsWithAttributes( ) throws Exception
   {
      ArrayList<IDimension> list = ArrayListCache.getArrayList();
      IDimension[] dims     = null;
      dims = getDimensions();
      try
      {
	      for( int i = 0; i < dims.length; i++ )
	      {
	         if( dims[i].hasAssociatedAttributeDimension() )
	            list.add( dims[i] );
	      }
	      dims = list.toArray( new IDimension[list.size()] );
	      return(dims);
      }
      finally
      {
    	  ArrayListCache.releaseList( list );
      }
   }

   public IDimension[] getAttributeDimensions( ) throws Exception
   {
      ArrayList<IDimension> list = ArrayListCache.getArrayList();
      IDimension[] dims     = null;
      dims = getDimensions();
      try
      {
	      for( int i = 0; i < dims.length; i++ )
	      {
	         if( dims[i].isAttributeDimension() )
	            list.add( dims[i] );
	      }
	      dims = list.toArray( new IDimension[list.size()] );
	      return(dims);
      }
      finally
      {
    	  ArrayListCache.releaseList( list );
      }
   }


   /**
    * An empty name falls back to all attribute dimensions and an unknown name yields the empty
    * array; otherwise the names associated with the dimension are resolved here, and only those
    * that exist and are attribute dimensions are returned.
    */
   public IDimension[] getAttributeDimensions( String dimName ) throws Exception
   {
      if( Util.isEmpty( dimName ) )
         return(getAttributeDimensions());
      IDimension dim = findDimension( dimName );
      if( dim == null )
    	  return( IDimension.EMPTY_ARRAY );
      String[] assDims = dim.getAssociatedDims();
      ArrayList<IDimension> list = ArrayListCache.getArrayList();
      try
      {
	      for( int i = 0; i < assDims.length; i++ )
	      {
	         dim = findDimension( assDims[i] );
	         if( dim != null && dim.isAttributeDimension() )
	            list.add( dim );
	      }
	      return(list.toArray( new IDimension[list.size()] ));
      }
      finally
      {
    	  ArrayListCache.releaseList( list );
      }
   }

   public IDimension findDimension( String name ) throws Exception
   {
      return(this.dimensions.findDimension( name ));
   }

   public IDimension findDimensionByType( String type ) throws Exception
   {
      return(this.dimensions.findDimensionByType( type ));
   }

   public IDimension findDimension( int id ) throws Exception
   {
      return(this.dimensions.findDimension( id ));
   }

   public IApplication getApplication( )
   {
      return this.application;
   }

	public IProvider getProvider( )
	{
		return this.application.getProvider();
	}

	@Override
	public boolean isDimensionsInitialized( )
	{
		// Answers false after release has dropped the holder, instead of throwing.
		return this.dimensions != null && this.dimensions.isDimensionsInitialized();
	}

	@Override
	public int getLibraryID( )
	{
		return getApplication().getLibraryID();
	}

	@Override
	public int getApplicationID( )
	{
		return getApplication().getId();
	}

	@Override
	public boolean isMemberValid( final String member ) throws Exception
	{
		return getProvider().validateMember( this, "", member );
	}

	@Override
	public String getMemberForMemberBlock( ) throws Exception
	{
		// A member chosen by an earlier call is reused from the map.
		String memberBlockMember = (String) super.get( MEMBER_BLOCK_KEY );
		if( memberBlockMember != null )
			return memberBlockMember;

		try
		{
			// Dense dimensions are searched before sparse ones, skipping any with ID -1, and the
			// first member of the first dimension that has members is taken.
			IDimension[] dims = this.dimensions.getNonExcludedDimensions();
			if( !Util.isEmpty( dims ) )
			{
				for( int i = 0; i < dims.length; i++ )
				{
					final IDimension dim = dims[i];
					if( dim.isDense() && dim.getDimensionID() != -1 )
					{
						final IMember[] members = dim.getMembers();
						if( !Util.isEmpty( members ) )
							return memberBlockMember = members[0].getName();
					}
				}

				for( int i = 0; i < dims.length; i++ )
				{
					final IDimension dim = dims[i];
					if( dim.isSparse() && dim.getDimensionID() != -1 )
					{
						final IMember[] members = dim.getMembers();
						if( !Util.isEmpty( members ) )
							return memberBlockMember = members[0].getName();
					}
				}
			}
			// Nothing found: memberBlockMember stays null, so nothing is stored and the next call
			// searches again.
			return "";
		}
		finally
		{
			// The name is stored locally and in the cached copy of this database, so instances
			// later built from the cache skip the search.
			if( memberBlockMember != null )
			{
				super.put( MEMBER_BLOCK_KEY, memberBlockMember );
				IDatabase db = MetadataCache.getCachedDatabase( getProvider().getKey(), this );
				if( db != null )
					db.put( MEMBER_BLOCK_KEY, memberBlockMember );
			}
		}
	}

	@Override
	public IDimension[] getSmartList( ) throws Exception
	{
		if( this.application != null )
			return this.application.getSmartList();
		return IDimension.EMPTY_ARRAY;
	}

	@Override
	public IDimension getSmartList( String name ) throws Exception
	{
		if( this.application != null )
			return this.application.getSmartList( name );
		return null;
	}

	@Override
	public void setDimensions( IDimension[] dimensions )
	{
		this.dimensions.updateDimensions( dimensions );
	}

	public void setApplicationName( final String appName )
	{
		super.put( APP_NAME, appName );
	}

	/**
	 * An explicitly stored name wins over the attached application's name; with neither, the empty
	 * string is returned.
	 */
	public String getApplicationName( )
	{
		String appName = super.getString( APP_NAME, null );
		if( appName != null )
			return appName;
		if( application != null )
			return this.application.getName();
		return "";
	}

	public void setApplication( IApplication application )
	{
		this.application = application;
	}

	public DimensionKey getDimensionCacheKey( )
	{
		try
		{
			// Any exception while building the key is logged and null is returned.
			return new DimensionKey( this, getApplication().getProduct().getContext().getUserID() );
		}
		catch( Exception e )
		{
			GenericLogger.logStackTrace( e );
		}
		return null;
	}

	@Override
	public IMember getMember( final String dimension, final String member ) throws Exception
	{
		return getProvider().getMember( this, dimension, member );
	}

	@Override
	public IMember[] getMembers( final IMember member ) throws Exception
	{
		return getProvider().getMembers( member );
	}

	@Override
	public void invalidate( )
	{
		refresh();
	}

	/**
	 * Excluded dimensions are dropped; a null dimType keeps every other dimension, otherwise only
	 * those whose class matches it ignoring case.
	 */
	@Override
	public IDimension[] filterExcludedDimensions( final String dimType ) throws Exception
	{
		ArrayList<IDimension> list = ArrayListCache.getArrayList();
		IDimension[] dims = getDimensions();

		try
		{
			for( int i = 0; i < dims.length; i++ )
			{
				if( !dims[i].isExcluded() )
					if( dimType == null || dims[i].getDimensionClass().equalsIgnoreCase( dimType ) )
						list.add( dims[i] );
			}
			dims = list.toArray( new IDimension[list.size()] );
			return dims;
		}
		finally
		{
			ArrayListCache.releaseList( list );
		}
	}

	@Override
	public String getDimensionForMember( final String member ) throws Exception
	{
		return getProvider().getDimensionForMember( this, member );
	}

	@Override
	public boolean validateMember( final String dimension, final String member ) throws Exception
	{
		return getProvider().validateMember( this, dimension, member );
	}

	@Override
	public String[] validateMembers( final String[] dimensions, final String[] members ) throws Exception
	{
		return getProvider().validateMembers( this, dimensions, members );
	}

	@Override
	public boolean supportsNonUniqueMembers( )
	{
        // Resolution order is this database's map, then the application's map, then the provider.
        // Only the provider path stores the answer: on the application, on this database and, with
        // caching on, on their cached copies. A value found on the application is returned without
        // being copied here.
        Boolean b = (Boolean) super.get( NON_UNQ_MEMBERS_KEY );
        if( b != null )
         return(b.booleanValue());

        IApplication app = getApplication();
        if( app != null )
        {
            b = (Boolean) app.get( CMApplication.NON_UNQ_MEMBERS_KEY );
            if( b == null )
            {
            	boolean b1 = false;
            	app.setSupportsNonUniqueMembers( b1 = app.getProvider().supportsNonUniqueMembers( this ) );
            	super.put( NON_UNQ_MEMBERS_KEY, b = b1 );

               // Write the result back into the cached database and application
               if( getProduct().isEnableCaching() )
               {
                  IDatabase db = MetadataCache.getCachedDatabase( getProvider().getKey(), this );
                  if( db != null )
                     db.put( NON_UNQ_MEMBERS_KEY, b );

                  app = MetadataCache.getCachedApplication( getProvider().getKey(), getApplication() );
                  if( app != null )
                     app.put( CMApplication.NON_UNQ_MEMBERS_KEY, b );
               }
            }
            return(b.booleanValue());
         }
		// Without an application the answer is false.
		return Boolean.FALSE;
	}

	public Product getProduct( )
	{
		return getApplication().getProduct();
	}

   public boolean isHFM( )
   {
      return getApplication().isHFM();
   }

   public boolean isPlanning( )
   {
      return getApplication().isPlanning();
   }

   public boolean isEssbase( )
   {
      return getApplication().isEssbase();
   }

   public boolean isClassic( ) { return getApplication().isClassic(); }

   /**
    * Source type is read as bit flags, bit value 2 for ASO and bit value 1 for BSO, so a type of 3
    * makes both isASO and isBSO true and a type of 2 makes only isASO true.
    */
   public boolean isASO( )
   {
      return ((getSourceType() & 2) == 2);
   }

   public boolean isBSO( )
   {
      return ((getSourceType() & 1) == 1);
   }

   public int getProductID( )
   {
      return getApplication().getProductID();
   }

   /**
    * Clears the stored attributes, releases and drops the dimension holder, and detaches the
    * application; methods that reach the dimensions or the application must not be called
    * afterwards.
    */
   public void release( )
   {
      super.clear();
      if( this.dimensions != null )
      {
         this.dimensions.release();
         this.dimensions = null;
      }
      this.application = null;
   }

   public IDimension[] getNonExcludedDimensions( ) throws Exception
   {
      return this.dimensions.getNonExcludedDimensions();
   }

   /**
    * The application-wide hidden dimension is mapped to this database's dimension of the same
    * name; if that lookup throws or finds nothing, the application's dimension object is returned
    * instead.
    */
   public IDimension getHiddenMemberDimension( String member )
   {
      IDimension hiddenDim = getApplication().getHiddenMemberDimension( member );
      if( hiddenDim != null )
      {
         try
         {
             hiddenDim = findDimension( hiddenDim.getName() );
         }
         catch( Throwable t ){}

         if( hiddenDim != null )
            return(hiddenDim);
      }
      return(getApplication().getHiddenMemberDimension( member ));
   }

   public boolean isHiddenMember( String member )
   {
      return getApplication().isHiddenMember( member );
   }

   @Override
	public boolean isHiddenMember( String dimension, String member )
   {
      return getApplication().isHiddenMember( dimension, member );
   }

   public IDimension isHiddenDimension( String dimension )
   {
      return getApplication().isHiddenDimension( dimension );
   }

   @Override
	public void getCurrentState( Object stream, String indent )
   {
      // Writes each stored key and value, then the dimension holder's state; any error ends the
      // dump silently.
      try
      {
	       StreamWriter.writeln( stream, indent + "Database cached info for " + getName() );
	       for( Iterator<Object> it = this.keySet().iterator(); it.hasNext(); )
	       {
	          Object key = it.next();
	          StreamWriter.writeln( stream, indent + "  Key: " + key + " Value: " + Util.toString( this.get( key ) ) );
	       }
	
	       StreamWriter.writeln( stream, indent + "  Dimension cached info for " + getName() );
	       if( this.dimensions != null )
	          this.dimensions.getCurrentState( stream, indent + "  " );
      }
      catch( Throwable t )
      {
      }
   }

   public boolean supportsOutlineFormula( )
   {
      return getApplication().supportsOutlineFormula();
   }

   @Override
	public boolean supportsMetadataLoopInTemplate( )
   {
      return(getApplication().supportsMetadataLoopInTemplate());
   }

   public boolean supportsCurrency( )
   {
      return(getApplication().supportsCurrency());
   }

   public OptimizerWarnings generateOptmizationMessages( final ICellFixer resolver, final String xml ) throws Exception
   {
      return getApplication().generateOptmizationMessages( this, resolver, xml );
   }

   /**
    * A locally stored source type overrides the application's.
    */
   public int getSourceType( )
   {
      if( super.get( SRC_TYPE_KEY ) != null )
         return(super.getInteger( SRC_TYPE_KEY, 0 ));
      return getApplication().getSourceType();
   }

   public void setSourceType( int sourceType )
   {
      super.put( SRC_TYPE_KEY, new Integer( sourceType ) );
   }

   public boolean isSameType( final IDatabase database )
   {
      return(getSourceType() == database.getSourceType());
   }

   public <T> T getApplicationInterface( final Class<T> interfaceClass ) throws IllegalArgumentException
   {
      return getApplication().getInterface( interfaceClass );
   }

   /**
    * Debugging and analysis are refused for databases whose source type has the ASO bit set.
    */
   @Override
	public boolean allowDebug( )
   {
      return(!isASO());
   }

   @Override
	public boolean allowAnalyze( )
   {
      return(!isASO());
   }

   @Override
public String getUniqueNameAliasTable()
   {
       return(super.getString( UNQ_ALIAS_TBL_NAME, null ));
   }

   @Override
public void setUniqueNameAliasTable( String aliasTableName )
   {
       super.put( UNQ_ALIAS_TBL_NAME, aliasTableName );
   }

   @Override
   public String getCubeName()
   {
       // Falls back to the database name when no cube name is stored.
       return(super.getString( CUBE_NAME, getName() ));
   }
}
