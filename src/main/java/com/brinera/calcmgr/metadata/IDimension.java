/*
 * Describes one outline dimension and its members. It is a Map from Object to Object whose entries
 * are addressed by the Integer key constants declared here, next to typed getters and setters.
 * Dimension classes, densities, attribute types and storage kinds are spelled out as constants, so
 * callers compare against fixed values. Member access through getMembers, getDescendants and
 * findMember throws Exception, as does refresh. Each dimension can report its application, its
 * database and its provider.
 */
package com.brinera.calcmgr.metadata;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface IDimension extends Map<Object, Object> {
    /**
     * Fields of an interface are implicitly public, static and final, so every constant here is a
     * fixed shared value, whether or not those words are written.
     */
    IDimension[] EMPTY_ARRAY = new IDimension[0];

    String HSP_RATES = "HSP_Rates";

    /**
     * Differs from ATTRIBUTE_CLASS only in spelling and letter case ("attribute" against
     * "Attribute"). String.equals is case-sensitive, so the two never match each other.
     */
    public final static String ATRRIBUTE_CLASS = "attribute";

    public final static String SMARTLIST_CLASS = "SmartList";

    public final static String PERIOD_CLASS = "Period";

    public final static String NONE_CLASS = "None";

    public final static String ACCOUNTS_CLASS = "Accounts";

    public final static String TIME_CLASS = "Time";

    public final static String ATTRIBUTE_CLASS = "Attribute";

    public final static String COUNTRY_CLASS = "Country";

    public final static String TIMEDATE_CLASS = "TimeDate";
    
    public static String CURRENCYPARTITION_CLASS = "CurrencyPartition";

    public final static String INDEX_DIM = "<index>";

    public final static String DATA_DIM = "<data>";

    /**
     * Density codes: DENSE is 1 and SPARSE is 2. The attribute type codes below also start at 1,
     * so a density and an attribute type must not be compared with each other.
     */
    public final static int DENSE = 1;

    public final static int SPARSE = 2;

    public final static int ATTRIBUTE_TYPE_BOOLEAN = 1;

    public final static int ATTRIBUTE_TYPE_TEXT = 2;

    public final static int ATTRIBUTE_TYPE_NUMERIC = 3;

    public final static int ATTRIBUTE_TYPE_DATE = 4;

    /**
     * Map keys numbered 1 through 20, with no gaps or repeats. Map lookups compare keys with
     * equals, so any Integer of the same value finds the entry, even though new Integer makes
     * separate objects.
     */
    public final static Integer ID_KEY = new Integer(1);

    public final static Integer LIBID_KEY = new Integer(2);

    public final static Integer ALIAS_KEY = new Integer(3);

    public final static Integer ABR_KEY = new Integer(4);

    public final static Integer INT_NAME_KEY = new Integer(5);

    public final static Integer DIM_CLASS_KEY = new Integer(6);

    public final static Integer DENSITY_KEY = new Integer(7);

    public final static Integer ORDER_INDEX_KEY = new Integer(8);

    public final static Integer PERF_INDEX_KEY = new Integer(9);

    public final static Integer EXCLUDED_KEY = new Integer(10);

    public final static Integer NAME_KEY = new Integer(11);

    public final static Integer ASSOC_DIMS_KEY = new Integer(12);

    public final static Integer APPID_KEY = new Integer(13);

    public final static Integer ORIGNAME_KEY = new Integer(14);

    public final static Integer UDAS_KEY = new Integer(15);

    public final static Integer ATTR_TYPE_KEY = new Integer(16);
    
    public final static Integer STORAGE_KEY = new Integer(17);
    
    public final static Integer CUSTOM_NUM_KEY = new Integer(18);
    
    public final static Integer MEMCOUNT_KEY = new Integer(19);
    
    public static final Integer STORAGEMEMCOUNT_KEY = new Integer(20);

    /**
     * Storage kind names, compared as exact, case-sensitive strings.
     */
    public final static String STOREDATA = "StoreData";

    public final static String NEVERSHARE = "NeverShare";

    public final static String DYNAMICCALC = "DynamicCalc";

    public final static String DYNAMICCALCANDSTORE = "DynamicCalcAndStore";

    public final static String LABELONLY = "LabelOnly";

    /**
     * Created once when the interface is initialized and shared by every user of the constant, so
     * a change made through its setters or map methods is seen everywhere.
     */
    public final static IDimension DIM_HSP_RATES = new CMDimension(HSP_RATES);

    public int getApplicationID();

    public void setApplicationID(int appid);

    public String getAbrrevation();

    public void setAbrrevation(String abr);

    public int getDimensionID();

    public void setDimensionID(int id);

    public int getLibraryID();

    public void setLibraryID(int id);

    public String getName();

    public void setName(String name);

    public String getOrigName();

    public void setOrigName(String origName);

    public String getDimensionClass();

    public void setDimensionClass(String dimClass);

    public boolean isType(String type);

    public boolean isAttributeDimension();

    public void setAttributeDimensionType(int type);

    public int getAttributeDimensionType();

    public String getInternalName();

    public void setInternalName(String name);

    public int getDensity();

    public void setDensity(int density);

    public int getOrderIndex();

    public void setOrderIndex(int order);

    public boolean isSmartList();

    public int getPerfIndex();

    public void setPerfIndex(int index);

    public boolean isExcluded();

    public void setExcluded(boolean excluded);

    public String getAlias();

    public void setAlias(String alias);

    public boolean isDense();

    public boolean isSparse();

    public String[] getAssociatedDims();

    public void setAssociatedDims(String[] assoc);

    public boolean hasAssociatedAttributeDimension() throws Exception;

    public IMember[] getMembers() throws Exception;

    public void setMembers(IMember[] memberArray);

    public void setUDAs(UDA[] udaArray);

    public IMember[] getDescendants(int n) throws Exception;

    public Object get(Object key);

    public IDatabase getPlanType();

    public IApplication getApplication();

    public String[] getAttributesForDimension() throws Exception;

    public Element generateXML(Document doc);

    public boolean isName(String[] name);

    public boolean isType(String[] type);

    public boolean isMembersInitialized();

    public void release();

    public IProvider getProvider();

    public IMember findMember(String member) throws Exception;

    public void refresh() throws Exception;

    public void releaseMembers();

    public boolean isTimeDimension();

    public UDA[] getUDAs();

    public boolean isUDA(String uda);

    public boolean isDynamicCalc();

    public boolean isLabelOnly();

    public void setStorage(String storage);

    public String getStorageOption();

    public boolean isCustom();

    public void getCurrentState(Object object, String key);
    
    /**
     * Member counts are long, while ids and indexes are int.
     */
    public void setStorageMemberCount(long num);
    
    public long getStorageMemberCount();
    
    public void setMemberCount(long num);
    
    public long getMemberCount();
}
