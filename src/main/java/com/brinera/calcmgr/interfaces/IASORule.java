package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.beans.RuleBean;
import com.brinera.calcmgr.beans.VariableBean;
import com.brinera.calcmgr.common.CHashList;
import com.brinera.calcmgr.excp.ValidationException;
import com.brinera.calcmgr.functions.FunctionStore;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.IDimension;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configured through the setters, then run through convert, generateXML or execute. Validation
 * results are read back through getValidationExceptions.
 */
public interface IASORule {
	/**
	 * @param context the context to set
	 */
	public abstract void setUserContext(IUserContext context);

    /**
     * @param appService IApplicationService
     */
    public abstract void setAppService(IApplicationService appService);

    /**
	 * @param resolver the resolver to set
	 */
	public abstract void setFixResolver(IFixResolver resolver);

	/**
	 * 
	 * @param resolver
	 */
	public abstract void setResolver(ObjectIDResolver resolver);

	
	/**
	 * @param store the store to set
	 */
	public abstract void setFunctionStore(FunctionStore store);

	/**
	 * @param rule the rule to set
	 */
	public abstract void setRule(RuleBean rule);
	
	/**
	 * 
	 * @param ruleBean
	 */
	public abstract void setRuleVariables(VariableBean[] ruleBean);
	/**
	 * @param vars the vars to set
	 */
	public abstract void setRuleVars(Map<Object,Object> vars);

	/**
	 * @param validation the validation to set
	 */
	public abstract void setForValidation(boolean validation);

	/**
	 * @param all the all to set
	 */
	public abstract void setShowAllErrors(boolean all);
	
	/**
	 * Takes the database the rule runs against, alongside setVisibleDims.
	 */
	public abstract void setDatabase(IDatabase db);
    
    /**
     * @param dims
     */
    public abstract void setVisibleDims(IDimension[] dims);
	
    public abstract void convert() throws Exception;
    
    /**
     * 
     * @param doc
     * @return
     */
    public abstract Element generateXML(Document doc) throws Exception;

    public void dispose();

    /**
     * 
     * @param handler
     */
    public abstract void execute(IMessageHandler handler) throws Exception;
    
    public Object[]getChildren();
    
    public void clearChildren();
    
    /**
     * Maps a String key to the validation exceptions recorded under it.
     */
    public CHashList<String, ValidationException[]> getValidationExceptions();
}
