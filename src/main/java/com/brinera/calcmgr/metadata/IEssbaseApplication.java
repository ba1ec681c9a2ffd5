/*
 * Extends the application contract with Essbase-only operations. These cover member searches, rule
 * deployment and validation, custom calculations and allocations, calc script and MaXL execution,
 * cluster and server settings, and debug switches. Custom calculations and allocations come as
 * validate and execute pairs with the same leading parameters, where the execute form adds a
 * CustomCalcMessageHandler. calculate has the same pair of overloads, with and without the
 * handler.
 */
package com.brinera.calcmgr.metadata;

import com.brinera.calcmgr.beans.VariableBean;
import com.brinera.calcmgr.expressions.Dimension;
import com.brinera.calcmgr.interfaces.IStatusMonitor;
import com.brinera.calcmgr.provider.essbase.CustomCalcMessageHandler;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public interface IEssbaseApplication extends IApplication {
	public IMember[] getMembersLike(IDatabase db, IDimension dim, String dimName, String memLike) throws Exception;

	public IMember[] getMembersSiblAnces(IDatabase db, IDimension dim, String dimName) throws Exception;

	/**
	 * Overloads IApplication's deploy(Map), and the number and types of the arguments decide which
	 * overload a call binds to.
	 */
	public void deploy(String ruleFilter, String dataSource, String saveVarValues, VariableBean[] varArray)
			throws Exception;

	public void validate(String dataSource, String currentRule) throws Exception;

	public boolean isUnicode();

	/**
	 * Every descriptive argument is a String, so swapping two of them still compiles. Keep this
	 * order identical to executeCustomCalc.
	 */
	public void validateCustomCalc(IDatabase db, String dataSource, String ruleName, String calcType,
			String calcMemberName, String calcMemberAlias, String anchorDim, String routingDims) throws Exception;

	public void executeCustomCalc(IDatabase db, String dataSource, String ruleName, String calcType,
			String calcMemberName, String calcMemberAlias, String anchorDim, String routingDims,
			CustomCalcMessageHandler messageHandler) throws Exception;

	/**
	 * Arguments are positional and mostly String: iterationCnt sits between dimension_2 and
	 * member_2, and seven Long constants follow sourceMember. executeAllocation takes the same
	 * list plus a trailing message handler, so any change to the list must be made in both.
	 */
	public void validateAllocation(IDatabase db, String dataSource, String ruleName, String aloc_loss,
			String dimension_1, String member_1, String dimension_2, Long iterationCnt, String member_2,
			String anchorDim, String anchorFormula, String anchorMember, String unallAccount,
			String sourceDim, String sourceMember, Long constant1, Long constant2, Long constant3, Long constant4,
			Long constant5, Long constant6, Long constant7, String planCoverage, String routingDims)
			throws Exception;

	public void executeAllocation(IDatabase db, String dataSource, String ruleName, String aloc_loss,
			String dimension_1, String member_1, String dimension_2, Long iterationCnt, String member_2,
			String anchorDim, String anchorFormula, String anchorMember, String unallAccount,
			String sourceDim, String sourceMember, Long constant1, Long constant2, Long constant3, Long constant4,
			Long constant5, Long constant6, Long constant7, String planCoverage, String routingDims,
			CustomCalcMessageHandler messageHandler) throws Exception;

	public boolean isLevelZeroDescandant(IDatabase db, IDimension dim, String ancestor,
			String descandant) throws Exception;

	public int evaluateFunctionMemberCount(String functionExp, String ancestorName, String genRef) throws Exception;

	public void calculate(IDatabase database, String calcScript, Properties clientProperties,
			IStatusMonitor statusMonitor) throws Exception;

	public void calculate(IDatabase database, String calcScript, Properties clientProperties,
			IStatusMonitor statusMonitor, CustomCalcMessageHandler customHandler) throws Exception;

	public boolean isSourcePlanning();

	public String[] getUsers(String ruleFilter, String hspFilter) throws Exception;

	public String getChildrenMembersJSON(String memberName, Map<?, ?> json) throws Exception;

	public String locateEssbaseMemberJSON(String previousValue, Map<?, ?> json) throws Exception;

	public String findEssbaseMembersJSON(String previousValue, Map<?, ?> json) throws Exception;

	public String getEnumPropertiesJSON();

	public boolean isDebugCDFRegistered();

	public String getAnyLeafMember(String existingValue, String dimension) throws Exception;

	/**
	 * Takes the database and the dimension explicitly, unlike IDatabase.getMemberForMemberBlock,
	 * which takes no arguments.
	 */
	public String getMemberForMemberBlock(IDatabase pt, IDimension dim) throws Exception;

	public List<String> getCalcScriptsList(String filter) throws Exception;

	public void loadCalcScripts(String filter, List<String> calcScriptKeys, Map<String, String> calcScriptMap)
			throws Exception;

	public int evaluateLimits(IDatabase database, String dimName, String memName, String limitName) throws Exception;

	public String[][] getVariables(String ruleName, String[] ruleNameVar) throws Exception;

	public String getClusterName();

	public void setClusterName(String clusterName);

	public void setEssbaseServer(String clusterName);

	public String getEssbaseServer();

	public Dimension[] getOffsetExcludeDimensions();

	public IDimension[] getLoopDimensions(IDatabase db) throws Exception;

	/**
	 * Narrows IApplication.getVisibleDimensions(IOutlineSource, IDimension[]). Java picks this
	 * overload when the first argument's static type is IDatabase, and the other overload for any
	 * other outline source.
	 */
	public IDimension[] getVisibleDimensions(IDatabase db, IDimension[] dimensions);

	public String[] getMissingMemberDimensions(IDimension[] loopDims, Dimension[] loopExclusionList);

	/**
	 * A no-argument form. IApplication also declares supportsDebug(IDatabase), and setDebugEnabled
	 * and isDebugEnabled below are separate methods.
	 */
	public boolean supportsDebug();

	public void setDebugEnabled(boolean supported);

	public boolean isDebugEnabled();

	public void executeMaXL(String maXLScript) throws Exception;

	public IMember getMember(IDatabase planType, String dimName, String memberName, String property)
			throws Exception;
}
