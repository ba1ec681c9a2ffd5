/*
 * Declares the queries a metadata backend answers over products, applications, databases,
 * dimensions and members. Most come in pairs, one scoped to an application and one to a database.
 * All but the non-unique checks declare a checked exception.
 */
package com.brinera.calcmgr.metadata;

public interface MetadataService
{
    public IApplication[] getApplications(Product product) throws Exception;

    public IDatabase[] getDatabases(IApplication app) throws Exception;
    
    public IDimension[] getDimensions(IApplication app) throws Exception;

    public IDimension[] getDimensions(IDatabase db) throws Exception;

    public IMember[] getMembers(IDimension dim) throws Exception;

    public IMember[] getMembers(IMember mbr) throws Exception;

    /**
     * Descendants are picked by generation number here, and by member name or alias plus level
     * number in the overload below.
     */
    public IMember[] getDescendants(IDimension dim, int genNum) throws Exception;

    public IMember[] getDescendants(IDimension dim, String mbrName, String aliasName, int levelNum) throws Exception;

    /**
     * MetadataManager.release calls this and swallows anything it throws.
     */
    public void release() throws Exception;

    public boolean validateMember(IApplication app, String memberName, String mbrAliasName) throws Exception;

    public boolean validateMember(IDatabase db, String memberName, String mbrAliasName) throws Exception;

    public String[] validateMembers(IApplication app, String[] members, String[] mbrAliasNames) throws Exception;

    public String[] validateMembers(IDatabase db, String[] members, String[] mbrAliasNames) throws Exception;

    public String[] getDimensionsForMembers(IApplication app, String[] members) throws Exception;

    public String[] getDimensionsForMembers(IDatabase db, String[] members) throws Exception;

    public String getDimensionForMember(IApplication app, String member) throws Exception;

    public String getDimensionForMember(IDatabase db, String member) throws Exception;

    public IMember getMember(IApplication app, String memberName, String mbrAliasName) throws Exception;

    public IMember getMember(IDatabase db, String memberName, String mbrAliasName) throws Exception;

    /**
     * No checked exception is declared here, unlike the other methods, so implementations cannot
     * throw one.
     */
    boolean supportsNonUniqueMembers(IApplication app);

    boolean supportsNonUniqueMembers(IDatabase db);
}
