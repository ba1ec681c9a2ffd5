package com.brinera.calcmgr.metadata;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.metadata.cache.MetadataCache;

import java.util.ArrayList;

/**
 * com.brinera.calcmgr.metadata.CMDimensions
 * 
 * Category: public
 */
public class CMDimensions {

    static final long serialVersionUID = -8281535455924781070L;

    /**
     * Dimension classes left out for each product. The getters below return these shared arrays
     * themselves, so changing a returned array changes it for every caller.
     */
    private static String[] planningExcludeDims = {"SmartList", "Alias", "Attribute", "UDA"};
    private static String[] hfmExcludeDims = {"ConsolidationMethod", "Alias", "Currency", "SecurityClass", "Validations", "CellTextLabel"};
    private static String[] essbaseExcludeDims = {"Alias", "Attribute", "UDA"};

    /** Owner of the dimensions, either an application or a database */
    protected Object parent;

    protected boolean dimsInitialized = false;
    /**
     * Starts as an empty array rather than null; only release sets it to null.
     */
    protected IDimension[] dimensions = IDimension.EMPTY_ARRAY;
    protected boolean dirty = false;

    /** 
     * Public constructor
     * @param app 
     */
    public CMDimensions(final IApplication app) {
        parent = app;
    }

    /** 
     * Public constructor
     * @param db 
     */
    public CMDimensions(final IDatabase db) {
        parent = db;
    }

    /**
     * @return True if populated
     */
    public boolean isDimensionsInitialized() {
        synchronized (this) {
            return (dimsInitialized);
        }
    }

    /**
     * @return An array of IDimension objects
     * @throws Exception
     */
    public IDimension[] getDimensions() throws Exception {
        // Reloads first when setDirty was called. Callers receive the internal array itself, not a
        // copy.
        refresh(dirty);
        return dimensions;
    }

    /**
     * @param types
     * @return An array of IDimension objects with given types
     * @throws Exception
     */
    public IDimension[] getDimensions(final String[] types) throws Exception {
        refresh(dirty);
        synchronized (this) {
            if (Util.isEmpty(types)) {
                // An empty or null type list returns every dimension; the lock is re-entrant, so
                // this nested call does not block.
                return (getDimensions());
            }

            final ArrayList<IDimension> list = ArrayListCache.getArrayList();
            try {
                for (final IDimension dim : dimensions) {
                    for (final String type : types) {
                        if (dim.isType(type)) {
                            list.add(dim);
                            // Stops at the first matching type so that a dimension matching
                            // several types is added only once.
                            break;
                        }
                    }
                }

                return list.toArray(new IDimension[list.size()]);
            } finally {
                ArrayListCache.releaseList(list);
            }
        }
    }

    /**
     * @param name
     * @return The IDimension object matching the given name
     * @throws Exception
     */
    public IDimension findDimension(final String name) throws Exception {
        refresh(dirty);
        synchronized (this) {
            for (final IDimension dim : dimensions) {
                // Matches the name or the alias, ignoring case; the first match in array order
                // wins.
                if (Util.compare(dim.getName(), name, true) || Util.compare(dim.getAlias(), name, true)) {
                    return dim;
                }
            }
        }

        return null;
    }

    /**
     * @param type
     * @return The IDimension objects matching the given type
     * @throws Exception
     */
    public IDimension findDimensionByType(final String type) throws Exception {
        refresh(dirty);
        synchronized (this) {
            for (final IDimension dim : dimensions) {
                if (Util.compare(dim.getDimensionClass(), type, true)) {
                    return dim;
                }
            }
        }

        return null;
    }

    /**
     * @param id
     * @return The IDimension object matching the given ID
     * @throws Exception
     */
    public IDimension findDimension(final int id) throws Exception {
        refresh(dirty);
        synchronized (this) {
            for (final IDimension dim : dimensions) {
                if (dim.getDimensionID() == id) {
                    return dim;
                }
            }
        }

        return null;
    }

    /**
     * Initialize the dimension map if not already initialized or if forced
     * @param force 
     * @throws Exception
     */
    void refresh(final boolean force) throws Exception {
        synchronized (this) {
            // Both checks run under the same re-entrant lock, so only one thread loads at a time.
            if (!force && isDimensionsInitialized()) {
                return;
            }

            if (force || !isDimensionsInitialized()) {
                // Without a provider nothing is loaded and dimsInitialized stays false, so the
                // next access tries again.
                if ((getProvider() != null)) {
                    IDimension[] dims = null;
                    IApplication application = null;
                    IDatabase database = null;

                    if (parent instanceof IApplication) {
                        application = (IApplication) parent;
                        dims = getProvider().getDimensions(application);
                    } else {
                        database = (IDatabase) parent;
                        application = database.getApplication();
                        dims = getProvider().getDimensions(database);
                    }

                    // A null result from the provider keeps the current dimensions.
                    if (dims != null) {
                        final Product product = application.getProduct();
                        // The raw provider dimensions are cached only when the product enables
                        // caching, and this happens before they are wrapped.
                        if ((product != null) && product.isEnableCaching()) {
                            if (database != null) {
                                MetadataCache.setDatabaseDimensions(application.getProvider().getKey(), application, database, dims);
                            } else {
                                MetadataCache.setApplicationDimensions(application.getProvider().getKey(), application, dims);
                            }
                        }

                        updateDimensions(dims);
                    }
                }

                // Cleared even when nothing was loaded, so a forced reload is not repeated on
                // every access.
                dirty = false;
            }
        }
    }

    /**
     * @return The product for given parent
     */
    Product getProduct() {
        if (parent instanceof IApplication) {
            return ((IApplication) parent).getProduct();
        }

        if (parent instanceof IDatabase) {
            return ((IDatabase) parent).getApplication().getProduct();
        }

        return null;
    }

    /**
     * @return The provider implementation for given parent
     */
    protected IProvider getProvider() {
        if (parent instanceof IApplication) {
            return ((IApplication) parent).getProvider();
        }

        if (parent instanceof IDatabase) {
            return ((IDatabase) parent).getProvider();
        }

        return null;
    }

    /**
     * @return The first non-excluded dimension
     * @throws Exception
     */
    public IDimension getNonExcludedDimension() throws Exception {
        final IDimension[] dims = getDimensions();
        for (final IDimension dim : dims) {
            if (!dim.isExcluded()) {
                return dim;
            }
        }

        return null;
    }

    /**
     * @return Non-excluded dimensions
     * @throws Exception
     */
    public IDimension[] getNonExcludedDimensions() throws Exception {
        final IDimension[] dims = getDimensions();
        final ArrayList<IDimension> list = ArrayListCache.getArrayList();
        try {
            for (final IDimension dim : dims) {
                if (!dim.isExcluded()) {
                    list.add(dim);
                }
            }

            return list.toArray(new IDimension[list.size()]);
        } finally {
            ArrayListCache.releaseList(list);
        }
    }

    /**
     * @param dimensions
     */
    public void updateDimensions(final Object[] dimensions) {
        if (dimensions != null) {
            // Each entry must be an IDimension. It is wrapped in a new CMDimension bound to this
            // parent, copying its already-loaded members.
            final IDimension[] dims = new IDimension[dimensions.length];

            for (int i = 0; i < dimensions.length; i++) {
                dims[i] = new CMDimension(parent, (IDimension) (dimensions[i]));
            }

            // The new array is built outside the lock and swapped in with one assignment, so
            // readers see either the old set or the new set.
            synchronized (this) {
                dimsInitialized = true;
                this.dimensions = dims;
            }
        }
    }

    /**
     * @return The list of planning excluded dimensions
     */
    public static String[] getPlanningExludedDimensions() {
        return planningExcludeDims;
    }

    /**
     * @return The list of HFM excluded dimensions
     */
    public static String[] getHFMExludedDimensions() {
        return hfmExcludeDims;
    }

    /**
     * @return The list of Essbase excluded dimensions
     */
    public static String[] getEssbaseExludedDimensions() {
        return essbaseExcludeDims;
    }

    /**
     * Mark the dimension structure as dirty so it is reloaded on next access
     */
    public void setDirty() {
        // Only sets the flag; the reload happens on the next access through refresh(dirty).
        dirty = true;
    }

    /**
     * Print the current state to IO stream
     * @param stream 
     * @param indent 
     */
    public void getCurrentState(final Object stream, final String indent) {
        try {
            if (dimensions != null) {
                for (final IDimension dim : dimensions) {
                    dim.getCurrentState(stream, indent);
                }
            }
        } catch (final Throwable t) {
        }
    }

    /**
     * Release internal resources
     */
    public void release() {
        synchronized (this) {
            if (dimensions != null) {
                for (final IDimension dim : dimensions) {
                    dim.release();
                }

                // After release, dimensions and parent are null and dimsInitialized is false.
                dimensions = null;
            }

            parent = null;
            dimsInitialized = false;
        }
    }
}
