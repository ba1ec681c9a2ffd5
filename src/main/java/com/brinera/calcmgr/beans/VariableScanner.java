/*
 * Collects the variables that a rule's beans refer to. The scanner's CHashList is also the
 * context's variable list, so everything found during scanning lands in it. scan walks a bean tree
 * with a BeanIterator, asks each IVariableHandler reference for its variables, and expands
 * template references through DTP; getVariableBeans then resolves the collected entries to
 * VariableBean objects in the rule's scope. compareTo, set as the iterator's comparable, visits
 * each object once through the context's processed set; call scan before getVariableBeans, and
 * dispose when done.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.CHashList;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.CalcMgrServerService;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IKeyGenerator;
import com.brinera.calcmgr.interfaces.IReference;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.interfaces.IVariableHandler;
import com.brinera.calcmgr.interfaces.ObjectIDResolver;
import com.brinera.calcmgr.interfaces.VariableDesigner;
import com.brinera.calcmgr.metadata.IOutlineSource;

import java.util.ArrayList;

public class VariableScanner implements Comparable<Object>, IKeyGenerator<String, Object>{
	/**
	 * Passes this as key generator, so entries are keyed by generateKey.
	 */
	CHashList<String, Object> hashList = new CHashList<>(this);
	private VariableDesigner designer;
	RuleBean rule = null;
	private ObjectIDResolver resolver;
	private BeanIterator it = null;
	private VariableScanContext context = null;
	private boolean readOnly = false;
	/**
	 * Copied to the iterator in scan and to the context in setIgnoreDisabled.
	 */
	protected boolean ignoreDisabled = false;
	
	public VariableScanner(IUserContext userContext, IApplicationService appService, RuleBean rule){
		this(userContext, appService, rule, CalcMgrServerService.getVariableDesigner());
	}
	
	public VariableScanner(IUserContext userContext, IApplicationService appService, RuleBean rule, VariableDesigner designer){
		this.designer = designer;
		this.rule = rule;
		context = new VariableScanContext(userContext, appService, rule.getProductID(), hashList, this.rule);
	}
	
	/**
	 * Only this constructor keeps a resolver, which scan hands to the iterator; the others leave
	 * it null.
	 */
	public VariableScanner(IUserContext userContext, IApplicationService appService, RuleBean rule, ObjectIDResolver resolver){
		this.resolver = resolver;
		this.designer = resolver.getVariableDesigner();
		this.rule = rule;
		this.context = new VariableScanContext(userContext, appService, rule.getProductID(), hashList, this.rule);
	}
	
	public void scan(String text)throws Exception{
		VariableHelper.parseObjectForVariables(context, text);
	}
	
	public void scan(CoreBean child)throws Exception{
		it = new BeanIterator(context.getUserContext()){
			// Each reference reports its variables before the normal comparison; a failure is
			// logged and the scan goes on.
			protected int compareReference(IReference ref) {
				if(ref instanceof IVariableHandler){
					try{
						((IVariableHandler)ref).getVariablesUsed(VariableScanner.this.context);
					}catch(Exception e){
						GenericLogger.logStackTrace(e);
					}
				}
				return super.compareReference(ref);
			}
			
			protected int compareBeanTo(TemplateReferenceBean bean){
				// A template reference is first marked and scanned through compareTo; a negative
				// template id ends there.
				VariableScanner.this.compareTo(bean);
				
				if(bean.getTemplateId()<0){
					return 0;
				}
				
				RuleBean parentBean = VariableScanner.this.rule;
				IApplicationService appService = VariableScanner.this.context.getAppService();
				try{
					Object obj;
					IOutlineSource outlineSource;
					// A rule without a plan type uses the application outline, otherwise the plan
					// type's outline.
					if(Util.isEmpty(parentBean.getPlanType())){
						outlineSource= appService.getApplication(parentBean.getProductID(), parentBean.getLocation());
					}else{
						outlineSource = appService.getPlanType(parentBean.getProductID(), parentBean.getLocation(), parentBean.getPlanType());
					}
					DTPContext dtpcontext = new DTPContext(parentBean, VariableScanner.this.context.getUserContext(), appService, outlineSource, null, null);
					obj = bean.applyDTP(dtpcontext);
					// The applyDTP result is iterated as a child array; any Throwable, including a
					// failed cast, is logged and the template counts as done.
					Object[] children = (Object[])obj;
					super.iterateChildren(children);
				}catch(Throwable e){
					GenericLogger.logStackTrace(e);
				}
				return 0;
			}					
		};

		try{		
			it.setResolver(resolver);
           	it.setCoreBeanOnly(true);
           	it.setTranslateReference(true);
           	it.setComparable(this);
           	it.setAllowAllDescandants(true);
           	it.setForReadOnly(true);
           	// Marking the rule and child processed first makes compareTo return 1 for them later,
           	// so the iterator does not scan them again; the child's own variables are read
           	// directly on the next line.
           	context.setProcessed(rule);
           	context.setProcessed(child);
			child.getVariablesUsed(context);
			it.setIgnoreDisabled(ignoreDisabled);
			it.setIgnoreSystemTemplates(true);
			it.iterate(child);
		}finally{
			it.release();
		}
	}

	public VariableBean[] getVariableBeans(Comparable<Object> filter){
		int count = hashList.size();
		if(count == 0){
			return VariableBean.EMPTY_ARRAY;
		}
		
		ArrayList list = ArrayListCache.getArrayList();
		VariableBean var = null;
		try{
			// compareTo can add entries to hashList while this loop runs, and size is reread on
			// each pass so they are included. Plain names resolve through the designer; null
			// entries and unresolved names are skipped.
			for(int i = 0; i<hashList.size(); i++){
				Object obj = hashList.get(i);
				
				if(obj instanceof VariableBean){
					var = (VariableBean)obj;
				}else if (obj == null){
				    continue;
				}else{
					var = getVariable(obj.toString());
				}
				// A bean already processed (compareTo gives 1) is dropped; a null filter keeps
				// every other bean, otherwise only those the filter compares as 0.
				if(var != null && compareTo(var) != 1 && (filter == null || filter.compareTo(var)==0)){
					list.add(var);
				}
			}
			
			return (VariableBean[])list.toArray(new VariableBean[list.size()]);					
		}finally{
			ArrayListCache.releaseList(list);
		}
	}

	/**
	 * Returns 1 for an object seen before and 0 otherwise; the first visit marks the object and
	 * collects its variables, logging any failure.
	 */
	public int compareTo(Object obj) {
		if(context.hasProcessed(obj)){
			return 1;
		}
		context.setProcessed(obj);
		
		if(obj instanceof IVariableHandler){
			try{
				((IVariableHandler)obj).getVariablesUsed(context);
			}catch(Exception e){
				GenericLogger.logStackTrace(e);
			}
		}
		
		return 0;
	}

	
	private VariableBean getVariable(String variable){
		return designer.getVariableInScope(context.getUserContext(), rule.getProductID(), rule.getLocation(), 
                                           rule.getPlanType(), rule.getId(), rule.getObjectType(), variable, readOnly);
	}

	/**
	 * A name and a bean with that name produce the same key.
	 */
	public String generateKey(Object obj) {
		if(obj instanceof VariableBean){
			return ((VariableBean)obj).getName();
		}else{
			return obj.toString();
		}
	}

	/**
	 * One-way: no method turns read-only off; the flag is passed to the designer lookup.
	 */
	public void setReadOnly() {
		readOnly = true;
	}

	public void setIgnoreDisabled(boolean ignoreDisabled) {
		this.ignoreDisabled = ignoreDisabled;
		context.setIgnoreDisabled(this.ignoreDisabled);
	}

	public VariableScanContext getContext() {
		return context;
	}

    /**
     * Disposes and nulls the list and the context, so the scanner cannot be used afterwards.
     */
    public void dispose() {
        if (hashList != null) {
            hashList.dispose();
            hashList = null;
        }
        
        if (context != null) {
            context.dispose();
            context = null;
        }
        
        designer = null;
        rule = null;
        resolver = null;
    }

}
