package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.ConfigurationManager;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.PropertyUtil;
import com.brinera.calcmgr.common.ReplacementContext;
import com.brinera.calcmgr.common.SearchContext;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.CalcMgrServerService;
import com.brinera.calcmgr.expressions.DataRange;
import com.brinera.calcmgr.expressions.Dimension;
import com.brinera.calcmgr.expressions.Expression;
import com.brinera.calcmgr.expressions.Slice;
import com.brinera.calcmgr.interfaces.Hierarchy;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IHierarchy;
import com.brinera.calcmgr.interfaces.IReference;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.interfaces.ObjectIDResolver;
import com.brinera.calcmgr.interfaces.VariableDesigner;
import com.brinera.calcmgr.metadata.Product;
import com.brinera.calcmgr.parser.MacroHelper;
import com.brinera.calcmgr.utils.CalcScriptStringBuffer;
import com.brinera.calcmgr.xml.XmlUtil;
import com.brinera.calcmgr.xml.handlers.RuleTagHandler;

import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

//*****************************************************************************
/**
 * The Class RuleBean.
 */
public class RuleBean extends CoreBean
{

	/** The Constant serialVersionUID. */
	static final long serialVersionUID = -4589361659177202441L;

	/** The Constant EMPTY_ARRAY. */
	public static final RuleBean[] EMPTY_ARRAY = new RuleBean[0];

	/** The Constant STARTRULE_COMMENT_TAG. */
	protected static final String STARTRULE_COMMENT_TAG = "STARTRULE";

	/** The Constant ENDRULE_COMMENT_TAG. */
	protected static final String ENDRULE_COMMENT_TAG = "ENDRULE";

	/** The Constant GLOBAL_RANGE_COMMENT_TAG. */
	protected static final String GLOBAL_RANGE_COMMENT_TAG = "GLOBALRANGE";

	/** The Constant RULE_GRAPHICAL. */
	protected static final int RULE_GRAPHICAL = 0;

	/** The Constant RULE_SCRIPT. */
	protected static final int RULE_SCRIPT = 1;

	/** The range. */
	protected Slice range = null;

	/** The rule type. */
	protected int ruleType = RULE_GRAPHICAL;

	/** The rule script. */
	protected String ruleScript = null;

	/** The variable usages. */
	protected VariableUsage[] variableUsages = null;

	/** The pre commands. */
	protected Object[] preCommands = null;

	/** The post commands. */
	protected Object[] postCommands = null;

	/**
	 * Instantiates a new rule bean.
	 */
	protected RuleBean()
	{
		setObjectType(1);
	}

	/**
	 * Sets the script.
	 *
	 * @param script            the script
	 */
	public void setScript(String script)
	{
		super.initializeChildren();
		// For ASO rules this call does nothing: children, range and script are all left as they
		// were.
		if (!isASO())
		{
			// Setting a script throws away the graphical content, and setScriptMode clears the
			// children a second time.
			super.removeAllChildren();
			range = null;
			ruleScript = script;
			setScriptMode();
		}
	}

	/**
	 * Gets the script.
	 *
	 * @return the script
	 */
	@Override
	public String getScript()
	{
		super.initializeChildren();
		if (ruleScript == null)
		{
			return "";
		}
		return ruleScript;
	}

	/**
	 * Find text.
	 *
	 * @param searchContext            the search context
	 *
	 * @return the object
	 */
	@Override
	public Object findText(SearchContext searchContext)
	{
		if (searchContext.isSearchBasicProperties() && (super.findText(searchContext) != null))
		{
			return this;
		}
		// The filter's compareTo is treated as a match for any result of zero or more, here
		// against the full script text.
		if (isScript() && (searchContext.getFilter().compareTo(getScript()) > -1))
		{
			return this;
		}
		if ((range != null) && (range.findText(searchContext) != null))
		{
			return this;
		}
		if (isHFM() && !Util.isEmpty(variableUsages))
		{
			for (int i = 0; i < variableUsages.length; i++)
			{
				// Variable usage values are searched only for HFM rules, but replaceText changes
				// them for every product.
				if (searchContext.getFilter().compareTo(variableUsages[i].getValue()) > -1)
				{
					return this;
				}
			}
		}

		if (searchContext.isSearchChildren())
		{
			Object child = BeanUtils.findChildrenText(children, searchContext);
			if (child != null)
			{
				return this;
			}
		}

		return null;
	}

	/**
	 * Replace text.
	 *
	 * @param context            the replacement context
	 */
	@Override
	public void replaceText(ReplacementContext context)
	{
		int startCount = context.getReplacementCount();
		super.replaceText(context);
		if (isScript())
		{
			// On ASO rules setScript ignores the new text, so replacements counted here for the
			// script are not kept.
			setScript(Util.replaceText(getScript(), context));
		}
		if (range != null)
		{
			range.replaceText(context);
		}
		if (!Util.isEmpty(variableUsages))
		{
			for (int i = 0; i < variableUsages.length; i++)
			{
				variableUsages[i].replaceText(context);
			}
		}

		if (context.getSearchContext().isSearchChildren())
		{
			BeanUtils.replaceChildrenText(context, children);
		}
		int endCount = context.getReplacementCount();

		// The rule is marked dirty only when the replacement count grew during this call, and not
		// on every call.
		if (endCount > startCount)
		{
			setDirty(true);
		}
	}

	/**
	 * Sets the global range.
	 *
	 * @param slice the new global range
	 */
	public void setGlobalRange(Slice slice)
	{
		super.initializeChildren();
		range = slice;
	}

	/**
	 * Gets the global range.
	 *
	 * @return the global range
	 */
	public Slice getGlobalRange()
	{
		super.initializeChildren();
		return range;
	}

	/**
	 * Gets the global range dimensions.
	 *
	 * @return the global range dimensions
	 */
	public Dimension[] getGlobalRangeDimensions()
	{
		super.initializeChildren();
		if (range != null)
		{
			return range.getDimensions();
		}
		return null;
	}

	/**
	 * Gets the ranges.
	 *
	 * @return the ranges
	 */
	public DataRange[] getRanges()
	{
		super.initializeChildren();
		DataRange[] ret = DataRange.EMPTY_ARRAY;
		// This local shadows the field; it is read through getGlobalRange.
		Slice range = getGlobalRange();
		if (range == null)
		{
			return ret;
		}
		try
		{
			Dimension[] dms = range.getDimensions();
			DataRange[] ranges = new DataRange[dms.length];
			for (int i = 0; i < dms.length; i++)
			{
				Dimension dm = dms[i];
				String dmName = dm.getName();
				ranges[i] = new DataRange();
				ranges[i].setDimension(dmName);
				// Each DataRange gets one entry per dimension. Only the first expression becomes
				// its value, and a dimension with no expressions keeps a DataRange with no value.
				Expression[] exps = dm.getExpressions();
				if ((exps != null) && (exps.length > 0))
				{
					ranges[i].setValue(exps[0].toString());
				}
			}
			ret = ranges;
		}
		catch (Throwable t)
		{
		}
		return ret;
	}

	/**
	 * Gets the range dimensions.
	 *
	 * @return the range dimensions
	 */
	public Dimension[] getRangeDimensions()
	{
		super.initializeChildren();
		Slice range = getGlobalRange();
		if (range == null)
		{
			return Dimension.EMPTY_ARRAY;
		}
		return range.getDimensions();
	}

	/**
	 * Import xml.
	 *
	 * @param xml            the xml source
	 */
	public void importXML(Object xml) throws Exception
	{
		if (Util.isObjectEmpty(xml))
		{
			return;
		}
		GenericLogger.entering();
		try
		{
			// The display label is reset before parsing, so it is rebuilt from the imported name.
			super.resetDisplayLabel();
			RuleTagHandler handler = new RuleTagHandler(this);
			XmlUtil.parse(handler, xml);
			handler.dispose();
		}
		finally
		{
			GenericLogger.exiting();
		}
	}

	/**
	 * Generate xml.
	 *
	 * @param document            the document
	 *
	 * @return the element
	 */
	@Override
	public Element generateXML(Document document) throws Exception
	{
		super.initializeChildren();
		Element node = XmlUtil.createNode(document, null, "rule");
		XmlUtil.createPropertiesNodes(this, node);
		if (!Util.isEmpty(variableUsages))
		{
			Element vnode = XmlUtil.createNode(document, node, "variable_references");
			XmlUtil.createListNodes(document, vnode, variableUsages);
		}
		if (!isScript())
		{
			// ASO graphical rules write their children as generic XML and never write a
			// globalrange node, even if a range is set.
			if (isASO())
			{
				XmlUtil.generateXML(document, node, getChildren());
			}
			else
			{
				XmlUtil.addStatementNodes(document, node, getChildren());
				if (range != null)
				{
					node.appendChild(range.generateXML(document, "globalrange"));
				}
			}
		}
		else
		{
			Element scriptNode = XmlUtil.createNode(document, node, "script");
			// The script is wrapped in CDATA, so the markup characters in it are left unescaped.
			scriptNode.appendChild(document.createCDATASection(getScript()));
		}
		if (preCommands != null)
		{
			Element elem = XmlUtil.createNode(document, node, "preprocess");
			XmlUtil.generateXML(document, elem, preCommands);
		}
		if (postCommands != null)
		{
			Element elem = XmlUtil.createNode(document, node, "postprocess");
			XmlUtil.generateXML(document, elem, postCommands);
		}

		return node;
	}

	/**
	 * Read children.
	 */
	@Override
	protected void readChildren()
	{
		GenericLogger.entering();
		try
		{
			importXML(getBody());
		}
		catch (Throwable t)
		{
			// Load errors are logged and swallowed, so the rule stays partly or wholly empty. The
			// raw body is logged only for SAX parse errors.
			GenericLogger.logStackTrace(t);
			GenericLogger.println(getScopeName());
			if (t instanceof SAXException)
			{
				if ((body != null) && (body.length() > 0))
				{
					GenericLogger.println(body);
				}
			}
		}
		finally
		{
			GenericLogger.exiting();
		}
	}

	/**
	 * Checks for circular reference.
	 *
	 * @param userContext the user context
	 * @param appService the app service
	 * @return the object
	 */
	@Override
	public Object hasCircularReference(IUserContext userContext, IApplicationService appService)
	{
		// Returns the first direct child that is this rule, or whose descendants include this
		// rule. A null result means no cycle was found.
		CoreBean[] childBeans = getChildren(userContext, 1);
		if ((childBeans == null) || (childBeans.length == 0))
		{
			return null;
		}
		for (int i = 0; i < childBeans.length; i++)
		{
			CoreBean bean = childBeans[i];
			if (bean.equals(this))
			{
				return bean;
			}
			if (bean.isDescandant(userContext, appService, this))
			{
				return bean;
			}
		}
		return null;
	}

	/**
	 * Sets the graphical mode.
	 */
	public void setGraphicalMode()
	{
		super.initializeChildren();
		this.ruleType = RULE_GRAPHICAL;
		// Switching to graphical mode drops the script text but keeps the children and the range.
		ruleScript = null;
	}

	/**
	 * Sets the script mode.
	 */
	public void setScriptMode()
	{
		super.initializeChildren();
		if (children != null)
		{
			// Switching to script mode drops the children but keeps ruleScript, so a script set
			// earlier comes back.
			children.clear();
		}
		ruleType = RULE_SCRIPT;
	}

	/**
	 * Checks if is graphical.
	 *
	 * @return true, if is graphical
	 */
	public boolean isGraphical()
	{
		super.initializeChildren();
		return ruleType == RULE_GRAPHICAL;
	}

	/**
	 * Checks if is script.
	 *
	 * @return true, if is script
	 */
	@Override
	public boolean isScript()
	{
		super.initializeChildren();
		return ruleType == RULE_SCRIPT;
	}

	/**
	 * Sets the property.
	 *
	 * @param key the key
	 * @param value the value
	 */
	@Override
	public void setProperty(String key, String value)
	{
		super.initializeChildren();
		if (key.equals("displayMode"))
		{
			// Any displayMode value other than "script" selects graphical mode, and the match is
			// case-sensitive.
			if (value.equals("script"))
			{
				setScriptMode();
			}
			else
			{
				setGraphicalMode();
			}
		}
		else
		{
			super.setProperty(key, value);
		}
	}

	/**
	 * Generate calc script.
	 *
	 * @param parent the parent
	 * @param buf the buf
	 * @return the calc script string buffer
	 */
	@Override
	public CalcScriptStringBuffer generateCalcScript(
			IHierarchy parent,
			CalcScriptStringBuffer buf)
	{
		// A rule at level zero is the outermost rule being generated; nested rules are written
		// into a swapped buffer and framed by ID, NAME and STARTRULE/ENDRULE system comments,
		// while only the outermost rule may emit the opening debug call.
		boolean topRule = buf.getRuleLevel() == 0;
		StringBuilder buffer = null;
		buf.addOffset(this);
		if (!topRule)
		{
			// The previous buffer is kept here and restored in the finally block, so every exit
			// path, including the early return for scripts, must reach resetBuffer with this
			// value.
			buffer = buf.swapBuffer(StringBufferCache.getBuffer());
			buf.addSystemCommentLine("ID:" + getId());
			buf.addSystemCommentLine("NAME:" + getName());
			buf.addSystemCommentLine(STARTRULE_COMMENT_TAG);
		}
		else
		{

			// adding debug tracking function call
			if (buf.getDebugFuncPrefix() != null)
			{
				String logFile = ConfigurationManager
						.getProperty("ESSBASE_CDF_LOG");
				if (Util.isEmpty(logFile))
				{
					// An empty property is treated the same as an unset one, so the log-file flag
					// and argument are added only for a non-empty value.
					logFile = null;
				}
				// The call is emitted only when it carries something beyond the defaults, either a
				// non-default track count or a log file.
				if ((buf.getTrackMaxEnts() != 2000) || (logFile != null))
				{
					buf.addNewLine();
					// debug action flags passed to the tracking function
					int action = 512;
					if (buf.getTrackMaxEnts() != 2000)
					{
						action = action + 4;
					}
					if (logFile != null)
					{
						action = action + 1;
					}
					buf.append("RunJava com.brinera.calcmgr.common.cdf.DebugFunctions ", false);
					buf.append(action + " ", false);
					buf.append(buf.getDebugRetAddr(), false);
					buf.append(" \"Tile_Key\" ", false);
					if (logFile != null)
					{
						buf.append("\"" + logFile + "\" ", false);
					}
					else if (buf.getTrackMaxEnts() != 2000)
					{
						// Without a log file, this placeholder takes the log-file argument's
						// place, so the track count stays in the same position in both cases.
						buf.append(" \"_CDF_holder_\" ", false);
					}
					if (buf.getTrackMaxEnts() != 2000)
					{
						buf.append(" \"" + buf.getTrackMaxEnts() + "\";", false);
					}
					else
					{
						buf.append(";", false);
					}
					buf.addNewLine();
				}
			}

		}
		// The level is raised before any content is written and lowered in the finally block, so
		// nested rules see a non-zero level even if generation throws.
		buf.incrementRuleLevel();
		parent = new Hierarchy(parent, this);
		try
		{
			buf.startScriptBlock();
			buf.addObjectComment(super.getComment());
			// print Script
			if (isScript())
			{
				// In script mode the global range, the child statements and the closing debug call
				// are all skipped. The finally block still closes the block and restores the
				// buffer.
				buf.addScript(buf.getEssbaseScripts(buf.applyMacros(getScript())));
				return buf;
			}

			// An empty slice produces no FIX or EXCLUDE wrapper, so the counters and tabs are
			// changed only when both opening and closing lines are written.
			boolean bRange = (range != null) && !range.isEmpty();
			if (bRange)
			{
				buf.incrementFIX();
				if (buf.isGenerateComments())
				{
					buf.addCommentLine(GLOBAL_RANGE_COMMENT_TAG);
				}
				// The same isExclude result must choose the closer below; the FIX and ENDFIX, or
				// EXCLUDE and ENDEXCLUDE, keywords have to pair.
				if (!range.isExclude())
				{
					buf.append("FIX (");
				}
				else
				{
					buf.append("EXCLUDE (");
				}
				range.generateCalcScript(parent, buf);
				buf.append(")", false);
				buf.appendNewLine();
				buf.incrementTabs();
			}
			// The child statements are generated between the opening and closing lines, so they
			// inherit the global range.
			super.generateCalcScript(parent, buf);
			if (bRange)
			{
				if (!range.isExclude())
				{
					buf.append("ENDFIX", false);
				}
				else
				{
					buf.append("ENDEXCLUDE", false);
				}
				// This undoes incrementFIX and incrementTabs from the opening branch; the two
				// sides must stay balanced.
				buf.decrementFIX();
				buf.appendNewLine();
				buf.deccrementTabs();
			}
			if (buf.getDebugFuncPrefix() != null)
			{
				buf.addNewLine();
				buf.append("RunJava com.brinera.calcmgr.common.cdf.DebugFunctions 32 ", false);
				buf.append(buf.getDebugRetAddr(), false);
				buf.append(" \"Tile_Key\";", false);
				buf.addNewLine();
			}
			return buf;
		}
		finally
		{
			buf.decrementRuleLevel();
			buf.endScriptBlock();
			// ENDRULE is written after endScriptBlock, to match the STARTRULE written before
			// startScriptBlock for nested rules.
			if (!topRule)
			{
				buf.addSystemCommentLine(ENDRULE_COMMENT_TAG);
			}
			StringBufferCache.releaseBuffer(buf.resetBuffer(buffer, false));
			// The Hierarchy created for this call is disposed here; the caller's parent is not
			// touched.
			parent.dispose();
		}
	}

	/**
	 * Gets the variable usages.
	 *
	 * @return the variable usages
	 */
	public VariableUsage[] getVariableUsages()
	{
		if (variableUsages == null)
		{
			return VariableUsage.EMPTY_ARRAY;
		}
		return (VariableUsage[]) Util.cloneArray(variableUsages);
	}

	/**
	 * Sets the variable usages.
	 *
	 * @param variables the new variable usages
	 */
	public void setVariableUsages(VariableUsage[] variables)
	{
		this.variableUsages = (VariableUsage[]) Util.cloneArray(variables);
	}

	/**
	 * Resolve variable usages.
	 *
	 * @param context the context
	 * @param resolver the resolver
	 * @throws Exception the exception
	 */
	public void resolveVariableUsages(IUserContext context, IDResolver resolver) throws Exception
	{
		variableUsages = BeanUtils.resolveVariableUsages(context, this, variableUsages, resolver);
	}

	/**
	 * Update variable variable usage.
	 *
	 * @param oldVar the old var
	 * @param newVar the new var
	 */
	public void updateVariableVariableUsage(VariableBean oldVar, VariableBean newVar)
	{
		VariableUsage.updateVariableVariableUsage(getId(), variableUsages, oldVar, newVar);
	}

	/**
	 * Clone.
	 *
	 * @return the object
	 */
	@Override
	public Object clone()
	{
		RuleBean rule = (RuleBean) super.clone();
		// Range and arrays are copied separately from the superclass clone, so the clone and the
		// source do not share these fields directly.
		rule.range = (Slice) Util.cloneObject(range);
		rule.variableUsages = Util.cloneTypedArray(variableUsages);
		rule.ruleType = ruleType;
		rule.ruleScript = ruleScript;
		rule.preCommands = Util.cloneTypedArray(preCommands);
		rule.postCommands = Util.cloneTypedArray(postCommands);
		return rule;
	}

	/**
	 * Equals.
	 *
	 * @param obj the obj
	 * @return true, if successful
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (!(obj instanceof RuleBean))
		{
			return false;
		}
		return super.equals(obj);
	}

	/**
	 * Gets the range property.
	 *
	 * @param key the key
	 * @return the range property
	 */
	public String getRangeProperty(String key)
	{
		if (range != null)
		{
			// For "use_var" set to true, the variable name is returned in place of the flag value.
			if (("use_var".equalsIgnoreCase(key)) && ("true".equalsIgnoreCase(range.getProperty(key))))
			{
				return range.getProperty("var_name");

			}
			return range.getProperty(key);
		}
		return null;
	}

	/**
	 * Checks if is using variable.
	 *
	 * @return true, if is using variable
	 */
	public boolean isUsingVariable()
	{
		// This needs both the use_var flag and a non-empty var_name. A flag with no name counts as
		// not using a variable.
		if ((range != null) && (PropertyUtil.getBooleanProperty(range, "use_var")))
		{
			return !Util.isEmpty(range.getProperty("var_name"));
		}
		return false;
	}

	/**
	 * Gets the variable.
	 *
	 * @return the variable
	 */
	public String getVariable()
	{
		if (range != null)
		{
			return Util.toString(range.getProperty("var_name"));
		}
		return "";
	}

	/**
	 * Gets the display label.
	 *
	 * @return the display label
	 */
	@Override
	public String getDisplayLabel()
	{
		if (super.getDisplayLabelValue() != null)
		{
			return super.getDisplayLabelValue();
		}
		// The name is cached as the label on first use; resetDisplayLabel during import forces it
		// to be rebuilt.
		return super.setDisplayLabel(getName());
	}

	/**
	 * Copy core data.
	 *
	 * @param toBean the to bean
	 */
	@Override
	public void copyCoreData(CoreBean toBean)
	{
		super.copyCoreData(toBean);
		if (toBean instanceof RuleBean)
		{
			RuleBean rb = (RuleBean) toBean;
			rb.ruleScript = ruleScript;
			rb.ruleType = ruleType;
			rb.variableUsages = Util.cloneTypedArray(variableUsages);
			rb.range = (Slice) Util.cloneObject(range);
			rb.preCommands = Util.cloneTypedArray(preCommands);
			rb.postCommands = Util.cloneTypedArray(postCommands);
		}
	}

	/**
	 * Gets the variable default value.
	 *
	 * @param variableID the variable id
	 * @return the variable default value
	 */
	public String getVariableDefaultValue(int variableID)
	{
		VariableUsage[] usages = getVariableUsages();
		if (Util.isEmpty(usages))
		{
			return null;
		}
		for (int i = 0; i < usages.length; i++)
		{
			VariableUsage usage = usages[i];
			if ((usage != null) && (usage.getId() == variableID))
			{
				// The returned default is, in order: the validation value, then the plain value,
				// then "0" for value type 10. Otherwise null, including when no usage has this id.
				String validVal = usage.getValidationValue();
				if (Util.isEmpty(validVal))
				{
					validVal = usage.getValue();
				}
				if (Util.isEmpty(validVal) && usage.getValueType() == 10)
				{
					validVal = "0";
				}
				return validVal;
			}
		}
		return null;
	}

	/**
	 * Script rules are scanned as text and, when macros are supported, also through their macro
	 * references. Graphical rules scan only the global range.
	 */
	@Override
	public void getVariablesUsed(VariableScanContext context) throws Exception
	{
		initializeChildren();
		if (isScript())
		{
			String script = getScript();
			VariableHelper.parseObjectForVariables(context, script);
			// parse for Macros also...check if Macros are supported..
			if (context.getApplication().supportMacros()
					&& MacroHelper.hasMacros(script))
			{
				MacroResolver resolver = new MacroResolver(context.getUserContext(), context
						.getAppService(), context.getBean());
				try
				{
					Object[] objects =
							MacroHelper.findMacros(getProductID(), getLocation(), getPlanType(),
									script, resolver);
					if (!Util.isEmpty(objects))
					{
						for (Object object : objects)
						{
							if (object instanceof IReference)
							{
								CoreBean bean =
										((IReference) object).getCoreBean(context.getUserContext());
								// Beans reached through a reference take this rule's location and
								// plan type, so their variables are resolved in the caller's
								// context.
								bean.setLocation(getLocation());
								bean.setPlanType(getPlanType());
								object = bean;
							}
							if (object instanceof RuleBean)
							{
								RuleBean rb = (RuleBean) object;
								// Each rule reached through macros is scanned only once per
								// context, which stops rules that call each other through macros
								// from looping forever.
								if (!context.exists(rb))
								{
									context.setProcessed(rb);
									Product product = Product.getProduct(rb);
									VariableBean[] vars =
											rb.getVariables(context.getUserContext(), context
													.getAppService(), CalcMgrServerService
													.getObjectResolver(), product
													.getVariableUsageFilter(context.getAppService()
															.getPlanType(getProductID(),
																	getLocation(), getPlanType())),
													false, context.getIgnoreDisabled());
									Util.addToList(context.getVariableList(), vars);
								}
							}
							else
							{
								VariableHelper.parseObjectForVariables(context, object);
							}
						}
					}
				}
				catch (Throwable t)
				{
				}
				finally
				{
					resolver.dispose();
				}
			}
		}
		else
		{
			if (range != null)
			{
				VariableHelper.parseObjectForVariables(context, range);
			}
		}
		if (variableUsages != null)
		{
			VariableHelper.parseObjectsForVariables(context, variableUsages);
		}
		if (preCommands != null)
		{
			VariableHelper.parseObjectsForVariables(context, preCommands);
		}
		if (postCommands != null)
		{
			VariableHelper.parseObjectsForVariables(context, postCommands);
		}
		super.getVariablesUsed(context);
	}

	/**
	 * Gets the variables.
	 *
	 * @param userContext the user context
	 * @param appService the app service
	 * @param designer the designer
	 * @param ignoreDisabled the ignore disabled
	 * @return the variables
	 * @throws Exception the exception
	 */
	public VariableBean[] getVariables(
			IUserContext userContext,
			IApplicationService appService,
			VariableDesigner designer,
			boolean ignoreDisabled) throws Exception
	{
		return getVariables(userContext, appService, designer, null, ignoreDisabled);
	}

	/**
	 * Gets the variables.
	 *
	 * @param userContext the user context
	 * @param appService the app service
	 * @param designer the designer
	 * @param filter the filter
	 * @param ignoreDisabled the ignore disabled
	 * @return the variables
	 * @throws Exception the exception
	 */
	public VariableBean[] getVariables(
			IUserContext userContext,
			IApplicationService appService,
			VariableDesigner designer,
			Comparable<Object> filter,
			boolean ignoreDisabled) throws Exception
	{
		VariableScanner scanner = new VariableScanner(userContext, appService, this, designer);
		try
		{
			scanner.setIgnoreDisabled(ignoreDisabled);

			scanner.scan(this);
			VariableBean[] beans = scanner.getVariableBeans(filter);
			return beans;
		}
		finally
		{
			scanner.dispose();
		}
	}

	/**
	 * Gets the variables.
	 *
	 * @param userContext the user context
	 * @param appService the app service
	 * @param resolver the resolver
	 * @param filter the filter
	 * @param readOnly the read only
	 * @param ignoreDisabled the ignore disabled
	 * @return the variables
	 * @throws Exception the exception
	 */
	public VariableBean[] getVariables(
			IUserContext userContext,
			IApplicationService appService,
			ObjectIDResolver resolver,
			Comparable<Object> filter,
			boolean readOnly,
			boolean ignoreDisabled) throws Exception
	{
		VariableScanner scanner = new VariableScanner(userContext, appService, this, resolver);
		try
		{
			if (readOnly)
			{
				scanner.setReadOnly();
			}
			scanner.setIgnoreDisabled(ignoreDisabled);
			scanner.scan(this);

			VariableBean[] beans = scanner.getVariableBeans(filter);
			return beans;
		}
		finally
		{
			scanner.dispose();
		}
	}

	/**
	 * Gets the pre post variables.
	 *
	 * @param userContext the user context
	 * @param appService the app service
	 * @param designer the designer
	 * @return the pre post variables
	 */
	public VariableBean[] getPrePostVariables(
			IUserContext userContext,
			IApplicationService appService,
			VariableDesigner designer)
	{
		// With no pre or post commands, the scanner is not created at all.
		if (Util.isEmpty(preCommands) && Util.isEmpty(postCommands))
		{
			return VariableBean.EMPTY_ARRAY;
		}
		VariableScanner scanner = new VariableScanner(userContext, appService, this, designer);
		try
		{
			if (!Util.isEmpty(preCommands))
			{
				for (Object o : preCommands)
				{
					VariableHelper.parseObjectForVariables(scanner.getContext(), o);
				}
			}
			if (!Util.isEmpty(postCommands))
			{
				for (Object o : postCommands)
				{
					VariableHelper.parseObjectForVariables(scanner.getContext(), o);
				}
			}
			VariableBean[] beans = scanner.getVariableBeans(null);
			return beans;
		}
		finally
		{
			scanner.dispose();
		}
	}

	/**
	 * Update variable usage.
	 *
	 * @param userContext the user context
	 * @param appService the app service
	 * @param objectResolver the object resolver
	 * @throws Exception the exception
	 */
	public void updateVariableUsage(
			IUserContext userContext,
			IApplicationService appService,
			ObjectIDResolver objectResolver) throws Exception
	{
		Product product = Product.getProduct(this);
		// Usages are rebuilt only when the application supports them; otherwise the stored usages
		// stay unchanged.
		if (appService.getApplication(getProductID(), getLocation()).supportVariableUsages())
		{
			VariableBean[] variables =
					getVariables(
							userContext,
							appService,
							objectResolver,
							product.getVariableUsageFilter(product.supportPlanTypes(getObjectType())
									? appService.getPlanType(getProductID(), getLocation(),
											getPlanType()) : null),

							true, true);

			VariableUsage[] curUsages =
					VariableUsage.createUsage(variables, "", this, appService, product
							.getVariableUsageFilter(product.supportPlanTypes(getObjectType())
									? appService.getPlanType(getProductID(), getLocation(),
											getPlanType()) : null));
			VariableUsage[] oldUsages = getVariableUsages();
			if (oldUsages.length > 0)
			{
				// Existing usages are merged into the newly scanned ones, so settings kept on
				// earlier usages can survive the rescan.
				curUsages = VariableUsage.mergeUsages(curUsages, oldUsages, getProductID(), false);
			}
			// After sorting, resetOrder reassigns the order values, so stored order follows the
			// comparator and not earlier positions.
			Arrays.sort(curUsages, new VariableUsageComparator());
			setVariableUsages(VariableUsage.resetOrder(curUsages));
		}
	}

	/**
	 * Checks if is function.
	 *
	 * @return true, if is function
	 */
	public boolean isFunction()
	{
		return PropertyUtil.getBooleanProperty(property, "is_function", false);
	}

	/**
	 * Checks if is pre processing enabled.
	 *
	 * @return true, if is pre processing enabled
	 */
	public boolean isPreProcessingEnabled()
	{
		return PropertyUtil.getBooleanProperty(super.getProperties(), "enablePreProcessing");
	}

	/**
	 * Checks if is post processing enabled.
	 *
	 * @return true, if is post processing enabled
	 */
	public boolean isPostProcessingEnabled()
	{
		return PropertyUtil.getBooleanProperty(super.getProperties(), "enablePostProcessing");
	}

	/**
	 * Sets the post processing enabled.
	 *
	 * @param enabled the new post processing enabled
	 */
	public void setPostProcessingEnabled(boolean enabled)
	{
		PropertyUtil.setBooleanProperty(super.getProperties(), "enablePostProcessing", enabled);
	}

	/**
	 * Checks if is two column layout.
	 *
	 * @return true, if is two column layout
	 */
	public boolean isTwoColumnLayout()
	{
		return PropertyUtil.getBooleanProperty(super.getProperties(), "enableTwoColLayout");
	}

	/**
	 * Sets the two column layout.
	 *
	 * @param twoCol the new two column layout
	 */
	public void setTwoColumnLayout(boolean twoCol)
	{
		PropertyUtil.setBooleanProperty(super.getProperties(), "enableTwoColLayout", twoCol);
	}

	/**
	 * Sets the pre processing enabled.
	 *
	 * @param enabled the new pre processing enabled
	 */
	public void setPreProcessingEnabled(boolean enabled)
	{
		PropertyUtil.setBooleanProperty(super.getProperties(), "enablePreProcessing", enabled);
	}

	/**
	 * Sets the pre process commands.
	 *
	 * @param commands the new pre process commands
	 */
	public void setPreProcessCommands(Object[] commands)
	{
		super.initializeChildren();
		preCommands = commands;
	}

	/**
	 * Sets the post process commands.
	 *
	 * @param commands the new post process commands
	 */
	public void setPostProcessCommands(Object[] commands)
	{
		super.initializeChildren();
		postCommands = commands;
	}

	/**
	 * Gets the pre process commands.
	 *
	 * @return the pre process commands
	 */
	public Object[] getPreProcessCommands()
	{
		super.initializeChildren();
		return preCommands;
	}

	/**
	 * Gets the post process commands.
	 *
	 * @return the post process commands
	 */
	public Object[] getPostProcessCommands()
	{
		super.initializeChildren();
		return postCommands;
	}

	/**
	 * Dispose.
	 */
	@Override
	public void dispose()
	{
		super.dispose();
		if (range != null)
		{
			// The range is cleared before the reference is dropped, and each usage is cleared as
			// well.
			range.clear();
			range = null;
		}
		ruleScript = null;
		if (variableUsages != null)
		{
			for (VariableUsage v : variableUsages)
			{
				v.clear();
			}
			variableUsages = null;
		}
		preCommands = null;
		postCommands = null;
	}

	/**
	 * Checks if is notifications enabled.
	 *
	 * @return true, if is notifications enabled
	 */
	public boolean isNotificationsEnabled()
	{
		return PropertyUtil.getBooleanProperty(super.getProperties(), "enableNotifications", false);
	}

	/**
	 * Sets the notifications enabled.
	 *
	 * @param isNotificationsEnabled the new notifications enabled
	 */
	public void setNotificationsEnabled(boolean isNotificationsEnabled)
	{
		PropertyUtil.setBooleanProperty(super.getProperties(), "enableNotifications",
				isNotificationsEnabled);
	}
}
