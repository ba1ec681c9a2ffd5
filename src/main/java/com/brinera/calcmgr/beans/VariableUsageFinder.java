/*
 * Finds the rules that use a given variable. A rule-scoped variable yields at most its parent
 * rule. Any other variable triggers a scan of the rules that match a filter built from the
 * variable. A rule is kept when one of its variables is accepted by VariableBeanComparator.equals.
 * The scan borrows a list from ArrayListCache and releases it in finally, so results leave as
 * fresh arrays. After dispose every field is null, so the instance must not be used again.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.CalcMgrServerService;
import com.brinera.calcmgr.core.CalcMgrSession;
import com.brinera.calcmgr.excp.ObjectNotExistsException;
import com.brinera.calcmgr.interfaces.VariableDesigner;

import java.util.List;

public class VariableUsageFinder {
	private VariableBean variable;
	private VariableDesigner designer;
	private CalcMgrSession session;
	
	public VariableUsageFinder(CalcMgrSession session, VariableDesigner designer, VariableBean variable) {
		this.designer = designer;
		this.session = session;
		this.variable = variable;
	}
	
	public CoreBean[] findUsages()
	{
		if(variable.isRuleVariable()) {
			try {				
				// The parent rule is returned only when it has a non-empty variable array. If the
				// rule no longer exists, the result is empty and nothing is logged.
				RuleBean rule = (RuleBean)CalcMgrServerService.getRuleDesigner().getBeanForBrowsing(session, variable.getParentId());
				VariableBean[] ruleVariables = rule.getVariables(session, session, designer, true);				
				if(!Util.isEmpty(ruleVariables))
					return new CoreBean[] {rule};				
			} catch (ObjectNotExistsException e) {
				//do nothing
			} catch (Exception e) {
				GenericLogger.logStackTrace(e);
			}
			return CoreBean.EMPTY_COREBEANS;
		}
		
		List<CoreBean> ruleList = ArrayListCache.getArrayList();
		try {
			BeanFilter filter = getBeanFilter();
			CalcMgrServerService.getRuleDesigner().getAllBeans(session, filter, ruleList, false);			
			if(Util.isEmpty(ruleList))
				return CoreBean.EMPTY_COREBEANS;
			// The rules are copied out so that ruleList can be cleared and reused to collect the
			// matches.
			CoreBean[] beans = ruleList.toArray(new CoreBean[ruleList.size()]);
			ruleList.clear();
			VariableBeanComparator comp = new VariableBeanComparator(variable);
			comp.setIncludeRuleVariables(true);
			// Only the first failure while reading a rule's variables is logged. That rule is
			// skipped and the scan continues.
			boolean logged = false;
			for(CoreBean bean : beans) {
				if(bean instanceof RuleBean) {
					VariableBean[] ruleVariables = null;
					RuleBean rule = (RuleBean)bean;
					try {						 
						ruleVariables = rule.getVariables(session, session, designer, true);
						
					} catch(Throwable t) {
						if(!logged) {
							GenericLogger.logStackTrace(t);
							logged = true;
						}
					}
					if(!Util.isEmpty(ruleVariables)) {
						for(VariableBean var : ruleVariables) {
							if(comp.equals(var)) {
								ruleList.add(bean);
								// One matching variable is enough, so each rule is added at most
								// once.
								break;
							}
						}						
					}
				}
			}
			
			if(Util.isEmpty(ruleList)) {
				return CoreBean.EMPTY_COREBEANS;
			} else {
				// The matches are copied into an array because ruleList goes back to the cache in
				// finally.
				return ruleList.toArray(new CoreBean[ruleList.size()]);
			}
		} finally {
			ArrayListCache.releaseList(ruleList);
		}
	}

	/**
	 * A plan-type variable narrows by plan type and application, and an application variable by
	 * application. Any other kind is filtered by product only.
	 */
	private BeanFilter getBeanFilter() {
		BeanFilter filter = new BeanFilter(session);
		filter.setProduct(variable.getProductID());		
		if(variable.isPlanTypeVariable()) {
			filter.setPlanType(variable.getPlanType());
			filter.setApplication(variable.getLocation());
		} else if(variable.isApplicationVariable()) {
			filter.setApplication(variable.getLocation());
		}		
		return filter;
	}
	
	public void dispose() {
		designer = null;
		variable = null;
		session = null;
	}
}
