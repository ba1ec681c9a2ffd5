/*
 * Turns one custom-calculation formula component of a rule into named string arguments (pov,
 * offset, script, sourceRegion, target, debitMember, creditMember), kept through the inherited
 * put/get map, and can validate them. The constructor resolves the application, database and
 * dimension lists. convert then builds the POV and offset text, generates the calc script, gathers
 * source members into rhsSlice, converts the script to MDX and, when forValidation is set, runs
 * validate. validate checks POV dimensions, the offset and every formula, gathering problems into
 * validationExceptions, then asks the database to check the assembled arguments. execute sends the
 * same arguments for running, so convert must run before it.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.CHashList;
import com.brinera.calcmgr.common.CHashMapCache;
import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.common.enums.ProductContext;
import com.brinera.calcmgr.core.CalcScriptParseHelper;
import com.brinera.calcmgr.core.MDXHelper;
import com.brinera.calcmgr.core.ParserToken;
import com.brinera.calcmgr.excp.ParsingException;
import com.brinera.calcmgr.excp.ValidationException;
import com.brinera.calcmgr.expressions.Dimension;
import com.brinera.calcmgr.expressions.Slice;
import com.brinera.calcmgr.interfaces.Hierarchy;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IFixResolver;
import com.brinera.calcmgr.interfaces.IHierarchy;
import com.brinera.calcmgr.interfaces.IMessageHandler;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.interfaces.ObjectIDResolver;
import com.brinera.calcmgr.interfaces.VariableDesigner;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.metadata.IEssbaseApplication;
import com.brinera.calcmgr.metadata.IMember;
import com.brinera.calcmgr.metadata.IPlanningApplication;
import com.brinera.calcmgr.provider.essbase.CustomCalcMessageHandler;
import com.brinera.calcmgr.utils.CalcScriptStringBuffer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CustomCalcBean extends ASOCustomCalcFunctionBean {
	static final long serialVersionUID = -5480447151155020338L;

	/**
	 * Private clone of the constructor's bean, so replaceVariables and setSource calls made during
	 * validation never touch the caller's object.
	 */
	protected FormulaComponentBean bean = null;

	/**
	 * Second clone, made by convert only when the generated script is non-empty; validateOffset
	 * and validateEachFormula read it, so validate depends on convert having run first.
	 */
	protected FormulaComponentBean clonedBean = null;

	protected IUserContext userContext;

	protected IApplicationService appService;

	protected ObjectIDResolver resolver;

	protected IFixResolver fixResolver;

	protected IApplication application;

	protected IDatabase database;

	protected RuleBean rule;

	protected boolean forValidation;

	protected boolean showAllErrors;

	protected String name;

	protected Map<Object, Object> ruleVars;

	protected Slice rhsSlice = null;

	/**
	 * Source-side cross-dimension text filled by convertScriptToMDX while the script is turned
	 * into MDX.
	 */
	protected CHashList<String, String> rhsCrossDims = new CHashList<String, String>();

	protected CHashList<String, String> lhsCrossDims = new CHashList<String, String>();

	/**
	 * Holds "{name}" keys for the rule's runtime-prompt variables found on the source side, filled
	 * by getRHSMembersAndVars and by the source pass of validateEachFormula; released to
	 * CHashMapCache in dispose.
	 */
	protected Map<String, String> rhsVars = CHashMapCache.getMap();

	protected Map<String, String> lhsVars = CHashMapCache.getMap();

	/**
	 * Collects every problem passed through ASORule.handleException; pooled list returned to
	 * ArrayListCache in dispose.
	 */
	protected ArrayList<ValidationException> validationExceptions = ArrayListCache.getArrayList();

	protected Dimension[] povDimensions = null;

	/**
	 * Database dimensions that are neither in the POV nor the amount-type or scenario-type
	 * dimension; hasAllDimensions requires targets, sources and the offset to cover each of them.
	 */
	protected IDimension[] nonPOVDims = null;

	protected CalcScriptParseHelper parser = null;

	protected VariableBean[] ruleVariables;

	protected IDimension[] allDims = null;

	/**
	 * Members resolved from the offset by validateOffset; equalsOffset reads them, so the offset
	 * must be validated before the formulas.
	 */
	protected IMember[] offsetMems = null;

	/**
	 * Cleared by validateVariables when a constant runtime-prompt variable has no value, which
	 * skips the database-side check in validate for the rest of this bean's life.
	 */
	protected boolean performAPIValidation = true;
    
    /**
     * Taken from rule.isValid() in the constructor; when true, validateMembers looks up each
     * dimension's members in one batch call instead of one call per member.
     */
    protected boolean allowGroupMembersValidation = false;

	public CustomCalcBean(IUserContext userContext, IApplicationService appService, ObjectIDResolver resolver,
		IFixResolver fixResolver, RuleBean rule, VariableBean[] ruleVariables, Map<Object, Object> ruleVars,
		Dimension[] povDims, FormulaComponentBean bean, boolean forValidation, boolean showAllErrors)
		throws Exception {
		this.userContext = userContext;
		this.appService = appService;
		this.resolver = resolver;
		this.fixResolver = fixResolver;
		this.rule = rule;
        // rule is dereferenced here, so a null rule fails at once with a NullPointerException.
        this.allowGroupMembersValidation = this.rule.isValid();
		// The display name below is taken from the caller's original bean, while all later work
		// uses this clone.
		this.bean = (FormulaComponentBean) bean.clone();
		this.name = ASORule.getBeanDisplayName(bean);
		this.forValidation = forValidation;
		this.application = appService.getApplication(rule.getProductID(), rule.getLocation());
		// validateDatabase resolves the rule's plan type to the database whose non-excluded
		// dimensions drive every dimension check that follows.
		this.database = application.validateDatabase(rule.getPlanType());
		this.allDims = database.getNonExcludedDimensions();
		// all errors are always reported, whatever the caller passes
		this.showAllErrors = true;
		this.povDimensions = povDims;
		// getNonPOVDims calls the overridable getAmountTypeDim and getScenarioTypeDim during
		// construction, so subclass overrides of those must not rely on fields that the subclass
		// constructor has not yet set.
		this.nonPOVDims = getNonPOVDims(allDims, povDimensions);
		this.parser = new CalcScriptParseHelper();
		this.ruleVariables = ruleVariables;
		this.ruleVars = ruleVars;
		// Seeds the three arguments that this class never fills itself, so validate and execute
		// read empty strings unless a subclass replaces them.
		setDefaultMembers();
	}

	/**
	 * Converts the bean into the arguments of the custom calculation and
	 * validates them when requested
	 */
	public void convert() throws Exception {
		// POV and offset arguments are built before the script check, so they exist even when the
		// component generates no script.
		populatePOV();
		populateOffset();
		String script = getCalcScript();
		// With an empty script, no clone, source slice, MDX or validation work is done; only the
		// balance hook may still run.
		if (!Util.isEmpty(script)) {
			this.clonedBean = (FormulaComponentBean) this.bean.clone();
			// rhsSlice must exist before populateSourceMembers, which turns its dimensions into
			// the sourceRegion argument.
			this.rhsSlice = getRHSMembersAndVars();
			populateSourceMembers();
			// convertScriptToMDX throws instead of recording its error, so a conversion failure
			// stops convert before validation starts.
			convertScriptToMDX(script);
			if (this.forValidation) {
				validate(script);
			}
		}

		// For validation runs addBalanceAmount is called inside validate instead, and only when
		// the API check is still enabled.
		if (!this.forValidation) {
			addBalanceAmount();
		}
	}

	/**
	 * Uses the inherited argument map; subclasses that override this method decide which defaults
	 * exist.
	 */
	protected void setDefaultMembers() {
		put("creditMember", "");
		put("debitMember", "");
		put("target", "");
	}

	/**
	 * Hook that subclasses use to complete the target, debit and credit arguments before the
	 * database check or execution.
	 */
	protected void addBalanceAmount() throws Exception {
		// do nothing here.override in which one need it
	}

	/**
	 * Populates the POV Data from the fixResolver
	 * 
	 */
	protected void populatePOV() throws Exception {
		Dimension[] dims = this.povDimensions;
		// Dimension.sort orders the POV dimensions before the cross-join text is built, so the pov
		// argument is produced in sorted dimension order.
		put("pov", MDXHelper.getCrossJoinText(Dimension.sort(dims), this.fixResolver));
	}

	/**
	 * Add offsetMember To arguments
	 */
	protected void populateOffset() throws Exception {
		// Rule variables in the offset text are substituted before it is turned into a tuple, so
		// the stored offset holds resolved values.
		String offset = VariableReplaceHelper.replaceVariables(this.appService, this.bean.getOffsetMember(),
			this.ruleVars);
		put("offset", MDXHelper.getTupleFromCrossDim(offset, this.fixResolver));
	}

	/**
	 * validate
	 */
	protected void validate(String script) throws Exception {
		// Order matters: validateOffset sets offsetMems, which the target check in
		// validateEachFormula compares against, and both may clear performAPIValidation through
		// validateVariables before the flag is read below.
		validatePovDims();
		validateOffset();
		validateEachFormula();
		if (performAPIValidation) {
			// The balance hook runs before the argument values are read, so subclass-filled
			// target, debit and credit members are what the database sees.
			addBalanceAmount();
			try {
				// The database type decides the check: the IEssbaseApplication route receives the
				// seven arguments one by one, while the IPlanningApplication route receives them
				// assembled into one XML document by ASOFunctionBean.
				if (this.database.isEssbase()) {
					IEssbaseApplication essApplication = this.database
						.getApplication().getInterface(IEssbaseApplication.class);

					essApplication.validateCustomCalc(this.database, (String) get("pov"),
						(String) get("script"),
						(String) get("target"),
						(String) get("debitMember"),
						(String) get("creditMember"),
						(String) get("offset"),
						(String) get("sourceRegion")
					);
				} else if (this.database.isPlanning()) {
					IPlanningApplication plnApplication = this.database
						.getApplication().getInterface(IPlanningApplication.class);
					String validationXml = ASOFunctionBean.getPlanningASOValidationXml(this, this.rule);
					plnApplication.validateASOFunction(this.database, validationXml);
				}
			} catch (ValidationException e) {
				// A database rejection is rewrapped with string 408 as a heading and recorded
				// against the bean, not thrown, so earlier collected errors are kept alongside it.
				ValidationException e1 = new ValidationException(
					CalcManagerStrings.getString(408) + ":" + "\n"
						+ e.getMessage());
				e1.setSource(this.bean);
				ASORule.handleException(e1, this.showAllErrors, this.validationExceptions);
			}
		}
	}

	/**
	 * Executes the custom calculation on Essbase.
	 */
	public void execute(IMessageHandler msgHandler) throws Exception {
		// Only a CustomCalcMessageHandler is forwarded; any other handler type, or null, leads to
		// null being passed to executeCustomCalc.
		CustomCalcMessageHandler custMsgHandler = null;
		if(msgHandler instanceof CustomCalcMessageHandler) {
			custMsgHandler = (CustomCalcMessageHandler) msgHandler;
		}
		
		// Always uses the IEssbaseApplication interface, whatever type the database is, and reads
		// the arguments that convert stored earlier.
		IEssbaseApplication essApplication = this.database.getApplication()
			.getInterface(IEssbaseApplication.class);
		essApplication.executeCustomCalc(this.database, (String) get("pov"),
			(String) get("script"),
			(String) get("target"),
			(String) get("debitMember"),
			(String) get("creditMember"),
			(String) get("offset"),
			(String) get("sourceRegion"),
			custMsgHandler);
	}

	/**
	 * Validates and loads the Offset Execution Area
	 */
	private void validateOffset() throws Exception {
		// Reads from clonedBean, so this runs only after convert has made that clone.
		String offset = this.clonedBean.getOffsetMember();
		// If offset member is empty, then no need to validate.
		if (!Util.isEmpty(offset)) {
			offset = VariableReplaceHelper.replaceVariables(this.appService, offset, this.ruleVars);
			HashMap<String, String> nonLeafMbrs = new HashMap<String, String>();
			StringBuilder invMemMsg = new StringBuilder();
			StringBuilder dupMemMsg = new StringBuilder();
			StringBuilder invOffsetMsg = new StringBuilder();
			StringBuilder funcsUsed = null;
			StringBuilder nonLeafMemMsg = new StringBuilder();
			StringBuilder invPOVDimMsg = new StringBuilder();
			StringBuilder invAmtDimMsg = new StringBuilder();
			StringBuilder invSecnarioMemMsg = new StringBuilder();
			// A quoted timestamp serves as a filler member so the offset can be parsed as a
			// complete script; processMembers later skips it by its unquoted text.
			String dummyMember = Util.dQuoteString(System.currentTimeMillis() + "");
			String[] params = new String[2];
			Object[] members = ASORule.getMembersParsedFromCrossDimVal(offset,
				this.appService, this.ruleVars, this.parser, this.bean, this.showAllErrors,
				this.validationExceptions, dummyMember);
			Object[] funcs = ASORule.getFunctionsParsedFromCrossDimVal(offset,
				this.appService, this.ruleVars, this.parser, this.bean, this.showAllErrors,
				this.validationExceptions, dummyMember);
			// The same filler script is checked for undefined variables and for constant
			// runtime-prompt variables with no value.
			String invVars = validateVariables(ASORule.getDummyScriptFromCrossDimVal(offset,
				dummyMember));
			// Any function at all in the offset is an error; each one is listed on its own line.
			if (!Util.isEmpty(funcs)) {
				funcsUsed = new StringBuilder();
				for (int i = 0; i < funcs.length; i++) {
					funcsUsed.append("\n").append(funcs[i].toString());
				}
			}
			// Offset members must be level-zero and may come from neither POV nor amount-type
			// dimensions; the resolved members are kept for equalsOffset.
			this.offsetMems = processMembers(members, Util.removeDQuoteString(dummyMember, true),
				invMemMsg, true, nonLeafMbrs, false, invPOVDimMsg, false, invAmtDimMsg, false, null,
				dupMemMsg, invSecnarioMemMsg, null);

			// Each map entry yields one message 3153, with the entry's value as first parameter
			// and its key as second.
			if (nonLeafMbrs.size() > 0) {
				Iterator<String> iter = nonLeafMbrs.keySet().iterator();
				while (iter.hasNext()) {
					params[1] = iter.next();
					params[0] = nonLeafMbrs.get(params[1]);
					appendMessage(nonLeafMemMsg, 3153, params);
				}
			}

			// The offset must name a member of every non-POV dimension and none of the
			// scenario-type dimension; for example, with non-POV dimensions Account and Entity and
			// only an Account member given, missingDims is "Entity".
			String missingDims = hasAllDimensions(this.offsetMems);
			String extraDims = hasScenarioDimension(this.offsetMems);
			if (invMemMsg.length() > 0 || nonLeafMemMsg.length() > 0 || invAmtDimMsg.length() > 0
				|| dupMemMsg.length() > 0 || invPOVDimMsg.length() > 0 || missingDims != null
				|| funcsUsed != null || !Util.isEmpty(invVars) || !Util.isEmpty(invSecnarioMemMsg) ||
				!Util.isEmpty(extraDims)) {
				// All offset problems go into one exception headed by message 32, with each
				// non-empty section added in a fixed order.
				appendMessage(invOffsetMsg, 32, null);

				if (invMemMsg.length() > 0) {
					appendMessage(invOffsetMsg, 2160, invMemMsg);
				}
				if (dupMemMsg.length() > 0) {
					appendMessage(invOffsetMsg, 3154, dupMemMsg);
				}
				if (nonLeafMemMsg.length() > 0) {
					Util.append(invOffsetMsg, nonLeafMemMsg, "\n");
				}
				if (invPOVDimMsg.length() > 0) {
					Util.append(invOffsetMsg, invPOVDimMsg, "\n");
				}
				if (invAmtDimMsg.length() > 0) {
					Util.append(invOffsetMsg, invAmtDimMsg, "\n");
				}
				if (!Util.isEmpty(invVars)) {
					Util.append(invOffsetMsg, invVars, "\n");
				}
				if (!Util.isEmpty(invSecnarioMemMsg)) {
					Util.append(invOffsetMsg, invSecnarioMemMsg, "\n");
				}
				if (missingDims != null) {
					appendMessage(invOffsetMsg, 3155, missingDims);
				}
				if (extraDims != null) {
					appendMessage(invOffsetMsg, 3201, new String[] { getScenarioTypeDim(),
							extraDims});
				}
				
				if (funcsUsed != null && funcsUsed.length() > 0) {
					appendMessage(invOffsetMsg, 3156, funcsUsed);
				}

				ValidationException ve = new ValidationException(invOffsetMsg.toString());
				ve.setSource(this.bean);
				ASORule.handleException(ve, this.showAllErrors, this.validationExceptions);
			}
		}
	}

	/**
	 * Validates POV
	 */
	private void validatePovDims() throws Exception {
		// validate POV members against the database
		// also checks Leaf-Level Members against database
		validateMembers(this.povDimensions, true, false, true);
		validateOverlappingPOVTarget();
	}

	/**
	 * Overriden by implementation
	 * 
	 * @return String - AmountType Dimension
	 * 
	 */
	protected String getAmountTypeDim() {
		return "";
	}

	/**
	 * Overriden by implementation
	 * 
	 * @return String - ScenarioType Dimension
	 * 
	 */
	protected String getScenarioTypeDim() {
		return "";
	}

	/**
	 * Make sure that POV does not contain more than 1 scenario type dimension
	 * member.
	 */
	private void validateOverlappingPOVTarget() throws Exception {
		// When the subclass names no scenario-type dimension, this check does nothing.
		String targetDim = getScenarioTypeDim();
		if (!Util.isEmpty(targetDim)) {
			for (int i = 0; i < this.povDimensions.length; i++) {
				if (this.povDimensions[i].getName().equalsIgnoreCase(targetDim)) {
					// Member text is split on commas, so "A,B" gives two members and is reported,
					// while a single member passes.
					String[] mems = this.povDimensions[i].getMemberText().split(",");
					if (mems != null & mems.length > 1) {
						ValidationException ve = new ValidationException(3157);
						ve.setSource(this.bean);
						ASORule.handleException(ve, this.showAllErrors, this.validationExceptions);
					}
					// Only the first POV dimension whose name matches, ignoring case, is examined.
					return;
				}
			}
		}
	}

	/**
	 * Finds the given dimensions which are not set in the POV
	 * 
	 * @return IDimension[] - The Dimensions not in the POV
	 * 
	 */
	private IDimension[] getNonPOVDims(IDimension[] allDimensions, Dimension[] povDims) {
		String dimName = null;
		boolean isPovDim = false;
		// toArray copies the entries into a new array before the list goes back to the cache in
		// finally, so the returned array stays valid.
		ArrayList<IDimension> retDims = ArrayListCache.getArrayList();
		try {
			for (int i = 0; i < allDimensions.length; i++) {
				dimName = allDimensions[i].getName();
				isPovDim = false;
				for (int j = 0; j < povDims.length; j++) {
					// Names are compared ignoring case; for example, with dimensions Account,
					// Entity, Period and AmtType, POV Period and amount-type dimension AmtType,
					// the result holds Account and Entity.
					if (povDims[j].getName().equalsIgnoreCase(dimName)) {
						isPovDim = true;
						break;
					}
				}
				// When getAmountTypeDim or getScenarioTypeDim returns an empty string, that
				// exclusion never matches a named dimension.
				if (!isPovDim && !dimName.equalsIgnoreCase(getAmountTypeDim())
					&& !dimName.equalsIgnoreCase(getScenarioTypeDim())) {
					retDims.add(allDimensions[i]);
				}
			}
			return retDims.toArray(new IDimension[retDims.size()]);
		} finally {
			ArrayListCache.releaseList(retDims);
		}

	}

	/**
	 * Called on the clonedBean
	 */
	private void validateEachFormula() throws Exception {
		// The first child of the cloned bean is cast to ConditionFormulae and used as the parent
		// when scripts are generated, so that child must be of that type.
		ConditionFormulae cf = (ConditionFormulae) this.clonedBean.getChild(0);
		FormulaBean[] formulas = this.clonedBean.getFormulas();
		// Quoted timestamp used as filler: it replaces the source on the target copy and the
		// destination on the source copy, so each side can be generated and parsed alone.
		String dummyExpr = Util.dQuoteString(System.currentTimeMillis() + "");
		FormulaBean lhsBean = null;
		FormulaBean rhsBean = null;
		String formulaExpr = null;
		IHierarchy parent = new Hierarchy(null, cf);
		CalcScriptStringBuffer calcBuffer = null;

		StringBuilder invalidTargets = new StringBuilder();

		HashMap<String, String> violaMDXMap = new HashMap<String, String>();
		String prevScriptLines = "";
		ASORule.validateRTPVariablesUsed(this.ruleVariables, this.database, this.bean,
			this.showAllErrors, this.validationExceptions);
		// Targets may use POV dimensions unless the application's product context is
		// ProductContext.FUSION_GL.
		boolean allowPOVDimsInTarget = (this.database.getApplication().getProductContext() != ProductContext.FUSION_GL);

		for (int i = 0; i < formulas.length; i++) {
			calcBuffer = getCalcStrBuffer();
			// Drops the last character of the generated text; the result is used only as a heading
			// in error messages.
			formulaExpr = formulas[i].generateCalcScript(parent, calcBuffer).toString();
			formulaExpr = formulaExpr.substring(0, formulaExpr.length() - 1);// strip
			// Each formula is cloned twice because validateAndLoadDetails calls replaceVariables
			// on the bean it gets, and each side needs its own filler.
			lhsBean = (FormulaBean) formulas[i].clone();
			rhsBean = (FormulaBean) formulas[i].clone();
			lhsBean.setSource(dummyExpr);
			rhsBean.setDestination(dummyExpr);

			/*---Start---Validate target as source---*/
			if (i > 0) {
				calcBuffer = getCalcStrBuffer();
				// prevScriptLines grows by one formula per pass, so at formula i it holds the
				// scripts of formulas 0 through i-1, and the target-as-source check starts with
				// the second formula.
				prevScriptLines = prevScriptLines.concat(formulas[i - 1].generateCalcScript(
					parent, calcBuffer).toString());
				calcBuffer = getCalcStrBuffer();
				validateTargetAsSource(prevScriptLines, lhsBean, rhsBean, parent,
					invalidTargets, violaMDXMap, dummyExpr);
			}
			/*---End------Validate target as source---*/

			// validate lhs
			int evaluating = 30;
			// Target check: level-zero members, no amount-type members, every non-POV dimension
			// present, no scenario-type member, and not identical to the offset; results also go
			// to lhsVars.
			boolean isValidated = validateAndLoadDetails(lhsBean, cf, null, Util
				.removeDQuoteString(dummyExpr), formulaExpr, evaluating, this.lhsVars, true, false,
				allowPOVDimsInTarget, true, true, false);
			// Clearing the expression keeps the source-side message from repeating the formula
			// heading already written for the failed target.
			if (!isValidated) {
				formulaExpr = "";
			}

			// validate rhs (for any undefined members)

			evaluating = 31;
			// Source check: non-leaf, amount-type and POV members allowed, members fill rhsSlice,
			// and a pure numeric source is accepted at once.
			validateAndLoadDetails(rhsBean, cf, this.rhsSlice, Util
				.removeDQuoteString(dummyExpr), formulaExpr, evaluating, this.rhsVars, false, true,
				true, true, false, false);

		}

		// All target-as-source findings for the component are reported together as one exception
		// of type 2.
		if (invalidTargets.length() > 0) {
			ValidationException ve = new ValidationException(invalidTargets.toString());
			ve.setType(2);
			ve.setSource(this.bean);
			ASORule.handleException(ve, this.showAllErrors, this.validationExceptions);
		}

	}

	/**
	 * Overriden by implementation
	 * 
	 * Default implementation, returning the array as it is
	 * 
	 */
	protected Object[] addEndBalAllocScenario(String[] dimMems) {
		// Hook that lets subclasses add members to a previous target's member list before it is
		// matched against the current source.
		return dimMems;
	}

	/**
	 * Reports targets of previous formulas that are used as source of the
	 * current formula
	 */
	private void validateTargetAsSource(String prevScriptLines, FormulaBean lhsBean,
		FormulaBean rhsBean, IHierarchy parent, StringBuilder invalidTargets,
		HashMap<String, String> violaMDXMap, String dummyExpr) throws Exception {
		if (!Util.isEmpty(prevScriptLines)) {
			CHashList<String, String> rhsList = new CHashList<String, String>();
			CHashList<String, String> lhsList = new CHashList<String, String>();
			CHashList<String, String> rhsMems = new CHashList<String, String>();
			CHashList<String, String> rhsMems1 = new CHashList<String, String>();
			CHashList<String, String> lhsMemsPrev = new CHashList<String, String>();
			CHashList<String, String> lhsMemsPrev1 = new CHashList<String, String>();
			CHashList<String, String> lhsMemsCurr = new CHashList<String, String>();

			// Parsing the earlier formulas fills lhsMemsPrev with the cross-dimension text of each
			// previous target.
			this.parser.CS2MDXCustomCalc(prevScriptLines, null, lhsList, rhsList, lhsMemsPrev,
				rhsMems);

			String rhsText = null;
			String lhsText = null;
			String violatedExprDummy = null;
			HashMap<String, String> viola = new HashMap<String, String>();

			lhsText = lhsBean.generateCalcScript(parent, getCalcStrBuffer()).toString();
			// Keeps only the text before the first "=", which is the current formula's target,
			// used in the report.
			lhsText = lhsText.substring(0, lhsText.indexOf("=")).trim();
			rhsText = rhsBean.generateCalcScript(parent, getCalcStrBuffer()).toString();

			lhsList.clear();
			rhsList.clear();
			rhsMems.clear();
			lhsMemsCurr.clear();
			// Parsing the current source-only script fills rhsMems with each source
			// cross-dimension.
			this.parser.CS2MDXCustomCalc(rhsText, null, lhsList, rhsList, lhsMemsCurr, rhsMems);

			String[] dimMems = null;
			rhsList.remove(dummyExpr);
			boolean foundAllMems = true;
			// A previous target is reported when some current source names only members of that
			// target; for example, target {A, E} with source {A} is reported, while source {A, F}
			// is not because F is missing. Names are compared with case.
			for (int j = 0; j < lhsMemsPrev.size(); j++) {
				// validate RHS against target dimension
				violatedExprDummy = ASORule.getDummyScriptFromCrossDimVal(lhsMemsPrev.get(j),
					dummyExpr);
				dimMems = this.parser.getMembers(violatedExprDummy);

				Object[] cDimMems = addEndBalAllocScenario(dimMems);
				for (int i = 0; i < rhsMems.size(); i++) {
					lhsList.clear();
					rhsList.clear();
					lhsMemsPrev1.clear();
					rhsMems1.clear();
					this.parser.CS2MDXCustomCalc(ASORule.getDummyAssignScript(rhsMems.get(i),
						dummyExpr), null, lhsList, rhsList, lhsMemsPrev1, rhsMems1);
					addScenAllocMember(rhsList);
					// An empty member list never counts as a match, so a source with no members is
					// not reported.
					foundAllMems = rhsList.size() > 0;

					boolean foundMem = false;
					for (String rhsMem : rhsList) {
						foundMem = false;
						for (Object cDimMem : cDimMems) {
							// The filler entry of the previous target's member list is left out of
							// the comparison.
							if (!cDimMem.equals(dummyExpr)) {
								if (rhsMem.equals(Util.toString(cDimMem))) {
									foundMem = true;
									break;
								}
							}
						}
						if (!foundMem) {
							foundAllMems = false;
							break;
						}
					}

					if (foundAllMems) {
						viola.put(lhsMemsPrev.get(j), lhsText);
						// One matching source is enough; the remaining sources are not checked
						// against this target.
						break;
					}
				}

			}

			rhsList.clear();
			lhsList.clear();
			rhsMems.clear();
			rhsMems1.clear();
			lhsMemsPrev.clear();
			lhsMemsPrev1.clear();
			lhsMemsCurr.clear();

			// One message 3158 per offending previous target, carrying the current target text and
			// that previous target.
			if (viola.size() > 0) {
				Iterator<String> iter = viola.keySet().iterator();
				String key = null;
				while (iter.hasNext()) {
					key = iter.next();
					appendMessage(invalidTargets, 3158,
						new String[] { viola.get(key), key });
				}
			}
		}
	}

	/**
	 * Overriden by implementation
	 * 
	 * 
	 */
	protected void addScenAllocMember(CHashList<String, String> rhsList) throws Exception {
		// do nothing
	}

	/**
	 * validates the leaf level members against the database
	 */
	private void validateMembers(Dimension[] dims, boolean checkLevelZero, boolean allowAmtTypeDim,
		boolean allowPOVDims) throws Exception {
		Dimension dim = null;
		String dimVal = null;
		String member = null;
		String dimName = null;
		StringBuilder invMbrs = new StringBuilder();
		StringBuilder nonLeafMbrs = new StringBuilder();
		StringBuilder dupMbrs = new StringBuilder();
		String[] params = new String[2];
		StringBuilder invMemMsg = new StringBuilder();
		StringBuilder nonLeafMemMsg = new StringBuilder();
		StringBuilder exprMsg = new StringBuilder();
		String amtDim = getAmountTypeDim();

		// A parser local to this method is used for parsing and member tokens, while the
		// expression test below uses the shared parser.
		CalcScriptParseHelper parser = new CalcScriptParseHelper(); //instead of using this.parser (common parser)
		ArrayList<String> membersToValidate = ArrayListCache.getArrayList();
		
		try{
			for (int i = 0; i < dims.length; i++) {
				dim = dims[i];
				dimName = dim.getName();
				// Multiple members of a dimension are joined with ", " so they can be checked and
				// quoted in messages as one value.
				dimVal = dim.getValue(", ");
	
				// The first matching rule decides: a forbidden amount-type dimension, then a
				// forbidden POV dimension, then an expression; only plain member lists reach the
				// database lookup.
				if (!allowAmtTypeDim && dimName.equalsIgnoreCase(amtDim)) {
					appendMessage(invMemMsg, 3159, new String[] { dimVal, amtDim });
				} else if (!allowPOVDims && isPOVDim(dimName)) {
					appendMessage(invMemMsg, 3160, dimVal);
				} else if (ASORule.isExpression(dimVal, this.parser)) {
					params[0] = dimVal;
					params[1] = dimName;
					appendMessage(exprMsg, 3161, params);
				} else {
					// Per-dimension buffers are emptied so each dimension's message lists only its
					// own members.
					nonLeafMbrs.setLength(0);
					invMbrs.setLength(0);
					dupMbrs.setLength(0);
	
					String script = ASORule.getDummyFixScriptForMembers(dimVal, true, this.appService,
						this.ruleVars);
					// A parse failure is recorded but the loop goes on, reading whatever member
					// tokens the parser still holds.
					try {
						parser.parse(script);
					} catch (ParsingException e) {
						ValidationException ve = new ValidationException(2152, script);
						ve.setSource(this.bean);
						ASORule.handleException(ve, this.showAllErrors, this.validationExceptions);
					}
					Object[] members = parser.getMemberTokens(true);
					membersToValidate.clear();
					for (int j = 0; j < members.length; j++) {
						member = members[j].toString().trim();
						member = Util.removeDQuoteString(member, true);
                        // In group mode members are only collected here and checked in one call
                        // after the loop; otherwise each one is looked up and sorted into the
                        // invalid, non-leaf or duplicate buffers at once.
                        if(this.allowGroupMembersValidation) {
							membersToValidate.add(member);
                        } else {
							Map<String, IMember> memMap = this.database.getApplication().validateAndGetMember(
								this.database, dim.getName(), member);
							ASORule.validateMember(memMap, member, checkLevelZero, invMbrs, nonLeafMbrs, dupMbrs);
                        }
					}
					if(this.allowGroupMembersValidation && membersToValidate.size() > 0) {
						Object[][] validatedMembers = this.database.getApplication().validateAndGetMembers(this.database, 
							dim.getName(), membersToValidate.toArray(new String[membersToValidate.size()]));
						ASORule.validateMembers(validatedMembers, checkLevelZero, invMbrs, nonLeafMbrs, dupMbrs);						
					}
	
					// params is shared: the dimension name stays in slot 1 while slot 0 changes
					// for each message type.
					params[1] = dimName;
					// Message Construction
					if (invMbrs.length() > 0) {
						params[0] = invMbrs.toString();
						appendMessage(invMemMsg, 3162, params);
					}
					if (dupMbrs.length() > 0) {
						params[0] = dupMbrs.toString();
						appendMessage(invMemMsg, 3163, params);
					}
					// Non-leaf members count as errors only when level-zero checking is requested.
					if (checkLevelZero && nonLeafMbrs.length() > 0) {
						params[0] = nonLeafMbrs.toString();
						appendMessage(nonLeafMemMsg, 3153, params);
					}
				}
			}
	
			// All dimension problems are joined into one exception, with non-leaf and expression
			// messages after the invalid-member ones.
			if (invMemMsg.length() > 0 || nonLeafMemMsg.length() > 0 || exprMsg.length() > 0) {
				Util.append(invMemMsg, nonLeafMemMsg, "\n");
				Util.append(invMemMsg, exprMsg, "\n");
				ValidationException ve = new ValidationException(invMemMsg.toString());
				ve.setSource(this.bean);
				ASORule.handleException(ve, this.showAllErrors, this.validationExceptions);
			}
		} finally {
			ArrayListCache.releaseList(membersToValidate);
		}
	}

	/**
	 * checks the given dimName is in the POV Dimensions
	 * 
	 * @return boolean - true if given dimName is in povDimensions member
	 *         variable of the bean
	 * 
	 */
	private boolean isPOVDim(String dimName) {
		// Linear search comparing names ignoring case; an empty POV always gives false.
		for (int i = 0; i < this.povDimensions.length; i++) {
			if (this.povDimensions[i].getName().equalsIgnoreCase(dimName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the generated calc script from the bean tree
	 * 
	 * @return String - The calc script generated from the bean structure of
	 *         this bean
	 * 
	 */
	private String getCalcScript() {
		CalcScriptStringBuffer calcBuffer = getCalcStrBuffer();
		// Unlike formula validation, which uses the ConditionFormulae child, the whole component
		// is generated with the rule as parent.
		IHierarchy parent = new Hierarchy(null, this.rule);
		String script = this.bean.generateCalcScript(parent, calcBuffer).toString();
		return script;
	}

	/**
	 * Validates the functions used in the script
	 * 
	 * @param parser
	 *            - The parser object which already has a script parsed
	 * @return String - Error Message if there are functions used not allowed,
	 *         null otherwise
	 * 
	 */
	private String validateFunctions(CalcScriptParseHelper parser) throws Exception {
		// Any function token counts as an error; the answer is message 3164 with the function
		// list, or null when none were parsed.
		Object[] functions = parser.getFunctionTokens();
		if (!Util.isEmpty(functions)) {
			return CalcManagerStrings.getString(3164, Util.arryToString(functions, null));
		}
		return null;
	}

	/**
	 * Validates Variables used in the script
	 * 
	 * @param script
	 *            - The script from which the variables are retrieved and
	 *            validated
	 * @return String - Error String for variables not defined or not allowed,
	 *         empty otherwise
	 * 
	 */
	private String validateVariables(String script) throws Exception {
		Map<String, ParserToken> map = CHashMapCache.getMap(); // To
		// remove
		// duplicates
		ParserToken[] vars = VariableHelper.parseVariableTokens(this.rule.getProductID(), script,
			true);
		VariableDesigner varDesigner = this.resolver.getVariableDesigner();
		StringBuilder invVariables = new StringBuilder();
		Map<String, String> invalidVariables = CHashMapCache.getMap();
		Map<String, String> invalidRTPVariables = CHashMapCache.getMap();
		String name;
		try{
			for (int i = 0; i < vars.length; i++) {
				name = vars[i].toString();
	
				if (map.get(name) == null) {
					map.put(name, vars[i]);
					// Looks up the variable in the rule's scope; a null result marks the name as
					// undefined.
					VariableBean varBean = varDesigner.getVariableInScope(this.userContext,
						this.rule.getProductID(), this.rule.getLocation(), this.rule.getPlanType(),
						this.rule.getId(), this.rule.getObjectType(), name, true);
	
					/*
					 * Don't allow "No member" for RTP Variables.
					 */
					if (varBean == null) {
						if (invalidVariables.get(name) == null) {
							invalidVariables.put(name, name);
						}
					} else if (varBean.isConstant()) {
						String value = varBean.toString(varBean.getProductID(), this.application);
						// A constant runtime-prompt variable with an empty value is reported and
						// also switches off the database-side check for this bean.
						if (varBean.isRTPVariable() && Util.isEmpty(value)) {
							this.performAPIValidation = false;
							if (invalidRTPVariables.get(name) == null) {
								invalidRTPVariables.put(name, name);
							}
						}
					}
				}
			}
			StringBuilder tmpBuff = null;
			Iterator<String> iter = null;
			if (invalidVariables.size() > 0) {
				tmpBuff = new StringBuilder();
				iter = invalidVariables.keySet().iterator();
				while (iter.hasNext()) {
					tmpBuff.append(invalidVariables.get(iter.next()));
				}
				// The result joins the undefined-variable message and the empty-RTP message with a
				// newline, or is "" when neither applies.
				invVariables.append(CalcManagerStrings.getString(2162, tmpBuff));
			}
			if (invalidRTPVariables.size() > 0) {
				tmpBuff = new StringBuilder();
				iter = invalidRTPVariables.keySet().iterator();
				while (iter.hasNext()) {
					tmpBuff.append(invalidRTPVariables.get(iter.next()));
				}
				if (invVariables.length() > 0) {
					invVariables.append("\n");
				}
				invVariables.append(CalcManagerStrings.getString(3165, tmpBuff));
			}
	
			if (invVariables.length() > 0) {
				return invVariables.toString();
			}
			return "";
		} finally {
			// All three maps go back to CHashMapCache on every path, including exceptions.
			CHashMapCache.releaseMap(map); // To remove duplicates
			CHashMapCache.releaseMap(invalidVariables);
			CHashMapCache.releaseMap(invalidRTPVariables);
		}
	}

	/**
	 * Populates the source region from the members used on the RHS
	 * 
	 */
	private void populateSourceMembers() throws Exception {
		// The source region is the cross-join of every dimension collected in rhsSlice, sorted
		// with the flag set to true.
		put("sourceRegion", MDXHelper.getCrossJoinText(Dimension.sort(this.rhsSlice.getDimensions(),
			true), this.fixResolver));
	}

	/**
	 * Populates members in a Slice
	 * 
	 * @param bn
	 *            - FormulaComponentBean containing FormulaBeans, these formula
	 *            beans may have any member prefixed with dummyMemberToBeIgnored
	 * @param dummyMemberToBeIgnored
	 *            - String which is used as a dummymember on LHS. So it is
	 *            ignored as this dummy member is only used so that the script
	 *            for RHS is generated.
	 * @param variables
	 *            - Map populated with the RTP variables used
	 * 
	 * @return Slice - Slice containing valid and undefined members in the bean
	 * @throws Exception
	 *             - If format of members is incorrect
	 */
	private Slice validateAndLoadMembers(FormulaComponentBean bn, String dummyMemberToBeIgnored,
		Map<String, String> variables) throws Exception {
		CalcScriptStringBuffer calcBuffer = getCalcStrBuffer();
		IHierarchy parent = new Hierarchy(null, this.rule);
		CalcScriptParseHelper parser = new CalcScriptParseHelper();
		String script = null;
		Slice slice = new Slice();
		try {
			script = bn.generateCalcScript(parent, calcBuffer).toString();
			parser.parse(script);
			Object[] members = parser.getMemberTokens();
			String[] rhsVars = parser.getVariablesUsed();
			// Members are loaded with no level-zero check and with POV and amount-type members
			// allowed; null buffers mean no messages are collected here.
			processMembers(members, dummyMemberToBeIgnored, null, false, null, true, null, true,
				null, false, null, null, null, slice);

			// populate the RTP variables, if in RHS
			if (!Util.isEmpty(rhsVars) && !Util.isEmpty(this.ruleVariables)) {
				String varName = null;
				String dimension = null;
				// Only runtime-prompt variables that the script actually uses, matched by name
				// ignoring case, are added, and only when fixResolver maps them to a dimension;
				// each is stored as "{name}".
				for (int j = 0; j < rhsVars.length; j++) {
					String rhsVarName = rhsVars[j];
					for (int i = 0; i < this.ruleVariables.length; i++) {
						VariableBean varBean = this.ruleVariables[i];
						if (varBean.getName().equalsIgnoreCase(rhsVarName)
							&& varBean.isRTPVariable()) {
							dimension = this.fixResolver.getDimensionForVariable(varBean.getName());
							if (!Util.isEmpty(dimension)) {
								varName = "{" + varBean.getName() + "}";
								slice.addMember(dimension, varName);
								if (variables.get(varName) == null) {
									variables.put(varName, varName);
								}
							}
						}
					}
				}

			}

		} catch (ParsingException e) {
			ValidationException ve = new ValidationException(2152, script);
			ve.setSource(this.bean);
			ASORule.handleException(ve, this.showAllErrors, this.validationExceptions);
		}
		return slice;

	}

	/**
	 * Returns CalcStringBuffer set with required attributes
	 * 
	 * @return com.brinera.calcmgr.utils.CalcScriptStringBuffer - Instance of
	 *         CalcScriptStringBuffer set with the attributes required for this
	 *         bean
	 */
	private CalcScriptStringBuffer getCalcStrBuffer() {
		// A fresh buffer is made for each generation so no state carries between scripts; runtime
		// prompts are replaced only on validation runs.
		CalcScriptStringBuffer calcBuffer = new CalcScriptStringBuffer(this.userContext,
			this.appService, this.rule);

		calcBuffer.setObjectResolver(this.resolver);
		calcBuffer.setPlanType(this.database);
		calcBuffer.setReplaceRTP(this.forValidation);
		calcBuffer.setRule(this.rule);
		calcBuffer.setReplaceVar(true); // for constant and RTPs
		calcBuffer.setGenerateComments(false);
		calcBuffer.setAppService(this.appService);
		calcBuffer.setRuleVarsMap(this.ruleVars);
		return calcBuffer;
	}

	/**
	 * Overriden by implementation
	 * 
	 */
	protected void addFormualSourceValidationMessage(StringBuilder dimUsageMsg, String rhsExpr) {
		// do nothing
	}

	/**
	 * Validates and loads FormulaBean bn into slice
	 */
	private boolean validateAndLoadDetails(FormulaBean bn, // - FormulaBean
		// containing
		// formula and
		// the bean
		// containing
		// Destination
		ConditionFormulae cf, // - Bean cotaining Formula and Conditions
		Slice slice, // - The slice which loads with the members used in the
		// formula.
		String dummyMemberToBeIgnored, // - The string which is prefixed to all
		// one cell value dimensions
		String expression, // - The expression by which the formula is applied
		int evaluating, // - flag specifying if the section to be evaluated
		// Target or Source
		Map<String, String> variables, boolean checkLevelZero, // -flag for
		// specifying if
		// leaf level
		// members
		// should not be
		// in the
		// formula
		boolean allowAmtTypeDim, // flag for specifying if the amount type
		// dimension is allowed in the formula bean
		boolean allowPOVDims, boolean containAllNonPOVDims, boolean compareOffset,
		boolean checkFormulaMems) throws Exception {
		CalcScriptStringBuffer calcBuffer = getCalcStrBuffer();
		IHierarchy parent = new Hierarchy(null, cf);
		CalcScriptParseHelper parser = new CalcScriptParseHelper();
		String script = null;
		// replaceVariables changes bn itself, which is why callers pass clones.
		bn.replaceVariables(this.appService, this.ruleVars);
		script = bn.generateCalcScript(parent, calcBuffer).toString();
		String rhsExpr = null;
		// For a source the text between the first "=" and the first ";" is taken; if it parses as
		// a number, for example "Target = 250;" giving "250", the formula passes with no further
		// checks, and the runtime-prompt loop at the end is skipped too.
		if (evaluating == 31) {
			try {
				// If "=" or ";" is missing, substring throws, rhsExpr stays null and the full
				// checks run.
				rhsExpr = script.substring(script.indexOf("=") + 1, script.indexOf(";")).trim();
			} catch (Exception e) {

			}
			
			if(!Util.isEmpty(rhsExpr) && isConstant(rhsExpr)) {
				return true;
			}
		}

		try {
			parser.parse(script);
		} catch (ParsingException e) {
			ValidationException ve = new ValidationException(2152, script);
			ve.setSource(this.bean);
			ASORule.handleException(ve, this.showAllErrors, this.validationExceptions);
		}
		// Parsing errors were only recorded, so the member tokens may be incomplete here.
		Object[] members = parser.getMemberTokens();
		StringBuilder funcsUsed = null;
		String member = null;
		IMember iMember = null;
		HashMap<String, String> nonLeafMbrs = new HashMap<String, String>();
		StringBuilder invMbrs = new StringBuilder();
		StringBuilder formulaMemsMsg = new StringBuilder();
		StringBuilder dupMbrs = new StringBuilder();
		String dimName = null;
		StringBuilder invMemMsg = new StringBuilder();
		StringBuilder nonLeafMemMsg = new StringBuilder();
		StringBuilder invPOVDimMsg = new StringBuilder();
		StringBuilder invAmtDimMsg = new StringBuilder();

		StringBuilder dimUsageMsg = new StringBuilder();
		StringBuilder invSecnarioMemMsg = new StringBuilder();
		String[] params = new String[2];
		String amtDim = getAmountTypeDim();
		boolean isValidated = true;
		// iMems runs parallel to the token array; skipped, filler and unresolved tokens leave null
		// entries, which the dimension and offset checks ignore.
		IMember[] iMems = new IMember[members.length];
		boolean targetEqualsoffset = false;
		boolean hasBalanceAmount = false;
		boolean isSourceConstant = true;
		for (int i = 0; i < members.length; i++) {
			member = members[i].toString().trim();
			// Tokens beginning with "{" or "&" are variables, handled by validateVariables
			// instead.
			if (member.startsWith("{") || member.startsWith("&")) {// skip variables
				continue;
			}
			// A function token is listed as an error and still goes through the member lookup
			// below.
			if (MDXHelper.isFunction(member)) {
				if (funcsUsed == null) {
					funcsUsed = new StringBuilder();
				}
				funcsUsed.append("\n").append(member);
			}
			member = Util.removeDQuoteString(member, true);
			if (!member.equals(dummyMemberToBeIgnored)) {
				// The lookup passes an empty dimension name and relies on the member's own
				// dimension being resolved.
				Map<String, IMember> memMap = this.database.getApplication().validateAndGetMember(
					this.database, "", member);
				iMember = ASORule.validateMember(memMap, member, checkLevelZero, invMbrs,
					nonLeafMbrs, checkFormulaMems, formulaMemsMsg, dupMbrs);
				iMems[i] = iMember;
				if (iMember != null) {
					dimName = iMember.getDimensionName();
					if (dimName.equalsIgnoreCase(amtDim)) {
						hasBalanceAmount = true;
					}
					// Only one rule applies per member: a forbidden amount-type dimension, then a
					// forbidden POV dimension; members that pass both are added to the slice when
					// one is given.
					if (!allowAmtTypeDim && dimName.equalsIgnoreCase(amtDim)) {
						appendMessage(invAmtDimMsg, 3166, new String[] { member, amtDim });
					} else if (!allowPOVDims && isPOVDim(dimName)) {
						Util.append(invPOVDimMsg, member, ",");
					} else if (slice != null) {
						slice.addMember(dimName, member);
					}
				}
			}
		}
		// When evaluating the source, it is constant if no valid member was
		// found
		if (evaluating == 31) {
			// A source is numeric-only when no token resolved to a member; for such a source,
			// missing dimensions and the amount-type hook are not checked.
			for (int i = 0; i < iMems.length; i++) {
				if (iMems[i] != null) {
					isSourceConstant = false;
					break;
				}
			}
		}

		// Check for All Dimensions except AmtTypeDim
		if (containAllNonPOVDims) {
			String missingDims = null;
			String scenarioMemUsed = null;

			// Targets also may not name any scenario-type member, while sources may.
			if (evaluating == 31) {
				if (!isSourceConstant)
					missingDims = hasAllDimensions(iMems);
			} else {
				missingDims = hasAllDimensions(iMems);
				scenarioMemUsed = hasScenarioDimension(iMems);
				if (scenarioMemUsed != null) {
					appendMessage(dimUsageMsg, 3201, new String[] { getScenarioTypeDim(), scenarioMemUsed });
				}
			}
			if (missingDims != null)
				appendMessage(dimUsageMsg, 3155, missingDims);
		}

		// Make sure Offset should not be specified on the Target Region
		if (compareOffset && equalsOffset(iMems)) {
			targetEqualsoffset = true;
		}

		if (checkLevelZero && nonLeafMbrs.size() > 0) {
			Iterator<String> iter = nonLeafMbrs.keySet().iterator();
			while (iter.hasNext()) {
				params[1] = iter.next();
				params[0] = nonLeafMbrs.get(params[1]);
				appendMessage(nonLeafMemMsg, 3153, params);
			}
		}

		if (evaluating == 31 && !isSourceConstant && !hasBalanceAmount)
			addFormualSourceValidationMessage(dimUsageMsg, rhsExpr);

		String funcMsg = validateFunctions(parser);
		String varsMsg = validateVariables(script);

		// Any problem turns into one exception whose heading is the formula text, then the label
		// string for evaluating (30 or 31), then each non-empty section in a fixed order.
		if (invMemMsg.length() > 0 || nonLeafMemMsg.length() > 0 || invMbrs.length() > 0
			|| dupMbrs.length() > 0 || invPOVDimMsg.length() > 0 || invAmtDimMsg.length() > 0
			|| dimUsageMsg.length() > 0 || !Util.isEmpty(funcMsg) || !Util.isEmpty(varsMsg)
			|| targetEqualsoffset || formulaMemsMsg.length() > 0 || funcsUsed != null
			|| !Util.isEmpty(invSecnarioMemMsg)) {
			if (!Util.isEmpty(expression)) {
				Util.append(invMemMsg, expression, "\n");
				Util.append(invMemMsg, ":", null);
			}
			String evalExpr = CalcManagerStrings.getString(evaluating);
			if (!Util.isEmpty(evalExpr)) {
				invMemMsg.append("\n");
				Util.append(invMemMsg, evalExpr, "\n");
				Util.append(invMemMsg, ":", null);
			}
			if (funcsUsed != null && funcsUsed.length() > 0) {
				Util.append(invMemMsg, CalcManagerStrings.getString(3156, funcsUsed.toString()),
					"\n");
			}
			if (nonLeafMemMsg.length() > 0) {
				Util.append(invMemMsg, nonLeafMemMsg, "\n");
			}
			if (invMbrs.length() > 0) {
				Util.append(invMemMsg, CalcManagerStrings.getString(2160, invMbrs.toString()), "\n");
			}
			if (dupMbrs.length() > 0) {
				Util
					.append(invMemMsg, CalcManagerStrings.getString(3154, dupMbrs.toString()), "\n");
			}
			if (invPOVDimMsg.length() > 0) {
				Util.append(invMemMsg, CalcManagerStrings.getString(3160, invPOVDimMsg), "\n");
			}
			if (invAmtDimMsg.length() > 0) {
				Util.append(invMemMsg, invAmtDimMsg, "\n");
			}
			if (!Util.isEmpty(invSecnarioMemMsg)) {
				Util.append(invMemMsg, invSecnarioMemMsg, "\n");
			}
			if (dimUsageMsg.length() > 0) {
				Util.append(invMemMsg, dimUsageMsg, "\n");
			}
			if (!Util.isEmpty(funcMsg)) {
				Util.append(invMemMsg, funcMsg, "\n");
			}
			if (!Util.isEmpty(varsMsg)) {
				Util.append(invMemMsg, varsMsg, "\n");
			}
			if (targetEqualsoffset) {
				Util.append(invMemMsg, CalcManagerStrings.getString(3168), "\n");
			}
			if (formulaMemsMsg.length() > 0) {
				Util.append(invMemMsg, CalcManagerStrings.getString(3169,
					formulaMemsMsg.toString()), "\n");
			}
			ValidationException ve = new ValidationException(invMemMsg.toString());
			ve.setSource(this.bean);
			ASORule.handleException(ve, this.showAllErrors, this.validationExceptions);
			// The caller uses false to drop the formula heading from the following source message.
			isValidated = false;
		}

		// populate the RTP variables, even if no members are present in
		// the formula
		if (!Util.isEmpty(this.ruleVariables)) {
			String varName = null;
			String dimension = null;
			for (int i = 0; i < this.ruleVariables.length; i++) {
				VariableBean varBean = this.ruleVariables[i];
				if (varBean.isRTPVariable()) {
					dimension = this.fixResolver.getDimensionForVariable(varBean.getName());
					if (!Util.isEmpty(dimension)) {
						varName = "{" + varBean.getName() + "}";
						if (slice != null) {
							slice.addMember(dimension, varName);
						}
						if (variables.get(varName) == null) {
							variables.put(varName, varName);
						}
					}
				}
			}
		}
		return isValidated;
	}

	/**
	 * Double.parseDouble decides, so "250", "-3.5" and "1e3" count as numbers while "A+1" does
	 * not.
	 */
	private boolean isConstant(String expr) {
		try {
			Double.parseDouble(expr);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Populates members in a Slice
	 */
	private IMember[] processMembers(Object[] members, // - Output from the
		// parser
		String dummyMemberToBeIgnored, // - Member prefixed to one cell values
		StringBuilder invMbrs, // - Message buffer to populate the invalid
		// token found
		boolean checkLevelZero, // - flag to indicate if the level zero check
		// should be made.
		HashMap<String, String> nonLeafMbrs, // - hashmap to populate the
		// non-leaf members
		boolean allowPOVDims, // - flag to indicate if POV members are allowed
		StringBuilder invPOVDimMsg, // - Message buffer to populate the
		// invalid POV members
		boolean allowAmtTypeDim, // - flag to indicate if AmtDim members are
		// allowed
		StringBuilder invAmtDimMsg, // - Message buffer to populate the
		// invalid AmtDim members
		boolean checkForumlaMem, // - flag to indicate if there is a formula
		// for member
		StringBuilder invFormulaMemMsg, StringBuilder dupMbrs, StringBuilder invSecnarioMemMsg,
		Slice slice) // - the slice which is populated
		throws Exception {
		String member = null;
		String dimName = null;
		IMember iMember = null;
		String amtDim = getAmountTypeDim();
		ArrayList<IMember> list = ArrayListCache.getArrayList();
		try {
			for (int i = 0; i < members.length; i++) {
				member = members[i].toString().trim();
				// Variable tokens are skipped, as in validateAndLoadDetails.
				if (member.startsWith("{") || member.startsWith("&")) { // skip
					// variables
					continue;
				}
				// the slice keeps the member as parsed
				String mbr = member;
				// The slice keeps the token as written, while the lookup and the filler comparison
				// use the unquoted form.
				member = Util.removeDQuoteString(member, true);
				if (!member.equals(dummyMemberToBeIgnored)) {
					Map<String, IMember> memMap = this.database.getApplication().validateAndGetMember(
						this.database, "", member);
					iMember = ASORule.validateMember(memMap, member, checkLevelZero, invMbrs,
						nonLeafMbrs, checkForumlaMem, invFormulaMemMsg, dupMbrs);
					if (iMember != null) {
						dimName = iMember.getDimensionName();
						// Both checks apply independently here, and a flagged member is still
						// added to the slice and the result.
						if (!allowAmtTypeDim && dimName.equalsIgnoreCase(amtDim)) {
							appendMessage(invAmtDimMsg, 3166, new String[] { member, amtDim });
						}

						if (!allowPOVDims && isPOVDim(dimName)) {
							appendMessage(invPOVDimMsg, 3160, member);
						}

						if (slice != null) {
							slice.addMember(dimName, mbr);
						}
						list.add(iMember);
					}
				}
			}

			// Returns the shared IMember.EMPTY_ARRAY when nothing resolved, otherwise a copy made
			// before the list goes back to the cache.
			if (list.size() == 0) {
				return IMember.EMPTY_ARRAY;
			}
			return list.toArray(new IMember[list.size()]);
		} finally {
			ArrayListCache.releaseList(list);
		}
	}

	/**
	 * Function to check for the presence of all dimensions which are not in
	 * the POV
	 * 
	 * @param members -
	 *            The array containing the members parsed
	 * @return String - The names of the missing dimensions, null if none
	 * 
	 */
	private String hasAllDimensions(IMember[] members) {
		String dimName = null;
		StringBuilder buf = StringBufferCache.getBuffer();
		try {
			// Each non-POV dimension with no member among the given ones is listed; for example,
			// dimensions Account, Entity and Period with members only in Account give "Entity,
			// Period", and full coverage gives null.
			for (IDimension dimension : this.nonPOVDims) {
				dimName = dimension.getName();
				for (IMember member : members) {
					if (member != null) {
						if (dimName.equalsIgnoreCase(member.getDimensionName())) {
							dimName = null;
							break;
						}
					}
				}
				if (dimName != null) {
					Util.append(buf, dimName, ", ");
				}
			}
			if (buf.length() == 0) {
				return null;
			}

			return buf.toString();
		} finally {
			StringBufferCache.releaseBuffer(buf);
		}
	}

	/**
	 * Function to find a member of the Scenario Type dimension
	 * 
	 * @param members -
	 *            The array containing the members parsed
	 * @return String - Name of the first Scenario Type member found, else null
	 * 
	 */
	private String hasScenarioDimension(IMember[] members) {
		String dimName = null;
		StringBuilder buf = StringBufferCache.getBuffer();
		try {
			String dim = getScenarioTypeDim();

			// Stops at the first member of the scenario-type dimension, so the result holds at
			// most one name; an empty scenario-type name matches nothing, giving null.
			for (IMember member : members) {
				if (member != null) {
					dimName = member.getDimensionName();
					if (dimName.equalsIgnoreCase(dim)) {
						Util.append(buf, member.getName(), ", ");
						break;
					}
				}
			}
			if (buf.length() == 0) {
				return null;
			}

			return buf.toString();
		} finally {
			StringBufferCache.releaseBuffer(buf);
		}

	}

	/**
	 * Checks whether every given member is also one of the offset members
	 * 
	 * @param members -
	 *            The array containing the members parsed
	 * @return boolean - true if all members are in the offset, false
	 *         otherwise or if there is no offset
	 * 
	 */
	private boolean equalsOffset(IMember[] members) {
		// Without offset members the answer is false; otherwise every non-null member must match
		// an offset member by name ignoring case. For example, offset {A, B} with {A, B} gives
		// true and with {A, C} gives false; an array of only nulls gives true.
		if (this.offsetMems != null) {
			String memName = null;
			boolean memFound = false;
			for (IMember member : members) {
				if (member != null) {
					memName = member.getName();
					memFound = false;
					for (IMember offsetMember : this.offsetMems) {
						if (offsetMember != null) {
							if (memName.equalsIgnoreCase(offsetMember.getName())) {
								memFound = true;
								break;
							}
						}
					}
					if (!memFound)
						return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Performs conversion of all formulas in bean
	 */
	private void convertScriptToMDX(String script) throws Exception {
		CalcScriptParseHelper parser = new CalcScriptParseHelper();
		CHashList<String, String> rhsList = new CHashList<String, String>();
		CHashList<String, String> lhsList = new CHashList<String, String>();

		try {
			// The MDX text replaces the calc script and becomes the "script" argument, while the
			// cross-dimension fields are filled for later use.
			script = parser.CS2MDXCustomCalc(script, null, lhsList, rhsList, this.lhsCrossDims,
				this.rhsCrossDims);
			put("script", script);
		} catch (Exception pe) {
			ValidationException ve = new ValidationException(CalcManagerStrings.getString(3170,
				script));
			ve.setSource(this.bean);
			throw ve;
		} finally {
			// The local lists and parser are disposed on every path, including when the exception
			// is thrown.
			rhsList.dispose();
			lhsList.dispose();
			parser.dispose();
		}
	}

	/**
	 * Extracts all RHS members and variables
	 * 
	 * @return Slice - Slice object containing the members and variables used in
	 *         RHS
	 * 
	 */
	private Slice getRHSMembersAndVars() throws Exception {
		// A separate clone is used because every destination is overwritten with the filler here,
		// leaving only the source members to collect.
		FormulaComponentBean clBean = (FormulaComponentBean) this.bean.clone();
		FormulaBean[] formulas = clBean.getFormulas();
		String dummyLHS = Util.dQuoteString(System.currentTimeMillis() + "");
		for (int i = 0; i < formulas.length; i++) {
			formulas[i].setDestination(dummyLHS);
		}
		Slice slice = validateAndLoadMembers(clBean, Util.removeDQuoteString(dummyLHS),
			this.rhsVars);
		return slice;
	}

	public ValidationException[] getValidationExceptions() {
		// Returns a new array each call, so callers can keep it after dispose releases the list.
		return this.validationExceptions.toArray(new ValidationException[this.validationExceptions
			.size()]);
	}

	public boolean hasValidationExceptions() {
		return validationExceptions.size() > 0;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * Appends the message to the StringBuilder passed by loading the message
	 * using the CalcManagerString
	 * 
	 * @param buf -
	 *            The StringBuilder to append the msg to
	 * @param msgID -
	 *            The message ID to which message will be loaded
	 * @param params -
	 *            The params to the resource bundle which may be null
	 */
	protected void appendMessage(StringBuilder buf, int msgID, Object params) {
		// Messages are separated by newlines; params may be null, a String, a String array or a
		// StringBuilder, as the callers pass them.
		Util.append(buf, CalcManagerStrings.getString(msgID, params), "\n");
	}

	public void dispose() {
		// Pooled collections go back to their caches before the references are cleared; any use of
		// this bean after dispose fails on the null fields.
		ArrayListCache.releaseList(validationExceptions);
		if (this.rhsCrossDims != null) {
			this.rhsCrossDims.clear();
		}

		if (this.lhsCrossDims != null) {
			this.lhsCrossDims.clear();
		}

		if (this.rhsVars != null) {
			CHashMapCache.releaseMap(this.rhsVars);
		}
		if (this.lhsVars != null) {
			CHashMapCache.releaseMap(this.lhsVars);
		}

		this.bean = null;
		this.clonedBean = null;
		this.userContext = null;
		this.appService = null;
		this.resolver = null;
		this.fixResolver = null;
		this.application = null;
		this.database = null;
		this.rule = null;
		this.ruleVars = null;
		this.rhsSlice = null;
		this.rhsCrossDims = null;
		this.lhsCrossDims = null;
		this.rhsVars = null;
		this.lhsVars = null;
		this.validationExceptions = null;
		this.povDimensions = null;
		this.nonPOVDims = null;
        this.parser = null;
		this.ruleVariables = null;
		this.allDims = null;
		this.offsetMems = null;
	}
}
