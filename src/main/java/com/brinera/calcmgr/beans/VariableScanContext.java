/*
 * Carries the state shared during one variable scan: product id, user context, application
 * service, top bean, the ignore-disabled flag, and the list that found variables are added to. The
 * list is the caller's own object, so addVariable writes straight into it, while processed-object
 * tracking comes from ObjectProcessedHandler.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.metadata.IApplication;

import java.util.List;

public class VariableScanContext extends ObjectProcessedHandler{
	private int productId;
	private List<Object> variablelist;
	private CoreBean topBean;
	private IUserContext userContext;
	private IApplicationService appService;
	private boolean ignoreDisabled = false;

	public VariableScanContext(IUserContext userContext, IApplicationService appService, int productId, List<Object> variablelist, CoreBean topBean){
		this.productId = productId;
		this.variablelist = variablelist;
		this.topBean = topBean;
		this.userContext = userContext;
		this.appService = appService;
	}
	
	public int getProductId() {
		return productId;
	}
	public void setProductId(int productId) {
		this.productId = productId;
	}
	public List<Object> getVariableList(){
		return variablelist;
	}
	public void setVariableList(List<Object> variablelist){
		this.variablelist = variablelist;
	}
	
	public CoreBean getBean(){
		return topBean;
	}
	
	public void addVariable(String variable){
		variablelist.add(variable);
	}

	public IUserContext getUserContext() {
		return userContext;
	}

	public IApplicationService getAppService() {
		return appService;
	}
	
	public void setIgnoreDisabled(boolean ignoreDisabled){
		this.ignoreDisabled = ignoreDisabled;
	}

	public boolean getIgnoreDisabled() {
		return ignoreDisabled;
	}
	
	/**
	 * Any Throwable, including one from a null appService or topBean, yields null, so callers must
	 * handle a null application.
	 */
	public IApplication getApplication(){
		try{
		    return appService.getApplication(topBean.getProductID(), topBean.getLocation());
		}catch(Throwable e){
			return null;
		}
	}
	
    /**
     * Only the list reference is dropped; the list is not cleared, so its owner keeps the
     * contents, but addVariable cannot be used afterwards.
     */
    public void dispose() {
        super.dispose();
        variablelist = null;
    }	
}
