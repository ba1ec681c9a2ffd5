/*
 * Answers, for one product type, the settings and checks that the Product base class lets a
 * subclass override: role lists, a comment regex, a calc-script token marker and validator,
 * dimension types, and a set of feature flags. validateBeanAttributes and
 * checkValidObjectForApplication branch on whether the application is ASO or BSO and, for BSO rule
 * names, on whether it is Unicode. The class also serves as its own IVariableValidator, deciding
 * which variable types each scope accepts and when run-time-prompt variables are allowed. All
 * state declared here is static and shared by every instance.
 */
package com.brinera.calcmgr.metadata;

import com.brinera.calcmgr.beans.BeanChildrenIterator;
import com.brinera.calcmgr.beans.BeanUtils;
import com.brinera.calcmgr.beans.ConditionComponentBean;
import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.FormulaComponentBean;
import com.brinera.calcmgr.beans.LoopComponentBean;
import com.brinera.calcmgr.beans.MemberBlockComponentBean;
import com.brinera.calcmgr.beans.RuleBean;
import com.brinera.calcmgr.beans.ScriptComponentBean;
import com.brinera.calcmgr.beans.TemplateBean;
import com.brinera.calcmgr.beans.TemplatePrompt;
import com.brinera.calcmgr.beans.TemplateReferenceBean;
import com.brinera.calcmgr.beans.TemplateSlicePrompt;
import com.brinera.calcmgr.beans.VariableBean;
import com.brinera.calcmgr.beans.VariableHelper;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.CalcScriptValidator;
import com.brinera.calcmgr.core.InternalUserContext;
import com.brinera.calcmgr.core.RegistryManager;
import com.brinera.calcmgr.core.ValidateContext;
import com.brinera.calcmgr.excp.ValidationException;
import com.brinera.calcmgr.interfaces.IReference;
import com.brinera.calcmgr.interfaces.IRuleReference;
import com.brinera.calcmgr.interfaces.IRuleValidator;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.interfaces.IVariableValidator;
import com.brinera.calcmgr.parser.tokenizer.EditorTokenMarker;
import com.brinera.calcmgr.parser.tokenizer.calcscript.CalcScriptTokenMarker;

import java.util.regex.Pattern;

public class EssbaseProduct extends Product implements IVariableValidator
{
	private static String[] roles = {"native://DN=cn=HUB:17,ou=HUB,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE"};
	/**
	 * Matches either a slash-star block comment, which may span line breaks and contain lone
	 * stars, or a double-slash comment running to the end of the line.
	 */
	private static final String commentString = "(/\\*([^*]|[\\r\\n]|(\\*+([^*/]|[\\r\\n])))*\\*+/)|(//.*)"; //$NON-NLS-1$
	private static final Pattern commentPattern = Pattern.compile(commentString);
	/**
	 * Longest rule name, in characters, accepted by a non-Unicode BSO application.
	 */
	private static final int MAX_OBJECT_NAME = 8;
	private static final String PRODUCT_REG_CODE = "ESSBASE:"; //$NON-NLS-1$

	private static final String[] ASODimTypes = {"None", "Attribute", "Time", "TimeDate"};
	private static final String[] BSODimTypes = {"None", "Accounts", "Attribute", "Time", "CurrencyPartition", "Country"};
	/**
	 * Filter that returns 0 only for a VariableBean whose isRTPVariable is true, and -1 for
	 * anything else, including null and non-variable objects.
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
			return (variable.isRTPVariable()) ? 0 : -1;
		}
	};

	public EssbaseProduct()
	{
		super(null, 3, 4, null, true);
	}

	public EssbaseProduct(IUserContext context, IProvider[] providers, boolean isCalcMgrContext)
	{
		super(context, 3, 4, providers, isCalcMgrContext);
	}

	public EssbaseProduct(IUserContext context, IProvider[] providers)
	{
		super(context, 3, 4, providers, false);
	}

	@Override
	public String[] getGlobalRoles()
	{
		// Builds a new array on every call, so callers may change the result without affecting
		// later calls.
		if (RegistryManager.getInstance().isFusionEnviornment())
		{
			return new String[]{"native://DN=cn=CALCMGR:0001,ou=CALCMGR,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE",
					"native://DN=cn=CALCMGR:0002,ou=CALCMGR,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE",
					"native://DN=cn=CALCMGR:0003,ou=CALCMGR,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE"};
		}
		return new String[]{"native://DN=cn=HUB:1,ou=HUB,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE",
				"native://DN=cn=HUB:17,ou=HUB,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE"};
	}

	public String[] getCalcTypesForObject(int objectType)
	{
		return Util.EMPTY_STRINGS;
	}

	public boolean supportCalcTypes(int objectType)
	{
		return false;
	}

	public boolean supportPlanTypes(int objectType)
	{
		return true;
	}

	public boolean supportGlobalRange(int objectType)
	{
		// Only object types 1 and 19 report global-range support.
		return objectType == 1 || objectType == 19;
	}

	@Override
	public String[] getSupportedRoles()
	{
		// Returns the shared static array itself, not a copy.
		return roles;
	}

	@Override
	public int maskRole(int role)
	{
		int retVal = 0;
		// Each test needs both bits of its mask: 65 is 64|1, 66 is 64|2, 68 is 64|4. The first
		// match wins, so role 67 (64|2|1) maps to 1, and a role without bit 64 maps to 0.
		if ((role & 65) == 65)
		{
			retVal = 1;
		}
		else if ((role & 66) == 66)
		{
			retVal = 2;
		}
		else if ((role & 68) == 68)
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
		return false;
	}

	@Override
	public IRuleValidator getRuleValidator(ValidateContext context)
	{
		return new CalcScriptValidator(context);
	}

	@Override
	public void validateBeanAttributes(IApplication application, CoreBean bean)
	{
		// The name is normalized before any check below, so every later test sees the value that
		// is stored back on the bean.
		bean.setName(BeanUtils.validateName(bean.getName(), bean.getObjectType()));
		if (application != null)
		{
			switch (application.getProductContext())
			{
			// Both fusion contexts skip every name check here, but the description is still
			// validated after the switch.
			case FUSION_GL:
			case FUSION_SP:
				break;
			default:
				if (bean.isVariable())
				{
					VariableHelper.checkName(bean.getName());
				}
				else
				{
					// Non-variable beans get name checks only in BSO applications; in ASO
					// applications they get only the generic name normalization and the
					// description check.
					if (application.isBSO())
					{
						IEssbaseApplication essApp = application.getInterface(IEssbaseApplication.class);
						boolean nameOverflow = false;
						// Example: a 10-character rule name in a non-Unicode BSO application sets
						// this flag, because 10 > 8.
						if (!essApp.isUnicode() && bean instanceof RuleBean && bean.getName().length() > EssbaseProduct.MAX_OBJECT_NAME)
						{
							nameOverflow = true;
						}
						if (bean instanceof RuleBean)
						{
							try
							{
								// For a non-Unicode application, a failure here is reported as
								// error 2136 with the name and the 8-character limit. For a
								// Unicode application, the original exception is rethrown
								// unchanged.
								VariableHelper.checkName(bean.getName(), 2150);
							}
							catch (ValidationException e)
							{
								if (application.isBSO() && !essApp.isUnicode())
								{
									throw new ValidationException(2136, new Object[]{bean.getName(), String.valueOf(EssbaseProduct.MAX_OBJECT_NAME)});
								}
								else
								{
									throw e;
								}
							}

						}
						// Runs after checkName, so a name that passes the character check but is
						// too long still fails with 2136.
						if (nameOverflow)
						{
							throw new ValidationException(2136, new Object[]{bean.getName(), String.valueOf(EssbaseProduct.MAX_OBJECT_NAME)});
						}
					}
				}
				break;
			}
		}

		BeanUtils.validateDescription(bean);
	}

	@Override
	public String[] getDimensionTypes(IApplication application)
	{
		if (application.isASO())
			return ASODimTypes;
		return BSODimTypes;
	}

	@Override
	public String existDimensionType(IApplication application, String type)
	{
		// The match is exact and case-sensitive. The caller's own string is returned on a hit; a
		// miss or a null type returns null.
		String[] types = Util.EMPTY_STRINGS;

		if (application.isASO())
		{
			types = ASODimTypes;
		}
		else
		{
			types = BSODimTypes;
		}

		for (int i = 0; i < types.length; i++)
		{
			if (types[i].equals(type))
			{
				return type;
			}
		}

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
		switch (scope)
		{
		case 1:
		case 14:
			// A new array is built on each call. Scopes 15 and 22 accept the same types as scopes
			// 1 and 14 plus type 9, and any other scope gets an empty array. Example: scope 1 with
			// type 9 is rejected, while scope 15 with type 9 is accepted.
			return new int[]{0, 1, 18, 2, 3, 4, 5, 7, 13};
		case 15:
		case 22:
			return new int[]{0, 1, 18, 2, 3, 4, 5, 7, 13, 9};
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
		// Only an ASO outline restricts run-time-prompt variables, to member or members values. A
		// null outline or a non-RTP variable is always accepted.
		if (outline != null && outline.isASO() && variable.isRTPVariable())
		{
			return variable.isMember() || variable.isMembers();
		}
		return true;
	}

	@Override
	public boolean isProductApplication(IApplication application)
	{
		return application != null && application.isEssbase();
	}

	@Override
	public Comparable<Object> getVariableUsageFilter(IDatabase db)
	{
		// The database argument is ignored; every database gets the same shared filter.
		return EssbaseProduct.varUsageComparable;
	}

	@Override
	public boolean supportsRecursiveRule()
	{
		return false;
	}

	@Override
	public EditorTokenMarker getTokenMarker()
	{
		return new CalcScriptTokenMarker();
	}

	@Override
	public boolean showAliasNamesByDefault()
	{
		return false;
	}

	@Override
	public boolean allowDisabledComponents()
	{
		return true;
	}

	@Override
	public boolean supportMacros()
	{
		return true;
	}

	@Override
	public boolean supportRuleAsFunction()
	{
		return false;
	}

	@Override
	public boolean supportsRuleLevelVariable()
	{
		return true;
	}

	@Override
	public boolean supportCrossAppRulesInRuleSet()
	{
		return true;
	}

	@Override
	public boolean constantVariableNeedsDefaultValue()
	{
		return true;
	}

	@Override
	public String getDefaultScriptType()
	{
		return "calcscript";
	}

	@Override
	public boolean supportsCrossAppRulesInRuleSet()
	{
		return false;
	}

	@Override
	public void addDefaultDTPS(TemplateBean template)
	{
		// The prompt is added at position 0 only when none named UpperPOV exists, so repeated
		// calls never add a second one.
		if (template != null && template.getPrompt("UpperPOV") == null)
		{
			template.addPrompt(TemplateSlicePrompt.createUpperPOVPrompt(), 0);
		}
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
		// Marks the UpperPOV prompt as a system prompt when the reference has one, and does
		// nothing otherwise.
		TemplatePrompt pr = template.getPrompt("UpperPOV");
		if (pr != null)
			pr.setSystemPrompt(true);
	}

	@Override
	public void initializeReferenceBean(IRuleReference ruleRef, RuleBean rule)
	{
		// Nothing to do
	}

	@Override
	public boolean checkValidObjectForApplication(IApplication application, CoreBean bean)
	{
		// With no application, the checks below treat the object as BSO.
		boolean isASO = application != null ? application.isASO() : false;
		if (!(bean instanceof RuleBean))
		{
			// Check formula
			if (bean instanceof FormulaComponentBean)
			{
				FormulaComponentBean fb = (FormulaComponentBean) bean;
				// A formula that fails the ASO/BSO check is rejected before the application is
				// consulted.
				if (!fb.validateForASOBSO(isASO))
				{
					return false;
				}
			}

			// Check other types
			if (application != null)
			{
				// When an application is given, it decides for every non-rule bean that passed the
				// formula check.
				return application.isSupportedObjectType(null, bean.getObjectType());
			}
			else
			{
				if (isASO)
				{

					if (bean instanceof VariableBean)
					{
						VariableBean vb = (VariableBean) bean;
						if (vb.isRTPVariable())
						{
							return vb.isMember() || vb.isMembers();
						}
					}
				}
			}
			// With no application, any non-rule bean that passed the formula check is accepted.
			return true;
		}

		// pre-check for ASO/BSO
		RuleBean rule = (RuleBean) bean;
		// Script-based rules are rejected outright for ASO, without walking their children.
		if (isASO)
		{
			if (rule.isScript())
			{
				return false;
			}
		}

		// check rule contents for ASO/BSO
		BeanChildrenIterator it = new BeanChildrenIterator(InternalUserContext.getContext())
		{

			@Override
			protected int compareBeanTo(CoreBean bean) throws Exception
			{
				// For ASO, script, condition and member-block components, and fixed loops, mark
				// the whole rule invalid by storing FALSE in the shared iterator result.
				if (isASO)
				{
					if (bean instanceof ScriptComponentBean || bean instanceof ConditionComponentBean || bean instanceof MemberBlockComponentBean)
					{
						super.setResult(Boolean.FALSE);
						return -1;
					}
					if (bean instanceof LoopComponentBean)
					{
						LoopComponentBean lb = (LoopComponentBean) bean;
						if (lb.isFixedLoop())
						{
							super.setResult(Boolean.FALSE);
							return -1;
						}
					}
				}
				// check formula
				if (bean instanceof FormulaComponentBean)
				{
					FormulaComponentBean fb = (FormulaComponentBean) bean;
					if (!fb.validateForASOBSO(isASO))
					{
						super.setResult(Boolean.FALSE);
						return -1;
					}
				}
				// check template
				if (bean instanceof TemplateReferenceBean)
				{
					TemplateReferenceBean trb = (TemplateReferenceBean) bean;
					int templateID = trb.getTemplateId();
					// A negative template id must be a system template that the application
					// accepts for the reference's plan type. A non-negative id is accepted here.
					if (templateID < 0 && !application.isValidSystemTemplate(trb.getPlanType(), templateID))
					{
						super.setResult(Boolean.FALSE);
						return -1;
					}
				}
				return 0;
			}

			@Override
			protected int compareReferenceTo(IReference reference) throws Exception
			{
				if (isASO)
				{
					// For ASO, only formula references are allowed; any other reference marks the
					// rule invalid.
					if (!reference.isFormula())
					{
						super.setResult(Boolean.FALSE);
						return -1;
					}
				}
				return 0;
			}
		};
		try
		{
			// The result starts as TRUE, so a walk that flags nothing returns true. Any throwable
			// raised during the walk is logged, and the rule is reported invalid.
			it.setResult(Boolean.TRUE);
			it.iterate(bean);
			return (Boolean) it.getResult();
		}
		catch (Throwable t)
		{
			GenericLogger.logStackTrace(t);
			return false;
		}
	}
}
