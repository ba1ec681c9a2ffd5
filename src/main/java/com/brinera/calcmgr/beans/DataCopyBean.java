/*
 * Describes one data-copy step and runs it. The step's settings are string properties, and it
 * keeps two source-to-target mapping tables. The bean writes itself to a datacopy XML element,
 * reports and substitutes variables in its six location and query fields, and copies itself along
 * with its mapping tables. performAction resolves the source and target application and database,
 * turns either the MDX text or the member list into an MDX query, and passes the query to
 * MDXCopyAdapter. getMembersMDX builds that query by grouping resolved members and member
 * functions by dimension.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.CHashMapCache;
import com.brinera.calcmgr.common.CloneObject;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.CalcScriptParseHelper;
import com.brinera.calcmgr.core.MDXHelper;
import com.brinera.calcmgr.core.ParserToken;
import com.brinera.calcmgr.excp.InvalidMemberException;
import com.brinera.calcmgr.excp.ObjectNotExistsException;
import com.brinera.calcmgr.expressions.Dimension;
import com.brinera.calcmgr.expressions.Function;
import com.brinera.calcmgr.functions.FunctionStore;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IGenerator;
import com.brinera.calcmgr.interfaces.IHierarchy;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.interfaces.IVariableHandler;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.IEssbaseApplication;
import com.brinera.calcmgr.metadata.IMember;
import com.brinera.calcmgr.provider.essbase.MDXCopyAdapter;
import com.brinera.calcmgr.utils.CalcScriptStringBuffer;
import com.brinera.calcmgr.xml.XmlUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Every scalar setting is an entry in the inherited Properties table, so the getters and
 * generateXML's property nodes read one store. A getter returns its default when its key is
 * absent, so it never returns null.
 */
public class DataCopyBean extends Properties implements IGenerator,
		IVariableHandler {
	private static final long serialVersionUID = -2620905322527848399L;
	/**
	 * Null means there is no table, and generateXML then leaves out the MemberMappings node; the
	 * same holds for smartListMappings and its SmartListMappings node.
	 */
	protected HashMap<String, String> memberMappings;
	protected HashMap<String, String> smartListMappings;

	public Element generateXML(Document document) throws Exception {
		Element node = XmlUtil.createNode(document, null, "datacopy");
		// Writes every Properties entry, which covers all the scalar settings, because each setter
		// stores into this table.
		XmlUtil.createPropertyNodes(document, node, this);
		if (memberMappings != null) {
			XmlUtil.createMapNodes(document, node, memberMappings,
					"MemberMappings", "member", "source", "target");
		}
		if (smartListMappings != null) {
			XmlUtil.createMapNodes(document, node, smartListMappings,
					"SmartListMappings", "member", "source", "target");
		}

		return node;
	}

	public CalcScriptStringBuffer generateCalcScript(IHierarchy parent,
			CalcScriptStringBuffer buffer) {
		// Adds nothing to the calc script; the buffer comes back unchanged.
		return buffer;
	}

	@Override
	public Object applyDTP(DTPContext dtpContext) {
		return this;
	}

	@Override
	public void getVariablesUsed(VariableScanContext context) throws Exception {
		// Only non-empty fields are scanned; the Essbase server and TargetPOVCols settings are not
		// passed to the scanner.
		if (!Util.isEmpty(this.getMdx())) {
			VariableHelper.parseObjectForVariables(context, this.getMdx());
		}

		if (!Util.isEmpty(this.getMemberList())) {
			VariableHelper.parseObjectForVariables(context, this.getMemberList());
		}

		if (!Util.isEmpty(this.getTargetApplication())) {
			VariableHelper.parseObjectForVariables(context, this.getTargetApplication());
		}

		if (!Util.isEmpty(this.getSourceApplication())) {
			VariableHelper.parseObjectForVariables(context, this.getSourceApplication());
		}

		if (!Util.isEmpty(this.getTargetDatabase())) {
			VariableHelper.parseObjectForVariables(context, this.getTargetDatabase());
		}

		if (!Util.isEmpty(this.getSourceDatabase())) {
			VariableHelper.parseObjectForVariables(context, this.getSourceDatabase());
		}
	}

	@Override
	public Object replaceVariables(IApplicationService appService, Map<Object, Object> variables) throws Exception {
		if (!Util.isEmpty(this.getMdx())) {
			this.setMdx(VariableHelper.replaceVariables(appService, this.getMdx(), variables));
		}

		if (!Util.isEmpty(this.getMemberList())) {
			this.setMemberList(VariableHelper.replaceVariables(appService, this.getMemberList(), variables));
		}

		if (!Util.isEmpty(this.getTargetApplication())) {
			this.setTargetApplication(VariableHelper.replaceVariables(appService, this.getTargetApplication(), variables));
		}

		if (!Util.isEmpty(this.getSourceApplication())) {
			this.setSourceApplication(VariableHelper.replaceVariables(appService, this.getSourceApplication(), variables));
		}

		if (!Util.isEmpty(this.getTargetDatabase())) {
			this.setTargetDatabase(VariableHelper.replaceVariables(appService, this.getTargetDatabase(), variables));
		}

		if (!Util.isEmpty(this.getSourceDatabase())) {
			this.setSourceDatabase(VariableHelper.replaceVariables(appService, this.getSourceDatabase(), variables));
		}

		return this;
	}

	@Override
	public Object clone() {
		DataCopyBean clone = CloneObject.cloneObject(this);
		// The mapping tables get fresh HashMaps holding the same entries, so putting or removing
		// an entry on the clone leaves this bean's tables as they were.
		if (memberMappings != null) {
			clone.memberMappings = new HashMap<String, String>();
			clone.memberMappings.putAll(this.memberMappings);
		}
		if (smartListMappings != null) {
			clone.smartListMappings = new HashMap<String, String>();
			clone.smartListMappings.putAll(this.smartListMappings);
		}
		return clone;
	}

	public String getSourceApplication() {
		// Returns "" when unset; performAction treats an empty application as a cue to use the
		// rule's location.
		return super.getProperty("SourceApplication", "");
	}

	public void setSourceApplication(String sourceApplication) {
		super.setProperty("SourceApplication", sourceApplication);
	}

	public String getTargetApplication() {
		return super.getProperty("TargetApplication", "");
	}

	public void setTargetApplication(String targetApplication) {
		super.setProperty("TargetApplication", targetApplication);
	}

	public String getSourceDatabase() {
		return super.getProperty("SourceDatabase", "");
	}

	public void setSourceDatabase(String sourceDatabase) {
		super.setProperty("SourceDatabase", sourceDatabase);
	}

	public String getTargetDatabase() {
		return super.getProperty("TargetDatabase", "");
	}

	public void setTargetDatabase(String targetDatabase) {
		super.setProperty("TargetDatabase", targetDatabase);
	}

	public String getMdx() {
		return super.getProperty("MDX", "");
	}

	public void setMdx(String mdx) {
		// Properties rejects null values, so passing null to this or any other setter throws
		// NullPointerException instead of clearing the setting.
		super.setProperty("MDX", mdx);
	}

	public String getMemberList() {
		return super.getProperty("MemberList", "");
	}

	public void setMemberList(String memberList) {
		super.setProperty("MemberList", memberList);
	}

	public String getEssbaseServer() {
		// Defaults to localhost, but performAction takes the server from the IEssbaseApplication
		// and does not read this property.
		return super.getProperty("essbaseserver", "localhost");
	}

	public void setEssbaseServer(String server) {
		super.setProperty("essbaseserver", server);
	}

	public String getTargetPOVCols() {
		return super.getProperty("TargetPOVCols", "");
	}

	public String[] getTargetPOVColsArray() {
		// Splits on commas without trimming, so "Year, Scenario" yields "Year" and " Scenario". An
		// unset or empty value yields null, not an empty array.
		String cols = super.getProperty("TargetPOVCols", "");
		if (cols == null || cols.isEmpty()) {
			return null;
		}
		return cols.split(",");
	}

	public void setTargetPOVCols(String cols) {
		super.setProperty("TargetPOVCols", cols);
	}

	public HashMap<String, String> getMemberMappings() {
		// Returns the live map, so changes made through it show up in generateXML and clone.
		return this.memberMappings;
	}

	public void setMemberMappings(Map<String, String> memberMappings) {
		// Copies the entries into this bean's own map instead of keeping the caller's map; null
		// drops the table entirely.
		if (memberMappings == null) {
			this.memberMappings = null;
		} else {
			if (this.memberMappings == null) {
				this.memberMappings = new HashMap<String, String>();
			}
			this.memberMappings.clear();
			this.memberMappings.putAll(memberMappings);
		}
	}

	public HashMap<String, String> getSmartListMappings() {
		return smartListMappings;
	}

	public void setSmartListMappings(Map<String, String> smartListMappings) {
		if (smartListMappings == null) {
			this.smartListMappings = null;
		} else {
			if (this.smartListMappings == null) {
				this.smartListMappings = new HashMap<String, String>();
			}
			this.smartListMappings.clear();
			this.smartListMappings.putAll(smartListMappings);
		}
	}

	public void performAction(IUserContext context,
			IApplicationService applicationService, IEssbaseApplication essApp,
			RuleBean rule) throws Exception {
		Map<Object, Object> ruleVars;

		// A pooled map that receives the resolved variable values; the finally block gives it back
		// on every exit path, including the early return.
		ruleVars = CHashMapCache.getMap();
		try {
			VariableScanner scanner = new VariableScanner(context, applicationService, rule);
			// These locals receive the substituted text, so the bean's own fields keep their
			// variable references for later runs.
			String mdx = this.getMdx();
			String members = this.getMemberList();
			String srcApp = this.getSourceApplication();
			String srcDB = this.getSourceDatabase();
			String dtnApp = this.getTargetApplication();
			String dtnDB = this.getTargetDatabase();

			// When the application is empty, the database also comes from the rule, replacing any
			// database set on the bean; a database set on its own is kept only when an application
			// is set too.
			if (Util.isEmpty(srcApp)) {
				srcApp = rule.getLocation();
				srcDB = rule.getPlanType();
			}
			if (Util.isEmpty(dtnApp)) {
				dtnApp = rule.getLocation();
				dtnDB = rule.getPlanType();
			}

			String server = essApp.getEssbaseServer();

			if (Util.isEmpty(server)) {
				server = "localhost";
			}

			// MDX wins over the member list. The MDX path uses prepareMDXVariables, and the member
			// path uses prepareVariables before building the query.
			if (!Util.isEmpty(mdx)) {
				scanner.scan(mdx);
				VariableHelper.prepareMDXVariables(applicationService, rule, scanner.getVariableBeans(null), ruleVars, true);
				mdx = VariableHelper.replaceMDXVariables(applicationService, mdx, ruleVars);
			} else if (!Util.isEmpty(members)) {
				scanner.scan(members);
				VariableHelper.prepareVariables(applicationService, rule, scanner.getVariableBeans(null), ruleVars, true);
				members = VariableHelper.replaceMDXVariables(applicationService, members, ruleVars);
				// Members are resolved against the source database, so they must exist there.
				mdx = getMembersMDX(essApp.getDatabase(srcDB), members);
			} else {
				// With neither MDX nor a member list, no copy runs.
				return;
			}

			(new MDXCopyAdapter()).copyData(context.getUserID(), context
					.getUserToken(), true, server, srcApp,
					srcDB, dtnApp, dtnDB, mdx, null, this
							.getTargetPOVColsArray(), null, -1);
		} finally {
			CHashMapCache.releaseMap(ruleVars);
		}

	}

	/**
	 * Builds an MDX select from a calc-script member list, putting each dimension's members on its
	 * own axis. Plain members that are not found are skipped without error, but a function whose
	 * name is unknown, or one of whose member arguments is not found, throws.
	 */
	private String getMembersMDX(IDatabase db, String members)
			throws Exception {
		CalcScriptParseHelper helper = new CalcScriptParseHelper();
		com.brinera.calcmgr.functions.Function fn;
		ParserToken[] mbrs;
		Map<String, Dimension> map;
		Function[] functions;
		IMember m;
		StringBuilder buff;
		Iterator<String> it;
		int count;
		String val;

		// Wraps the member list in a FIX statement so CalcScriptParseHelper can parse it as
		// calc-script syntax.
		members = CalcScriptParseHelper.createFixStatement(members);
		helper.parse(members);
		mbrs = helper.getMemberTokens(true);
		functions = helper.getFunctions();
		map = Dimension.createDimMap(db.getDimensions());

		for (ParserToken mbr : mbrs) {

			m = db.getMember(null, Util.removeDQuoteString(mbr.toString()));

			// A token that names no member in the database, or whose dimension is not in the map,
			// is dropped.
			if (m != null) {
				Dimension d = map.get(m.getDimensionName());
				if (d != null) {
					d.addMember(MDXHelper.convertMemeberToMDX(m.getName()));
				}
			}
		}
		FunctionStore fs = FunctionStore.getCalcStore();
		for (Function function : functions) {
			String fnName = function.getName();
			Dimension d;

			fn = fs.getFunctions().getFunction(fnName);
			if (fn == null) {
				// 25 is the message id that ObjectNotExistsException is given along with the
				// function name.
				throw new ObjectNotExistsException(25, fnName);
			}
			int c = fn.getParameterList().getParameterCount();
			int fnCount = function.getArgumentCount();
			m = null;
			// Arguments beyond either the declared or the supplied count are ignored. Every
			// member-typed argument is rewritten to MDX form in place, and the first one found
			// decides which dimension receives the function.
			for (int i = 0; i < c && i < fnCount; i++) {
				if (fn.getParameterList().getParameter(i).isType("member")) {
					String member = function.getArgument(i).toString();
					IMember mbr = db.getMember(null, Util
							.removeDQuoteString(member));
					if (mbr == null) {
						throw new InvalidMemberException(member);
					}
					if (m == null) {
						m = mbr;
					}
					function.getArgument(i).setArgumentObject(
							MDXHelper.convertMemeberToMDX(member));
				}
			}

			// A function with no member-typed argument has no dimension and is left out of the
			// query.
			if (m != null) {
				d = map.get(m.getDimensionName());
				if (d != null) {
					String func = MDXHelper.convertFunctionToMDX(function);
					d.addMember(func);
				}
			}
		}

		// Each non-empty dimension becomes one axis in the map's iteration order. For example,
		// members a and b in one dimension and c in another give "select {a,b} on 0, {c} on 1".
		buff = StringBufferCache.getBuffer();
		it = map.keySet().iterator();
		count = 0;
		try {
			while (it.hasNext()) {
				Dimension d = map.get(it.next());
	
				val = d.getValue(",");
				// Skipping happens before count is incremented, so the axis numbers stay
				// consecutive.
				if (Util.isEmpty(val)) {
					continue;
				}
				if (buff.length() == 0) {
					buff.append("select");
				} else {
					buff.append(",");
				}
				buff.append(" {");
				buff.append(val);
				buff.append("} on ");
				buff.append(count);
				count++;
			}

			// If every dimension is empty, the result is an empty string.
			return buff.toString();
		} finally {
			StringBufferCache.releaseBuffer(buff);
		}
	}

}
