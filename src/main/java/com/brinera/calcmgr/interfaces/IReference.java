/*
 * Base for repository object references: each holds an id, name, pool name and object type in
 * fields, and keeps product, application, plan type, statuses and other attributes as string
 * entries of the inherited Properties table. Subclasses supply getCoreBean, which resolves the
 * reference to its stored bean; getName, getBeanName, isValid and getMacroText fall back on it
 * when local data is missing. Identity in equals and hashCode combines product, application, plan
 * type, object type and id, while sorting uses object type and then name. A reference can render
 * itself as JSON, as a readable string, or as a macro call line in a calc script buffer.
 */
package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.DebugLineData;
import com.brinera.calcmgr.common.CloneObject;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.JSON;
import com.brinera.calcmgr.common.PropertyUtil;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.CalcMgrServerService;
import com.brinera.calcmgr.core.InternalUserContext;
import com.brinera.calcmgr.core.RepoObjTypes;
import com.brinera.calcmgr.excp.ObjectNotExistsException;
import com.brinera.calcmgr.metadata.Product;
import com.brinera.calcmgr.utils.CalcScriptStringBuffer;

import java.util.Properties;

public abstract class IReference extends Properties
    implements Comparable<Object>, IJSON {

    static final long serialVersionUID = 5802900852651770133L;
    /**
     * One shared zero-length instance; since it has no elements it can be handed out freely.
     */
    public static final IReference[] EMPTY_ARRAY = new IReference[0];

    public int id;
    public String name;
    public String poolName;
    /**
     * Starts at -1, which matches none of the type tests below (1, 2, 3, 8, 9, 10, 11, 13), so a
     * reference whose type was never set answers false to all of them.
     */
    public int objectType = -1;

    /**
     * Transient, so it is left out of serialization; clone also resets it to null.
     */
    protected transient DebugLineData debugData;

    public IReference() {}

    public IReference(int id) {
        this.id = id;
    }

    public IReference(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public IReference(int id, String name, int objectType) {
        this.id = id;
        this.name = name;
        this.objectType = objectType;
    }

    public int getId() {
        return id;
    }

    public int getID() {
        return id;
    }

    public void setID(int ID) {
        this.id = ID;
    }

    /**
     * Unlike getName, this never triggers a bean lookup, and an empty string counts as no name.
     */
    public boolean hasName() {
        return (name != null && name.length() > 0);
    }

    /**
     * Lazy: a null name is filled once from the stored bean and cached. If the lookup yields empty
     * text, the field becomes empty rather than null, so later calls return it without looking up
     * again.
     */
    public String getName() {
        if (name == null) {
            name = getBeanName();
            return name;
        }
        return name;
    }

    /**
     * Resolves the bean under the internal user context, not a caller's, and returns empty text
     * when the bean is null or ObjectNotExistsException is thrown.
     */
    public String getBeanName() {
        try {
            CoreBean bean = getCoreBean(InternalUserContext.getContext());
            if (bean == null) {
                return "";
            }
            return bean.getName();
        } catch (ObjectNotExistsException e) {
            return "";
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setObjectType(int objectType) {
        this.objectType = objectType;
    }

    public int getObjectType() {
        return objectType;
    }

    public void setPoolName(String name) {
        poolName = name;
    }

    public String getPoolName() {
        return poolName;
    }

    public boolean isRule() {
        return objectType == 1;
    }

    public boolean isRuleSet() {
        return objectType == 2;
    }

    public boolean isVariable() {
        return objectType == 3;
    }

    /**
     * A component is either a script (type 8) or a formula (type 11).
     */
    public boolean isComponent() {
        return isScript() || isFormula();
    }

    public boolean isScript() {
        return objectType == 8;
    }

    public boolean isFormula() {
        return objectType == 11;
    }

    public boolean isLoop() {
        return objectType == 10;
    }

    public boolean isCondition() {
        return objectType == 9;
    }

    public boolean isFolder() {
        return objectType == 13;
    }

    protected void logException(Throwable t) {
        GenericLogger.getLogger().logStackTrace(t);
    }

    /**
     * Orders by object type first, then by name through Util.compareTo with its flag set to true.
     * A non-reference is compared by name against its toString, and null gets -1, so this object
     * sorts before it.
     */
    public int compareTo(Object o) {
        if (o instanceof IReference) {
            IReference ref = (IReference)o;

            // Example: a script (8) against a formula (11) gives -3, placing the script first
            // whatever the names.
            int cmp = getObjectType() - ref.getObjectType();
            if (cmp == 0)
            {
                return Util.compareTo(getName(), ((IReference)o).getName(), true);
            }
            return cmp;
        }
        if (o != null) {
            return getName().compareTo(o.toString());
        }
        return -1;
    }

    /**
     * Maps the stored product name back to its numeric id; the int setter stores the name form, so
     * both setters end in the same string property.
     */
    public int getProductType() {
        return Product.getProductId(getProduct());
    }

    public void setProductType(int product) {
        PropertyUtil.setProperty(this, "product", Product.getProductName(product));
    }

    public void setProductType(String product) {
        PropertyUtil.setProperty(this, "product", product);
    }

    public String getProduct() {
        return super.getProperty("product");
    }

    public String getApplication() {
        return super.getProperty("application");
    }

    public void setApplication(String appName) {
        PropertyUtil.setProperty(this, "application", appName);
    }

    public String getPlanType() {
        return super.getProperty("plantype");
    }

    public void setPlanType(String planType) {
        PropertyUtil.setProperty(this, "plantype", planType);
    }

    public String getCalcType() {
        return super.getProperty("calctype");
    }

    public void setCalcType(String calcType) {
        PropertyUtil.setProperty(this, "calctype", calcType);
    }

    /**
     * True only for the same id and object type; product, application and plan type are not
     * checked here.
     */
    public boolean isReference(CoreBean bean) {
        if (bean == null) {
            return false;
        }
        return (bean.getId() == getID() && getObjectType() == bean.getObjectType());
    }

    /**
     * Defaults to 1 when the property is absent; the setter stores the number as a decimal string.
     */
    public int getValidationStatus() {
        return PropertyUtil.getIntProperty(this, "validate_status", 1);
    }

    public void setValidationStatus(int status) {
        super.setProperty("validate_status", String.valueOf(status));
    }

    /**
     * Same scheme as the validation status: stored as a string, default 1.
     */
    public int getDeployStatus() {
        return PropertyUtil.getIntProperty(this, "deploy_status", 1);
    }

    public void setDeployStatus(int status) {
        super.setProperty("deploy_status", String.valueOf(status));
    }

    @Override
    public int hashCode() {
        // Chains product id, application, plan type, object type and id through
        // Util.getObjectHashCode, each step folding in the previous result; name, pool name and
        // other properties play no part.
        int result = 0;

        result = getProductType();
        result = Util.getObjectHashCode(getApplication(), result);
        result = Util.getObjectHashCode(getPlanType(), result);

        result = Util.getObjectHashCode(getObjectType(), result);
        result = Util.getObjectHashCode(getID(), result);

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof IReference)) {
            return false;
        }
        IReference ref = (IReference)obj;

        // Name, pool name and other properties such as status or description are ignored, so two
        // references differing only in name are equal.
        return (ref.getProductType() == getProductType() && ref.getID() == getID()
            && ref.getObjectType() == getObjectType()
            && Util.compare(getApplication(), ref.getApplication(), true)
            && Util.compare(getPlanType(), ref.getPlanType(), true));
    }

    @Override
    public String toString() {
        // Example: id 5, application App1, no plan type and name Calc1 prints as "<type label>:
        // ID:5 Application:App1 Name:Calc1"; the plan type segment appears only when non-empty.
        StringBuffer buf = new StringBuffer();
        buf.append(RepoObjTypes.getObjectType(getObjectType()));
        buf.append(":");
        buf.append(" ");
        buf.append("ID:");
        buf.append(getID());
        buf.append(" ");
        buf.append("Application:");
        buf.append(getApplication());
        if (!Util.isEmpty(getPlanType())) {
            buf.append(" ");
            buf.append("Plan Type:");
            buf.append(getPlanType());

        }
        buf.append(" ");
        buf.append("Name:");
        // getName may trigger a bean lookup when the name field is null.
        buf.append(getName());

        return buf.toString();
    }

    /**
     * Builds a dotted scope from application, plan type and name. Example: application App1, plan
     * type Plan1, name R gives App1.Plan1.R.R; with an empty application it gives .Plan1.R.R, with
     * no plan type App1.R, and with neither just R.
     */
    public String getScopeName() {
        String loc = getApplication();
        String pType = getPlanType();
        String name = getName();
        if (!Util.isEmpty(pType)) {
            if (!Util.isEmpty(loc)) {
                return loc + "." + pType + "." + name + "." + name;
            } else {
                return "." + pType + "." + name + "." + name;
            }
        } else {
            if (!Util.isEmpty(loc)) {
                return loc + "." + name;
            } else {
                return name;
            }
        }
    }

    public boolean isHFM() {
        return Product.isHFM(getProductType());
    }

    public boolean isPlanning() {
        return Product.isPlanning(getProductType());
    }

    public boolean isEssbase() {
        return Product.isEssbase(getProductType());
    }

    public boolean isValid(IUserContext userContext)
        throws ObjectNotExistsException {
        return (getCoreBean(userContext) != null);
    }

    /**
     * Writes name, id and type first, then the property entries via JSON.getPropertyJSON, then
     * lets subclasses append keys through the protected hook; the text is captured before the
     * builder is disposed.
     */
    public String toJSON() {
        JSON json = new JSON();
        json.addKeyValue("name", name, true);
        json.addKeyValue("id", id, true);
        json.addKeyValue("type", objectType, true);
        json.append(JSON.getPropertyJSON(this));
        toJSON(json);
        String text = json.toString();
        json.dispose();
        return text;
    }

    /**
     * Hook called last by toJSON(); anything added here follows the property entries, so overrides
     * begin with a value separator, as IRuleReference does.
     */
    protected void toJSON(JSON json) {
        // do nothing by default
    }

    /**
     * Appends the line components to the calc script statement buffer.
     *
     * @param buffer the statement buffer that appends the specified line.
     */
    public CalcScriptStringBuffer
        generateCalcScript(IHierarchy parent, CalcScriptStringBuffer buffer) {
        // Takes location and plan type from the buffer's rule and writes the macro text as one
        // line, followed by a newline.
        buffer.append(getMacroText(buffer.getRule().getLocation(),
            buffer.getRule().getPlanType()), true);
        buffer.appendNewLine();
        return buffer;
    }

    /**
     * Builds a call of the form %<type label>(name:="...",application:="...",plantype:="...") with
     * ,disabled:=true appended when disabled. The name always comes from the bean, not the cached
     * name field, and Essbase references label the plan type database instead of plantype.
     */
    public String getMacroText(String ruleLocation, String rulePlanType) {
        // Pooled builder; the finally block hands it back to StringBufferCache even if the bean
        // lookup throws, so the result string is taken before release.
        StringBuilder buffer = StringBufferCache.getBuffer();
        try {
            buffer.append("%");
            buffer.append(RepoObjTypes.getObjectType(getObjectType()));
            buffer.append("(");
            buffer.append("name:=" + Util.dQuoteString(getBeanName()));
            String application = getApplication();
            String planType = getPlanType();
            // With no application on the reference, both application and plan type come from the
            // bean, replacing any plan type the reference had; if the bean is null they stay as
            // they were.
            if (Util.isEmpty(application)) {
                CoreBean bean = getCoreBean(InternalUserContext.getContext());
                if (bean != null) {
                    application = bean.getLocation();
                    planType = bean.getPlanType();
                }
            }
            buffer.append(",");
            buffer.append("application:=" + Util.dQuoteString(application));
            buffer.append(",");
            if (isEssbase()) {
                buffer.append("database:=" + Util.dQuoteString(planType));
            } else {
                buffer.append("plantype:=" + Util.dQuoteString(planType));
            }
            if (isDisabled()) {
                buffer.append(",");
                buffer.append("disabled:=true");
            }

            buffer.append(")");
            return buffer.toString();
        } finally {
            StringBufferCache.releaseBuffer(buffer);
        }
    }

    /**
     * Packs object type and id into one Long via Util.getLong, the same computation generateKey
     * and IRefKeyGenerator use, so all three agree for a given reference.
     */
    public Long getKey() {
        return new Long(Util.getLong(getObjectType(), getID()));
    }

    public boolean isDisabled() {
        return PropertyUtil.getBooleanProperty(this, "disabled", false);
    }

    public String getDescription() {
        return getProperty("description");
    }

    public void setDescription(String description) {
        PropertyUtil.setProperty(this, "description", description);
    }

    /**
     * Base references are never shortcuts and setShortcut ignores its argument; IRuleReference
     * overrides both.
     */
    public boolean isShortCut() {
        return false;
    }

    public void setShortcut(boolean isShortcut) {

    }

    /**
     * Only true is stored; false removes the entry, so an enabled reference carries no disabled
     * key and isDisabled falls back to its default of false.
     */
    public void setDisabled(boolean disabled) {
        if (disabled) {
            super.setProperty("disabled", disabled ? "true" : "false");
        } else {
            removeDisabled();
        }
    }

    public void removeDisabled() {
        super.remove("disabled");
    }

    public DebugLineData getDebugData() {
        return debugData;
    }

    public void setDebugData(DebugLineData debugData) {
        this.debugData = debugData;
    }

    /**
     * @return the startDate
     */
    public String getStartDate() {
        return getProperty("startDate");
    }

    /**
     * Sets the start date.
     *
     * @param startDate the startDate to set
     */
    public void setStartDate(String startDate) {
        PropertyUtil.setProperty(this, "startDate", startDate);
    }

    /**
     * @return the endDate
     */
    public String getEndDate() {
        return this.getProperty("endDate");
    }

    /**
     * Sets the end date.
     *
     * @param endDate the endDate to set
     */
    public void setEndDate(String endDate) {
        PropertyUtil.setProperty(this, "endDate", endDate);
    }

    /**
     * Resolves this reference to its stored bean; getName, getBeanName, isValid and getMacroText
     * depend on it.
     */
    public abstract CoreBean getCoreBean(IUserContext userContext);

    /**
     * @see java.lang.Object#clone()
     */
    public Object clone() {
        // Copies through CloneObject, then sets the public fields explicitly; debug data is set to
        // null so the copy never shares it with the source.
        IReference ref = CloneObject.cloneObject(this);
        ref.id = id;
        ref.name = name;
        ref.poolName = poolName;
        ref.objectType = objectType;
        ref.debugData = null;

        return ref;
    }

    public static Long generateKey(IReference reference) {
        return new Long(Util.getLong(reference.getObjectType(), reference.getID()));
    }

    /**
     * Returns a new generator on each call; its keys match getKey.
     */
    public static IKeyGenerator<Long, IReference> getKeyGenerator() {
        return new IRefKeyGenerator();
    }

    public static class IRefKeyGenerator
        implements IKeyGenerator<Long, IReference> {

        public Long generateKey(IReference reference) {
            return new Long(Util.getLong(reference.getObjectType(), reference.getID()));
        }
    }

    /**
     * Picks the designer for the reference's object type and asks it for either a read-only bean
     * or a browsing bean by id.
     */
    public static CoreBean getCoreBean(IUserContext userContext,
        IReference ref, boolean forReadOnly) {
        if (forReadOnly) {
            return CalcMgrServerService.getDesigner(ref.getObjectType()).
                getBeanForReadOnly(userContext, ref.getId());
        }
        return CalcMgrServerService.getDesigner(ref.getObjectType()).
            getBeanForBrowsing(userContext, ref.getId());
    }
}
