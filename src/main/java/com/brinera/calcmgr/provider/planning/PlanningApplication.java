/*
 * Planning application metadata that reads and lazily fills the key-value store it inherits. Alias
 * tables and currencies are fetched from the planning provider on first use, then stored locally
 * and, when the product enables caching, also in the shared cached application. refresh clears
 * these entries so the next getter fetches them again. Type, locale, model and plan type flags are
 * read straight from stored values, with empty-string or false defaults when a key is absent.
 * Member search, property listing and XML validation are handed to the provider or a short-lived
 * validator.
 */
package com.brinera.calcmgr.provider.planning;

import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.metadata.CMApplication;
import com.brinera.calcmgr.metadata.Currency;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.metadata.IMember;
import com.brinera.calcmgr.metadata.IPlanningApplication;
import com.brinera.calcmgr.metadata.Product;
import com.brinera.calcmgr.metadata.cache.MetadataCache;

public class PlanningApplication extends DefaultPlanningApplication {

    static final long serialVersionUID = 5515775624802775440L;
    public static final String REF_APP = "REFAPP";
    public static final String XML_PROP = "xml";
    public static final String APPLICATION_PROP = "application";
    public static final String ALL_ERRORS = "allerrors";
    public static final String SMARTLIST_MEMBER_PROP = "smartlist";

    /**
     * All three constructors pass the same fixed value to the superclass.
     */
    public PlanningApplication() {
	super( (Product)null, 33);
    }

    /** Constructor used for non-cached applications. */
    public PlanningApplication (Product product) {
	super(product, 33);
    }

    public PlanningApplication(Product product, IApplication application) {
        super(product, application, 33);
    }

    public void setApplicationLocale(String locale) {
        super.put(LOCALE_KEY, locale);
    }

    public String getApplicationModel() {
        return super.getString(APP_MODEL_KEY, "");
    }

    public void setApplicationModel(String model) {
        super.put(APP_MODEL_KEY, model);
    }

    @Override
    public void refresh() throws Exception {
        super.refresh();
        super.remove(IPlanningApplication.ALIASTBL_KEY);
        super.remove(IPlanningApplication.PLN_APP_CURRENCY_KEY);
        super.remove(IPlanningApplication.LOCALE_KEY);
        super.remove(TYPE_KEY);
        super.remove(IPlanningApplication.INIT_KEY);
    }


    public String[] getAliasTables() throws Exception {
	String[] aliases = (String[])get(IPlanningApplication.ALIASTBL_KEY);
	// A provider result of null is stored as null, so the next call fetches again.
	if(aliases == null) {
	    PlanningProvider provider = (PlanningProvider)getProvider();
	    aliases = provider.getAliasTables(getName());
            Product product = getProduct();
	    // With caching on, the shared copy from MetadataCache gets the value too, so other
	    // instances that read the cache skip the provider call; a null product means no shared
	    // write.
	    if(product != null && product.isEnableCaching()) {
                IApplication cached = MetadataCache.getCachedApplication(provider.getKey(), this);
                cached.put(IPlanningApplication.ALIASTBL_KEY, aliases); //dont forget this!
            }
            put(IPlanningApplication.ALIASTBL_KEY, aliases); //dont forget this!
	}
	return aliases;
    }


    public Currency[] getCurrencies() throws Exception {
	Currency[] currencies = (Currency[])get(IPlanningApplication.PLN_APP_CURRENCY_KEY);
	if(currencies == null) {
	    PlanningProvider provider = (PlanningProvider)getProvider();
	    currencies = provider.getCurrencies(getName());
            Product product = getProduct();
	    // Same two-level caching as the alias tables: shared cache only when the product enables
	    // caching, local store always.
	    if(product != null && product.isEnableCaching()) {
                IApplication cached = MetadataCache.getCachedApplication(provider.getKey(), this);
                cached.put(IPlanningApplication.PLN_APP_CURRENCY_KEY, currencies);
            }
	    put(IPlanningApplication.PLN_APP_CURRENCY_KEY, currencies);
	}
	return currencies;
    }

    public String getApplicationType() {
        String type = (String)get(CMApplication.TYPE_KEY);
        return type == null ? "" : type;
    }

    public boolean isPSB() {
        // Comparison ignores case, and an absent type gives false because equalsIgnoreCase returns
        // false for null.
        String type = (String)get(CMApplication.TYPE_KEY);
        return "PSB".equalsIgnoreCase(type);
    }

    public boolean isReferenceApp() {
        String type = (String)get(CMApplication.TYPE_KEY);
        return REF_APP.equalsIgnoreCase(type);
    }

    public boolean isPlanTypeInitialized(IDatabase database) {
        // Reads the flag from the plan type's own store, not from this application; a missing flag
        // means not initialized.
        Boolean isInit = (Boolean)database.get(INIT_KEY);
        return isInit == null ? false : isInit.booleanValue();
    }

    /**
     * Key into a plan type's store, used only by getPlanTypeModel here.
     */
    public static final Integer MODEL_KEY = new Integer(11);
    public String getPlanTypeModel(IDatabase database) {
        String type = (String)database.get(MODEL_KEY);
        return type == null ? "" : type;
    }

    public void validate(java.lang.String xml, boolean allErrors) throws java.lang.Exception {
        GenericLogger.entering();
	try {
	    PlanningValidator validator = null;
	    try {
		// The validator is built against the deployed URL with the provider's token; the inner
		// finally releases it even when validate throws, and the outer finally pairs the exit log
		// with the entry log.
		validator = new PlanningValidator(getDeployedUrl(), getProvider().getToken());
		validator.validate(getName(), xml, allErrors);
	    }
	    finally {
		if(validator != null) validator.release();
	    }
	}
	finally {
	    GenericLogger.exiting();
	}
    }

    public String getMemberSmartList(IMember member) {
        return Util.toString(member.get(SMARTLIST_MEMBER_PROP));
    }

    /**
     * Only IPlanningApplication is supported; the unchecked cast is fine because this class
     * implements it, and any other type throws.
     */
    public <T> T getInterface(Class<T> clazz) throws IllegalArgumentException {
        if(IPlanningApplication.class.equals(clazz)) {
            return (T)this;
        }
        throw new IllegalArgumentException();
    }

    public IMember[] findMembers(IDimension dimension, String property, String memberName) {
        IMember[] mems = IMember.EMPTY_ARRAY;
        try {
            PlanningProvider provider = (PlanningProvider)this.getProvider();
            // The dimension ID is turned into a string by concatenation, e.g. 7 becomes "7", and
            // the plan type name is taken from the dimension.
            mems = provider.findMembers((IApplication)this,
                dimension.getPlanType().getName(),
                ""+dimension.getDimensionID(),
                property, memberName);
        }
        catch(Throwable t) {
            // Any failure is logged and swallowed, so callers get an empty array rather than an
            // exception.
            GenericLogger.logStackTrace(t);
        }
        return mems;
    }

    public String[][] enumProperties(IDimension dimension) {
        String[][] props = null;
        try {
            PlanningProvider provider = (PlanningProvider)this.getProvider();
            props = provider.enumProperties((IApplication)this, ""+dimension.getDimensionID());
        }
        catch(Throwable t) {
            // Unlike findMembers, a failure here leaves the result null, so callers must check for
            // null.
            t.printStackTrace();
            GenericLogger.logStackTrace(t);
        }
        return props;
    }

}
