package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.CHashMap;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.interfaces.VariableDesigner;

import java.util.Map;

/**
 * A map from variable name (any case) to its substitution value that looks the variables up
 * only when they are asked for. A name is looked up in the given rule variables map, then
 * among the given variables, then through the variable designer in the scope of the context rule;
 * the variable found is prepared as VariableHelper.prepareVariables does for the whole list,
 * and the result (or its absence) is kept until the context changes or the map is released.
 */
public class VariableLookupMap extends CHashMap<Object, Object> {
	private static final long serialVersionUID = -5104528771409735662L;

	private IUserContext userContext;
	private IApplicationService appService;
	private VariableDesigner designer;
	private VariableBean[] variables;
	private Map<Object, Object> ruleVars;
	private RuleBean rule;

	public VariableLookupMap(IUserContext userContext, IApplicationService appService, VariableDesigner designer,
			VariableBean[] variables) {
		this.userContext = userContext;
		this.appService = appService;
		this.designer = designer;
		this.variables = variables;
	}

	public VariableLookupMap(IUserContext userContext, IApplicationService appService, VariableDesigner designer,
			Map<Object, Object> ruleVars) {
		this.userContext = userContext;
		this.appService = appService;
		this.designer = designer;
		this.ruleVars = ruleVars;
	}

	/**
	 * Sets the rule in whose scope the variables are looked up and prepared.
	 */
	public void setContext(RuleBean rule) {
		this.rule = rule;
		super.clear();
	}

	@Override
	public Object get(Object key) {
		if (key == null) {
			return null;
		}
		if (!super.containsKey(key)) {
			super.put(key, lookup(key.toString()));
		}
		return super.get(key);
	}

	/**
	 * Frees the values looked up and the references held.
	 */
	public void release() {
		super.clear();
		userContext = null;
		appService = null;
		designer = null;
		variables = null;
		ruleVars = null;
		rule = null;
	}

	private Object lookup(String name) {
		if (ruleVars != null) {
			Object value = ruleVars.get(name);
			if (value != null) {
				return value;
			}
		}

		VariableBean var = findVariable(name);
		if (var == null) {
			return null;
		}

		Map<Object, Object> prepared = new CHashMap<Object, Object>();
		try {
			VariableHelper.prepareVariables(appService, rule, new VariableBean[] { var }, prepared, rule != null);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return prepared.get(name);
	}

	private VariableBean findVariable(String name) {
		if (variables != null) {
			for (VariableBean var : variables) {
				if (var != null && name.equalsIgnoreCase(var.getName())) {
					return var;
				}
			}
		}
		if (designer != null && rule != null) {
			return designer.getVariableInScope(userContext, rule.getProductID(), rule.getLocation(), rule.getPlanType(),
					rule.getId(), rule.getObjectType(), name, true);
		}
		return null;
	}
}
