/*
 * Builds one PlanningApplication from an application element. The name attribute and the property
 * values are written directly onto the application. The dimensions, plan types, alias tables and
 * currencies sections are each parsed by their own nested handler. At a section's start tag the
 * matching handler is installed through setHandler. At that section's end tag the same handler is
 * fetched back with getHandler, and its result array is copied into a field here.
 */
package com.brinera.calcmgr.provider.planning.xml;

import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.metadata.Currency;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.provider.planning.PlanningApplication;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ApplicationHandler extends PlanningXmlDefaultHandler {

    private static final String MULTI_CURR_PROP = "multiCurrency";
    private static final String TYPE_PROP = "type";
    private static final String LOCALE_PROP = "locale";
    private static final String INIT_PROP = "initialized";
    private static final String ESSBASE_SERVER = "essbaseServer";

    private PlanningApplication application;

    private IDimension[] dimensions;

    private IDatabase[] planTypes;

    private String[] aliasTables;

    private Currency[] currencies;

    public ApplicationHandler() {
        this(new PlanningApplication());
    }

    public ApplicationHandler(PlanningApplication application) {
        super(1002);
        // These empty-array defaults mean that a section missing from the XML reads back as an
        // empty array rather than null, at least until dispose runs.
        dimensions = IDimension.EMPTY_ARRAY;
        planTypes = IDatabase.EMPTY_ARRAY;
        aliasTables = Util.EMPTY_STRINGS;
        currencies = Currency.EMPTY_ARRAY;
        this.application = application;
    }

    public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
        int tagid = getTagsID(localName);
        switch (tagid) {
        case 1003: {
            // Dimensions are parsed without a plan type, while PlanTypesHandler receives the
            // application being built.
            super.setHandler(localName, new DimensionsHandler(), attributes);
            break;
        }
        case 1006: {
            super.setHandler(localName, new PlanTypesHandler(application), attributes);
            break;
        }
        case 1008:
            super.setHandler(localName, new AliasTablesHandler(), attributes);
            break;
        case 1009:
            super.setHandler(localName, new CurrenciesTagHandler(), attributes);
            break;
        default:
            super.startTagElement(localName, tagid, attributes);
            break;
        }
    }

    public void endTagElement(String uri, String localName, String qName)
            throws SAXException {
        int tagid = getTagsID(localName);
        switch (tagid) {
        case 1003: {
            // The cast relies on startTagElement having installed a DimensionsHandler for the same
            // tag id, so the cases in both switches must stay in step.
            DimensionsHandler handler = (DimensionsHandler) super.getHandler();
            dimensions = handler.getDimensions();
            break;
        }
        case 1006: {
            PlanTypesHandler handler = (PlanTypesHandler) super.getHandler();
            planTypes = handler.getPlanTypes();
            break;
        }
        case 1008:
            AliasTablesHandler handler = (AliasTablesHandler) super.getHandler();
            aliasTables = handler.getAliasTables();
            break;
        case 1009:
            CurrenciesTagHandler h = (CurrenciesTagHandler) super.getHandler();
            currencies = h.getCurrencies();
            break;
        default:
            super.endTagElement(tagid);
            break;
        }
    }

    /**
     * The else-if chain binds to the inner if, so every key is guarded by the null check and
     * nothing is set after dispose. Keys match case-insensitively and unknown keys are ignored.
     * multiCurrency becomes true only for the value "true" in any case, so "yes" or null gives
     * false.
     */
    protected void setProperty(String key, String value) {
        if (application != null) if ("multiCurrency".equalsIgnoreCase(key))
            application.setMultiCurrency("true".equalsIgnoreCase(value));
        else if ("type".equalsIgnoreCase(key))
            application.setApplicationType(value);
        else if ("locale".equalsIgnoreCase(key))
            application.setApplicationLocale(value);
        else if ("initialized".equalsIgnoreCase(key))
            application.setInitialized(value);
        else if ("essbaseServer".equalsIgnoreCase(key)) application.setEssbaseServer(value);
    }

    /**
     * Only the name attribute is read, and a missing name leaves the application's name unchanged.
     */
    public void setAttributes(Attributes attributes) {
        if (application != null) {
            String name = attributes.getValue("name");
            if (name != null) application.setName(name);
        }
    }

    public IApplication getApplication() {
        return application;
    }

    public IDimension[] getDimensions() {
        return dimensions;
    }

    public IDatabase[] getPlanTypes() {
        return planTypes;
    }

    public String[] getAliasTables() {
        return aliasTables;
    }

    public Currency[] getCurrencies() {
        return currencies;
    }

    /**
     * After dispose every getter returns null, so callers must read the results before calling it.
     */
    public void dispose() {
        application = null;
        dimensions = null;
        planTypes = null;
        aliasTables = null;
        currencies = null;
        super.dispose();
    }
}
