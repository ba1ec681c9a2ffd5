/*
 * Turns the answers given to an allocation template's prompts into the string and Long arguments
 * of a server-side allocation call, checks those answers before the call, and runs it. Both
 * constructors resolve the application and database from the rule and make sure the shared
 * standard dimensions are loaded. populate() reads each prompt through getPrompt, getDTPDims and
 * getPromptInternalValue and stores every argument with put under a fixed key. validate(IDatabase)
 * and execute read those keys back with get, in one fixed argument order. Checks run per wizard
 * step through validate(int), or for all steps through validate(IDatabase), and collect
 * ValidationException objects through ASORule.handleException. An unset runtime variable clears
 * performAPIValidation, so the server check is skipped; release() nulls the bean's references and
 * must come last.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.CHashMap;
import com.brinera.calcmgr.common.CHashMapCache;
import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.common.ConfigurationManager;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.common.enums.ProductContext;
import com.brinera.calcmgr.core.CalcMgrServerService;
import com.brinera.calcmgr.core.CalcScriptParseHelper;
import com.brinera.calcmgr.core.MDXHelper;
import com.brinera.calcmgr.excp.ParsingException;
import com.brinera.calcmgr.excp.ValidationException;
import com.brinera.calcmgr.expressions.Argument;
import com.brinera.calcmgr.expressions.Dimension;
import com.brinera.calcmgr.expressions.Function;
import com.brinera.calcmgr.functions.FunctionHandlerContext;
import com.brinera.calcmgr.functions.FunctionStore;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IFixResolver;
import com.brinera.calcmgr.interfaces.IMessageHandler;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.interfaces.ObjectIDResolver;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.metadata.IEssbaseApplication;
import com.brinera.calcmgr.metadata.IMember;
import com.brinera.calcmgr.metadata.IPlanningApplication;
import com.brinera.calcmgr.provider.essbase.CustomCalcMessageHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Converts ASO allocation function details to API specific arguments and does
 * API validation and execution
 */
public class ASOAllocationBean extends ASOAllocFunctionBean
{

	static final long serialVersionUID = -2170312295720875122L;

	public final static int ASOALLOCATION_TEMPLATE_ID = -24;

	// DTP names of the allocation template
	private static final String DTPAMOUNT = "Amount";

	/**
	 * Prompts whose values are dimension names: initStandardDims builds the shared amount type,
	 * time level and scenario dimensions from them, getValueString reads the time level and ledger
	 * names, and addBaseMember uses the time level name.
	 */
	public static final String DTPAMOUNTTYPEDIM = "Amounttypedim";

	public static final String DTPSCENARIODIM = "Scenariodim";

	public static final String DTPLEDGERDIM = "LedgerDim";

	public static final String DTPTIMELEVELDIM = "Timeleveldim";

	/**
	 * When this prompt has a non-empty value, populateAmountInfo sends it as the amount with an
	 * empty context, and validateSource skips all its checks.
	 */
	private static final String DTPAMOUNTCONSTANT = "AmountConstant";

	private static final String DTPPOV = "POV";

	private static final String DTPGLOBALRANGE = "GlobalRange";

	private static final String DTPUPPERPOV = "UpperPOV";

	protected static final String DTPTARGET = "Target";

	/**
	 * populateOffset reads OffsetPeriod first and falls back to Offset only when OffsetPeriod
	 * gives no dimensions.
	 */
	protected static final String DTPOFFSET = "Offset";

	protected static final String DTPOFFSETPERIOD = "OffsetPeriod";

	protected static final String DTPRANGE = "Range";

	private static final String DTPEXCLUDERANGE = "ExcludedRange";

	private static final String DTPBASIS = "Basis";

	/**
	 * Read only by validateDestinationPeriod, which reports an empty value when the prompt is
	 * mandatory and lists a value that is a function.
	 */
	private static final String DTPSTARTMONTH = "TargetTimeSpanBeg";

	private static final String DTPENDMONTH = "TargetTimeSpanEnd";

	private static final String DTPTARGETSPANOPTION = "TargetSpanOption";

	protected static final String DTPTARGETPERIODSINGLE = "TargetPeriodSingle";

	private static final String DTPALLOCATIONMETHOD = "AllocationMethod";

	private static final String DTPZEROAMOUNTOPTION = "ZeroAmountOption";

	private static final String DTPROUNDMETHOD = "RoundingOptions";

	private static final String DTPROUNDDIGITS = "NumDigits";

	/**
	 * Members sent as roundToLocation, and checked by validateRoundingMB, only when the rounding
	 * method is ToLocation.
	 */
	private static final String DTPROUNDTOLOCATION = "RoundingMB";

	public static final String DTPCREDITMEMBER = "CreditMember";

	public static final String DTPDEBITMEMBER = "DebitMember";

	/**
	 * Its value is the member that addBaseMember gives the time level dimension when a dimension
	 * list has no member for it.
	 */
	public static final String DTPBASEAMOUNTTYPE = "BaseAmountType";

	private static final String DTPZEROBASISOPTION = "ZeroBasisOption";

	private static final String DTPNEGATIVEBASISOPTION = "NegativeBasisOption";

	/**
	 * Read with functions replaced and checked only for the single-basis step, that is when
	 * validateBasis gets false.
	 */
	private static final String DTPBASISTIMEMEM = "BasisTimeMember";

	/**
	 * Also used as a map key: populateAmountInfo stores an empty string under it, and validate and
	 * execute pass that value as the source amount's time span argument.
	 */
	private static final String DTPAMOUNTSPANOPTION = "AmountTimeSpan";

	private static final String DTPBASISTIMELEVEL = "BasisTimeLevel";

	public static final String DTPTARGETSCENARIO = "TargetScenario";

	/**
	 * populateSpreadSkipOption uses the presence of the ExcludeZeros prompt as the switch for all
	 * three exclude prompts; without it the skip option is removed.
	 */
	private static final String DTPEXCLUDEZERO = "ExcludeZeros";

	private static final String DTPEXCLUDENEG = "ExcludeNegatives";

	private static final String DTPEXCLUDEMISSING = "ExcludeMissing";

	// constants for custom calc function argument options
	private final static Long ESS_ASO_ALLOCATION_ZEROAMT_DEFAULT = Long
			.valueOf(1L);

	private final static Long ESS_ASO_ALLOCATION_ZEROAMT_NEXTAMT = Long
			.valueOf(2L);

	private final static Long ESS_ASO_ALLOCATION_ZEROAMT_ABORT = Long
			.valueOf(3L);

	/**
	 * Allocation method codes; populateBasis compares the stored Long with the Spread code through
	 * equals, which compares the numeric values.
	 */
	private final static Long ESS_ASO_ALLOCATION_METHOD_SHARE = Long
			.valueOf(1L);

	private final static Long ESS_ASO_ALLOCATION_METHOD_SPREAD = Long
			.valueOf(2L);

	/**
	 * The three spread skip codes are bit flags, 1, 2 and 4, that populateSpreadSkipOption ORs
	 * together, so each mix of the three exclude prompts gets its own value from 0 to 7.
	 */
	private final static Long ESS_ASO_ALLOCATION_SPREAD_SKIPMISSING = Long
			.valueOf(1L);

	private final static Long ESS_ASO_ALLOCATION_SPREAD_SKIPZERO = Long
			.valueOf(2L);

	private final static Long ESS_ASO_ALLOCATION_SPREAD_SKIPNEGATIVE = Long
			.valueOf(4L);

	/**
	 * Codes for the zero basis option; an empty prompt gives the next-amount code.
	 */
	private final static Long ESS_ASO_ALLOCATION_ERROR_NEXTAMT = Long
			.valueOf(1L);

	private final static Long ESS_ASO_ALLOCATION_ERROR_ABORT = Long.valueOf(2L);

	/**
	 * Six negative basis codes; populateNegativeBasisOption picks them from the Calculate, Next,
	 * Abort, Absolute, Missing and Zero values.
	 */
	private final static Long ESS_ASO_ALLOCATION_NEGBASIS_DEFAULT = Long
			.valueOf(1L);

	private final static Long ESS_ASO_ALLOCATION_NEGBASIS_NEXTAMT = Long
			.valueOf(2L);

	private final static Long ESS_ASO_ALLOCATION_NEGBASIS_ABORT = Long
			.valueOf(3L);

	private final static Long ESS_ASO_ALLOCATION_NEGBASIS_ABS = Long
			.valueOf(4L);

	private final static Long ESS_ASO_ALLOCATION_NEGBASIS_MISSING = Long
			.valueOf(5L);

	private final static Long ESS_ASO_ALLOCATION_NEGBASIS_ZERO = Long
			.valueOf(6L);

	/**
	 * The divide and repeat codes go under TargetSpanOption, the split and combine codes under
	 * BasisSpanOption; both pairs use the values 1 and 2 and are told apart only by the key they
	 * are stored under.
	 */
	private final static Long ESS_ASO_ALLOCATION_TIMESPAN_DIVIDEAMT = Long
			.valueOf(1L);

	private final static Long ESS_ASO_ALLOCATION_TIMESPAN_REPEATAMT = Long
			.valueOf(2L);

	private final static Long ESS_ASO_ALLOCATION_TIMESPAN_SPLIT_BASIS = Long
			.valueOf(1L);

	private final static Long ESS_ASO_ALLOCATION_TIMESPAN_COMBINE_BASIS = Long
			.valueOf(2L);

	/**
	 * Rounding method codes; an empty rounding prompt gives the errors-to-highest code.
	 */
	private final static Long ESS_ASO_ALLOCATION_ROUND_DISCARDERRORS = Long
			.valueOf(2L);

	private final static Long ESS_ASO_ALLOCATION_ROUND_ERRORSTOHIGHEST = Long
			.valueOf(3L);

	private final static Long ESS_ASO_ALLOCATION_ROUND_ERRORSTOLOWEST = Long
			.valueOf(4L);

	private final static Long ESS_ASO_ALLOCATION_ROUND_ERRORSTOLOCATION = Long
			.valueOf(5L);

	// Time span option values of the target span option prompt
	private final static String SPAN_OPTION_DIVIDE = "DIVIDEAMT";

	/**
	 * Compared with the value from TemplateHelper.getPromptValue, not with the internal value of a
	 * restricted prompt.
	 */
	private final static String SPAN_OPTION_REPEAT = "REPEATAMT";

	private final static String SPAN_OPTION_APPLYBASIS = "APPLYBASIS";

	// Internal values of the option prompts
	private final static String ABORT = "Abort";

	/**
	 * Matched with case-sensitive equals against the internal values returned by
	 * getPromptInternalValue or getRestrictedPromptValue.
	 */
	private final static String SKIPTONEXT = "SkipToNextAmount";

	private final static String SPREAD = "Spread";

	private final static String SHARE = "Share";

	private final static String ABSOLUTE = "Absolute";

	private final static String ZERO = "Zero";

	private final static String NEXT = "Next";

	private final static String CALCULATE = "Calculate";

	private final static String TOLOCATION = "ToLocation";

	private final static String TOHIGH = "ToHigh";

	private final static String TOLOW = "ToLow";

	private final static String DISCARD = "Discard";

	/**
	 * Only an exact Yes turns a spread skip flag on; any other value, null included, leaves it
	 * off.
	 */
	private final static String YES = "Yes";

	private final static String MISSING = "Missing";

	/**
	 * getMDXExpression keeps only the text after the first occurrence of this operator in the
	 * converted script.
	 */
	private final static String assignOperator = ":=";

	// wizard step indexes used by validate(int)
	private static final int POV_TAB = 0;

	/**
	 * The same indexes are passed to bean.getWizardStep to title messages, so they must match the
	 * order of the template's wizard steps; validatePOV uses index 0 directly.
	 */
	private static final int SOURCE_TAB = 1;

	private static final int DESTINATION_RANGE_TAB = 2;

	private static final int DESTINATION_TARGET_TAB = 3;

	private static final int DESTINATION_TARGETPERIOD_TAB = 4;

	private static final int DESTINATION_PERIOD_TAB = 5;

	private static final int DESTINATION_OFFSET_TAB = 6;

	private static final int DESTINATION_OFFSETPERIODS_TAB = 7;

	private static final int DESTINATION_EXCLUDE_TAB = 8;

	private static final int BASIS_TAB = 9;

	private static final int BASIS_MULTI_TAB = 10;

	private static final int BASIS_PERIOD_TAB = 11;

	private static final int BASIS_OPTIONS_TAB = 12;

	private static final int BASIS_OPTIONS_METHOD_TAB = 13;

	private static final int ROUNDING_OPTIONS_TAB = 14;

	private static final int ROUNDING_PERIOD_TAB = 15;

	private static final int ROUNDING_MEMBER_TAB = 16;

	/**
	 * Shared by every instance and set only by initStandardDims; getAmountDim and its two siblings
	 * hand out clones rather than these objects.
	 */
	public static Dimension AMOUNT_TYPE_DIM = null;

	public static Dimension TIMELEVEL_DIM = null;

	public static Dimension SCENARIO_DIM = null;

	/**
	 * Variable values used to replace variables in member strings; filled by
	 * VariableHelper.prepareVariables in getVariablesUsed or supplied by the second constructor,
	 * and returned to CHashMapCache by release only while disposeRuleVars is true.
	 */
	private Map<Object, Object> ruleVars = null;

	private IApplicationService appService = null;

	private ObjectIDResolver resolver = null;

	/**
	 * Read by validateRTPVariable and ASORule.validateRTPVariablesUsed; null until
	 * getVariablesUsed runs unless the second constructor supplies it.
	 */
	private VariableBean[] ruleVariables = null;

	private IApplication application = null;

	private IDatabase dataBase = null;

	private RuleBean rule = null;

	/**
	 * Chooses in convert between validate and populate, and is handed on to
	 * VariableHelper.prepareVariables.
	 */
	private boolean forValidation = false;

	/**
	 * Passed to MDXHelper.getCrossJoinText when building the pov, range and excludeRange sets.
	 */
	protected IFixResolver fixer = null;

	private TemplateBean bean = null;

	private FunctionStore functionStore = null;

	private TemplateReferenceBean refBean = null;

	/**
	 * Runtime prompts by DTP name; several populate methods, getValueString and
	 * getPromptInternalValue read this map directly, while getPrompt looks in promptsForValidation
	 * first.
	 */
	private Map<String, TemplatePrompt> prompts = null;

	private String name = null;

	/**
	 * Prompt values under check; getPrompt and getRestrictedPromptValue prefer an entry here,
	 * matched by name, to the same name in prompts. Only the first constructor sets it.
	 */
	private TemplatePrompt[] promptsForValidation = null;

	/**
	 * POV dimensions from outside this template; getPOVDims merges them, empty ones removed, with
	 * the template's own POV.
	 */
	private Dimension[] outerPOVDims = null;

	/**
	 * One parser serves every parsing step; convert replaces it with a new one before validating.
	 */
	private CalcScriptParseHelper parser = null;

	/**
	 * Passed with every error to ASORule.handleException; the second constructor always sets it to
	 * true.
	 */
	private boolean showAllErrors = false;

	/**
	 * Pooled list that the ASORule helpers receive for collecting errors; getValidationExceptions
	 * copies it, and release returns it to ArrayListCache and nulls the field.
	 */
	private ArrayList<ValidationException> validationExceptions = ArrayListCache
			.getArrayList();

	/**
	 * Non-excluded dimensions of the database; validateAllDimensionsSpecfied starts from all of
	 * them and removes the ones the prompts cover.
	 */
	private IDimension[] allDimensions = null;

	private IUserContext userContext = null;

	/**
	 * Cleared by validateRTPVariable when any runtime variable has no value, which makes
	 * validate(IDatabase) skip the server check; no code here sets it back to true.
	 */
	private boolean performAPIValidation = true;

	/**
	 * Set by populateTarget; populateRange adds the base time level member to the range only while
	 * this is false.
	 */
	private boolean baseMemberAddedtoTarget = false;

	/**
	 * Rule variables by name, filled by getVariablesUsed; a later variable with the same name
	 * replaces an earlier one.
	 */
	private Map<String, VariableBean> variables = new CHashMap<String, VariableBean>();

	/**
	 * When true, members of one dimension go to validateAndGetMembers in one batch instead of one
	 * validateAndGetMember call each; the first constructor takes it from rule.isValid(), the
	 * second leaves it false.
	 */
	private boolean allowGroupMembersValidation = false;

	// whether ruleVars is owned by this bean and has to be released
	private boolean disposeRuleVars = true;

	/**
	 * Builds a bean whose checks read promptsForValidation before prompts; ruleVars stays null
	 * until getVariablesUsed takes a pooled map, which this bean then owns. The application and
	 * database come from appService by the rule's product id, location and plan type.
	 */
	public ASOAllocationBean(IUserContext userContext,
			IApplicationService appService, ObjectIDResolver resolver,
			FunctionStore functionStore, IFixResolver fixResolver,
			RuleBean rule, Dimension[] outerPOVDims, TemplateReferenceBean refBean,
			TemplateBean bean, TemplatePrompt[] promptsForValidation,
			Map<String, TemplatePrompt> prompts, boolean forValidation,
			boolean showAllErrors) throws Exception
	{
		this.userContext = userContext;
		this.appService = appService;
		this.resolver = resolver;
		this.fixer = fixResolver;
		this.functionStore = functionStore;
		this.rule = rule;
		this.allowGroupMembersValidation = rule.isValid();
		this.refBean = refBean;
		this.bean = bean;
		this.name = ASORule.getBeanDisplayName(bean);
		this.forValidation = forValidation;
		this.showAllErrors = showAllErrors;
		this.application = appService.getApplication(rule.getProductID(), rule
				.getLocation());
		this.dataBase = appService.getPlanType(rule.getProductID(), rule
				.getLocation(), rule.getPlanType());
		this.allDimensions = dataBase.getNonExcludedDimensions();
		this.promptsForValidation = promptsForValidation;
		this.prompts = prompts;
		this.outerPOVDims = outerPOVDims;
		this.parser = new CalcScriptParseHelper();
		// The allocation template id comes from the database's application and is used only when
		// the standard dimensions still have to be loaded.
		int allocTemplateId = dataBase.getApplication().getAllocationBeanID(dataBase);
		initStandardDims(allocTemplateId);
	}

	// the rule variables and the variable map are provided by the caller
	public ASOAllocationBean(IUserContext userContext,
			IApplicationService appService, ObjectIDResolver resolver,
			FunctionStore functionStore, IFixResolver fixResolver,
			RuleBean rule, VariableBean[] ruleVariables,
			Map<Object, Object> ruleVars, Dimension[] outerPOVDims,
			TemplateReferenceBean refBean, TemplateBean bean,
			Map<String, TemplatePrompt> prompts, boolean forValidation,
			boolean showAllErrors) throws Exception
	{
		this.userContext = userContext;
		this.appService = appService;
		this.resolver = resolver;
		this.functionStore = functionStore;
		this.fixer = fixResolver;
		this.rule = rule;
		this.bean = bean;
		this.refBean = refBean;
		this.name = ASORule.getBeanDisplayName(bean);
		this.forValidation = forValidation;
		// Unlike the first constructor, errors are always collected in full whatever showAllErrors
		// was passed, and promptsForValidation stays null, so getPrompt reads only prompts.
		this.showAllErrors = true;
		this.application = appService.getApplication(rule.getProductID(), rule
				.getLocation());
		this.dataBase = appService.getPlanType(rule.getProductID(), rule
				.getLocation(), rule.getPlanType());
		this.allDimensions = dataBase.getNonExcludedDimensions();
		this.ruleVariables = ruleVariables;
		this.ruleVars = ruleVars;
		// ruleVars belongs to the caller here, so release must not return it to the pool.
		this.disposeRuleVars = false;
		this.prompts = prompts;
		this.outerPOVDims = outerPOVDims;
		this.parser = new CalcScriptParseHelper();
		int allocTemplateId = dataBase.getApplication().getAllocationBeanID(dataBase);
		initStandardDims(allocTemplateId);
	}

	/**
	 * Loads the three standard dimensions from the system allocation template only while one of
	 * them is null; once all three are set the template is not read again. Each Dimension is built
	 * from the name stored in the matching template prompt. If reading the template throws, the
	 * error is logged and the fields take whatever was built before the failure, so a later call
	 * tries again.
	 */
	private static void initStandardDims(int allocTemplateId)
	{
		if (AMOUNT_TYPE_DIM == null || TIMELEVEL_DIM == null
				|| SCENARIO_DIM == null)
		{
			Dimension d1 = null, d2 = null, d3 = null;
			try
			{
				TemplateBean template = (TemplateBean) CalcMgrServerService
						.getTemplateDesigner().getSysTemplate(allocTemplateId, true);
				d1 = new Dimension(template.getDTPValue(DTPAMOUNTTYPEDIM));
				d2 = new Dimension(template.getDTPValue(DTPTIMELEVELDIM));
				d3 = new Dimension(template.getDTPValue(DTPSCENARIODIM));
			}
			catch (Throwable t)
			{
				GenericLogger.logStackTrace(t);
			}
			AMOUNT_TYPE_DIM = d1;
			TIMELEVEL_DIM = d2;
			SCENARIO_DIM = d3;
		}
	}

	/**
	 * Validation first swaps in a new parser; validate itself ends by calling populate, so both
	 * paths leave the arguments stored.
	 */
	public void convert(IDatabase database) throws Exception
	{
		if (this.forValidation)
		{
			this.parser = new CalcScriptParseHelper();
			validate(database);
		}
		else
			populate();
	}

	// get variables used
	private void getVariablesUsed() throws Exception
	{
		// Loads the rule's variables, prepares their values into ruleVars and indexes them by
		// name. validate(int) calls this before every step because validateRTPVariable walks
		// ruleVariables, which is otherwise null for a bean built by the first constructor.
		this.ruleVariables = rule.getVariables(userContext, appService,
				resolver.getVariableDesigner(), false);

		// A pooled map is taken only when none exists yet, and marking it owned lets release hand
		// it back.
		if (ruleVars == null)
		{
			ruleVars = CHashMapCache.getMap();
			disposeRuleVars = true;
		}

		VariableHelper.prepareVariables(appService, rule, ruleVariables,
				ruleVars, forValidation);

		for (VariableBean variable : ruleVariables)
			variables.put(variable.getName(), variable);
	}

	/**
	 * populate the template details from the prompts and store them in the map
	 * 
	 * @throws Exception
	 */
	public void populate() throws Exception
	{
		// Order matters: populateBasis reads the allocationMethod and spreadSkipOptions stored by
		// the two calls before it, populateTarget sets the flag populateRange checks, and
		// populateTargetBasisSpanOption copies TargetTimeSpan, which populateTargetTimeSpan(null)
		// leaves as it was.
		populatePOV();
		populateAmountInfo();
		populateZeroAmountOption();
		populateCreditDebitMembers();
		populateExcludeRange();
		populateTarget();
		populateRange();
		populateOffset();
		populateSpreadSkipOption();
		populateAllocationMethod();
		populateBasis();
		populateTargetTimeSpan(null);
		populateTargetBasisSpanOption();
		populateZeroBasisOption();
		populateNegativeBasisOption();
		populateRoundInfo();
	}

	/**
	 * zeroAmountOption - output argument
	 */
	protected void populateZeroAmountOption()
	{
		// Abort gives the abort code, SkipToNextAmount the next-amount code, and any other value,
		// empty included, the default, so this key always gets a value.
		String s = getPromptInternalValue(DTPZEROAMOUNTOPTION);
		if (!Util.isEmpty(s))
		{
			if (s.equals(ABORT))
				put("zeroAmountOption", ESS_ASO_ALLOCATION_ZEROAMT_ABORT);
			else if (s.equals(SKIPTONEXT))
				put("zeroAmountOption", ESS_ASO_ALLOCATION_ZEROAMT_NEXTAMT);
			else
				put("zeroAmountOption", ESS_ASO_ALLOCATION_ZEROAMT_DEFAULT);
		}
		else
			put("zeroAmountOption", ESS_ASO_ALLOCATION_ZEROAMT_DEFAULT);
	}

	/**
	 * Only Abort and SkipToNextAmount are accepted; an empty value gives the next-amount code, and
	 * any other value throws a RuntimeException with no message, which ends populate.
	 */
	protected void populateZeroBasisOption()
	{
		String s = getPromptInternalValue(DTPZEROBASISOPTION);
		if (!Util.isEmpty(s))
		{
			if (s.equals(ABORT))
				put("zeroBasisOption", ESS_ASO_ALLOCATION_ERROR_ABORT);
			else if (s.equals(SKIPTONEXT))
				put("zeroBasisOption", ESS_ASO_ALLOCATION_ERROR_NEXTAMT);
			else
				throw new RuntimeException();
		}
		else
			put("zeroBasisOption", ESS_ASO_ALLOCATION_ERROR_NEXTAMT);
	}

	/**
	 * Example: an internal value of Absolute stores 4, Calculate stores 1. A non-empty value
	 * matching none of the six stores nothing, so NegativeBasisOption keeps whatever was stored
	 * before.
	 */
	protected void populateNegativeBasisOption()
	{
		String s = getPromptInternalValue(DTPNEGATIVEBASISOPTION);
		if (!Util.isEmpty(s))
		{
			if (s.equals(ABORT))
				put("NegativeBasisOption", ESS_ASO_ALLOCATION_NEGBASIS_ABORT);
			else if (s.equals(NEXT))
				put("NegativeBasisOption", ESS_ASO_ALLOCATION_NEGBASIS_NEXTAMT);
			else if (s.equals(ZERO))
				put("NegativeBasisOption", ESS_ASO_ALLOCATION_NEGBASIS_ZERO);
			else if (s.equals(ABSOLUTE))
				put("NegativeBasisOption", ESS_ASO_ALLOCATION_NEGBASIS_ABS);
			else if (s.equals(CALCULATE))
				put("NegativeBasisOption", ESS_ASO_ALLOCATION_NEGBASIS_DEFAULT);
			else if (s.equals(MISSING))
				put("NegativeBasisOption", ESS_ASO_ALLOCATION_NEGBASIS_MISSING);
		}
		else
			put("NegativeBasisOption", ESS_ASO_ALLOCATION_NEGBASIS_DEFAULT);
	}

	/**
	 * Example: ExcludeZeros Yes, ExcludeNegatives No and ExcludeMissing Yes give 2 | 1 = 3.
	 * Without an ExcludeZeros prompt the key is removed, which populateBasis reads as null and so
	 * still builds the basis.
	 */
	protected void populateSpreadSkipOption()
	{
		TemplatePrompt pr = getPrompt(DTPEXCLUDEZERO);
		if (pr != null)
		{
			String sz = getPromptInternalValue(DTPEXCLUDEZERO);
			String sn = getPromptInternalValue(DTPEXCLUDENEG);
			String sm = getPromptInternalValue(DTPEXCLUDEMISSING);
			long option = 0;
			if (YES.equals(sz))
				option = ESS_ASO_ALLOCATION_SPREAD_SKIPZERO;
			if (YES.equals(sn))
				option = option | ESS_ASO_ALLOCATION_SPREAD_SKIPNEGATIVE;
			if (YES.equals(sm))
				option = option | ESS_ASO_ALLOCATION_SPREAD_SKIPMISSING;
			put("spreadSkipOptions", new Long(option));
		}
		else
			remove("spreadSkipOptions");
	}

	/**
	 * roundDigits is the prompt value as entered. For ToLocation, the rounding members, variables
	 * and functions replaced and sorted, become a tuple in the form built by
	 * generateMDXFormattedDimMems; any other method stores an empty location. A non-empty method
	 * value that matches none of the four stores no roundMethod but still sets an empty location.
	 */
	protected void populateRoundInfo() throws Exception
	{
		String s = TemplateHelper.getPromptValue(application, prompts
				.get(DTPROUNDDIGITS));
		put("roundDigits", s);

		// roundMethod
		s = getPromptInternalValue(DTPROUNDMETHOD);
		if (!Util.isEmpty(s))
		{
			if (s.equals(TOLOCATION))
				put("roundMethod", ESS_ASO_ALLOCATION_ROUND_ERRORSTOLOCATION);
			else if (s.equals(TOHIGH))
				put("roundMethod", ESS_ASO_ALLOCATION_ROUND_ERRORSTOHIGHEST);
			else if (s.equals(TOLOW))
				put("roundMethod", ESS_ASO_ALLOCATION_ROUND_ERRORSTOLOWEST);
			else if (s.equals(DISCARD))
				put("roundMethod", ESS_ASO_ALLOCATION_ROUND_DISCARDERRORS);
		}
		else
			put("roundMethod", ESS_ASO_ALLOCATION_ROUND_ERRORSTOHIGHEST);

		// rounding dimensions
		if (TOLOCATION.equals(s))
		{
			Dimension[] roundingMemDims = getDTPDims(
					DTPROUNDTOLOCATION, true, true);

			s = generateMDXFormattedDimMems(Dimension.sort(roundingMemDims));
		}
		else
			s = "";

		put("roundToLocation", s);
	}

	/**
	 * A restricted prompt's runtime value is the display text of the chosen option; the template's
	 * copy of the same prompt turns that text into the internal value compared with the option
	 * constants. A prompt that is missing or not a RestrictedPrompt gives an empty string, which
	 * the populate methods treat as the default.
	 */
	private String getPromptInternalValue(String dtpName)
	{
		Object pr = prompts.get(dtpName);
		RestrictedPrompt resPrompt = null;
		String selDispValue = null;
		String selDBValue = null;

		if (pr instanceof RestrictedPrompt)
		{
			// get the display value of the prompt selected value
			resPrompt = (RestrictedPrompt) pr;
			selDispValue = resPrompt.getValueString();

			// get the internal value of the prompt selected value
			resPrompt = (RestrictedPrompt) getDTPTemplatePrompt(dtpName);
			selDBValue = resPrompt.getPromptValue(selDispValue);
			return selDBValue;
		}
		else
			return "";
	}

	/**
	 * An empty value gives Spread; any value other than Spread or Share throws a RuntimeException.
	 */
	protected void populateAllocationMethod()
	{
		String s = getPromptInternalValue(DTPALLOCATIONMETHOD);
		if (!Util.isEmpty(s))
		{
			if (s.equals(SPREAD))
				put("allocationMethod", ESS_ASO_ALLOCATION_METHOD_SPREAD);
			else if (s.equals(SHARE))
				put("allocationMethod", ESS_ASO_ALLOCATION_METHOD_SHARE);
			else
				throw new RuntimeException();
		}
		else
			put("allocationMethod", ESS_ASO_ALLOCATION_METHOD_SPREAD);
	}

	/**
	 * Returns a new array in which each dimension whose value contains functions is replaced by a
	 * new Dimension holding the text from MDXHelper.convertFunctionMDXFormat; dimensions without
	 * functions are the same objects as in dims. The ASORule parsing helpers get showAllErrors and
	 * validationExceptions for reporting.
	 */
	private Dimension[] getFunctionsReplaced(Dimension[] dims) throws Exception
	{
		Dimension dim = null;
		Dimension[] newDims = new Dimension[dims.length];

		String newValue = null;
		String dimVal = null;
		// Expressions are parsed as an assignment to this quoted timestamp, which
		// removeDummyDestination then takes out of the parsed results by string equality.
		String dummDest = "\"" + System.currentTimeMillis() + "\"";
		Object[] members = null;

		for (int i = 0; i < dims.length; i++)
		{
			dim = dims[i];

			dimVal = dim.getMemberString();
			if (ASORule.isExpression(dimVal, parser))
			{
				members = ASORule.getFunctionsParsedFromExpression(dimVal,
						dummDest, appService, ruleVars, parser, bean,
						showAllErrors, validationExceptions);

				members = removeDummyDestination(members, dummDest);
			}
			else
			{
				members = ASORule.getFunctionsParsedFromVal(dimVal, appService,
						ruleVars, parser, bean, showAllErrors,
						validationExceptions);
			}

			if (!Util.isEmpty(members))
			{
				newValue = MDXHelper.convertFunctionMDXFormat(dimVal, members,
						dim.getName());
				dim = new Dimension(dims[i].getName(), newValue);
			}
			newDims[i] = dim;
		}
		return newDims;
	}

	/**
	 * List.remove(Object) drops only the first equal element, so one dummy destination is removed
	 * per call; the pooled list is handed back in finally even if copying fails.
	 */
	private Object[] removeDummyDestination(Object[] members, String dummyDest)
	{
		List<Object> list = ArrayListCache.getArrayList();
		try
		{
			Util.addArrayToList(list, members);
			list.remove(dummyDest);
			return list.toArray();
		}
		finally
		{
			ArrayListCache.releaseList(list);
		}
	}

	/**
	 * Builds an MDX tuple from the members of dims in array order, skipping empty members, after
	 * replacing variables. Example: members Jan and Actual give "(" + formatted Jan + ", " +
	 * formatted Actual + ")". No dims, or no non-empty member, gives an empty string. The pooled
	 * buffer is released in finally after toString has copied it.
	 */
	protected String generateMDXFormattedDimMems(Dimension[] dims)
			throws Exception
	{
		String dimValue = null;
		StringBuilder mdxFormatted = null;
		try
		{
			if (Util.isEmpty(dims))
				return "";

			for (int i = 0; i < dims.length; i++)
			{
				dimValue = dims[i].getMemberString();
				if (!Util.isEmpty(dimValue))
				{
					dimValue = ASORule.getMembersWithVarsReplaced(dimValue,
							appService, ruleVars);

					// The buffer is taken only when the first non-empty member appears, so it can
					// still be null when the finally block runs.
					if (mdxFormatted == null)
						mdxFormatted = StringBufferCache.getBuffer();

					if (mdxFormatted.length() == 0)
						mdxFormatted.append("(")
								.append(getMDXFormattedMember(dimValue));
					else
						mdxFormatted.append(", ").append(
								getMDXFormattedMember(dimValue));
				}
			}

			if (Util.isEmpty(mdxFormatted))
				return "";

			mdxFormatted.append(")");
			return mdxFormatted.toString();
		}
		finally
		{
			StringBufferCache.releaseBuffer(mdxFormatted);
		}
	}

	private void populateRange() throws Exception
	{
		Dimension[] rangeDims = getDTPDims(DTPRANGE, true, false);
		// The array is copied before setMember rewrites the members below.
		rangeDims = (Dimension[]) Util.cloneArray(rangeDims);
		for (Dimension dm : rangeDims)
		{
			String member = dm.getMemberString();
			if (!Util.isEmpty(member) && !MDXHelper.isFunction(member))
			{
				member = "@Level0Descendants(" + member + ")";
				dm.setMember(member);
			}
		}

		if (!Util.isEmpty(rangeDims) && !baseMemberAddedtoTarget)
			rangeDims = addBaseMember(rangeDims);

		String range = MDXHelper
				.getCrossJoinText(Dimension.sort(rangeDims), fixer);
		put("range", range);
	}

	/**
	 * The DTP's value is a dimension name; true only if Dimension.findDimension finds that
	 * dimension in dims and it has a non-empty member. No such prompt or dimension gives false.
	 */
	private boolean isDTPDimPopulatedInDims(Dimension[] dims, String dtpName)
	{
		TemplatePrompt pr = prompts.get(dtpName);
		if (pr != null)
		{
			Dimension dim = Dimension.findDimension(dims, pr.getValueString());

			if (dim != null)
				return !Util.isEmpty(dim.getMemberString());
		}
		return false;
	}

	protected void populateExcludeRange() throws Exception
	{
		Dimension[] exclRangeDims = getDTPDims(DTPEXCLUDERANGE, true, false);

		String exclRange = MDXHelper.getCrossJoinText(Dimension
				.sort(exclRangeDims), fixer);
		put("excludeRange", exclRange);
	}

	/**
	 * Target dimensions from the prompt, variables and functions replaced, are merged with the
	 * template's own target dimensions and then with the target scenario plus base member; the
	 * sorted result becomes a tuple.
	 */
	private void populateTarget() throws Exception
	{
		Dimension[] targetDims = getDTPDims(DTPTARGET, true, true);
		Dimension[] dtpDims = getDTPTemplateDimensions(DTPTARGET);
		targetDims = Dimension.merge(targetDims, dtpDims);
		// Set here, and populate runs populateRange right after this, so the range then gets no
		// base member.
		baseMemberAddedtoTarget = true;
		targetDims = Dimension.merge(targetDims, addBaseMember(getDTPDims(
				DTPTARGETSCENARIO, true, true)));
		put("target", generateMDXFormattedDimMems(Dimension.sort(targetDims)));
	}

	/**
	 * Offset dimensions get the base member first, then the template's target dimensions, the
	 * target prompt, the single target period and the template's target scenario are merged in
	 * that order; the sorted result becomes a tuple.
	 */
	private void populateOffset() throws Exception
	{
		Dimension[] offsetDims = getDTPDims(DTPOFFSETPERIOD, true, true);
		if (Dimension.isEmpty(offsetDims))
			offsetDims = getDTPDims(DTPOFFSET, true, true);

		offsetDims = addBaseMember(offsetDims);

		Dimension[] dtpDims = getDTPTemplateDimensions(DTPTARGET);
		offsetDims = Dimension.merge(offsetDims, dtpDims);

		offsetDims = Dimension.merge(offsetDims, getDTPDims(DTPTARGET, true,
				true), false);
		offsetDims = Dimension.merge(offsetDims, getDTPDims(DTPTARGETPERIODSINGLE,
				true, false), false);
		offsetDims = Dimension.merge(offsetDims, getDTPTemplateDimensions(
				DTPTARGETSCENARIO), false);

		put("offset", generateMDXFormattedDimMems(Dimension.sort(offsetDims)));
	}

	/**
	 * Each prompt value has its double quotes removed before being turned into the MDX member
	 * form.
	 */
	protected void populateCreditDebitMembers() throws Exception
	{
		String member = Util.removeDQuoteString(TemplateHelper
				.getPromptValue(application, prompts.get(DTPCREDITMEMBER)),
				true);
		member = getMDXFormattedMember(member);
		put("creditMember", member);

		member = Util.removeDQuoteString(TemplateHelper.getPromptValue(
				application, prompts.get(DTPDEBITMEMBER)), true);
		member = getMDXFormattedMember(member);
		put("debitMember", member);
	}

	/**
	 * A Spread allocation with all three exclude options off stores an empty basis. Otherwise the
	 * basis is the prompt's dimensions plus the amount type dimension, which is added only when
	 * the basis has dimensions, so an empty basis prompt gives an empty string.
	 */
	protected void populateBasis() throws Exception
	{
		Long l = (Long) get("allocationMethod");
		if (ESS_ASO_ALLOCATION_METHOD_SPREAD.equals(l))
		{
			l = (Long) get("spreadSkipOptions");
			if (l != null && l.longValue() == 0)
			{
				put("basis", "");
				return;
			}
		}

		Dimension[] basisDims = getDTPDims(DTPBASIS, true, true);
		if (!Util.isEmpty(basisDims))
			basisDims = addAmountTypeDim(basisDims);

		put("basis", generateMDXFormattedDimMems(Dimension.sort(basisDims)));
	}

	/**
	 * Stores the value only when it is non-empty; populate passes null, so TargetTimeSpan keeps
	 * any value stored earlier.
	 */
	protected void populateTargetTimeSpan(String value) throws Exception
	{
		// time span for which target is to be allocated
		if (!Util.isEmpty(value))
			put("TargetTimeSpan", value);
	}

	// populates both TargetSpanOption and BasisSpanOption
	protected void populateTargetBasisSpanOption()
	{
		// The span option is compared as the plain prompt value. Example: APPLYBASIS stores the
		// repeat code for the target, the split code for the basis and copies TargetTimeSpan to
		// BasisTimeSpan; an unknown non-empty value stores neither option.
		String targetSpanOption = TemplateHelper.getPromptValue(application,
				prompts.get(DTPTARGETSPANOPTION));

		if (!Util.isEmpty(targetSpanOption))
		{
			// 1. Divide input amount (but not the Basis)
			if (targetSpanOption.equals(SPAN_OPTION_DIVIDE))
			{
				put("TargetSpanOption", ESS_ASO_ALLOCATION_TIMESPAN_DIVIDEAMT);
				put("BasisSpanOption", ESS_ASO_ALLOCATION_TIMESPAN_COMBINE_BASIS);
				populateBasisTimeSpan(null); // Leaves an empty string
			}
			// 2. Repeat input amount, but not the Basis
			else if (targetSpanOption.equals(SPAN_OPTION_REPEAT))
			{
				put("TargetSpanOption", ESS_ASO_ALLOCATION_TIMESPAN_REPEATAMT);
				put("BasisSpanOption", ESS_ASO_ALLOCATION_TIMESPAN_COMBINE_BASIS);
				populateBasisTimeSpan(null); // Leaves an empty string
			}
			// 3. Repeat input amount, and apply Basis for each period
			else if (targetSpanOption.equals(SPAN_OPTION_APPLYBASIS))
			{
				put("TargetSpanOption", ESS_ASO_ALLOCATION_TIMESPAN_REPEATAMT);
				put("BasisSpanOption", ESS_ASO_ALLOCATION_TIMESPAN_SPLIT_BASIS);
				// timespan for the basis is the same as the target timespan
				populateBasisTimeSpan((String) get("TargetTimeSpan"));
			}
		}
		else
		// Default: Use Divide Amount and Combine Basis
		{
			put("BasisSpanOption", ESS_ASO_ALLOCATION_TIMESPAN_COMBINE_BASIS);
			put("TargetSpanOption", ESS_ASO_ALLOCATION_TIMESPAN_DIVIDEAMT);
			try
			{
				// reset the basis time span
				populateBasisTimeSpan("");
			}
			catch (Throwable t)
			{
				GenericLogger.logStackTrace(t);
				populateBasisTimeSpan(null);
			}
		}
	}

	/**
	 * Null and empty both become an empty string, so BasisTimeSpan is never null after this runs.
	 */
	protected void populateBasisTimeSpan(String value)
	{
		put("BasisTimeSpan", Util.isEmpty(value) ? "" : value);
	}

	/**
	 * Merges in the dimension and member from the amount type prompt, variables and functions
	 * replaced.
	 */
	private Dimension[] addAmountTypeDim(Dimension[] dims) throws Exception
	{
		return Dimension.merge(dims, getDTPDims(DTPAMOUNTTYPEDIM, true, true));
	}

	/**
	 * A constant amount wins and goes out with an empty context. Otherwise each amount dimension
	 * is read: an expression becomes the amount through getMDXExpression and each plain member
	 * joins the context tuple. Example: members Sales and Actual plus an expression give the
	 * expression as amount and "(Sales, Actual)", MDX-formatted, as context; with no expression
	 * the tuple is the amount and the context is empty. With neither, both are stored as null.
	 */
	protected void populateAmountInfo() throws Exception // amount and
																												// amountcontext
	{
		String amountInfo[] = new String[2];

		TemplatePrompt constPr = prompts.get(DTPAMOUNTCONSTANT);
		String constAmt = null;
		if (constPr != null)
			constAmt = TemplateHelper.getPromptValue(application, constPr);

		if (!Util.isEmpty(constAmt))
		{
			amountInfo[0] = constAmt;
			amountInfo[1] = "";
		}
		else
		{
			String amount = null;
			String mdxFormatted = null;
			String dimValue = null;
			StringBuilder amountContext = null;

			try
			{
				Dimension[] sourceDims = getDTPDims(DTPAMOUNT, true, true);
				sourceDims = addAmountTypeDim(sourceDims);

				// Time Span for Source Amount
				Dimension[] timeSpanDims = getDTPMemberDims(DTPAMOUNTSPANOPTION, true, true);
				// A time span prompt with dimensions is merged into the source dimensions, so its
				// member goes through the same tuple loop below.
				if (!Dimension.isEmpty(timeSpanDims))
				{
					sourceDims = Dimension.merge(sourceDims, timeSpanDims);
				}
				else
				{
					// no time span given, add the base member of the time level
					// dimension
					sourceDims = addBaseMember(sourceDims);
				}

				for (int i = 0; i < sourceDims.length; i++)
				{
					dimValue = sourceDims[i].getMemberString();

					if (!Util.isEmpty(dimValue))
					{
						// When several dimensions hold expressions each one overwrites amount, so
						// the last in array order is sent; validateSource reports more than one
						// expression.
						if (ASORule.isExpression(dimValue, parser))
						{
							amount = getMDXExpression(dimValue);
						}
						else
						{
							if (amountContext == null)
								amountContext = StringBufferCache.getBuffer();

							mdxFormatted = getMDXFormattedMember(dimValue);

							if (amountContext.length() == 0)
								amountContext.append("(").append(mdxFormatted);
							else
								amountContext.append(", ").append(mdxFormatted);
						}
					}
				}

				if (!Util.isEmpty(amountContext))
					amountContext.append(")");

				if (amount != null)
				{
					amountInfo[0] = amount;
					amountInfo[1] = (amountContext != null ? amountContext
							.toString() : "");
				}
				else if (amountContext != null)
				{
					amountInfo[0] = amountContext.toString();
					amountInfo[1] = "";
				}
			}
			finally
			{
				// Released after toString has copied the text into amountInfo.
				StringBufferCache.releaseBuffer(amountContext);
			}
		}
		put("amount", amountInfo[0]);
		put("amountContext", amountInfo[1]);
		// Time Span for Source Amount - initialized to be empty
		put(DTPAMOUNTSPANOPTION, "");
	}

	// converts the expression to MDX and returns the part after the assign
	// operator
	private String getMDXExpression(String dimValue)
	{
		// Wraps the value in a dummy assignment, converts it with the parser and keeps the trimmed
		// text after ":=" minus its last character. Example: a converted text ending in "X := (A +
		// B);" gives "(A + B)". Any conversion or substring failure is logged and gives an empty
		// string.
		String script = ASORule.getDummyAssignScript(dimValue, null);
		try
		{
			script = parser.CS2MDXCustomCalc(script, null, null, null);

			script = script.substring(script.indexOf(assignOperator)
					+ assignOperator.length());
			script = script.substring(0, script.length() - 1).trim();
		}
		catch (Throwable t)
		{
			GenericLogger.logStackTrace(t);
			script = "";
		}
		return script;
	}

	/**
	 * Asked of the application only for databases reporting isEssbase(); any other database
	 * answers true, so checkNotWithinRange accepts every member there.
	 */
	private boolean isLevelZeroDescendant(String memVal, String parentMem,
			String dimension) throws Exception
	{
		if (dataBase.isEssbase())
		{
			IDimension dim = dataBase.findDimension(dimension);

			IEssbaseApplication app = dataBase.getApplication()
					.getInterface(IEssbaseApplication.class);

			return app.isLevelZeroDescandant(dataBase, dim, parentMem, memVal);
		}
		return true;
	}

	private String getMDXFormattedMember(String val) throws Exception
	{
		return MDXHelper.convertMemeberToMDX(val);
	}

	/**
	 * The POV is a cross join of the merged outer and template POV dimensions, sorted; variables
	 * are replaced but functions are kept as entered.
	 */
	protected void populatePOV() throws Exception
	{
		// getting POV now
		Dimension[] povDims = getPOVDims();

		String pov = MDXHelper.getCrossJoinText(Dimension.sort(povDims), fixer);

		put("pov", pov);
	}

	private Dimension[] getPOVDims() throws Exception
	{
		// outer POV and POV
		return Dimension.merge(Dimension.removeEmptyDims(outerPOVDims), Dimension
				.removeEmptyDims(getDTPDims(DTPPOV, true, false)));
	}

	/**
	 * Gives -1 when no prompt exists; callers compare the type with fixed numbers.
	 */
	private int getDTPType(String dtpName)
	{
		TemplatePrompt prompt = getPrompt(dtpName);
		if (prompt != null)
			return prompt.getType();
		else
			return -1;
	}

	/**
	 * For a member prompt the dimension comes from the prompt named by the template prompt's first
	 * dependency, if there is one, otherwise from the template prompt, and the prompt's value
	 * becomes the member of the first dimension. No prompt or no dimensions gives EMPTY_ARRAY.
	 */
	private Dimension[] getDTPMemberDims(String dtpName, boolean replaceVars,
			boolean replaceFunctions)
			throws Exception
	{
		TemplatePrompt prompt = getPrompt(dtpName);
		if (prompt != null)
		{
			String value = prompt.getValueString();
			prompt = getDTPTemplatePrompt(dtpName);
			TemplateDependency[] dependencies = prompt.getDependencies();

			Dimension[] dims = Dimension.EMPTY_ARRAY;
			if (!Util.isEmpty(dependencies))
			{
				String depDTPName = dependencies[0].getDtpName();
				prompt = getPrompt(depDTPName);
			}

			// When the dependency names a prompt that getPrompt cannot find, dims stays empty and
			// EMPTY_ARRAY is returned.
			if (prompt != null)
				dims = prompt.getDimensions();

			if (!Util.isEmpty(dims))
			{
				// return prompt value as its single scalar val
				Dimension[] retDims = dims.clone();
				retDims[0].setMember(value);

				if (replaceVars)
					retDims = ASORule.getVarsReplaced(retDims,
							appService, ruleVars);
				if (replaceFunctions)
					retDims = getFunctionsReplaced(retDims);

				return retDims;
			}
		}
		return Dimension.EMPTY_ARRAY;
	}

	/**
	 * Returns the dimensions of the given DTP, with variables and functions
	 * optionally replaced
	 * 
	 * @param dtpName
	 * @param replaceVars
	 * @param replaceFunctions
	 * @return
	 * @throws Exception
	 */
	protected Dimension[] getDTPDims(String dtpName, boolean replaceVars,
			boolean replaceFunctions)
			throws Exception
	{
		// Member prompts go to getDTPMemberDims; other prompts give a copy of their dimension
		// array. Variables are replaced before functions, so functions brought in by variable
		// values are also seen by getFunctionsReplaced.
		TemplatePrompt prompt = getPrompt(dtpName);
		if (prompt != null)
		{
			if (prompt.isMember())
				return getDTPMemberDims(dtpName, replaceVars, replaceFunctions);

			Dimension[] retDims = prompt.getDimensions();
			if (Util.isEmpty(retDims))
				return Dimension.EMPTY_ARRAY;

			Dimension[] newDims = Dimension.EMPTY_ARRAY;
			newDims = (Dimension[]) Util.cloneArray(retDims);
			if (newDims == null)
				newDims = Dimension.EMPTY_ARRAY;

			if (replaceVars)
				newDims = ASORule.getVarsReplaced(newDims,
						appService, ruleVars);
			if (replaceFunctions)
				newDims = getFunctionsReplaced(newDims);

			return newDims;
		}
		return Dimension.EMPTY_ARRAY;
	}

	/**
	 * A missing prompt gives an empty string, not null.
	 */
	private String getDTPMemberValue(TemplatePrompt prompt, boolean replaceVars)
			throws Exception
	{
		String memVal = null;
		if (prompt != null)
		{
			memVal = prompt.getValueString();
			if (replaceVars)
			{
				memVal = ASORule.getMembersWithVarsReplaced(memVal,
						appService, ruleVars);
			}
		}
		else
			memVal = "";

		return memVal;
	}

	/**
	 * The runtime prompt's dependencies win; the template prompt is read only when the runtime
	 * prompt is missing or has none.
	 */
	private TemplateDependency[] getDTPDependencies(String dtpName)
	{
		TemplateDependency[] depend = null;
		Object prompt = null;
		if (prompts != null)
		{
			prompt = prompts.get(dtpName);
			if (prompt != null)
				depend = ((TemplatePrompt) prompt).getDependencies();
		}

		if (depend == null)
		{
			TemplatePrompt pr = getDTPTemplatePrompt(dtpName);
			if (pr != null)
				depend = pr.getDependencies();
		}
		return depend;
	}

	/**
	 * Gives null, not EMPTY_ARRAY, when the template has no such prompt.
	 */
	protected Dimension[] getDTPTemplateDimensions(String dtpName)
	{
		TemplatePrompt prompt = getDTPTemplatePrompt(dtpName);
		if (prompt != null)
			return prompt.getDimensions();
		else
			return null;
	}

	/**
	 * Reads only the template definition in bean, not the runtime values.
	 */
	private TemplatePrompt getDTPTemplatePrompt(String dtpName)
	{
		return TemplatePrompt.findPrompt(bean.getPrompts(), dtpName);
	}

	/**
	 * Validates all the prompt values at the template level: checks the RTP
	 * variables used and each wizard step, populates the function arguments
	 * and passes them to the server for validation
	 * 
	 * @param database
	 * @throws Exception
	 */
	public void validate(IDatabase database) throws Exception
	{
		// The VALIDATE_IN_CALCMGR_ASO property, true by default, turns the local step checks on;
		// populate and the server check run either way, populate after the checks so the server
		// sees the arguments built from the checked values. This path does not call
		// getVariablesUsed, so it relies on ruleVariables from the second constructor or an
		// earlier call.
		boolean validateCalcMgr = ConfigurationManager.getProperty(
				"VALIDATE_IN_CALCMGR_ASO", true);
		if (validateCalcMgr)
		{
			ASORule.validateRTPVariablesUsed(ruleVariables, database, bean,
					showAllErrors, validationExceptions);
			validatePOV();
			validateSource();
			validateDestinationRange();
			validateDestinationTargetWithPeriod();
			validateOffset();
			validateDestinationExclude();
			validateBasis(false);
			validateBasisOptions();
			validateRoundingMB();
		}

		// handle the refreshed data that was validated
		populate();

		if (performAPIValidation)
		{
			// pass to server for DB dependent parameter validation
			if (database.isEssbase())
			{
				// A ValidationException from the server is tagged with refBean and collected like
				// the local ones; other exceptions propagate to the caller.
				try
				{
					IEssbaseApplication essApplication = database.getApplication()
							.getInterface(IEssbaseApplication.class);
					essApplication.validateAllocation(database,
							(String) get("pov"), (String) get("amount"),
							(String) get("amountContext"), (String) get(DTPAMOUNTSPANOPTION),
							(String) get("target"), (String) get("TargetTimeSpan"),
							(Long) get("TargetSpanOption"), (String) get("offset"),
							(String) get("debitMember"), (String) get("creditMember"),
							(String) get("range"), (String) get("excludeRange"),
							(String) get("basis"), (String) get("BasisTimeSpan"),
							(Long) get("BasisSpanOption"), (Long) get("allocationMethod"),
							(Long) get("spreadSkipOptions"), (Long) get("zeroAmountOption"),
							(Long) get("zeroBasisOption"), (Long) get("NegativeBasisOption"),
							(Long) get("roundMethod"), (String) get("roundDigits"),
							(String) get("roundToLocation"));
				}
				catch (ValidationException e)
				{
					e.setSource(refBean);
					ASORule.handleException(e, showAllErrors, validationExceptions);
				}
			}
			else if (database.isPlanning())
			{
				// The planning path builds an XML description of this bean through ASOFunctionBean
				// and hands it to the planning application; its exceptions are not caught here.
				IPlanningApplication plnApplication = database.getApplication()
						.getInterface(IPlanningApplication.class);
				String validationXml = ASOFunctionBean.getPlanningASOValidationXml(
						this, rule);
				plnApplication.validateASOFunction(database, validationXml);
			}
		}
	}

	/**
	 * Always repopulates first and runs through the application's IEssbaseApplication interface
	 * without checking the database type; a handler that is not a CustomCalcMessageHandler is
	 * passed on as null.
	 */
	public void execute(IMessageHandler msgHandler) throws Exception
	{
		CustomCalcMessageHandler custMsgHandler = null;
		if (msgHandler instanceof CustomCalcMessageHandler)
		{
			custMsgHandler = (CustomCalcMessageHandler) msgHandler;
		}

		populate();

		IEssbaseApplication essApplication = dataBase.getApplication()
				.getInterface(IEssbaseApplication.class);

		essApplication.executeAllocation(dataBase,
				(String) get("pov"), (String) get("amount"), (String) get("amountContext"),
				(String) get(DTPAMOUNTSPANOPTION), (String) get("target"),
				(String) get("TargetTimeSpan"), (Long) get("TargetSpanOption"),
				(String) get("offset"), (String) get("debitMember"),
				(String) get("creditMember"), (String) get("range"),
				(String) get("excludeRange"), (String) get("basis"),
				(String) get("BasisTimeSpan"), (Long) get("BasisSpanOption"),
				(Long) get("allocationMethod"), (Long) get("spreadSkipOptions"),
				(Long) get("zeroAmountOption"), (Long) get("zeroBasisOption"),
				(Long) get("NegativeBasisOption"), (Long) get("roundMethod"),
				(String) get("roundDigits"), (String) get("roundToLocation"), custMsgHandler);
	}

	/**
	 * Checks only the wizard step at tabCounter; the options steps and any index not listed do
	 * nothing. Both the multi-basis and the basis-period steps run validateBasis(true), which
	 * skips the basis time member check.
	 */
	public void validate(int tabCounter) throws Exception
	{
		boolean validateStep = ConfigurationManager.getProperty(
				"VALIDATE_IN_CALCMGR_ASO", true);
		if (validateStep)
		{
			getVariablesUsed();

			switch (tabCounter)
			{
				case POV_TAB:
					validatePOV();
					break;

				case SOURCE_TAB:
					validateSource();
					break;

				case DESTINATION_RANGE_TAB:
					validateDestinationRange();
					break;

				case DESTINATION_TARGET_TAB:
					validateDestinationTarget();
					break;

				case DESTINATION_TARGETPERIOD_TAB:
					validateDestinationTargetWithPeriod();
					break;

				case DESTINATION_PERIOD_TAB:
					validateDestinationPeriod();
					break;

				case DESTINATION_OFFSET_TAB:
					validateDestinationOffset();
					break;

				case DESTINATION_OFFSETPERIODS_TAB:
					validateDestinationOffsetPeriods();
					break;

				case DESTINATION_EXCLUDE_TAB:
					validateDestinationExclude();
					break;

				case BASIS_TAB:
					validateBasis(false);
					break;

				case BASIS_MULTI_TAB: // multi basis
					validateBasis(true);
					break;

				case BASIS_PERIOD_TAB:
					validateBasis(true);
					break;

				case ROUNDING_MEMBER_TAB:
					validateRoundingMB();
					break;

				case BASIS_OPTIONS_TAB:
				case BASIS_OPTIONS_METHOD_TAB:
				case ROUNDING_OPTIONS_TAB:
				case ROUNDING_PERIOD_TAB:
					break;
			}
		}
	}

	/**
	 * Reports an empty start or end month when that prompt is mandatory and lists each month value
	 * that is a function; all problems go into one ValidationException tagged with refBean.
	 */
	private void validateDestinationPeriod() throws Exception
	{
		StringBuilder invMsg = StringBufferCache.getBuffer();
		StringBuilder spanFunc = null;

		try
		{
			TemplatePrompt prompt = getPrompt(DTPSTARTMONTH); // MONTH
			String destStart = getDTPMemberValue(prompt, true);

			if (Util.isEmpty(destStart))
			{
				if (prompt.isMandatory())
					append(invMsg, 3171, null);
			}
			else if (MDXHelper.isFunction(destStart))
			{ // contains function
				spanFunc = StringBufferCache.getBuffer();
				spanFunc.append("\n" + destStart);
			}

			prompt = getPrompt(DTPENDMONTH); // MONTH
			String destEnd = getDTPMemberValue(prompt, true);

			if (Util.isEmpty(destEnd))
			{
				if (prompt.isMandatory())
					append(invMsg, 3172, null);
			}
			else if (MDXHelper.isFunction(destEnd))
			{
				if (spanFunc == null)
					spanFunc = StringBufferCache.getBuffer();

				spanFunc.append("\n" + destEnd);
			}

			if (!Util.isEmpty(spanFunc))
				append(invMsg, 3156, spanFunc.toString());

			if (invMsg.length() > 0)
			{
				ValidationException ve = new ValidationException(invMsg
						.toString());
				ve.setSource(refBean);
				ASORule.handleException(ve, showAllErrors, validationExceptions);
			}
		}
		finally
		{
			StringBufferCache.releaseBuffer(spanFunc);
			StringBufferCache.releaseBuffer(invMsg);
		}
	}

	/**
	 * Checks each dimension's member text and builds one message. With returnMesg true the message
	 * is returned, possibly empty, and nothing is reported; otherwise a non-empty message is
	 * reported through handleException, prefixed with stepName when given, and null is returned.
	 * allowFuncs false lists every function found instead of checking it; checkLevelZero makes
	 * non-leaf members an error. A null dims gives null.
	 */
	private String checkForExpressionsAndValidMembers(Dimension[] dims,
			boolean checkLevelZero, int dtpType, boolean allowFuncs,
			String stepName, boolean returnMesg) throws Exception
	{

		if (dims == null)
			return null;

		StringBuilder invMbrs = StringBufferCache.getBuffer();
		StringBuilder nonLeafMbrs = StringBufferCache.getBuffer();
		StringBuilder invVarsBuf = StringBufferCache.getBuffer();
		StringBuilder varsNotDefBuf = StringBufferCache.getBuffer();
		StringBuilder invMemMsg = StringBufferCache.getBuffer();
		StringBuilder nonLeafMemMsg = StringBufferCache.getBuffer();
		StringBuilder exprMsg = StringBufferCache.getBuffer();
		StringBuilder dupMbrs = StringBufferCache.getBuffer();
		StringBuilder funcDims = StringBufferCache.getBuffer();
		StringBuilder invVars = StringBufferCache.getBuffer();
		StringBuilder invFuncs = StringBufferCache.getBuffer();

		try
		{
			Dimension dim = null;
			String dimVal = null;
			String member = null;
			String dimName = null;
			Object[] members = null;
			String[] params = new String[2];
			Map<String, IMember> memMap = null;
			String script = null;
			String[] invalidVars = null;

			for (int i = 0; i < dims.length; i++)
			{
				dim = dims[i];
				dimName = dim.getName();
				dimVal = dim.getMemberString();

				if (!Util.isEmpty(dimVal))
				{
					// These per-dimension buffers are cleared so each dimension's messages name
					// only its own members, while the message buffers keep growing across
					// dimensions.
					nonLeafMbrs.setLength(0);
					invMbrs.setLength(0);
					dupMbrs.setLength(0);

					if (!allowFuncs)
					{
						// 0. Look for functions and append it in buffer
						Object[] functions = ASORule.getFunctionsParsedFromVal(dimVal,
								appService, ruleVars, parser, bean, showAllErrors,
								validationExceptions);
						for (Object obj : functions)
						{
							String funcVal = obj.toString();
							funcDims.append("\n").append(dimName).append(
									" ").append(":").append(" ").append(
									funcVal);
						}
					}
					else
					{
						String scriptText = ASORule.getDummyFixScriptForMembers(
								dimVal, true, appService, ruleVars);
						Function[] funcs = null;
						try
						{
							funcs = parser.getAllFunctions(scriptText);
						}
						catch (ParsingException e)
						{
							ValidationException ve = new ValidationException(2152, dimVal);
							GenericLogger.logStackTrace(e);
							ve.setSource(bean);
							ASORule.handleException(ve, showAllErrors,
									validationExceptions);
						}

						if (funcs != null)
							validateFunctions(funcs, dim, invFuncs);
						ASORule.evaluateFunctionMemberCount(dimVal, dim.getName(),
							invFuncs, parser, dataBase);	
					}

					// 1. expressions are not allowed here
					if (ASORule.isExpression(dimVal, parser))
					{
						params[0] = dimVal;
						params[1] = dimName;

						exprMsg.append(CalcManagerStrings.getString(3161, params))
								.append("\n");
					}
					else
					{
						// 2. validate member value existence
						if (dtpType == 11 || dtpType == 3)
						{
							// single member validated directly, variables are
							// skipped
							if (!VariableHelper.isVariable(dimVal))
							{
								member = Util.removeDQuoteString(dimVal, true);
								memMap = dataBase.getApplication().validateAndGetMember(
									dataBase, dim.getName(), member);
								// Only the first entry of the returned map is used: its key is the
								// status and its value the member, and both are packed with the
								// name into the one-row form ASORule.validateMembers takes.
								if (memMap != null && memMap.size() > 0)
								{
									Object[][] memValidated = new Object[1][3];
									String status = memMap.keySet().iterator().next();
									memValidated[0] = new Object[] { member, status,
											memMap.get(status) };
									ASORule.validateMembers(memValidated, checkLevelZero,
											invMbrs, nonLeafMbrs, dupMbrs);
								}
							}
						}
						else
						{
							// 3. UPDATE invVarsBuf if variables
							if (invVarsBuf.length() > 0)
								invVarsBuf.append(", ").append(dimVal);
							else
								invVarsBuf.append(dimVal);

							// remove double quotes from members if any and
							// convert into
							// comma seperated
							members = ASORule.getMembersParsedFromVal(dimVal,
									appService, ruleVars, parser, bean, true, // replace
																														// Vars
									showAllErrors, validationExceptions);

							// Passing invVars makes variables among the parsed members be checked
							// as runtime variables.
							validateMembers(members, invVars, dim, checkLevelZero,
									invMbrs, nonLeafMbrs, dupMbrs);
						}
						if (invMbrs.length() > 0)
						{
							params[0] = invMbrs.toString();
							params[1] = dimName;
							append(invMemMsg, 3162, params);
						}

						if (dupMbrs.length() > 0)
						{
							params[0] = dupMbrs.toString();
							params[1] = dimName;
							append(invMemMsg, 3163, params);
						}

						if (checkLevelZero && nonLeafMbrs.length() > 0)
						{
							params[0] = nonLeafMbrs.toString();
							params[1] = dimName;
							append(nonLeafMemMsg, 3153, params);
						}
					}
				}
			}

			// Every non-expression value collected above is checked for variables in one dummy FIX
			// script; the two entries of the result feed two separate messages, and invVarsBuf is
			// reused for the first.
			if (invVarsBuf.length() > 0)
			{
				// 3. Validate Variables
				script = ASORule.getDummyFixScriptForMembers(invVarsBuf.toString(),
						false, appService, ruleVars);

				invalidVars = ASORule.validateVariables(script, rule, resolver,
						application, userContext);

				invVarsBuf = new StringBuilder();

				if (invalidVars != null)
				{
					// 3.1 invalid users - list-1
					if (!Util.isEmpty(invalidVars[0]))
					{
						if (invVarsBuf.length() > 0)
							invVarsBuf.append(", ").append(invalidVars[0]);
						else
							invVarsBuf.append(invalidVars[0]);
					}

					// 3.2 invalid selections - list-2
					if (!Util.isEmpty(invalidVars[1]))
					{
						if (varsNotDefBuf.length() > 0)
							varsNotDefBuf.append(", ").append(invalidVars[1]);
						else
							varsNotDefBuf.append(invalidVars[1]);
					}
				}
			}

			// Sections are appended in a fixed order, one per line: member errors per dimension,
			// then non-leaf members, expressions, function problems, the two variable lists with
			// the listed functions between them, and unset runtime variables last.
			if (nonLeafMemMsg.length() > 0)
				append(invMemMsg, nonLeafMemMsg);

			if (exprMsg.length() > 0)
				append(invMemMsg, exprMsg);

			if (invFuncs.length() > 0)
				append(invMemMsg, invFuncs);

			if (invVarsBuf.length() > 0)
				append(invMemMsg, 2162, invVarsBuf.toString());

			if (funcDims != null && funcDims.length() > 0)
				append(invMemMsg, 3156, funcDims.toString());

			if (varsNotDefBuf.length() > 0)
				append(invMemMsg, 2163, varsNotDefBuf.toString());

			if (invVars.length() > 0)
				append(invMemMsg, 3165, invVars);

			String validationMsg = invMemMsg.toString();

			// The message is returned even when empty, which callers test with Util.isEmpty.
			if (returnMesg == true)
			{
				return validationMsg;
			}

			if (invMemMsg.length() > 0)
			{
				ValidationException ve = null;
				if (!Util.isEmpty(stepName))
					ve = new ValidationException(stepName + ":" + "\n"
							+ validationMsg);
				else
					ve = new ValidationException(invMemMsg.toString());

				ve.setSource(refBean);
				ASORule.handleException(ve, showAllErrors, validationExceptions);
			}
			return null;
		}
		finally
		{
			StringBufferCache.releaseBuffer(invMbrs);
			StringBufferCache.releaseBuffer(nonLeafMbrs);
			StringBufferCache.releaseBuffer(invVarsBuf);
			StringBufferCache.releaseBuffer(varsNotDefBuf);
			StringBufferCache.releaseBuffer(invMemMsg);
			StringBufferCache.releaseBuffer(nonLeafMemMsg);
			StringBufferCache.releaseBuffer(exprMsg);
			StringBufferCache.releaseBuffer(dupMbrs);
			StringBufferCache.releaseBuffer(funcDims);
			StringBufferCache.releaseBuffer(invVars);
			StringBufferCache.releaseBuffer(invFuncs);
		}
	}

	/**
	 * validates the functions present in the dimension
	 * 
	 * @param functions
	 * @param dim
	 * @param invFuncs
	 */
	private void validateFunctions(Function[] functions, Dimension dim,
			StringBuilder invFuncs) throws Exception
	{
		// Each function is first checked by the function store against this database's outline;
		// then every argument that MDXHelper.getArgsType marks as a member is checked as a member
		// and for variables. Findings are appended to invFuncs, one message per kind per function,
		// naming the function and the dimension.
		boolean emptyArgs = false;
		String dimName = dim.getName();
		StringBuilder invMbrs = StringBufferCache.getBuffer();
		StringBuilder invRTPVars = StringBufferCache.getBuffer();
		StringBuilder dupMbrs = StringBufferCache.getBuffer();
		String memName = null;
		String[] invVars = null;

		try
		{
			for (int j = 0; j < functions.length; j++)
			{
				FunctionHandlerContext funcContext = new FunctionHandlerContext();
				funcContext.setOutlineSource(dataBase);
				functionStore.getFunctions().validate(functions[j], funcContext);

				invMbrs.setLength(0);
				invRTPVars.setLength(0);
				dupMbrs.setLength(0);

				Argument[] args = functions[j].getArguments();
				memName = null;
				invVars = null;

				Boolean[] argTypes = MDXHelper.getArgsType(functions[j]);

				// argTypes is read in step with args, so it needs an entry for every argument.
				for (int i = 0; i < args.length; i++)
				{
					if (argTypes[i])
					{
						memName = args[i].toString();
						if (!Util.isEmpty(memName))
						{
							// Validate Members
							validateMembers(new String[] { memName }, invRTPVars, dim,
									false, invMbrs, null, dupMbrs);

							// Validate Vars
							String script = ASORule.getDummyFixScriptForMembers(memName,
									false, appService, ruleVars);

							invVars = ASORule.validateVariables(script, rule, resolver,
									application, userContext);
						}
						else
							emptyArgs = true;
					}
				}

				if (invMbrs.length() > 0)
					append(invFuncs, 3173, new String[] { invMbrs.toString(),
							functions[j].toString(), dimName });

				if (!Util.isEmpty(invVars))
				{
					if (!Util.isEmpty(invVars[0]))
					{
						// invalid vars
						append(invFuncs, 3174, new String[] { invVars[0],
								functions[j].toString(), dimName });
					}
					if (!Util.isEmpty(invVars[1]))
					{
						// invalid selection of vars
						append(invFuncs, 3175, new String[] { invVars[1],
								functions[j].toString(), dimName });
					}
				}

				if (invRTPVars.length() > 0)
					append(invFuncs, 3176, new String[] { invRTPVars.toString(),
							functions[j].toString(), dimName });

				if (dupMbrs.length() > 0)
					append(invFuncs, 3177, new String[] { dupMbrs.toString(),
							functions[j].toString(), dimName });

				if (emptyArgs)
					append(invFuncs, 3178, new String[] { functions[j].toString(),
							dimName });
			}
		}
		finally
		{
			StringBufferCache.releaseBuffer(invMbrs);
			StringBufferCache.releaseBuffer(invRTPVars);
			StringBufferCache.releaseBuffer(dupMbrs);
		}
	}

	/**
	 * Trims each member and strips its double quotes. Variables go to validateRTPVariable only
	 * when invVars is given and are never looked up as members; other members are checked one call
	 * each, or in one batch call when allowGroupMembersValidation is set. nonLeafMbrs may be null,
	 * as validateFunctions passes it with checkLevelZero false.
	 */
	private void validateMembers(Object[] members, StringBuilder invVars,
			Dimension dim, boolean checkLevelZero, StringBuilder invMbrs,
			StringBuilder nonLeafMbrs, StringBuilder dupMbrs) throws Exception
	{
		String member = null;
		List<String> membersToValidate = ArrayListCache.getArrayList();
		try
		{
			for (int j = 0; j < members.length; j++)
			{
				member = members[j].toString().trim();
				member = Util.removeDQuoteString(member, true);

				if (VariableHelper.isVariable(member))
				{
					// Drops the first and last character of the variable text before looking the
					// name up.
					if (invVars != null)
						validateRTPVariable(member.substring(1, member.length() - 1),
								invVars);
				}
				else
				{
					if (allowGroupMembersValidation)
					{
						membersToValidate.add(member);
					}
					else
					{
						// Validate Member
						Map<String, IMember> memMap = dataBase.getApplication()
								.validateAndGetMember(dataBase, dim.getName(), member);
						ASORule.validateMember(memMap, member, checkLevelZero, invMbrs,
								nonLeafMbrs, dupMbrs);
					}
				}
			}
			if (allowGroupMembersValidation && membersToValidate.size() > 0)
			{
				Object[][] validatedMembers = dataBase.getApplication()
						.validateAndGetMembers(dataBase, dim.getName(),
								membersToValidate.toArray(new String[membersToValidate
										.size()]));
				ASORule.validateMembers(validatedMembers, checkLevelZero, invMbrs,
						nonLeafMbrs, dupMbrs);
			}
		}
		finally
		{
			ArrayListCache.releaseList(membersToValidate);
		}
	}

	// Make sure the Variable has been selected
	private void validateRTPVariable(String varName, StringBuilder invVars)
	{
		// Appends the name of each runtime variable with this name whose value is empty. The test
		// after the loop looks at the whole buffer, so a name added by an earlier call also turns
		// off the server check.
		VariableBean varBean = null;

		for (int i = 0; i < ruleVariables.length; i++)
		{
			varBean = ruleVariables[i];

			if (varBean.getName().equals(varName) && varBean.isRTPVariable()
					&& Util.isEmpty(varBean.getValue().toString()))
			{
				if (invVars.length() > 0)
					invVars.append(", ");

				invVars.append(varBean.getName());
			}
		}

		if (invVars.length() > 0)
			performAPIValidation = false; // skip the server validation
	}

	/**
	 * POV members must be leaf members and functions are checked; problems are reported directly
	 * under the first wizard step's name.
	 */
	private void validatePOV() throws Exception
	{
		// provide stepName to know which tab has invalid members
		checkForExpressionsAndValidMembers(getDTPDims(DTPPOV, true, false), true,
				getDTPType(DTPPOV), true, bean.getWizardStep(0).getName(), false);
	}

	/**
	 * Same as the overload below, with every exclusive dependency followed whether or not its
	 * prompt isPrompt().
	 */
	private Map<String, String> validateAllDimsUsed(String[] dtpNames)
			throws Exception
	{
		return validateAllDimsUsed(dtpNames, false);
	}

	// returns all dimension not used among the given DTPs
	private Map<String, String> validateAllDimsUsed(String[] dtpNames,
			boolean excludePromptDepDTPs) throws Exception
	{
		// Template dimensions of the named DTPs become the hard dimensions, their exclusive
		// dependencies are collected, and both go to validateAllDimensionsSpecfied. Example: with
		// database dimensions A, B and C, POV giving A a member and Target giving B one, the
		// result maps C to C.
		CHashMap<String, String> dtpDimMap = new CHashMap<String, String>();
		Dimension[] dtpDims = null;
		for (int i = 0; i < dtpNames.length; i++)
		{
			dtpDims = getDTPTemplateDimensions(dtpNames[i]);
			if (dtpDims != null)
			{
				for (int j = 0; j < dtpDims.length; j++)
					dtpDimMap.put(dtpDims[j].getName(), dtpDims[j].getName());
			}
		}

		ArrayList<String> list = ArrayListCache.getArrayList();

		try
		{
			for (int i = 0; i < dtpNames.length; i++)
				getAllExclDepDTP(dtpNames[i], list, excludePromptDepDTPs);

			return validateAllDimensionsSpecfied(dtpNames, list.toArray(new String[list
					.size()]), dtpDimMap);
		}
		finally
		{
			ArrayListCache.releaseList(list);
		}
	}

	// collects the exclusive dependencies of the DTP recursively
	private void getAllExclDepDTP(String dtpName, ArrayList<String> list,
			boolean excludePromptDepDTPs)
	{
		// Follows dependencies of type 0 depth-first. Removing a name before adding it keeps each
		// name once and moves a repeated one to the end. With excludePromptDepDTPs set, a
		// dependency is followed only when its runtime prompt isPrompt().
		TemplateDependency[] tempDeps = getDTPDependencies(dtpName);
		if (tempDeps != null)
		{
			String dtpExclName = null;
			for (int i = 0; i < tempDeps.length; i++)
			{
				if (tempDeps[i].getType() == 0
						&& (!excludePromptDepDTPs || prompts
								.get(tempDeps[i].getDtpName()).isPrompt()))
				{
					dtpExclName = tempDeps[i].getDtpName();

					list.remove(dtpExclName);
					list.add(dtpExclName);
					getAllExclDepDTP(dtpExclName, list, excludePromptDepDTPs);
				}
			}
		}
	}

	/**
	 * Skipped when a constant amount is given. Otherwise checks that every dimension is covered by
	 * the amount, POV, upper POV or global range prompts, that plain members exist, that at most
	 * one dimension holds an expression and that runtime variables have values. Functions are
	 * listed, not checked, and everything goes into one exception under the source step's name.
	 */
	private void validateSource() throws Exception
	{
		TemplatePrompt constPr = getPrompt(DTPAMOUNTCONSTANT);
		if (constPr != null)
		{
			String consAmt = TemplateHelper.getPromptValue(application, constPr);
			if (!Util.isEmpty(consAmt))
				return;
		}

		Dimension[] dims = getDTPDims(DTPAMOUNT, true, false);

		Dimension dim = null;
		String dimVal = null;
		String script = null;
		String member = null;
		String dimName = null;
		StringBuilder invMbrs = new StringBuilder();
		int exprCount = 0;
		Object[] members = null;
		String[] params = new String[2];
		StringBuilder invMemMsg = new StringBuilder();
		StringBuilder dupMemMsg = new StringBuilder();
		StringBuilder multiExprs = new StringBuilder();
		StringBuilder funcDims = null;
		StringBuilder invVars = new StringBuilder();

		Map<String, String> nonEnteredDimsMap = validateAllDimsUsed(new String[] {
				DTPAMOUNT, DTPPOV, DTPUPPERPOV, DTPGLOBALRANGE }, true);

		String nonEnteredDims = Util.arryToString(Util.mapToStringArray(
				nonEnteredDimsMap), ",");
		List<String> membersToValidate = ArrayListCache.getArrayList();

		if (!Util.isEmpty(nonEnteredDims))
		{
			append(invMemMsg, 3221, null);
			append(invMemMsg, 3155, nonEnteredDims);
		}

		for (int i = 0; i < dims.length; i++)
		{
			dim = dims[i];
			dimVal = dim.getMemberString();
			dimName = dim.getName();
			invMbrs.setLength(0);
			dupMemMsg.setLength(0);
			membersToValidate.clear();

			if (!Util.isEmpty(dimVal))
			{
				// 0. Look for functions and append it in buffer
				if (MDXHelper.isFunction(dimVal))
				{
					if (funcDims == null)
						funcDims = new StringBuilder();

					funcDims.append("\n").append(dimName).append(" ")
							.append(":").append(" ").append(dimVal);
				}
				else
				{
					// An expression is parsed as "dest = expr;" with a quoted timestamp as dest,
					// and that dest is skipped among the parsed members.
					String dummyDest = "\"" + System.currentTimeMillis() + "\"";
					// 1. EXPRESSIONS, is allowed with other mems
					if (ASORule.isExpression(dimVal, parser))
					{
						exprCount++;
						multiExprs.append("\n").append(dimName).append(" ")
								.append(":").append(" ").append(dimVal);

						script = dummyDest + " " + "=" + " " + dimVal + ";";

						members = ASORule.getMembersParsedFromScript(script, parser,
								bean, showAllErrors, validationExceptions);
					}
					else
						members = new String[] { Util.removeDQuoteString(dimVal,
								true) };

					for (int j = 0; j < members.length; j++)
					{
						member = members[j].toString().trim();

						// 3. UPDATE invVars if variables
						if (VariableHelper.isVariable(member))
						{
							// Validate RTP variable Selection
							validateRTPVariable(member.substring(1, member.length() - 1),
									invVars);
						}
						else if (member.equals(dummyDest) == false)
						{
							member = Util.removeDQuoteString(member, true);
							if (allowGroupMembersValidation)
							{
								membersToValidate.add(member);
							}
							else
							{
								// Validate Member
								Map<String, IMember> memMap = dataBase.getApplication()
										.validateAndGetMember(dataBase, dim.getName(),
												member);
								ASORule.validateMember(memMap, member, false, invMbrs,
										null, dupMemMsg);
							}
						}
					}
					if (allowGroupMembersValidation && membersToValidate.size() > 0)
					{
						Object[][] validatedMembers = dataBase.getApplication()
								.validateAndGetMembers(dataBase, dim.getName(),
										membersToValidate.toArray(new String[membersToValidate
												.size()]));
						ASORule.validateMembers(validatedMembers, false, invMbrs,
								null, dupMemMsg);
					}

					if (invMbrs.length() > 0)
					{
						params[0] = invMbrs.toString();
						params[1] = dimName;
						append(invMemMsg, 3162, params);
					}

					if (dupMemMsg.length() > 0)
					{
						params[0] = dupMemMsg.toString();
						params[1] = dimName;
						append(invMemMsg, 3163, params);
					}
				}
			}
		}
		ArrayListCache.releaseList(membersToValidate);

		// Example: expressions in Account and Entity give exprCount 2 and a message listing both
		// lines.
		if (exprCount > 1)
			append(invMemMsg, 3180, multiExprs.toString());

		if (funcDims != null && funcDims.length() > 0)
			append(invMemMsg, 3156, funcDims.toString());

		if (invVars.length() > 0)
			append(invMemMsg, 3165, invVars);

		if (invMemMsg.length() > 0)
		{
			ValidationException ve = new ValidationException(bean.getWizardStep(
					SOURCE_TAB).getName()
					+ ":"
					+ "\n"
					+ invMemMsg.toString());
			ve.setSource(refBean);
			ASORule.handleException(ve, showAllErrors, validationExceptions);
		}
	}

	/**
	 * Range members may hold functions and need not be leaf members; validateForNonLeafMembersOnly
	 * then reports valid members that have no children.
	 */
	private void validateDestinationRange() throws Exception
	{
		Dimension[] dims = getDTPDims(DTPRANGE, true, false);

		// validate the members
		String stepName = bean.getWizardStep(DESTINATION_RANGE_TAB).getName();
		checkForExpressionsAndValidMembers(dims, false, getDTPType(DTPRANGE),
				true, stepName, false);

		validateForNonLeafMembersOnly(dims, stepName);
	}

	/**
	 * Reports the valid members that are leaf members
	 * 
	 * @throws Exception
	 */
	private void validateForNonLeafMembersOnly(Dimension[] dims, String stepName)
			throws Exception
	{
		// Each non-empty dimension value is looked up as one member; only a Valid status whose
		// member has getChildrenCount below 1 is reported. Example: Account with member Cash and
		// no children adds a line "Account : Cash" to the message.
		StringBuilder invMsg = StringBufferCache.getBuffer();
		try
		{
			String dimVal = null;
			Map<String, IMember> memMap = null;
			String msg = null;
			IMember mem = null;
			Iterator<String> iter = null;
			String stat = null;

			for (Dimension dim : dims)
			{
				dimVal = dim.getMemberString();
				dimVal = Util.removeDQuoteString(dimVal, true);
				if (!Util.isEmpty(dimVal))
				{
					memMap = dataBase.getApplication().validateAndGetMember(dataBase,
							dim.getName(), dimVal);
					iter = memMap.keySet().iterator();
					stat = iter.next();
					if ("Valid".equals(stat))
					{
						mem = memMap.get(stat);
						if (mem.getChildrenCount() < 1)
						{
							invMsg.append("\n");
							invMsg.append(dim.getName()).append(" ").append(
									":").append(" ").append(dimVal);
						}
					}
				}
			}
			if (invMsg.length() > 0)
			{
				ValidationException ve = null;
				msg = invMsg.toString();
				invMsg.setLength(0);
				append(invMsg, 3220, msg);
				if (!Util.isEmpty(stepName))
					ve = new ValidationException(stepName + ":" + "\n"
							+ invMsg.toString());
				else
					ve = new ValidationException(invMsg.toString());

				ve.setSource(refBean);
				ASORule.handleException(ve, showAllErrors, validationExceptions);
			}
		}
		finally
		{
			StringBufferCache.releaseBuffer(invMsg);
		}
	}

	/**
	 * Null gives false; true as soon as MDXHelper sees one member string as a function.
	 */
	private boolean hasFunctions(Dimension[] dims)
	{
		if (dims == null)
			return false;
		for (int i = 0; i < dims.length; i++)
		{
			if (MDXHelper.isFunction(dims[i].getMemberString()))
				return true;
		}
		return false;
	}

	/**
	 * Checks whether the Exclude Range equals the Range
	 * 
	 * @return
	 * @throws Exception
	 */
	private boolean checkRangeEqualsExcludeRange() throws Exception
	{
		// True only when neither side holds functions, both have the same non-zero number of
		// dimensions and, position by position, every exclude member is among the range members,
		// quotes stripped and case ignored. Example: range Jan, Feb and exclude feb in the same
		// slot match; an empty exclude gives false.
		Dimension[] exclDims = getDTPDims(DTPEXCLUDERANGE, true, false);

		Dimension[] rangeDims = getDTPDims(DTPRANGE, true, false);

		boolean isExclDimsFunc = hasFunctions(exclDims);
		boolean isRangeDimsFunc = hasFunctions(rangeDims);

		if (Dimension.isEmpty(exclDims))
			return false;

		if (!isExclDimsFunc && !isRangeDimsFunc)
		{
			Object[] exclMembers = null;
			Object[] rangeMembers = null;
			String exclExprs = null;
			String rangeExprs = null;
			String member = null;

			if ((exclDims.length == rangeDims.length) && rangeDims.length != 0)
			{
				for (int i = 0; i < exclDims.length; i++)
				{
					exclExprs = exclDims[i].getMemberString();
					rangeExprs = rangeDims[i].getMemberString();

					// get members
					exclMembers = ASORule.getMembersParsedFromVal(exclExprs,
							appService, ruleVars, parser, bean, showAllErrors,
							validationExceptions);
					rangeMembers = ASORule.getMembersParsedFromVal(rangeExprs,
							appService, ruleVars, parser, bean, showAllErrors,
							validationExceptions);

					for (int j = 0; j < exclMembers.length; j++)
					{
						member = exclMembers[j].toString().trim();
						member = Util.removeDQuoteString(member,true);
						if (!memberExists(member, rangeMembers))
							return false;
					}
				}
				return true;
			}
			else
				return false;
		}
		return false;
	}

	/**
	 * Strips double quotes from each candidate and compares ignoring case; val is stripped already
	 * by the caller.
	 */
	private boolean memberExists(String val, Object[] members)
	{
		for (int i = 0; i < members.length; i++)
		{
			if (Util.removeDQuoteString(members[i].toString(), true)
					.equalsIgnoreCase(val))
				return true;
		}
		return false;
	}

	/**
	 * Runs the target checks plus the single target period, which must hold leaf members and no
	 * functions, and reports one exception under the target-period step.
	 */
	private void validateDestinationTargetWithPeriod() throws Exception
	{
		StringBuilder invMsg = StringBufferCache.getBuffer();

		try
		{
			validateTargetDTP(invMsg);

			String invMembers = checkForExpressionsAndValidMembers(getDTPDims(
					DTPTARGETPERIODSINGLE, true, false), true, getDTPType(
					DTPTARGETPERIODSINGLE), false, null, true);

			if (!Util.isEmpty(invMembers))
				append(invMsg, invMembers);

			if (invMsg.length() > 0)
			{
				ValidationException ve = new ValidationException(bean
						.getWizardStep(DESTINATION_TARGETPERIOD_TAB).getName()
						+ ":" + "\n" + invMsg.toString());
				ve.setSource(refBean);
				ASORule.handleException(ve, showAllErrors, validationExceptions);
			}
		}
		finally
		{
			StringBufferCache.releaseBuffer(invMsg);
		}
	}

	/**
	 * Appends target member problems and the dimensions left uncovered by target, POV and range,
	 * leaving out the time level dimension. In the FUSION_GL product context, when nothing is
	 * uncovered, each allowable dimension of the target prompt must also have member text in the
	 * prompt, and those without are listed the same way.
	 */
	private void validateTargetDTP(StringBuilder invMsg) throws Exception
	{
		// for splitting target prompt expression into members
		String invMembers = checkForExpressionsAndValidMembers(getDTPDims(
				DTPTARGET, true, false), true, getDTPType(DTPTARGET), false,
				null, true);

		if (!Util.isEmpty(invMembers))
			append(invMsg, invMembers);

		// Target Prompts
		Map<String, String> nonEnteredDimsMap = validateAllDimsUsed(new String[] {
				DTPTARGET, DTPPOV, DTPRANGE });

		// the time level dimension is not required in the target
		String timeLevelDimName = getValueString(DTPTIMELEVELDIM);
		if (nonEnteredDimsMap != null
				&& nonEnteredDimsMap.get(timeLevelDimName) != null)
		{
			nonEnteredDimsMap.remove(timeLevelDimName);
		}

		String nonEnteredDims = Util.arryToString(Util.mapToStringArray(
				nonEnteredDimsMap), ",");

		if (application.getProductContext() == ProductContext.FUSION_GL
				&& Util.isEmpty(nonEnteredDims))
		{
			TemplatePrompt prompt = getPrompt(DTPTARGET);
			IDimension[] dims = TemplateHelper.getAllowableDimensions(prompt,
					this.refBean, this.bean, this.dataBase);

			if (!Util.isEmpty(dims))
			{
				Dimension[] dimes = prompt.getDimensions();
				for (IDimension dim : dims)
				{
					// a dimension counts as entered only if the prompt has a member for it
					boolean entered = false;
					for (Dimension dime : dimes)
					{
						if (dime.getName().equalsIgnoreCase(dim.getName()))
						{
							entered = !Util.isEmpty(dime.getMemberText());
							break;
						}
					}
					if (!entered)
					{
						if (!nonEnteredDims.isEmpty())
							nonEnteredDims += ",";

						nonEnteredDims += dim.getName();
					}
				}
			}
		}

		if (!Util.isEmpty(nonEnteredDims))
			append(invMsg, 3155, nonEnteredDims);
	}

	/**
	 * Same target checks as the period step, reported under the target step.
	 */
	private void validateDestinationTarget() throws Exception
	{
		StringBuilder invMsg = StringBufferCache.getBuffer();
		try
		{
			validateTargetDTP(invMsg);

			if (invMsg.length() > 0)
			{
				ValidationException ve = new ValidationException(bean
						.getWizardStep(DESTINATION_TARGET_TAB).getName() + ":"
						+ "\n" + invMsg.toString());
				ve.setSource(refBean);
				ASORule.handleException(ve, showAllErrors, validationExceptions);
			}
		}
		finally
		{
			StringBufferCache.releaseBuffer(invMsg);
		}
	}

	/**
	 * Offset members must be leaf members without functions. In the FUSION_GL context the ledger
	 * member is compared with the target's, and the coverage check runs always there but elsewhere
	 * only when the offset has dimensions. stepIndex picks the wizard step named in the message.
	 */
	private void validateOffset(Dimension[] offsetDims, String dtpName,
			int stepIndex) throws Exception
	{
		StringBuilder invMsg = StringBufferCache.getBuffer();
		String invMembers = checkForExpressionsAndValidMembers(offsetDims, true,
				getDTPType(dtpName), false, null, true);

		try
		{
			if (!Util.isEmpty(invMembers))
				append(invMsg, invMembers);

			if (application.getProductContext() == ProductContext.FUSION_GL)
				checkLedgerMember(offsetDims, getDTPDims(DTPTARGET, true, false), invMsg);

			if (application.getProductContext() == ProductContext.FUSION_GL
					|| !Dimension.isEmpty(offsetDims))
			{
				Map<String, String> nonEnteredDimsMap = validateAllDimsUsed(
						new String[] { dtpName, DTPPOV });

				String nonEnteredDims = Util.arryToString(Util.mapToStringArray(
						nonEnteredDimsMap), ",");

				if (!Util.isEmpty(nonEnteredDims))
					append(invMsg, 3155, nonEnteredDims);
			}

			if (invMsg.length() > 0)
			{
				ValidationException ve = new ValidationException(bean
						.getWizardStep(stepIndex).getName()
						+ ":" + "\n" + invMsg.toString());
				ve.setSource(refBean);
				ASORule.handleException(ve, showAllErrors, validationExceptions);
			}
		}
		finally
		{
			StringBufferCache.releaseBuffer(invMsg);
		}
	}

	private void validateDestinationOffsetPeriods() throws Exception
	{
		Dimension[] offsetDims = getDTPDims(DTPOFFSETPERIOD, true, false);
		validateOffset(offsetDims, DTPOFFSETPERIOD, DESTINATION_OFFSETPERIODS_TAB);
	}

	private void validateDestinationOffset() throws Exception
	{
		Dimension[] offsetDims = getDTPDims(DTPOFFSET, true, false);
		validateOffset(offsetDims, DTPOFFSET, DESTINATION_OFFSET_TAB);
	}

	/**
	 * Used by full validation: runs the offset step only when the Offset prompt gives dimensions,
	 * and reads Offset, not OffsetPeriod.
	 */
	private void validateOffset()
			throws Exception
	{
		Dimension[] offsetDims = getDTPDims(DTPOFFSET, true, false);
		// if has dimension
		if (!Util.isEmpty(offsetDims))
			validateOffset(offsetDims, DTPOFFSET, DESTINATION_OFFSET_TAB);
	}

	/**
	 * Exclude members must be leaf members, may hold functions, must lie within the range and must
	 * not cover the whole range.
	 */
	private void validateDestinationExclude() throws Exception
	{
		StringBuilder invMsg = StringBufferCache.getBuffer();
		Dimension[] exclDims = getDTPDims(DTPEXCLUDERANGE, true, false);
		String invMembers = checkForExpressionsAndValidMembers(exclDims, true,
				getDTPType(DTPEXCLUDERANGE), true, null, true);

		try
		{
			if (!Util.isEmpty(invMembers))
				append(invMsg, invMembers);

			Dimension[] rangeDims = getDTPDims(DTPRANGE, true, false);
			String violatingDims = checkNotWithinRange(rangeDims, exclDims);

			// The message lists the whole range as "Dim : value" pairs next to the offending
			// dimensions and members.
			if (violatingDims.length() > 0)
			{
				StringBuilder buff = StringBufferCache.getBuffer();
				try
				{
					for (int i = 0; i < rangeDims.length; i++)
					{
						if (buff.length() > 0)
							buff.append(", ");

						buff.append(rangeDims[i].getName()).append(" ").append(
								":").append(" ").append(
								rangeDims[i].getMemberString());
					}
					append(invMsg, 3181, new String[] { buff.toString(),
							violatingDims });
				}
				finally
				{
					StringBufferCache.releaseBuffer(buff);
				}
			}

			boolean checkRangeFailed = checkRangeEqualsExcludeRange();
			if (checkRangeFailed)
				append(invMsg, 3182, null);

			if (invMsg.length() > 0)
			{
				ValidationException ve = new ValidationException(bean
						.getWizardStep(DESTINATION_EXCLUDE_TAB).getName()
						+ ":" + "\n" + invMsg.toString());
				ve.setSource(refBean);
				ASORule.handleException(ve, showAllErrors, validationExceptions);
			}
		}
		finally
		{
			StringBufferCache.releaseBuffer(invMsg);
		}
	}

	/**
	 * Looks in three places in turn: the selected text of a matching restricted prompt in
	 * promptsForValidation, mapped to its internal value through the runtime prompt; then
	 * TemplateHelper.getPromptValue of getPrompt; then getPromptInternalValue. The first non-empty
	 * answer is used, and among matches in promptsForValidation the last wins.
	 */
	private String getRestrictedPromptValue(String dtpName)
	{
		String dtpValue = null;
		String dtpString = null;

		if (promptsForValidation != null && prompts != null)
		{
			for (int i = 0; i < promptsForValidation.length; i++)
			{
				if (promptsForValidation[i] instanceof RestrictedPrompt
						&& dtpName.equals(promptsForValidation[i].getName()))
				{
					// gets the selected value
					dtpString = ((RestrictedPrompt) promptsForValidation[i])
							.getValueString();
					// gets the internal value of the selection
					dtpValue = ((RestrictedPrompt) prompts.get(dtpName))
							.getPromptValue(dtpString);
				}
			}
		}

		// no value found in the prompts for validation
		if (Util.isEmpty(dtpValue) && prompts != null)
		{
			RestrictedPrompt resPrompt = (RestrictedPrompt) getPrompt(dtpName);
			dtpValue = TemplateHelper.getPromptValue(application, resPrompt);
		}

		// fall back to the internal value of the prompt
		if (Util.isEmpty(dtpValue))
			dtpValue = getPromptInternalValue(dtpName);

		return dtpValue;
	}

	/**
	 * For a Spread allocation only Abort, Calculate, Next and Missing are accepted; Zero, Absolute
	 * or any other non-empty value gives an error under the basis options step. Other allocation
	 * methods are not checked.
	 */
	private void validateNegativeBasisOptions()
	{
		String s = getRestrictedPromptValue(DTPALLOCATIONMETHOD);
		if (!Util.isEmpty(s) && s.equals(SPREAD))
		{
			s = getRestrictedPromptValue(DTPNEGATIVEBASISOPTION);
			if (!Util.isEmpty(s) && !s.equals(ABORT) && !s.equals(CALCULATE)
					&& !s.equals(NEXT) && !s.equals(MISSING))
			{
				ValidationException ve = new ValidationException(bean
						.getWizardStep(BASIS_OPTIONS_TAB).getName()
						+ ":"
						+ "\n"
						+ CalcManagerStrings.getString(3183));
				ve.setSource(refBean);
				ASORule.handleException(ve, showAllErrors, validationExceptions);
			}
		}
	}

	// Basis Tab (Period Tab), Basis, BasisTimeMember, Range
	private void validateBasis(boolean multiBasis) throws Exception // boolean
																																	// isMulti
																																	// -
																																	// indicates
																																	// if
																																	// multi
																																	// basis
																																	// is
																																	// there
	{
		// Basis members need not be leaf members and may not hold functions; coverage is checked
		// across basis, range, POV and basis time level. Errors are titled with the basis step
		// even for the multi-basis steps.
		Dimension[] dims = getDTPDims(DTPBASIS, true, false);
		StringBuilder invMsg = null;

		try
		{
			invMsg = StringBufferCache.getBuffer();
			if (dims.length > 0) // basis mem can be empty
			{
				String invMembers = checkForExpressionsAndValidMembers(dims,
						false, getDTPType(DTPBASIS), false, null, true); // allow
																															// functions:
																															// false

				if (!Util.isEmpty(invMembers))
					invMsg.append(invMembers);
			}

			Map<String, String> nonEnteredDimsMap = validateAllDimsUsed(new String[] {
					DTPBASIS, DTPRANGE, DTPPOV,
					DTPBASISTIMELEVEL });

			String nonEnteredDims = Util.arryToString(Util.mapToStringArray(
					nonEnteredDimsMap), ",");

			if (!Util.isEmpty(nonEnteredDims))
				append(invMsg, 3155, nonEnteredDims);

			if (!multiBasis)
			{
				// The basis time member is read with functions replaced, unlike the other prompts
				// checked here.
				Dimension[] timeMemDims = getDTPDims(DTPBASISTIMEMEM, true, true);
				if (!Util.isEmpty(timeMemDims))
				{
					String invMembers = checkForExpressionsAndValidMembers(timeMemDims,
							false, getDTPType(DTPBASISTIMEMEM), false, null, true);
					if (!Util.isEmpty(invMembers))
						invMsg.append(invMembers);
				}
			}

			if (invMsg != null && invMsg.length() > 0)
			{
				ValidationException ve = new ValidationException(bean
						.getWizardStep(BASIS_TAB).getName()
						+ ":" + "\n" + invMsg.toString());
				ve.setSource(refBean);
				ASORule.handleException(ve, showAllErrors, validationExceptions);
			}
		}
		finally
		{
			StringBufferCache.releaseBuffer(invMsg);
		}
	}

	private void validateBasisOptions() throws Exception
	{
		validateNegativeBasisOptions();
	}

	// returns first mismatched dim name
	private String compareDimensionality(Dimension[] dims1, Dimension[] dims2)
	{
		// Empty dims are dropped first. Example: Account, Entity against Account returns Entity
		// from the first scan; Account against Account, Entity passes the first scan, differs in
		// length and returns Entity from the second. Equal name sets give null.
		dims1 = Dimension.removeEmptyDims(dims1);
		dims2 = Dimension.removeEmptyDims(dims2);

		if (Util.isEmpty(dims1) && Util.isEmpty(dims2))
			return null;

		// 1. Scan A and search B
		Map<String, Dimension> map = Dimension.createMap(dims2);
		try
		{
			for (int i = 0; i < dims1.length; i++)
			{
				if (map.get(dims1[i].getName()) == null)
					return dims1[i].getName();
			}

			// both have same size
			if (dims1.length == dims2.length)
				return null;

			// 2. Scan B and search A
			map.clear();
			map = Dimension.createMap(dims1);

			for (int i = 0; i < dims2.length; i++)
			{
				if (map.get(dims2[i].getName()) == null)
					return dims2[i].getName();
			}

			return null;
		}
		finally
		{
			map.clear();  
		}
	}

	/**
	 * Entries in promptsForValidation win over prompts, matched by exact name, and the first match
	 * is used.
	 */
	private TemplatePrompt getPrompt(String dtpName)
	{
		if (promptsForValidation != null)
		{
			for (int i = 0; i < promptsForValidation.length; i++)
			{
				if (promptsForValidation[i].getName().equals(dtpName))
					return promptsForValidation[i];
			}
		}

		if (prompts != null)
			return prompts.get(dtpName);

		return null;
	}

	/**
	 * The ledger dimension is named by the LedgerDim prompt value and found by name, ignoring
	 * case, in both arrays; when both have a member and they differ as exact strings, the message
	 * gets the second array's member and then the first's.
	 */
	private void checkLedgerMember(Dimension[] dims1, Dimension[] dims2,
			StringBuilder buff)
	{
		if (Util.isEmpty(dims1) || Util.isEmpty(dims2))
			return;

		TemplatePrompt prompt = prompts
				.get(DTPLEDGERDIM);

		if (prompt != null)
		{
			// 1. get Ledger Dim
			String ledgerDimName = getValueString(DTPLEDGERDIM);
			String dim1Val = null;
			String dim2Val = null;

			// 2. get Ledger dim member of dims1
			for (int i = 0; i < dims1.length; i++)
			{
				if (dims1[i].getName().equalsIgnoreCase(ledgerDimName))
				{
					dim1Val = dims1[i].getMemberString();
					break;
				}
			}

			if (!Util.isEmpty(dim1Val))
			{
				// 2. get Ledger dim member of dims2
				for (int i = 0; i < dims2.length; i++)
				{
					if (dims2[i].getName().equalsIgnoreCase(ledgerDimName))
					{
						dim2Val = dims2[i].getMemberString();
						break;
					}
				}
			}

			if (!Util.isEmpty(dim1Val) && !Util.isEmpty(dim2Val))
				if (!dim2Val.equals(dim1Val))
					append(buff, 3184, new String[] { dim2Val, dim1Val });
		}
	}

	// validates that the RoundToLocation members are present in the range
	private void validateRoundingMB() throws Exception
	{
		// Only the ToLocation method is checked. Rounding members must be given, be leaf members
		// without functions and, when a range exists, equal or descend at level zero from the
		// range member of their dimension, with the same dimensions as the range.
		String s = getRestrictedPromptValue(DTPROUNDMETHOD);

		if (Util.isEmpty(s))
		{
			// When no value is found, the runtime prompt's value is read directly, so that prompt
			// must be a RestrictedPrompt.
			s = (String) ((RestrictedPrompt) getPrompt(DTPROUNDMETHOD))
					.getValue();
		}

		// Common precondition
		if (!Util.isEmpty(s) && s.equals(TOLOCATION))
		{
			Dimension[] roundingMemDims = getDTPDims(
					DTPROUNDTOLOCATION, true, false);

			s = generateMDXFormattedDimMems(Dimension.sort(roundingMemDims));

			// An empty location is reported on its own, and the checks below still run.
			if (Util.isEmpty(s))
			{
				ValidationException ve = new ValidationException(bean
						.getWizardStep(ROUNDING_MEMBER_TAB).getName()
						+ ":"
						+ "\n"
						+ CalcManagerStrings.getString(3185));
				ve.setSource(refBean);
				ASORule.handleException(ve, showAllErrors, validationExceptions);
			}

			StringBuilder invMsg = StringBufferCache.getBuffer();

			try
			{
				// Check for expressions and validate members
				String invMemMsg = checkForExpressionsAndValidMembers(
						roundingMemDims, true, // checkforleaflevel
						getDTPType(DTPROUNDTOLOCATION), false, bean.getWizardStep(
								ROUNDING_MEMBER_TAB).getName(), true);

				if (!Util.isEmpty(invMemMsg))
					invMsg.append(invMemMsg).append("\n");

				roundingMemDims = Dimension.removeEmptyDims(roundingMemDims);
				Dimension[] rangeDims = getDTPDims(DTPRANGE, true, false);
				if (!Util.isEmpty(rangeDims))
				{
					String violatingDims = checkNotWithinRange(rangeDims,
							roundingMemDims);

					if (violatingDims.length() > 0)
					{
						StringBuilder buff = StringBufferCache.getBuffer();
						try
						{
							for (int i = 0; i < rangeDims.length; i++)
							{
								if (buff.length() > 0)
									buff.append(", ");

								buff.append(rangeDims[i].getName()).append(" ").append(
										":").append(" ").append(
										rangeDims[i].getMemberString());
							}
							append(invMsg, 3186, new String[] { buff.toString(),
									violatingDims });
						}
						finally
						{
							StringBufferCache.releaseBuffer(buff);
						}
					}

					String comparisonFailed = compareDimensionality(rangeDims,
							roundingMemDims);
					if (comparisonFailed != null)
						append(invMsg, 3187, comparisonFailed);
				}

				if (invMsg.length() > 0)
				{
					ValidationException ve = new ValidationException(bean
							.getWizardStep(ROUNDING_MEMBER_TAB).getName()
							+ ":"
							+ "\n" + invMsg.toString());
					ve.setSource(refBean);
					ASORule.handleException(ve, showAllErrors, validationExceptions);
				}
			}
			finally
			{
				StringBufferCache.releaseBuffer(invMsg);
			}
		}
	}

	// returns violating dims string
	private String checkNotWithinRange(Dimension[] superDims,
			Dimension[] subsetDims) throws Exception
	{
		// Gives an empty string when either side holds functions. For each range dimension and
		// each subset dimension of the same name, every parsed subset member must equal the range
		// value or be its level-zero descendant. Example: range Period : Q1 and subset Jan, Jul
		// with only Jan under Q1 give "Period : Jul"; a second bad member is appended after ", ".
		StringBuilder violatingDims = StringBufferCache.getBuffer();

		boolean isSuperDimsFunc = hasFunctions(superDims);
		boolean isSubsetDimsFunc = hasFunctions(subsetDims);

		CHashMap<String, String> violatingMemsMap = null;
		CHashMap<String, String> violatingDimsMap = null;

		if (!isSuperDimsFunc && !isSubsetDimsFunc)
		{
			String dim1Val = null;
			String dim2Val = null;
			String member = null;

			violatingMemsMap = new CHashMap<String, String>();
			violatingDimsMap = new CHashMap<String, String>();

			String superDimName = null;

			for (int i = 0; i < superDims.length; i++)
			{
				dim1Val = Util.removeDQuoteString(superDims[i].getMemberString(),
						true);
				for (int j = 0; j < subsetDims.length; j++)
				{
					superDimName = superDims[i].getName();

					if (superDimName.equals(subsetDims[j].getName()))
					{
						dim2Val = subsetDims[j].getMemberString();
						if (!Util.isEmpty(dim2Val))
						{
							Object[] members = ASORule.getMembersParsedFromVal(dim2Val,
									appService, ruleVars, parser, bean, showAllErrors,
									validationExceptions);
							for (int k = 0; k < members.length; k++)
							{
								member = Util.removeDQuoteString(members[k].toString()
										.trim(), true);
								if (!Util.isEmpty(member))
								{
									// 1. if member doesn't match
									// 2. and member isn't a level zero descendant
									// of superdim member value
									if (!(dim1Val.equalsIgnoreCase(member))
											&& !isLevelZeroDescendant(member, dim1Val,
													superDims[i].getName()))
									{
										// The first violation in a dimension starts its entry,
										// later ones are appended to it.
										if (violatingMemsMap.get(superDimName) == null) // added
																																		// for
																																		// dimension
																																		// key
																																		// separation
										{
											violatingDimsMap.put(superDimName, superDimName);
											violatingMemsMap.put(superDimName, member);
										}
										else
										{
											violatingMemsMap.put(superDimName, violatingMemsMap
													.get(superDimName)
													+ ", " + member);
										}
									}
								}
							}
						}
					}
				}
			}
		}

		if (!Util.isEmpty(violatingMemsMap))
		{
			Iterator<String> iter = violatingMemsMap.keySet().iterator();
			Object key = null;
			while (iter.hasNext())
			{
				key = iter.next();
				if (violatingDims.length() > 0)
					violatingDims.append(", ");

				violatingDims.append(violatingDimsMap.get(key)).append(" ").append(
						":").append(" ").append(
						violatingMemsMap.get(key));
			}
		}
		String msg = violatingDims.toString();
		StringBufferCache.releaseBuffer(violatingDims);

		return msg;
	}

	/**
	 * Returns a new array copied from the list; call it before release, which nulls the list.
	 */
	public ValidationException[] getValidationExceptions()
	{
		return validationExceptions
				.toArray(new ValidationException[validationExceptions.size()]);
	}

	/**
	 * The display name comes from ASORule.getBeanDisplayName and is fixed in the constructor.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Keys and values are both the dimension name, so the map acts as a set.
	 */
	private void addDimsToMap(IDimension[] dimensions, Map<String, String> map)
	{
		if (Util.isEmpty(dimensions))
			return;

		for (int i = 0; i < dimensions.length; i++)
		{
			String name = dimensions[i].getName();
			map.put(name, name);
		}
	}

	// dependent DTPs remove the dimensions not in exclDTPDims, others remove
	// the dimensions having a member
	private void removeDimsFromMap(Dimension[] dimensions,
			Map<String, String> map, Map<String, String> exclDTPDims,
			boolean dependentDTP)
	{
		// Example: with hard dimensions Account, a dependent DTP holding Entity and Account
		// removes Entity only, member or not; a main DTP removes a dimension only when it has a
		// member.
		if (Util.isEmpty(dimensions))
			return;

		for (int i = 0; i < dimensions.length; i++)
		{
			if (dependentDTP)
			{
				if (exclDTPDims.get(dimensions[i].getName()) == null)
					map.remove(dimensions[i].getName());
			}
			else if (!Util.isEmpty(dimensions[i].getMemberString()))
				map.remove(dimensions[i].getName());
		}
	}

	public boolean hasValidationExceptions()
	{
		return validationExceptions.size() > 0;
	}

	// returns the dimensions not specified by the given DTPs, or null if all
	// are specified
	private Map<String, String> validateAllDimensionsSpecfied(String[] mainDtps,
			String[] depDtps, Map<String, String> hardDims) throws Exception
	{
		// Starts from every non-excluded dimension. Dependent DTPs are handled before main DTPs.
		// Then, for each exclusive dependency of type 5 with dimensions, the main DTP's template
		// dimension named like that dependency's first dimension is removed when the template
		// dimension has a member.
		CHashMap<String, String> map = new CHashMap<String, String>();
		addDimsToMap(allDimensions, map);

		for (int i = 0; i < depDtps.length; i++)
			removeDimsFromMap(getDTPDims(depDtps[i], true, false), map, hardDims,
					true);

		for (int i = 0; i < mainDtps.length; i++)
			removeDimsFromMap(getDTPDims(mainDtps[i], true, false), map, hardDims,
					false);

		Dimension[] dtpDepDims = null;
		Dimension[] exclDims = null;
		for (int i = 0; i < mainDtps.length; i++)
		{
			dtpDepDims = getDTPTemplateDimensions(mainDtps[i]);
			TemplateDependency[] tempDep = getDTPDependencies(mainDtps[i]);
			if (tempDep != null)
			{
				for (int j = 0; j < tempDep.length; j++)
				{
					if (tempDep[j].isExclusive()
							&& getDTPType(tempDep[j].getDtpName()) == 5)
					{
						exclDims = getDTPDims(tempDep[j].getDtpName(), true, false);
						if (!Util.isEmpty(exclDims))
						{
							for (int k = 0; k < dtpDepDims.length; k++)
							{
								if (dtpDepDims[k].getName().equals(exclDims[0].getName()))
									removeDimsFromMap(new Dimension[] { dtpDepDims[k] },
											map, hardDims, false);
							}
						}
					}
				}
			}
		}

		if (map.size() > 0)
			return map;

		return null;
	}

	/**
	 * Looks msgID up in CalcManagerStrings with params and adds it through Util.append with a
	 * newline separator, like the two overloads below.
	 */
	private void append(StringBuilder buf, int msgID, Object params)
	{
		Util.append(buf, CalcManagerStrings.getString(msgID, params), "\n");
	}

	private void append(StringBuilder buf, StringBuilder msg)
	{
		Util.append(buf, msg, "\n");
	}

	private void append(StringBuilder buf, String msg)
	{
		Util.append(buf, msg, "\n");
	}

	// adds the base amount type member of the time level dimension, unless
	// that dimension already has a member
	private Dimension[] addBaseMember(Dimension[] dims)
	{
		// Example: if the time level prompt names dimension T and dims gives T no member, a new T
		// holding the base amount type value is merged in; if dims already gives T a member, or
		// there is no time level prompt, dims comes back unchanged.
		if (!isDTPDimPopulatedInDims(dims, DTPTIMELEVELDIM))
		{
			TemplatePrompt prompt = prompts.get(DTPTIMELEVELDIM);
			if (prompt != null)
			{
				Dimension timeLevelDim = new Dimension(prompt.getValueString());
				timeLevelDim.addMember(TemplateHelper.getPromptValue(application,
						prompts.get(DTPBASEAMOUNTTYPE)));
				return Dimension.merge(dims, new Dimension[] { timeLevelDim });
			}
		}
		return dims;
	}

	/**
	 * Reads only prompts, not promptsForValidation; a missing prompt gives an empty string.
	 */
	protected String getValueString(String dtpName)
	{
		TemplatePrompt prompt = prompts.get(dtpName);
		if (prompt != null)
			return prompt.getValueString();
		else
			return "";
	}

	public void dispose()
	{
		release();
	}

	/**
	 * Returns the pooled exception list and, only when owned, ruleVars, then drops the references,
	 * so no other method of the bean can be used afterwards.
	 */
	public void release()
	{
		ArrayListCache.releaseList(validationExceptions);
		if (disposeRuleVars)
			CHashMapCache.releaseMap(ruleVars);

		ruleVars = null;
		appService = null;
		resolver = null;
		ruleVariables = null;
		application = null;
		dataBase = null;
		rule = null;
		fixer = null;
		bean = null;
		prompts = null;
		promptsForValidation = null;
		outerPOVDims = null;
		parser = null;
		validationExceptions = null;
		allDimensions = null;
		userContext = null;
	}

	/**
	 * Loads the standard dimensions with templateId only if this one is still null, and returns a
	 * clone instead of the shared object; the two methods below work the same way.
	 */
	public static Dimension getAmountDim(int templateId)
	{
		if (AMOUNT_TYPE_DIM == null)
			initStandardDims(templateId);

		return (Dimension) AMOUNT_TYPE_DIM.clone();
	}

	public static Dimension getTimeLevelDim(int templateId)
	{
		if (TIMELEVEL_DIM == null)
			initStandardDims(templateId);

		return (Dimension) TIMELEVEL_DIM.clone();
	}

	public static Dimension getScenarioDim(int templateId)
	{
		if (SCENARIO_DIM == null)
			initStandardDims(templateId);

		return (Dimension) SCENARIO_DIM.clone();
	}
}
