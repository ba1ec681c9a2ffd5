/*
 * An abstract application model that keeps its scalar properties as entries of the map it extends,
 * keyed by the small Integer constants below. Dimensions and databases are held in CMDimensions
 * and CMDatabases helpers, each built with a back-reference to this instance. Construction sets
 * the product, builds the helpers, settles the source-type bit mask, copies state from an optional
 * cached application, and then fetches an IProvider from the product when the source type is
 * nonzero. Member, validation and deploy calls delegate to that provider, so setProvider or
 * setProduct must run before them. Equality, ordering and hashing depend only on source type and
 * case-insensitive name.
 */
package com.brinera.calcmgr.metadata;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.CHashMap;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.StreamWriter;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.common.enums.ProductContext;
import com.brinera.calcmgr.excp.CalcRuntimeException;
import com.brinera.calcmgr.excp.PlanTypeNotFoundException;
import com.brinera.calcmgr.functions.FunctionStore;
import com.brinera.calcmgr.metadata.cache.ApplicationKey;
import com.brinera.calcmgr.metadata.cache.DimensionKey;
import com.brinera.calcmgr.metadata.cache.MetadataCache;
import com.brinera.calcmgr.security.RolesManager;
import com.brinera.css.common.CSSUserIF;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Because the application is itself the property map, Util.copyMap, getProperty, setProperty and
 * getCurrentState all work on the same entries that the typed getters and setters use.
 */
public abstract class CMApplication extends CHashMap<Object, Object> implements Comparable<Object>, IApplication
{
	static final long serialVersionUID = -625036356913349362L;

	/**
	 * Source-type bit flags. isPlanning, isHFM and isEssbase test the values 1, 2 and 4, while 16
	 * and 32 mark the source that isClassic tests. The constants below are ORs of these flags,
	 * e.g. CLASSIC_ESSBASE_BSO = 32 | 4 | 128 = 164.
	 */
	public static final int PLANNING = 1;

	public static final int CONSOLIDATION = 2;

	public static final int ESSBASE = 4;

	public static final int EPMA_SOURCE = 16;

	public static final int CLASSIC_SOURCE = 32;

	/**
	 * Equals 4 | 64 = 68, so isASO needs both bits set; 64 on its own does not match.
	 */
	public static final int ESSBASE_ASO = ESSBASE | 64;

	/**
	 * Equals 4 | 128 = 132; isBSO likewise needs both bits.
	 */
	public static final int ESSBASE_BSO = ESSBASE | 128;

	public static final int EPMA_PLANNING = EPMA_SOURCE | PLANNING;

	public static final int EPMA_CONSOLIDATION = EPMA_SOURCE | CONSOLIDATION;

	public static final int EPMA_ESSBASE_ASO = EPMA_SOURCE | ESSBASE_ASO;

	public static final int EPMA_ESSBASE_BSO = EPMA_SOURCE | ESSBASE_BSO;

	public static final int CLASSIC_PLANNING = CLASSIC_SOURCE | PLANNING;

	public static final int CLASSIC_CONSOLIDATION = CLASSIC_SOURCE | CONSOLIDATION;

	public static final int CLASSIC_ESSBASE_ASO = CLASSIC_SOURCE | ESSBASE_ASO;

	public static final int CLASSIC_ESSBASE_BSO = CLASSIC_SOURCE | ESSBASE_BSO;

	/**
	 * Map keys for the stored properties. The numbers 1 to 13 must stay distinct, or two
	 * properties would share one entry.
	 */
	public static final Integer ID_KEY = new Integer(1);

	public static final Integer LIBID_KEY = new Integer(2);

	public static final Integer DEPLOYED_KEY = new Integer(3);

	public static final Integer DEPLOY_URL_KEY = new Integer(4);

	public static final Integer PROVIDER_KEY = new Integer(5);

	public static final Integer NAME_KEY = new Integer(6);

	public static final Integer SRC_TYPE_KEY = new Integer(7);

	public static final Integer APP_BASE_URL_KEY = new Integer(8);

	public static final Integer NON_UNQ_MEMBERS_KEY = new Integer(9);

	public static final Integer SRC_PRODUCT_KEY = new Integer(10);

	public static final Integer TYPE_KEY = new Integer(11);

	/**
	 * Holds the FunctionStore; refresh() removes this entry.
	 */
	public static final Integer USER_FNS_KEY = new Integer(12);
	
	/**
	 * When this entry is absent, isLoaded() reports true.
	 */
	public static final Integer IS_LOADED = new Integer(13);
	
	/**
	 * One above the highest key value used here, 13; this class itself never reads it.
	 */
	public static final int LAST_KEY_VALUE = 14;

	/**
	 * Created in every constructor and set to null by release().
	 */
	protected CMDimensions dimensions;

	protected CMDatabases databases;

	protected IProvider provider;

	protected Product product;

	/**
	 * Built lazily by getHubApplicationKey and then kept; setName and setProduct do not reset it.
	 */
	protected String hubKey = null;

	public CMApplication()
	{
		// Source type 0 sets no flag bit, so this constructor never asks a product for a provider.
		this(null, null, 0);
	}

	public CMApplication(int sourceType)
	{
		this(null, null, sourceType);
	}

	public CMApplication(Product product, int sourceType)
	{
		this(product, null, sourceType);
	}

	public CMApplication(Product product, IApplication cachedApplication)
	{
		// cachedApplication must be non-null here, because its source type is read before the main
		// constructor runs.
		this(product, cachedApplication, cachedApplication.getSourceType());
	}

	public CMApplication(Product product, IApplication cachedApplication, int sourceType)
	{
		this.product = product;

		// The helpers must exist before updateFromCache, which fills them from the cached copy.
		this.dimensions = new CMDimensions(this);
		this.databases = new CMDatabases(this);

		// A cached copy's source type and product context take precedence over the sourceType
		// argument; e.g. a cached value of 164 with an argument of 0 yields 164.
		if (cachedApplication != null)
		{
			setSourceType(cachedApplication.getSourceType());
			setProductContext(cachedApplication.getProductContext());
		}
		else
		{
			setSourceType(sourceType);
		}

		updateFromCache(cachedApplication);

		// The provider is looked up only after the source type is final, since that source type
		// selects the provider.
		if (this.product != null)
		{
			if (getSourceType() != 0)
			{
				setProvider(product.getProvider(getSourceType()));
			}
		}
	}

	/**
	 * Copies the properties, databases and dimensions of a cached application into this one.
	 * 
	 * @param cachedApplication
	 */
	private void updateFromCache(IApplication cachedApplication)
	{
		if (cachedApplication != null)
		{
			// Map entries are copied first. Databases and dimensions follow, each only when the
			// cached side has already loaded them; a failure in either is swallowed, so
			// construction still completes with that helper as first built.
			Util.copyMap(cachedApplication, this);

			if (cachedApplication.isDatabasesInitialized())
			{
				try
				{
					this.databases.updateDatabases(cachedApplication.getDatabases());
				}
				catch (Throwable t)
				{
				}
			}

			if (cachedApplication.isDimensionsInitialized())
			{
				try
				{
					this.dimensions.updateDimensions(cachedApplication.getDimensions());
				}
				catch (Throwable t)
				{
				}
			}
		}
	}

	@Override
	public int hashCode()
	{
		// Consistent with equals: "Sales" and "SALES" of the same source type hash alike. getName
		// falls back to "", so a missing name still hashes.
		int result = getSourceType();
		result = (31 * result) + getName().toUpperCase().hashCode();
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o)
	{
		if (o == this)
		{
			return true;
		}
		if (!(o instanceof CMApplication))
		{
			return false;
		}

		CMApplication app = (CMApplication) o;
		return (getSourceType() == app.getSourceType()) && getName().equalsIgnoreCase(app.getName());
	}

	public int compareTo(Object o)
	{
		if (o == this)
		{
			return 0;
		}
		if (!(o instanceof CMApplication))
		{
			return -1;
		}
		CMApplication app = (CMApplication) o;
		// Sorts by numeric source type first, e.g. 17 against 33 gives -16, and then by name
		// ignoring case. Any object that is not a CMApplication gets -1.
		if (getSourceType() != app.getSourceType())
		{
			return getSourceType() - app.getSourceType();
		}
		return getName().compareToIgnoreCase(app.getName());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return getName();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#getId()
	 */
	public int getId()
	{
		// -1 means no id has been stored.
		return super.getInteger(ID_KEY, -1);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#setId(int)
	 */
	public void setId(int id)
	{
		super.put(ID_KEY, new Integer(id));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#getName()
	 */
	public String getName()
	{
		return super.getString(NAME_KEY, "");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#getApplicationName()
	 */
	public String getApplicationName()
	{
		return getName();
	}

	/**
	 * @see com.brinera.calcmgr.metadata.IApplication#getApplication()
	 */
	public IApplication getApplication()
	{
		return this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#getDatabaseName()
	 */
	public String getDatabaseName()
	{
		// The application level has no database name of its own, so this is always "".
		return "";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#setName(java.lang.String)
	 */
	public void setName(String name)
	{
		super.put(NAME_KEY, name);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#getApplicationID()
	 */
	public int getApplicationID()
	{
		return getId();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#isDeployed()
	 */
	public boolean isDeployed()
	{
		return super.getBoolean(DEPLOYED_KEY, false);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#setDeployed(boolean)
	 */
	public void setDeployed(boolean deployed)
	{
		super.put(DEPLOYED_KEY, deployed ? Boolean.TRUE : Boolean.FALSE);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#getDeployedUrl()
	 */
	public String getDeployedUrl()
	{
		return super.getString(DEPLOY_URL_KEY, "");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#setDeployedUrl(java.lang.String)
	 */
	public void setDeployedUrl(String deployedUrl)
	{
		super.put(DEPLOY_URL_KEY, deployedUrl);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#getProviderUrl()
	 */
	public String getProviderUrl()
	{
		return super.getString(PROVIDER_KEY, "");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#setProviderUrl(java.lang.String)
	 */
	public void setProviderUrl(String url)
	{
		super.put(PROVIDER_KEY, url);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#getLibId()
	 */
	public int getLibId()
	{
		return getLibraryID();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#getLibraryID()
	 */
	public int getLibraryID()
	{
		return super.getInteger(LIBID_KEY, -1);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#setLibId(int)
	 */
	public void setLibId(int libId)
	{
		super.put(LIBID_KEY, new Integer(libId));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#getSourceType()
	 */
	public int getSourceType()
	{
		return super.getInteger(SRC_TYPE_KEY, 0);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#setSourceType(int)
	 */
	public void setSourceType(int sourceType)
	{
		super.put(SRC_TYPE_KEY, new Integer(sourceType));
	}

	public void setLoaded(boolean loaded)
	{
		super.put(IS_LOADED, loaded);
	}
	
	public boolean isLoaded()
	{
		// Defaults to true, so an application whose flag was never set counts as loaded.
		return super.getBoolean(IS_LOADED, true);
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#getDimensions()
	 */
	public IDimension[] getDimensions() throws Exception
	{
		return this.dimensions.getDimensions();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#getDimensions(java.lang.String[])
	 */
	public IDimension[] getDimensions(String[] types) throws Exception
	{
		return this.dimensions.getDimensions(types);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#findDimension(java.lang.String)
	 */
	public IDimension findDimension(String name) throws Exception
	{
		return this.dimensions.findDimension(name);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#findDimensionByType(java.lang.String)
	 */
	public IDimension findDimensionByType(String type) throws Exception
	{
		return this.dimensions.findDimensionByType(type);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#findDimension(int)
	 */
	public IDimension findDimension(int id) throws Exception
	{
		return this.dimensions.findDimension(id);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#getDatabases()
	 */
	public IDatabase[] getDatabases() throws Exception
	{
		return this.databases.getDatabases();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#setDatabases(com.brinera.calcmgr.metadata.IDatabase[])
	 */
	public void setDatabases(IDatabase[] dbs)
	{
		this.databases.updateDatabases(dbs);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#getDatabase(java.lang.String)
	 */
	public IDatabase getDatabase(String name) throws Exception
	{
		return this.databases.getDatabase(name);
	}

	/**
	 * Validate and get the named database.  Returns null if invalid, throws a runtime exception if
	 * appropriate.
	 * 
	 * @param name
	 * @return the named IDatabase object.
	 * @throws Exception
	 */
	public IDatabase validateDatabase(String name) throws Exception
	{
		IDatabase db = this.databases.getDatabase(name);
		// For an unknown name, PlanTypeNotFoundException.throwDatabaseNotFound decides the
		// outcome; if it returns without throwing, the caller gets null.
		if (db == null)
			PlanTypeNotFoundException.throwDatabaseNotFound(this, name);
		return db;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#getDatabaseById(java.lang.String)
	 */
	public IDatabase getDatabaseById(String id) throws Exception
	{
		return this.databases.getDatabaseById(id);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#getDatabaseNameFromId(java.lang.String)
	 */
	public String getDatabaseNameFromId(String id) throws Exception
	{
		IDatabase planType = this.databases.getDatabaseById(id);
		// An unknown id gives "" rather than null.
		if (planType != null)
		{
			return planType.getName();
		}
		else
		{
			return "";
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#getDatabasesNamesFromIds(java.lang.String[])
	 */
	public String[] getDatabasesNamesFromIds(String[] ids) throws Exception
	{
		// Input that Util.isEmpty accepts is returned as the very same array.
		if (Util.isEmpty(ids))
		{
			return ids;
		}
		String[] names = new String[ids.length];
		for (int i = 0; i < ids.length; i++)
		{
			IDatabase planType = this.databases.getDatabaseById(ids[i]);
			if (planType != null)
			{
				names[i] = planType.getName();
			}
			else
			{
				// Unknown ids are kept as they are, so the result keeps the input's length and
				// order; e.g. ["1","x"] with only "1" known gives [name of 1, "x"].
				names[i] = ids[i];
			}
		}
		return names;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#isHFM()
	 */
	public boolean isHFM()
	{
		// True for 2, for EPMA_CONSOLIDATION (18) and for CLASSIC_CONSOLIDATION (34), because only
		// bit 2 is tested.
		return (getSourceType() & CONSOLIDATION) == CONSOLIDATION;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#isPlanning()
	 */
	public boolean isPlanning()
	{
		return (getSourceType() & PLANNING) == PLANNING;
	}

	public boolean isEssbase()
	{
		return (getSourceType() & ESSBASE) == ESSBASE;
	}

	public boolean isClassic()
	{
		return (getSourceType() & CLASSIC_SOURCE) == CLASSIC_SOURCE;
	}

	public boolean isASO()
	{
		// Passes for 68, EPMA_ESSBASE_ASO (84) and CLASSIC_ESSBASE_ASO (100).
		return (getSourceType() & ESSBASE_ASO) == ESSBASE_ASO;
	}

	public boolean isBSO()
	{
		return (getSourceType() & ESSBASE_BSO) == ESSBASE_BSO;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#getSmartList()
	 */
	public IDimension[] getSmartList() throws Exception
	{
		IDimension[] dims = getDimensions();
		// The list is borrowed from ArrayListCache and handed back in finally, so the results are
		// copied into a fresh array before returning and the list itself never leaves the method.
		ArrayList<IDimension> list = ArrayListCache.getArrayList();
		try
		{
			for (int i = 0; i < dims.length; i++)
			{
				if (dims[i].isSmartList())
				{
					list.add(dims[i]);
				}
			}
			dims = new IDimension[list.size()];
			dims = list.toArray(dims);
			return dims;
		}
		finally
		{
			ArrayListCache.releaseList(list);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#getSmartList(java.lang.String)
	 */
	public IDimension getSmartList(String name) throws Exception
	{
		IDimension[] dims = getDimensions();
		for (int i = 0; i < dims.length; i++)
		{
			if (dims[i].isSmartList())
			{
				// name must be non-null. The first smart-list dimension whose name matches,
				// ignoring case, is returned; null means none matched.
				if (name.equalsIgnoreCase(dims[i].getName()))
				{
					return dims[i];
				}
			}
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#getDimensionsWithAttributes()
	 */
	public IDimension[] getDimensionsWithAttributes() throws Exception
	{
		ArrayList<IDimension> list = ArrayListCache.getArrayList();
		IDimension[] dims = getDimensions();
		try
		{
			for (int i = 0; i < dims.length; i++)
			{
				// Keeps only dimensions that report an associated attribute dimension, in their
				// original order.
				if (dims[i].hasAssociatedAttributeDimension())
				{
					list.add(dims[i]);
				}
			}
			dims = new IDimension[list.size()];
			dims = list.toArray(dims);
			return dims;
		}
		finally
		{
			ArrayListCache.releaseList(list);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#getAttributeDimensions()
	 */
	public IDimension[] getAttributeDimensions() throws Exception
	{
		ArrayList<IDimension> list = ArrayListCache.getArrayList();
		IDimension[] dims = getDimensions();
		try
		{
			for (int i = 0; i < dims.length; i++)
			{
				if (dims[i].isAttributeDimension())
				{
					list.add(dims[i]);
				}
			}
			dims = new IDimension[list.size()];
			dims = list.toArray(dims);
			return dims;
		}
		finally
		{
			ArrayListCache.releaseList(list);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#getAttributeDimensions(java.lang.String)
	 */
	public IDimension[] getAttributeDimensions(String dimName) throws Exception
	{
		// An empty name means "all attribute dimensions of the application".
		if (Util.isEmpty(dimName))
		{
			return getAttributeDimensions();
		}

		IDimension dim = findDimension(dimName);
		if (dim == null)
		{
			// If the dimension cannot be found return an empty array
			return IDimension.EMPTY_ARRAY;
		}

		// Each associated name is resolved on its own; names that cannot be found, or that are not
		// attribute dimensions, are left out of the result.
		String[] assDims = dim.getAssociatedDims();
		ArrayList<IDimension> list = ArrayListCache.getArrayList();
		try
		{
			for (int i = 0; i < assDims.length; i++)
			{
				dim = findDimension(assDims[i]);
				if (dim != null && dim.isAttributeDimension())
				{
					list.add(dim);
				}
			}

			return list.toArray(new IDimension[list.size()]);
		}
		finally
		{
			ArrayListCache.releaseList(list);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#refreshDatabases()
	 */
	public void refreshDatabases() throws Exception
	{
		this.databases.refresh(true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#refreshDimensions()
	 */
	public void refreshDimensions() throws Exception
	{
		this.dimensions.refresh(true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#setDimensions(com.brinera.calcmgr.metadata.IDimension[])
	 */
	public void setDimensions(IDimension[] dimensions)
	{
		this.dimensions.updateDimensions(dimensions);
	}

	/**
	 * Set the PlanTypes.  For internal purposes.  Just updates the databases.
	 * 
	 * @param planTypes
	 */
	public void setPlanTypes(IDatabase[] planTypes)
	{
		this.databases.updateDatabases(planTypes);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#isDimensionsInitialized()
	 */
	public boolean isDimensionsInitialized()
	{
		return this.dimensions.isDimensionsInitialized();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#isDatabasesInitialized()
	 */
	public boolean isDatabasesInitialized()
	{
		return this.databases.isDbsInitialized();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#refresh()
	 */
	public void refresh() throws Exception
	{
		try
		{
			// Each of the three steps has its own try, so a provider or helper failure is logged
			// and the remaining steps still run.
			getProvider().updateApplicationProperties(this);
		}
		catch (Exception e)
		{
			GenericLogger.logStackTrace(e);
		}
		
		try
		{
			// An already loaded helper is reloaded at once; one not yet loaded is only marked
			// dirty, so no load is forced here.
			if (dimensions.isDimensionsInitialized())
			{
				dimensions.refresh(true);
			}
			else
			{
				dimensions.setDirty();
			}
		}

		catch (Exception e)
		{
			GenericLogger.logStackTrace(e);
		}

		try
		{
			if (databases.isDbsInitialized())
			{
				databases.refresh(true);
			}
			else
			{
				databases.setDirty();
			}
		}
		catch (Exception e)
		{
			GenericLogger.logStackTrace(e);
		}
		
		// Drops the cached FunctionStore, so getUserDefinedFunctionStore returns null until a
		// store is set again.
		remove(USER_FNS_KEY);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#isMemberValid(java.lang.String)
	 */
	public boolean isMemberValid(String member) throws Exception
	{
		// Validation runs with an empty dimension name, leaving the provider to match the member
		// in any dimension.
		return getProvider().validateMember(this, "", member);
	}

	public static String[] getNames(IApplication[] apps)
	{
		try
		{
			// null input yields Util.EMPTY_STRINGS; otherwise the names come back in the same
			// order as apps.
			if (apps == null)
			{
				return Util.EMPTY_STRINGS;
			}
			String[] dims = new String[apps.length];
			for (int i = 0; i < dims.length; i++)
			{
				dims[i] = apps[i].getName();
			}
			return dims;
		}
		catch (Throwable e)
		{
			throw e;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#getProvider()
	 */
	public IProvider getProvider()
	{
		return this.provider;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#setProvider(com.brinera.calcmgr.metadata.IProvider)
	 */
	public void setProvider(IProvider provider)
	{
		this.provider = provider;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#getProductID()
	 */
	public int getProductID()
	{
		// Bits are checked in this order, so a value holding several product bits, e.g. 3, returns
		// 2. A value without bits 1, 2 or 4, such as 0 or 16, throws CalcRuntimeException.
		int srcType = getSourceType();
		if ((srcType & PLANNING) == PLANNING)
		{
			return 2;
		}
		if ((srcType & CONSOLIDATION) == CONSOLIDATION)
		{
			return 1;
		}
		if ((srcType & ESSBASE) == ESSBASE)
		{
			return 3;
		}
		throw new CalcRuntimeException(2249);
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		// Uses the same lookup rule as the constructor; with a null product or a source type of 0,
		// the current provider is left in place.
		this.product = product;
		if (this.product != null)
		{
			if (getSourceType() != 0)
			{
				setProvider(product.getProvider(getSourceType()));
			}
		}
	}

	public int getSourceTypeForUI()
	{
		// Every value without bit 32, including 0, is reported as EPMA_SOURCE.
		if (isClassic())
			return CLASSIC_SOURCE;
		else
			return EPMA_SOURCE;
	}

	public ApplicationKey getCacheKey()
	{
		// Requires a product; the key combines this application with the user id from the
		// product's context.
		return new ApplicationKey(this, this.getProduct().getContext().getUserID());
	}

	public DimensionKey getDimensionCacheKey()
	{
		try
		{
			// Unlike getCacheKey, any failure here, including a missing product, is logged and
			// yields null.
			return new DimensionKey(this, this.getProduct().getContext().getUserID());
		}
		catch (Exception e)
		{
			GenericLogger.logStackTrace(e);
			return null;
		}
	}

	/**
	 * Get a property object that may have been set
	 * 
	 * @param key
	 * @return
	 */
	public Object getProperty(Object key)
	{
		// Properties share the map with the typed fields, so an Integer key from 1 to 13 reads or
		// overwrites those same entries.
		return super.get(key);
	}

	/**
	 * Set a property object for this application. The properties
	 * are the same lifetime as an application.
	 * 
	 * @param key
	 * @param property
	 */
	public void setProperty(Object key, Object property)
	{
		super.put(key, property);
	}

	/**
	 * Get Dimensions of a particular type. If dimType is null, all dimensions
	 * are returned.
	 * 
	 * This method does not return any excluded dimensions.
	 * 
	 * @param dimType
	 *            the dimension class to match, or null for all
	 */
	public IDimension[] filterExcludedDimensions(String dimType) throws Exception
	{
		ArrayList<IDimension> list = ArrayListCache.getArrayList();
		IDimension[] dims = getDimensions();
		try
		{
			for (int i = 0; i < dims.length; i++)
			{
				if (!dims[i].isExcluded())
				{
					// A null dimType lets every non-excluded dimension through; the class name
					// match ignores case.
					if (dimType == null || dims[i].getDimensionClass().equalsIgnoreCase(dimType))
					{
						list.add(dims[i]);
					}
				}
			}
			dims = list.toArray(new IDimension[list.size()]);
			return dims;
		}
		finally
		{
			ArrayListCache.releaseList(list);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#getMember(java.lang.String, java.lang.String)
	 */
	public IMember getMember(String dimension, String member) throws Exception
	{
		return getProvider().getMember(this, dimension, member);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#getMembers(com.brinera.calcmgr.metadata.IMember)
	 */
	public IMember[] getMembers(IMember member) throws Exception
	{
		return getProvider().getMembers(member);
	}

	public void setAppBaseURL(String appUrl)
	{
		super.put(APP_BASE_URL_KEY, appUrl);
	}

	public String getAppBaseURL()
	{
		String appUrl = super.getString(APP_BASE_URL_KEY, "");
		// Falls back to the deployed URL when the base URL is unset or empty, so the result can
		// still be "".
		if (Util.isEmpty(appUrl))
		{
			appUrl = getDeployedUrl();
		}
		return appUrl;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#deploy(java.util.Map)
	 */
	public Object deploy(Map<Object, Object> parameters) throws Exception
	{
		return getProvider().deploy(parameters);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#getDimensionForMember(java.lang.String)
	 */
	public String getDimensionForMember(String member) throws Exception
	{
		return getProvider().getDimensionForMember(this, member);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.metadata.IApplication#validateMember(java.lang.String, java.lang.String)
	 */
	public boolean validateMember(String dimension, String member) throws Exception
	{
		return getProvider().validateMember(this, dimension, member);
	}

	public String[] validateMembers(String[] dimensions, String[] members) throws Exception
	{
		return getProvider().validateMembers(this, dimensions, members);
	}

	public Boolean supportsNonUniqueMembers()
	{
		// The provider is asked once and its answer is stored, so later calls read the map until
		// that entry is replaced or the map is cleared.
		Boolean b = (Boolean) super.get(NON_UNQ_MEMBERS_KEY);
		if (b == null)
		{
			boolean b1 = getProvider().supportsNonUniqueMembers(this);
			setSupportsNonUniqueMembers(b1);
			b = b1;
		}
		return b;
	}

	public void setSupportsNonUniqueMembers(boolean enable)
	{
		super.put(NON_UNQ_MEMBERS_KEY, enable);
	}

	public boolean supportPlanTypes()
	{
		return true;
	}

	public String getApplicationType()
	{
		return super.getString(TYPE_KEY, "");
	}

	public void setApplicationType(String type)
	{
		super.put(TYPE_KEY, type);
	}

	public void release()
	{
		// Afterwards the map is empty, so getName returns "" and equality and hashing change;
		// dimension and database calls must not follow this.
		if (dimensions != null)
		{
			dimensions.release();
			dimensions = null;
		}

		if (databases != null)
		{
			databases.release();
			databases = null;
		}

		provider = null;
		product = null;
		super.clear();
	}

	public IDimension[] getNonExcludedDimensions() throws Exception
	{
		return this.dimensions.getNonExcludedDimensions();
	}

	public <T> T getInterface(Class<T> interfaceClass) throws IllegalArgumentException
	{
		// At this level no extra interface is offered, whatever class is requested.
		return null;
	}

	public Integer getUserRole(CSSUserIF userIF, String user, String dbName) throws Exception
	{
		// The role is resolved from userIF and the hub application key alone; user and dbName do
		// not affect it.
		String key = getHubApplicationKey();
		return new Integer(RolesManager.getInstance().getApplicationRole(userIF, key));
	}

	public boolean isSpecialUDA(String uda)
	{
		// Defaults for this level: no special UDAs, no hidden members and no hidden dimensions.
		return false;
	}

	public boolean isHiddenMember(String member)
	{
		return false;
	}

	public boolean isHiddenMember(String dimension, String member)
	{
		return false;
	}

	public IDimension isHiddenDimension(String dimension)
	{
		return null;
	}

	public IDimension getHiddenMemberDimension(String member)
	{
		return null;
	}

	protected FunctionStore getUserDefinedFunctionStore()
	{
		return (FunctionStore) this.get(USER_FNS_KEY);
	}

	protected void setUserDefinedFunctionStore(FunctionStore store) throws Exception
	{
		this.put(USER_FNS_KEY, store);
		// Update the store in the permanent cache as well
		if ((getProduct() != null) && (getProduct().isEnableCaching()) && (getProvider() != null))
		{
			// When caching is enabled, the store is also written into the cached copy, so
			// applications later built from that copy through updateFromCache carry it too.
			IApplication app = MetadataCache.getCachedApplication(getProvider().getKey(), this);
			if (app != null)
			{
				app.put(USER_FNS_KEY, store);
			}
		}
	}

	public FunctionStore getUserDefinedFunctions() throws Exception
	{
		return null;
	}

	public String getHubApplicationKey()
	{
		if (hubKey == null)
		{
			// The first call needs a product, since the key is the product's hub key followed by
			// the name; the result is then reused even if either one changes.
			hubKey = getProduct().getHubKey() + getName();
		}
		return hubKey;
	}

	public void getCurrentState(Object stream, String indent)
	{
		try
		{
			StreamWriter.writeln(stream, indent + "Application cached info for " + getName());

			// Writes each map entry, then the databases and the dimensions indented two more
			// spaces. Any failure while writing is swallowed so that reporting never throws.
			Iterator<Object> it = keySet().iterator();
			while (it.hasNext())
			{
				Object key = it.next();
				StreamWriter.writeln(stream, indent + "  Key: " + key + " Value: " + Util.toString(get(key)));
			}

			if (databases != null)
			{
				databases.getCurrentState(stream, indent + "  ");
			}
			if (dimensions != null)
			{
				dimensions.getCurrentState(stream, indent + "  ");
			}
		}
		catch (Throwable t)
		{
			// Just in case somehow we cannot write to the stream
		}
	}

	public boolean supportsPOVDTP()
	{
		return false;
	}
	

	public void setProductContext(ProductContext context)
	{
		this.setProperty(SRC_PRODUCT_KEY, context);
	}

	public ProductContext getProductContext()
	{
		ProductContext context = (ProductContext) getProperty(SRC_PRODUCT_KEY);
		// An application with no stored context reports ProductContext.UNKNOWN.
		return context != null ? context : ProductContext.UNKNOWN;
	}
	
	public boolean isExcluded()
	{
		return false;
	}
}
