/*
 * Holds one variable together with whether it is hidden and its position, as a plain mutable value
 * that can also be filled through setters after the empty constructor.
 */
package com.brinera.calcmgr.beans;

public class RuleVarLaunchInfoBean{
    private VariableBean varBean;
    private boolean hide;
    /**
     * Ordering value; nothing here keeps it unique.
     */
    private int order;
    
    public RuleVarLaunchInfoBean(){
        
    }
    
    public RuleVarLaunchInfoBean(VariableBean varBean, boolean hide, int order){
        this.varBean = varBean;
        this.hide = hide;
        this.order = order;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public VariableBean getVarBean() {
        return varBean;
    }

    public void setVarBean(VariableBean varBean) {
        this.varBean = varBean;
    }

}
