/*
 * Links a component, stored as the parent with type 4, to a variable, stored as the child with
 * type 3. The parent ID holds the component ID, the child ID the variable ID, the child index the
 * variable order, and the integer property the hide flag (1 hidden, 0 shown).
 */
package com.brinera.calcmgr.beans;

public class ComponentVariableLinkBean extends ParentChildItemBean {
    static final long serialVersionUID = -6198388895777318653L;
    
    public ComponentVariableLinkBean() {
        setParentType(4);
        setChildType(3);
    }
    
    public ComponentVariableLinkBean(int componentID, int variableID) {
        setParentType(4);
        setChildType(3);
        super.setParentID(componentID);
        super.setChildID(variableID);
    }
    
    public ComponentVariableLinkBean(int componentID, int variableID, int varOrder, boolean hideVar) {
        setParentType(4);
        setChildType(3);
        super.setParentID(componentID);
        super.setChildID(variableID);
        super.setChildIndex(varOrder);
        super.setProperty(hideVar ? 1 : 0);
    }
    
    /**
     * Copies the IDs, index and property from any ParentChildItemBean, but the types are always
     * reset to 4 and 3, whatever the source's types were.
     */
    public ComponentVariableLinkBean(ParentChildItemBean bean) {
        setParentType(4);
        setChildType(3);
        super.setParentID(bean.getParentID());
        super.setChildID(bean.getChildID());
        super.setChildIndex(bean.getChildIndex());
        super.setProperty(bean.getProperty());
    }
    
    public int getComponentID() {
        return getParentID();
    }
    
    public int getVariableID() {
        return getChildID();
    }
    
    public int getVarOrder() {
        return getChildIndex();
    }
    
    public boolean isHideVar() {
        // Only 1 counts as hidden, so any other value, such as 2 copied from another bean, reads
        // as shown.
        return getProperty() == 1;
    }

    /**
     * Writes the parent ID, which is the value getComponentID returns.
     */
    public void setRuleID(int componentID) {
        super.setParentID(componentID);
    }
    
    public void setVariableID(int variableID) {
        super.setChildID(variableID);
    }
    
    public void setVarOrder(int varOrder) {
        setChildIndex(varOrder);
    }
    
    public void setHideVar(boolean hideVar) {
        setProperty(hideVar ? 1 : 0);
    }
}
