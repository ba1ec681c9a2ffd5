/*
 * Specializes the reference for rules: constructors fix object type 1, which isRule tests, launch
 * application and plan type fall back to the ordinary ones, and the shortcut flag is kept as a
 * Boolean table entry. It also carries variable usages, which can be imported from statement XML,
 * merged with an original rule so only its parameters remain, scanned for variables in HFM
 * products, cloned and written to JSON. Subclasses supply getRuleBean, which also answers
 * getCoreBean.
 */
package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.RuleBean;
import com.brinera.calcmgr.beans.VariableScanContext;
import com.brinera.calcmgr.beans.VariableUsage;
import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.CHashMap;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.JSON;
import com.brinera.calcmgr.common.PropertyUtil;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.metadata.Product;
import com.brinera.calcmgr.xml.XmlUtil;
import com.brinera.calcmgr.xml.handlers.StatementTagHandler;

import java.util.ArrayList;
import java.util.Map;

public abstract class IRuleReference extends IReference
    implements IVariableHandler {

    private static final long serialVersionUID = -6021172275847000928L;

    /**
     * Null means no usages were set; getVariableUsages then returns the shared empty array and
     * toJSON omits the key.
     */
    protected VariableUsage[] variableUsages = null;

    public IRuleReference() {
        setObjectType(1);
    }

    public IRuleReference(int id) {
        super(id, "");
        setObjectType(1);
    }

    public IRuleReference(int id, String name) {
        super(id, name);
        setObjectType(1);
    }

    public String getLaunchLocation() {
        // Falls back to the application when launch_application is absent.
        return PropertyUtil.getProperty(this, "launch_application", getApplication());
    }

    public void setLaunchLocation(String location) {
        PropertyUtil.setProperty(this, "launch_application", location);
    }

    public boolean isShortCut() {
        // Read with get rather than getProperty since the value is a Boolean object, not a String;
        // any non-Boolean value counts as false.
        Object o = get("shortcut");
        if (o instanceof Boolean) {
            return (Boolean)o;
        }
        return false;
    }

    public void setShortcut(boolean isShortcut) {
        // A Boolean value, so Properties.getProperty, which returns only String values, will not
        // see this entry.
        put("shortcut", isShortcut ? Boolean.TRUE : Boolean.FALSE);
    }

    public String getLaunchPlanType() {
        // Uses super.getPlanType, so a subclass override of getPlanType is bypassed for the
        // fallback.
        return PropertyUtil.getProperty(this, "launch_plantype", super.getPlanType());
    }

    public void setLaunchPlanType(String planType) {
        PropertyUtil.setProperty(this, "launch_plantype", planType);
    }

    /**
     * @return the variable usages for this rule.
     */
    public VariableUsage[] getVariableUsages() {
        if (variableUsages == null) {
            return VariableUsage.EMPTY_ARRAY;
        }
        // Returns the result of Util.cloneArray rather than the field itself.
        return (VariableUsage[])Util.cloneArray(variableUsages);
    }

    /**
     * Sets the variable usages for this rule. The array is stored as given,
     * without cloning.
     *
     * @param variableUsages the variableUsages to set
     */
    public void setVariableUsages(VariableUsage[] variableUsages) {
        this.variableUsages = variableUsages;
    }

    /**
     * Parses statement XML and keeps only the variable usages of the rule reference the handler
     * builds; empty input returns early and leaves current usages untouched.
     */
    public void importVariableRefXML(Object xml) throws Exception {
        if (Util.isObjectEmpty(xml)) {
            return;
        }
        GenericLogger.entering();
        try {
            StatementTagHandler handler = new StatementTagHandler();
            XmlUtil.parse(handler, xml);

            // The cast requires the parsed object to be a rule reference; any other type throws
            // ClassCastException.
            IRuleReference ref = (IRuleReference)handler.getObject();

            setVariableUsages(ref.getVariableUsages());
            handler.dispose();
        } finally {
            GenericLogger.exiting();
        }
    }

    /**
     * Same parsing path, but only the disabled flag is copied, and a false flag removes the
     * property.
     */
    public void importRefPropsInXML(Object xml) throws Exception {
        if (Util.isObjectEmpty(xml)) {
            return;
        }
        GenericLogger.entering();
        try {
            StatementTagHandler handler = new StatementTagHandler();
            XmlUtil.parse(handler, xml);

            IReference ref = (IReference)handler.getObject();
            setDisabled(ref.isDisabled());
            handler.dispose();
        } finally {
            GenericLogger.exiting();
        }
    }

    public void updateVariableUsages(IUserContext userContext,
        RuleBean origRule) {
        GenericLogger.entering();
        try {

            // Replaces this rule's usages with the merge against the original rule's usages, then
            // renumbers them via VariableUsage.resetOrder.
            VariableUsage[] origUsages = origRule.getVariableUsages();
            VariableUsage[] curUsages = getVariableUsages();
            curUsages = mergeUsages(curUsages, origUsages);
            setVariableUsages(VariableUsage.resetOrder(curUsages));

        } finally {
            GenericLogger.exiting();
        }
    }

    /**
     * Keeps only original usages marked as parameters, in original order, substituting the current
     * usage of the same name when one exists. Example: current {A, X} and original {A param, B
     * param, C non-param} give {current A, original B}; X and C are dropped. With duplicate names
     * in the current array, the last one wins.
     */
    private static VariableUsage[] mergeUsages(VariableUsage[] curUsages, VariableUsage[] origUsages) {
        GenericLogger.entering();
        Map<String, VariableUsage> map = new CHashMap<String, VariableUsage>();
        ArrayList<VariableUsage> list = ArrayListCache.getArrayList();
        try {
            for (VariableUsage curUsage : curUsages) {
                map.put(curUsage.getName(), curUsage);
            }
            VariableUsage curUsage;
            for (VariableUsage origUsage : origUsages) {
                if (origUsage.isParameter()) {
                    curUsage = map.get(origUsage.getName());
                    if (curUsage != null) {
                        list.add(curUsage);
                    } else {
                        list.add(origUsage);
                    }
                }
            }

            // The array is built before the finally block hands the pooled list back to
            // ArrayListCache.
            return list.toArray(new VariableUsage[list.size()]);
        } finally {
            ArrayListCache.releaseList(list);
            map.clear();
            GenericLogger.exiting();
        }
    }

    public abstract RuleBean getRuleBean(IUserContext userContext);

    /**
     * @see com.brinera.calcmgr.interfaces.IReference#clone()
     */
    public Object clone() {
        IRuleReference ref = (IRuleReference)super.clone();
        // Replaces the array reference the base clone carried over with the result of
        // Util.cloneTypedArray.
        ref.variableUsages = Util.cloneTypedArray(variableUsages);

        return ref;
    }
    @Override
    protected void toJSON(JSON json) {
        // Adds variable_references after a value separator, since the base toJSON has already
        // written other keys.
        if (variableUsages != null) {
            JSON json1 = new JSON();
            json1.toJSON(variableUsages);
            json.valueSeparator();
            json.addKey("variable_references");
            json.append(json1.toString());
            json1.dispose();
        }
    }

    public void getVariablesUsed(VariableScanContext context)
        throws Exception {
        // Only HFM products scan usages; for other products, or with no usages, nothing is added
        // to the context.
        if (Product.isHFM(context.getProductId())) {
            if (Util.isEmpty(variableUsages)) {
                return;
            }
            for (VariableUsage usage : variableUsages) {
                usage.getVariablesUsed(context);
            }
        }
    }

    public Object replaceVariables(IApplicationService appService, Map<Object, Object> variables)
        throws Exception {
        // Returns this reference unchanged; the variables map is not consulted.
        return this;
    }
    /**
     * @see com.brinera.calcmgr.interfaces.IReference#getCoreBean(com.brinera.calcmgr.interfaces.IUserContext)
     */
    @Override
    public CoreBean getCoreBean(IUserContext userContext) {
        return getRuleBean(userContext);
    }

}
