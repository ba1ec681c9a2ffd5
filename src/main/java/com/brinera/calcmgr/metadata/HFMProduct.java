/*
 * Answers, for a second product type, the same Product and IVariableValidator questions answered
 * by the calc-script product, but with VB-style comments, token marker and name rules. It offers
 * no rule validator and no dimension types, rejects all run-time-prompt variables, and turns a
 * rule's parameter usages into the variable usages of a rule reference. Without an application,
 * only variables and folders count as valid objects. Only static constants are shared between
 * instances.
 */
package com.brinera.calcmgr.metadata;

import com.brinera.calcmgr.beans.BeanUtils;
import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.FolderBean;
import com.brinera.calcmgr.beans.RuleBean;
import com.brinera.calcmgr.beans.TemplateBean;
import com.brinera.calcmgr.beans.TemplateReferenceBean;
import com.brinera.calcmgr.beans.VariableBean;
import com.brinera.calcmgr.beans.VariableHelper;
import com.brinera.calcmgr.beans.VariableUsage;
import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.ValidateContext;
import com.brinera.calcmgr.interfaces.IRuleReference;
import com.brinera.calcmgr.interfaces.IRuleValidator;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.interfaces.IVariableValidator;
import com.brinera.calcmgr.parser.tokenizer.EditorTokenMarker;
import com.brinera.calcmgr.parser.tokenizer.vbscript.VBScriptTokenMarker;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class HFMProduct extends Product implements IVariableValidator
{
	private static String[] roles = {"native://DN=cn=HFM:55,ou=HFM,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE",
			"native://DN=cn=HFM:56,ou=HFM,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE",
			"native://DN=cn=HUB:17,ou=HUB,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE",
			"native://DN=cn=HUB:18,ou=HUB,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE"};
	/**
	 * Pattern for a comment that starts with a single quote.
	 */
	private static final String commentString = "['].*$";
	private static final Pattern commentPattern = Pattern.compile(commentString);
	private static final String PRODUCT_REG_CODE = "HFM:";

	/**
	 * Returns 0 only for a VariableBean that has rule or rule-set scope and is an execution
	 * variable, and -1 otherwise. Example: a rule-scope variable that is not an execution variable
	 * gets -1.
	 */
	private static final Comparable<Object> varUsageComparable = new Comparable<Object>()
	{
		public int compareTo(Object o)
		{
			if (!(o instanceof VariableBean))
			{
				return -1;
			}

			VariableBean variable = (VariableBean) o;
			return (!variable.isRuleSetScope() && !variable.isRuleScope()) || !variable.isExecution() ? -1 : 0;
		}
	};

	public HFMProduct()
	{
		super(null, 1, 2, null, true);
	}

	public HFMProduct(IUserContext context, IProvider[] providers)
	{
		super(context, 1, 2, providers, false);
	}

	public HFMProduct(IUserContext context, IProvider[] providers, boolean isCalcMgrContext)
	{
		super(context, 1, 2, providers, isCalcMgrContext);
	}

	@Override
	public String[] getGlobalRoles()
	{
		// Builds a new array on every call; getSupportedRoles, by contrast, returns the shared
		// static array.
		return new String[]{"native://DN=cn=HUB:1,ou=HUB,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE",
				"native://DN=cn=HUB:17,ou=HUB,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE",
				"native://DN=cn=HUB:18,ou=HUB,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE"};
	}

	public boolean supportCalcTypes(int objectType)
	{
		return true;
	}

	public boolean supportPlanTypes(int objectType)
	{
		return false;
	}

	public boolean supportGlobalRange(int objectType)
	{
		return false;
	}

	@Override
	public String[] getSupportedRoles()
	{
		return roles;
	}

	@Override
	public int maskRole(int role)
	{
		int retVal = 0;
		// Each test needs both bits of its mask: 33 is 32|1, 34 is 32|2, 36 is 32|4. The first
		// match wins, so role 35 maps to 1, and a role without bit 32 maps to 0.
		if ((role & 33) == 33)
		{
			retVal = 1;
		}
		else if ((role & 34) == 34)
		{
			retVal = 2;
		}
		else if ((role & 36) == 36)
		{
			retVal = 4;
		}
		return retVal;
	}

	@Override
	public String getHubKey()
	{
		return PRODUCT_REG_CODE;
	}

	@Override
	public Pattern getCommentPattern()
	{
		return commentPattern;
	}

	@Override
	public boolean supportsNestedVariable()
	{
		return true;
	}

	@Override
	public IRuleValidator getRuleValidator(ValidateContext context)
	{
		// No rule validator is supplied for this product; the result is always null.
		return null;
	}

	@Override
	public void validateBeanAttributes(IApplication application, CoreBean bean)
	{
		// Unlike the calc-script product, the description is validated before the VB-style name
		// check. Rules and variables each pass their own pair of error codes; other beans get only
		// the generic checks.
		bean.setName(BeanUtils.validateName(bean.getName(), bean.getObjectType()));
		BeanUtils.validateDescription(bean);

		if (bean.isRule())
		{
			VariableHelper.checkVBName(2043, 2046, bean.getName());
		}
		else if (bean.isVariable())
		{
			VariableHelper.checkVBName(2044, 2045, bean.getName());
		}
	}

	@Override
	public String[] getDimensionTypes(IApplication application)
	{
		return Util.EMPTY_STRINGS;
	}

	@Override
	public String existDimensionType(IApplication application, String type)
	{
		return null;
	}

	@Override
	public IVariableValidator getVariableValidator()
	{
		return this;
	}

	@Override
	public int[] getVariableTypesForScope(int scope)
	{
		// Scope 14 accepts only types 0 and 1, while scopes 15 and 22 accept seven types. Any
		// other scope, including 1, gets an empty array, so every type is rejected there.
		switch (scope)
		{
		case 14:
			return new int[]{0, 1};
		case 15:
		case 22:
			return new int[]{15, 0, 1, 13, 16, 17, 12};
		}
		return new int[0];
	}

	@Override
	public boolean isVariableValueTypesValidForScope(int scope, int variableType)
	{
		return Util.exists(getVariableTypesForScope(scope), variableType);
	}

	@Override
	public boolean isRTPVariableValidForScope(IOutlineSource outline, VariableBean variable)
	{
		// Run-time-prompt variables are rejected whatever the outline; the outline is not
		// consulted.
		return !variable.isRTPVariable();
	}

	@Override
	public boolean isProductApplication(IApplication application)
	{
		return application != null && application.isHFM();
	}

	@Override
	public Comparable<Object> getVariableUsageFilter(IDatabase db)
	{
		return varUsageComparable;
	}

	@Override
	public boolean supportsRecursiveRule()
	{
		return true;
	}

	@Override
	public EditorTokenMarker getTokenMarker()
	{
		return new VBScriptTokenMarker();
	}

	@Override
	public boolean showAliasNamesByDefault()
	{
		return true;
	}

	@Override
	public boolean allowDisabledComponents()
	{
		return false;
	}

	@Override
	public boolean supportMacros()
	{
		return false;
	}

	@Override
	public boolean supportRuleAsFunction()
	{
		return true;
	}

	@Override
	public boolean supportsRuleLevelVariable()
	{
		return false;
	}

	@Override
	public boolean supportCrossAppRulesInRuleSet()
	{
		return false;
	}

	@Override
	public boolean constantVariableNeedsDefaultValue()
	{
		return false;
	}

	@Override
	public String getDefaultScriptType()
	{
		return "vbscript";
	}

	@Override
	public boolean supportsCrossAppRulesInRuleSet()
	{
		return false;
	}

	@Override
	public void addDefaultDTPS(TemplateBean template)
	{
		// do nothing
	}

	@Override
	public void initializePrompts(IApplication application, TemplateBean template)
	{
	}

	@Override
	public void initializePrompts(IApplication application, TemplateReferenceBean template)
	{
	}

	@Override
	public void initializeSystemPrompts(TemplateReferenceBean template)
	{
		// Nothing to do
	}

	@Override
	public void initializeReferenceBean(IRuleReference ruleRef, RuleBean rule)
	{
		// The list is borrowed from ArrayListCache and returned to it in the finally block, even
		// on the early return. The usages are therefore copied into a new array before the method
		// leaves.
		ArrayList<VariableUsage> ruleParams = ArrayListCache.getArrayList();
		try
		{
			VariableUsage[] varusages = rule.getVariableUsages();
			// Only usages marked as parameters are passed to the reference. Example: usages A
			// (parameter) and B (not a parameter) give the reference an array holding A alone.
			if (!Util.isEmpty(varusages))
			{
				for (VariableUsage usage : varusages)
				{
					if (usage.isParameter())
					{
						ruleParams.add(usage);
					}
				}
				if (!ruleParams.isEmpty())
				{
					ruleRef.setVariableUsages(ruleParams.toArray(new VariableUsage[ruleParams.size()]));
					return;
				}
			}
			// Reached when the rule has no usages or none are parameters, so every normal exit
			// sets the reference's usages, here to the shared empty array.
			ruleRef.setVariableUsages(VariableUsage.EMPTY_ARRAY);
		}
		finally
		{
			ArrayListCache.releaseList(ruleParams);
		}
	}

	@Override
	public boolean checkValidObjectForApplication(IApplication application, CoreBean bean)
	{
		if (application != null)
		{
			return application.isSupportedObjectType(null, bean.getObjectType());
		}
		else
		{
			// Without an application, only variables and folders are accepted; rules and all other
			// beans are rejected.
			return bean instanceof VariableBean || bean instanceof FolderBean;
		}
	}
}
