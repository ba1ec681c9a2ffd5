/*
 * Builds calc script text in a pooled StringBuilder, with indentation, member blocks and optional
 * comments. It also records which object produced which character range, so a line and column can
 * later be mapped back to that object. Nested output works like this: the caller saves the outer
 * builder with swapBuffer and pushes an ObjectOffset with addOffset. resetBuffer then appends the
 * inner text, optionally wrapped as a disabled block and with rule variables substituted, to the
 * outer builder and attaches the offset to its parent. The class also resolves the plan type,
 * variables and macros, and picks member-block members from enclosing FIX dimensions, a tracking
 * slice or the dimension hierarchy. Pooled resources go back to their caches in dispose.
 */
package com.brinera.calcmgr.utils;

import com.brinera.calcmgr.beans.BeanUtils;
import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.FormulaComponentBean;
import com.brinera.calcmgr.beans.LoopComponentBean;
import com.brinera.calcmgr.beans.MacroResolver;
import com.brinera.calcmgr.beans.MemberBlockHelper;
import com.brinera.calcmgr.beans.RuleBean;
import com.brinera.calcmgr.beans.VariableBean;
import com.brinera.calcmgr.beans.VariableHelper;
import com.brinera.calcmgr.beans.VariableLookupMap;
import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.CHashMap;
import com.brinera.calcmgr.common.CHashMapCache;
import com.brinera.calcmgr.common.FileUtils;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.ListStack;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.CalcMgrServerService;
import com.brinera.calcmgr.core.CalcScriptParseHelper;
import com.brinera.calcmgr.core.MessageManager;
import com.brinera.calcmgr.excp.ApplicationNotFoundException;
import com.brinera.calcmgr.excp.ObjectNotExistsException;
import com.brinera.calcmgr.expressions.Dimension;
import com.brinera.calcmgr.expressions.Slice;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IHierarchy;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.interfaces.ObjectIDResolver;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.metadata.IMember;
import com.brinera.calcmgr.parser.MacroHelper;
import com.brinera.calcmgr.plugin.essbase.calcscript.SimpleNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalcScriptStringBuffer {
	/**
	 * Matches one "=" with a neighbour on each side that is not <, >, = or !, so "<=", ">=", "=="
	 * and "!=" are left alone; in "a=b" the whole "a=b" matches.
	 */
	private static String eqString = "[^<>=!][=][^<>=!]";
	private static Pattern eqPattern = Pattern.compile(eqString,
			Pattern.CASE_INSENSITIVE);
	public static final String EXCLUDE_START = "EXCLUDE (";
	public static final String FIX_START = "FIX (";
	public static final String FIX_END = "ENDFIX";
	public static final String EXCLUDE_END = "ENDEXCLUDE";
	public static final String LOOP_START = "LOOP (";
	public static final String LOOP_END = "ENDLOOP";
	public static final String END_LOOP = "ENDLOOP";
	public static final String IF = "IF";
	public static final String ELSEIF = "ELSEIF";
	public static final String ELSE = "ELSE";
	public static final String END_IF = "ENDIF";
	private static final String SYS_COMMENT_START = "/*";
	private static final String COMMENT_START = "/* ";
	private static final String COMMENT_END = " */";
	private static final String SYS_COMMENT_END = "*/";
	private static final String START_DISABLED_SCRIPT = "/* START DISABLED SCRIPT";
	private static final String END_DISABLED_SCRIPT = "END DISABLED SCRIPT */";
	/**
	 * Indentation depth; append writes two spaces per level when asked to indent.
	 */
	public int numOfTabs = 0;
	public int fix_Level = 0;
	/**
	 * Deepest FIX nesting reached; decrementFIX never lowers it.
	 */
	public int highestFixLevel = 0;
	public int ruleLevel = 0;
	StringBuilder buffer = null;
	private boolean useTabs = false;
	private boolean disposeMemberBlocks = true;
	/**
	 * Stack of open member-block names; after the copy constructor it is shared with the source
	 * buffer, and disposeMemberBlocks turns false so only the owner releases it.
	 */
	private ListStack<String> memberBlocks = null;
	private boolean disposeScriptVars = true;
	/**
	 * One variable map per open script block, innermost on top; startScriptBlock and
	 * endScriptBlock must be paired.
	 */
	private ListStack<CHashMap<String, String>> scriptVars = null;
	/**
	 * Offsets of objects whose text is still being generated; the entry at index 0 is the root
	 * used for offset lookups.
	 */
	private ListStack<ObjectOffset> currentOffsets = ListStack.getList();
	private boolean generateComments = false;
	private IUserContext userContext;
	private IApplicationService appService;
	private ObjectIDResolver idResolver;
	private IDatabase planType = null;
	private RuleBean rule = null;
	private boolean replaceVar = true;
	private boolean replaceRTP = false;
	private Map<Object, Object> ruleVars = null;
	private VariableBean[] ruleVariables = null;
	private String debugMbr;
	private int beforeAction;
	private int afterAction;
	private int disabledCount = 0;
	private String debugFuncPrefix;
	private String debugFuncPrefixNoVal;
	private CHashMap<String, Boolean> validMembers = CHashMapCache.getMap();
	private Slice trackingSlice = null;
	private String debugRetAddr;
	private int trackMaxEnts = 2000;

	public String getDebugFuncPrefix() {
		return this.debugFuncPrefix;
	}

	public String getDebugFuncPrefixNoVal() {
		return this.debugFuncPrefixNoVal;
	}

	public void setDebugFuncPrefixNoVal(String debugURL) {
		this.debugFuncPrefixNoVal = debugURL;
	}

	public void setDebugFuncPrefix(String debugFuncPrefix) {
		this.debugFuncPrefix = debugFuncPrefix;
	}

	/**
	 * Maps an object to the range of the generated script it produced;
	 * nested objects are kept as children.
	 */
	public class ObjectOffset {
		/**
		 * Offsets are inclusive of start and end when looked up; they are first relative to the
		 * object's own text and are shifted into place by setStart.
		 */
		Object object;
		int end = 0;
		int start = 0;
		ArrayList<ObjectOffset> children = null;

		public ObjectOffset(Object object) {
			this.object = object;
		}

		public Object getObject() {
			return this.object;
		}

		public void setObject(Object object) {
			this.object = object;
		}

		public String toString() {
			String s = this.object.toString();
			s = s.replaceAll("\n", "");
			return s + " " + "[" + this.start + ","
					+ this.end + "]";
		}

		public void addOffset(ObjectOffset offset) {
			if (this.children == null) {
				this.children = new ArrayList<ObjectOffset>();
			}
			this.children.add(offset);
		}

		/**
		 * Shifts this range and every descendant by the same amount, so a child recorded at [5,9]
		 * inside an object later placed at 100 ends up at [105,109].
		 */
		public void addStart(int start) {
			this.start += start;
			this.end += start;
			if ((this.children == null) || (this.children.size() == 0)) {
				return;
			}
			int count = this.children.size();
			for (int i = 0; i < count; i++) {
				ObjectOffset offsetObj = this.children.get(i);
				offsetObj.addStart(start);
			}
		}

		/**
		 * Gives the range [0,len] and then moves it and its children by start; setStart(50, 30)
		 * yields [50,80].
		 */
		public void setStart(int start, int len) {
			this.start = 0;
			this.end = len;
			addStart(start);
		}

		/**
		 * Returns null outside [start,end]; a leaf returns its object; otherwise the first child
		 * containing the offset answers, and if none does, this ObjectOffset itself is returned
		 * for the caller to unwrap.
		 */
		public Object getObjectFromOffset(int offset) {
			if (this.end < offset) {
				return null;
			}
			if (this.start > offset) {
				return null;
			}
			if (this.children == null) {
				return this.object;
			}
			int count = this.children.size();
			for (int i = 0; i < count; i++) {
				ObjectOffset offsetObj = this.children.get(i);
				Object o = offsetObj.getObjectFromOffset(offset);
				if (o != null) {
					return o;
				}
			}
			return this;
		}

		public void clearChildren() {
			if (this.children != null) {
				this.children.clear();
			}
			this.children = null;
		}

		/**
		 * Writes an indented tree of ranges, each followed by its text from the live buffer, from
		 * start up to but not including end-1.
		 */
		public void printString(StringBuilder buf, int level, int start) {
			if (buf.length() != 0) {
				buf.append("\n");
			}
			for (int i = 0; i < level; i++) {
				buf.append("  ");
			}
			buf.append(toString());
			buf.append("\n");
			buf.append(CalcScriptStringBuffer.this.buffer.toString()
					.substring(this.start, this.end - 1));
			if (this.children != null) {
				int count = this.children.size();
				for (int i = 0; i < count; i++) {
					ObjectOffset offsetObj = this.children
							.get(i);
					offsetObj.printString(buf, level + 1, start);
				}
			}
		}
	}

	public CalcScriptStringBuffer(IUserContext userContext,
			IApplicationService appService, RuleBean rule) {
		this();
		this.userContext = userContext;
		this.appService = appService;
		this.rule = rule;
	}

	/**
	 * The copy gets its own buffer, script-variable stack and offset stack but shares the
	 * member-block stack; rule variable maps are not carried over.
	 */
	public CalcScriptStringBuffer(CalcScriptStringBuffer buf) {
		this();
		this.userContext = buf.userContext;
		this.appService = buf.appService;
		this.planType = buf.planType;
		this.rule = buf.rule;
		this.idResolver = buf.idResolver;
		this.replaceVar = buf.replaceVar;
		this.replaceRTP = buf.replaceRTP;
		this.disabledCount = buf.disabledCount;
		setMemberBlockList(buf.memberBlocks);
	}

	/**
	 * Every instance takes its buffer and stacks from pools, which dispose returns.
	 */
	private CalcScriptStringBuffer() {
		this.buffer = StringBufferCache.getBuffer();
		this.memberBlocks = ListStack.getList();
		this.scriptVars = ListStack.getList();
	}

	/**
	 * With addTabs set, the indentation is written even when str is empty.
	 */
	public void append(String str, boolean addTabs) {
		if ((addTabs) && (this.numOfTabs > 0)) {
			for (int i = 0; i < this.numOfTabs; i++) {
				this.buffer.append("  ");
			}
		}
		if (str.length() > 0)
			this.buffer.append(str);
	}

	public void append(String str) {
		append(str, true);
	}

	/**
	 * addNewLine first so the text starts on a fresh line without creating a blank one.
	 */
	public void appendLine(String str) {
		addNewLine();
		append(str);
		appendNewLine();
	}

	/**
	 * An out-of-range position makes StringBuilder.insert throw; the exception is swallowed and
	 * the buffer stays as it was.
	 */
	public void insert(int pos, String str) {
		try {
			this.buffer.insert(pos, str);
		} catch (Exception e) {
		}
	}

	public String toString(int start) {
		return this.buffer.substring(start, this.buffer.length());
	}

	/**
	 * Drops one trailing newline from the buffer itself, not just from the result; "A\nB\n"
	 * becomes "A\nB" permanently.
	 */
	public String toString() {
		int len = this.buffer.length();
		if (len > 0) {
			len--;
			if (this.buffer.charAt(len) == '\n')
				this.buffer.setLength(len);
		}
		return this.buffer.toString();
	}

	public void appendNewLine() {
		this.buffer.append("\n");
	}

	/**
	 * Adds a newline only when the buffer is non-empty and does not already end in one, so
	 * repeated calls never stack blank lines.
	 */
	public void addNewLine() {
		if ((this.buffer.length() > 0)
				&& (this.buffer.charAt(this.buffer.length() - 1) != '\n'))
			appendNewLine();
	}

	public boolean isLastNewLine() {
		if ((this.buffer.length() > 0)
				&& (this.buffer.charAt(this.buffer.length() - 1) == '\n')) {
			return true;
		}
		return false;
	}

	public int getNumOfTabs() {
		return this.numOfTabs;
	}

	public int incrementTabs() {
		return ++this.numOfTabs;
	}

	/**
	 * Floors at zero, so extra decrements cannot make indentation negative.
	 */
	public int deccrementTabs() {
		if (this.numOfTabs > 0)
			this.numOfTabs -= 1;
		return this.numOfTabs;
	}

	public int incrementFIX() {
		if (++this.fix_Level > this.highestFixLevel)
			this.highestFixLevel = this.fix_Level;
		return this.fix_Level;
	}

	public int decrementFIX() {
		if (this.fix_Level > 0)
			this.fix_Level -= 1;
		return this.fix_Level;
	}

	public int incrementRuleLevel() {
		return ++this.ruleLevel;
	}

	public int getRuleLevel() {
		return this.ruleLevel;
	}

	public int decrementRuleLevel() {
		if (this.ruleLevel > 0)
			this.ruleLevel -= 1;
		return this.ruleLevel;
	}

	public void setUseTabs(boolean value) {
		this.useTabs = value;
	}

	public int fixLevel() {
		return this.fix_Level;
	}

	public boolean useTabs() {
		return this.useTabs;
	}

	public int getLength() {
		return this.buffer.length();
	}

	public String getLastBlockMember() {
		if (!this.memberBlocks.isEmpty()) {
			return this.memberBlocks.peek().toString();
		}
		return "";
	}

	public void removeLastBlockMember() {
		if (!this.memberBlocks.isEmpty())
			this.memberBlocks.pop();
	}

	public void addLeftParan() {
		append("(", false);
	}

	public void addRightParan() {
		append(")", false);
	}

	public void addSpace() {
		append(" ", false);
	}

	/**
	 * An empty name or the literal two-quote string is refused and nothing is written. A variable
	 * reference is written unquoted; any other name is double-quoted, e.g. Sales gives "Sales"(
	 * followed by a new, deeper-indented line. endMemberBlock must close it.
	 */
	public boolean addMemberBlock(String memberBlock) {
		if ((Util.isEmpty(memberBlock))
				|| (memberBlock.equals("\"\""))) {
			return false;
		}
		this.memberBlocks.push(memberBlock);
		if (!VariableHelper.isVariable(memberBlock))
			append(Util.dQuoteString(memberBlock));
		else {
			append(memberBlock);
		}
		addLeftParan();
		appendNewLine();
		incrementTabs();
		return true;
	}

	/**
	 * Closes the block on its own line one level shallower and pops the innermost name.
	 */
	public void endMemberBlock() {
		addNewLine();
		deccrementTabs();
		append(")");
		appendNewLine();
		if (!this.memberBlocks.isEmpty())
			this.memberBlocks.pop();
	}

	public boolean isEmpty() {
		return this.buffer.length() == 0;
	}

	/**
	 * Splits at each newline so every line gets the current indentation; with two tabs, "A\nB"
	 * becomes four spaces, A, newline, four spaces, B.
	 */
	public void addScript(String script) {
		int index;
		while ((index = script.indexOf("\n")) >= 0) {
			String line = script.substring(0, index + 1);
			append(line);
			script = script.substring(index + 1);
		}
		if (script.length() > 0)
			append(script);
	}

	public boolean isGenerateComments() {
		return this.generateComments;
	}

	public void setGenerateComments(boolean generateComments) {
		this.generateComments = generateComments;
	}

	private String adjustComment(String text) {
		return text.replaceAll("/\\*", "*").replaceAll("\\*/", "*");
	}

	public void addComment(String text) {
		if (this.generateComments) {
			append(COMMENT_START);
			append(adjustComment(text), false);
			append(COMMENT_END, false);
		}
	}

	public void addSystemComment(String text) {
		if (this.generateComments) {
			append(SYS_COMMENT_START);
			append(adjustComment(text), false);
			append(SYS_COMMENT_END, false);
		}
	}

	public void addCommentLine(String text) {
		if (this.generateComments)
			appendLine(COMMENT_START + text + COMMENT_END);
	}

	public void addSystemCommentLine(String text) {
		if (this.generateComments)
			appendLine("/*" + text + "*/");
	}

	/**
	 * Unlike the other comment methods, this ignores generateComments, and it writes nothing while
	 * a debug function prefix is set.
	 */
	public void addObjectComment(String comment) {
		if ((comment == null) || (comment.length() <= 0)
				|| (getDebugFuncPrefix() != null))
			return;
		addNewLine();
		append(COMMENT_START);
		append(adjustComment(comment));
		append(COMMENT_END);
		appendNewLine();
	}

	/**
	 * Rewrites single "=" comparisons as "==", padded with spaces.
	 */
	public static String fixEqualityOperator(String text) {
		// Trace for "IF(a=b)": the match is "a=b" at 3..6, "IF(" is copied, then 'a', a space,
		// "==", a space and 'b', giving "IF(a == b)". A space on either side is reused, so "x = y"
		// becomes "x == y". Text with no match is returned as the same string, and any exception
		// also returns the input.
		if ((text == null) || (text.length() == 0)) {
			return text;
		}
		StringBuilder buf = StringBufferCache.getBuffer();
		try {
			int index = -1;
			Matcher matcher = eqPattern.matcher(text);
			while (matcher.find()) {
				int start = matcher.start();
				int end = matcher.end();
				if (index == -1)
					buf.append(text.substring(0, start));
				else {
					buf.append(text.substring(index, start));
				}
				char ch = text.charAt(start);
				buf.append(ch);
				if (ch != ' ')
					buf.append(" ");
				buf.append("==");
				ch = text.charAt(end - 1);
				if (ch != ' ')
					buf.append(" ");
				buf.append(ch);
				index = end;
			}
			if (index == -1)
				return text;
			buf.append(text.substring(index));
			String result = buf.toString();
			return result;
		} catch (Exception e) {
			return text;
		} finally {
			StringBufferCache.releaseBuffer(buf);
		}
	}

	public IApplicationService getAppService() {
		return this.appService;
	}

	public void setAppService(IApplicationService service) {
		this.appService = service;
	}

	public IUserContext getUserContext() {
		return this.userContext;
	}

	/**
	 * The product id comes from the plan type's application. A null application is turned into an
	 * ApplicationNotFoundException, which is logged like any other failure, and the method then
	 * returns null.
	 */
	public IApplication getApplication(String location) {
		if (this.appService == null) {
			return null;
		}
		try {
			int product = getPlanType().getApplication().getProduct()
					.getId();
			IApplication application = this.appService.getApplication(product,
					location);
			if (application == null) {
				throw new ApplicationNotFoundException(product, location);
			}
			return application;
		} catch (Throwable e) {
			GenericLogger.println(e.getMessage());
			GenericLogger.logStackTrace(e);
		}
		return null;
	}

	/**
	 * Falls back to the server-wide resolver when none was set here.
	 */
	public ObjectIDResolver getObjectResolver() {
		if (this.idResolver == null) {
			return CalcMgrServerService.getObjectResolver();
		}
		return this.idResolver;
	}

	public void setObjectResolver(ObjectIDResolver idResolver) {
		this.idResolver = idResolver;
	}

	/**
	 * While planType is unset, the database is looked up through the rule on every call and not
	 * stored; lookup errors are logged and null is returned.
	 */
	public IDatabase getPlanType() {
		if ((this.planType == null) && (this.appService != null)
				&& (this.rule != null)) {
			try {
				return this.appService
						.getApplication(this.rule.getProductID(),
								this.rule.getLocation()).getDatabase(
								this.rule.getPlanType());
			} catch (Throwable t) {
				GenericLogger.println(t.getMessage());
			}
		}
		return this.planType;
	}

	public void setPlanType(IDatabase planType) {
		this.planType = planType;
	}

	/**
	 * Compares characters from the end backwards; text longer than the buffer gives false, and
	 * empty text gives true.
	 */
	public boolean endsWith(String text, boolean ignoreCase) {
		int len = this.buffer.length() - 1;
		int textLen = text.length() - 1;
		if (textLen > len) {
			return false;
		}
		while (textLen >= 0) {
			if (!ignoreCase) {
				if (text.charAt(textLen) != this.buffer.charAt(len)) {
					return false;
				}
			} else if (Character.toUpperCase(text.charAt(textLen)) != Character
					.toUpperCase(this.buffer.charAt(len))) {
				return false;
			}
			textLen--;
			len--;
		}
		return true;
	}

	public RuleBean getRule() {
		return this.rule;
	}

	public void setRule(RuleBean rule) {
		this.rule = rule;
	}

	/**
	 * Does nothing when no script block is open; the variables go into the innermost block only.
	 */
	public void addScriptVariables(Map<String, String> vars) {
		if (this.scriptVars.isEmpty()) {
			return;
		}
		this.scriptVars.peek().putAll(vars);
	}

	/**
	 * Searches from the innermost block outward; a name mapped to a null value counts as absent.
	 */
	public boolean isScriptVariable(String name) {
		int count = this.scriptVars.size();
		count--;
		for (; count >= 0; count--) {
			Map<String, String> map = this.scriptVars.get(count);
			if (map.get(name) != null)
				return true;
		}
		return false;
	}

	public void startScriptBlock() {
		CHashMap<String, String> map = CHashMapCache.getMap();
		this.scriptVars.push(map);
	}

	public void endScriptBlock() {
		CHashMapCache.releaseMap(this.scriptVars.pop());
	}

	/**
	 * Uses the idResolver field directly, without the server-wide fallback of getObjectResolver,
	 * and returns null when it or the rule is unset or the variable does not exist.
	 */
	public VariableBean getVariable(String name) {
		try {
			if ((this.idResolver == null) || (this.rule == null)) {
				return null;
			}
			return this.idResolver.getVariableDesigner().getVariableInScope(
					this.userContext, this.rule.getProductID(),
					this.rule.getLocation(), this.rule.getPlanType(),
					this.rule.getId(), this.rule.getObjectType(), name, false);
		} catch (ObjectNotExistsException e) {
			return null;
		} catch (Throwable t) {
			GenericLogger.println(t.getMessage());
			GenericLogger.logStackTrace(t);
		}
		return null;
	}

	public String getMemberForMemberBlock() {
		try {
			return getPlanType().getMemberForMemberBlock();
		} catch (Throwable t) {
			GenericLogger.logStackTrace(t);
		}
		return null;
	}

	public IDimension[] getDimensionNames() {
		try {
			return getPlanType().getDimensions();
		} catch (Throwable t) {
			GenericLogger.logStackTrace(t);
		}
		return null;
	}

	public ObjectOffset addOffset(Object object) {
		ObjectOffset cur = new ObjectOffset(object);
		this.currentOffsets.push(cur);
		return cur;
	}

	public Object getObjectFromLine(int line, int col) {
		int count = this.buffer.length();
		int index = 1;
		if (line == 1) {
			return getObjectFromOffset(0);
		}
		for (int i = 0; i < count; i++) {
			char ch = this.buffer.charAt(i);
			if (ch == '\n') {
				index++;
				if (index == line) {
					if (col > 0) {
						return getObjectFromOffset(i + col);
					}
					return getObjectFromOffset(i);
				}
			}
		}
		return null;
	}

	/**
	 * Always searches from the root entry, and unwraps an ObjectOffset returned for a range no
	 * child covers.
	 */
	public Object getObjectFromOffset(int offset) {
		if (this.currentOffsets.isEmpty()) {
			return null;
		}
		Object offsetObj = this.currentOffsets.get(0)
				.getObjectFromOffset(offset);
		if ((offsetObj instanceof ObjectOffset)) {
			return ((ObjectOffset) offsetObj).getObject();
		}
		return offsetObj;
	}

	/**
	 * Drops the children of the innermost open offset.
	 */
	public void clearOffsetFrom(Object object) {
		if (this.currentOffsets.isEmpty()) {
			return;
		}
		this.currentOffsets.peek().clearChildren();
	}

	/**
	 * The returned builder is what the caller later hands to resetBuffer to receive the text
	 * written in between.
	 */
	public StringBuilder swapBuffer(StringBuilder buf) {
		StringBuilder cur = this.buffer;
		this.buffer = buf;
		return cur;
	}

	/**
	 * With null, the method only records the current length as the end of the innermost offset.
	 * Otherwise the inner text may be wrapped as a disabled block, then gets rule variables
	 * substituted, loading them on first use and keeping the text unsubstituted if that fails.
	 * Substitution happens before the offset is placed, so ranges match the final text: appending
	 * 31 characters to a 50-character outer builder gives [50,80]. The inner builder is returned
	 * for release unless it is the outer one.
	 */
	public StringBuilder resetBuffer(StringBuilder buf, boolean comment) {
		if (buf == null) {
			this.currentOffsets.peek().end = this.buffer
					.length();
			return null;
		}
		String script = this.buffer.toString();
		if (comment)
			script = commentScript(script);
		if (this.replaceVar) {
			try {
				getRuleVariables();
				script = VariableHelper.replaceVariables(this.appService,
						script, this.ruleVars);
			} catch (Exception e) {
				GenericLogger.logStackTrace(e);
			}
		}
		if (!this.currentOffsets.isEmpty()) {
			ObjectOffset off = this.currentOffsets.pop();
			off.setStart(buf.length(), script.length() - 1);
			if (!this.currentOffsets.isEmpty()) {
				this.currentOffsets.peek().addOffset(off);
			}
		}
		StringBuilder b = this.buffer;
		buf.append(script);
		this.buffer = buf;
		return b == buf ? null : b;
	}

	private static String changeBlockComment(String text) {
		return text.replaceAll("/\\*", "<**>").replaceAll("\\*/", "<****>");
	}

	private static String changeBackBlockComment(String text) {
		return text.replaceAll("<\\*\\*\\*\\*>", "*/").replaceAll("<\\*\\*>",
				"/*");
	}

	/**
	 * Example: "A\nB" becomes the start marker line, A, B and the end marker line, each ending in
	 * a newline. A script already ending in a newline gains an empty line before the end marker,
	 * because a newline is always added there.
	 */
	private String commentScript(String script) {
		if ((script == null) || (script.isEmpty())) {
			return script;
		}
		StringBuilder builder = StringBufferCache.getBuffer();
		try {
			int index = script.indexOf("\n");
			builder.append(START_DISABLED_SCRIPT);
			builder.append("\n");
			if (index == -1) {
				script = changeBlockComment(script);
				builder.append(script);
				builder.append("\n");
				builder.append(END_DISABLED_SCRIPT);
				builder.append("\n");
				return builder.toString();
			}
			while (index != -1) {
				index++;
				String text = script.substring(0, index);
				builder.append(changeBlockComment(text));
				script = script.substring(index);
				index = script.indexOf("\n");
			}
			if (script.length() > 0) {
				builder.append(changeBlockComment(script));
			}
			builder.append("\n");
			builder.append(END_DISABLED_SCRIPT);
			builder.append("\n");
			return builder.toString();
		} finally {
			StringBufferCache.releaseBuffer(builder);
		}
	}

	/**
	 * Line-based: a line containing either marker is dropped whole, lines in between get their
	 * hidden comment markers restored, and every output line ends in a newline. A read failure
	 * returns the input unchanged.
	 */
	public static String removeDisabledComments(String script) {
		BufferedReader reader = new BufferedReader(new StringReader(script));
		StringBuilder builder = StringBufferCache.getBuffer();
		boolean startFound = false;
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (!startFound) {
					if (line.indexOf(START_DISABLED_SCRIPT) == -1) {
						builder.append(line);
						builder.append("\n");
					} else {
						startFound = true;
					}
				} else if (line.indexOf(END_DISABLED_SCRIPT) == -1) {
					builder.append(changeBackBlockComment(line));
					builder.append("\n");
				} else {
					startFound = false;
				}
			}
			FileUtils.close(reader);
			return builder.toString();
		} catch (IOException e) {
			GenericLogger.logStackTrace(e);
		} finally {
			StringBufferCache.releaseBuffer(builder);
		}
		return script;
	}

	/**
	 * Loaded once from the rule, which must be set, and cached; the same call fills ruleVars
	 * through prepareVariables, honouring replaceRTP.
	 */
	public VariableBean[] getRuleVariables() throws Exception {
		if (this.ruleVariables != null) {
			return this.ruleVariables;
		}
		this.ruleVariables = this.rule.getVariables(this.userContext,
				this.appService, getObjectResolver().getVariableDesigner(), true);
		if (this.ruleVars == null)
			this.ruleVars = CHashMapCache.getMap();
		VariableHelper.prepareVariables(getAppService(), this.rule,
				this.ruleVariables, this.ruleVars, this.replaceRTP);
		return this.ruleVariables;
	}

	public Map<Object, Object> getRuleVarsMap() {
		return this.ruleVars;
	}

	public void setRuleVarsMap(Map<Object, Object> map) {
		this.ruleVars = map;
	}

	public boolean isReplaceVar() {
		return this.replaceVar;
	}

	public void setReplaceVar(boolean replaceVar) {
		this.replaceVar = replaceVar;
	}

	public boolean isReplaceRTP() {
		return this.replaceRTP;
	}

	public void setReplaceRTP(boolean replaceRTP) {
		this.replaceRTP = replaceRTP;
	}

	/**
	 * Skipped when comments are being generated or the script has no macros. Variables are
	 * substituted only when replaceMacros returned a different String instance. A missing object
	 * becomes a user message; other errors are logged. In both cases the script is returned as far
	 * as it had been rewritten when the error occurred.
	 */
	public String applyMacros(String script) {
		if ((this.generateComments) || (!MacroHelper.hasMacros(script))) {
			return script;
		}
		try {
			MacroResolver macroResolver = new MacroResolver(this.userContext,
					this.appService, this.rule, this.idResolver, false,
					false);
			macroResolver.setApplicationService(this.appService);
			String newScript = MacroHelper.replaceMacros(script, macroResolver);
			if (newScript != script) {
				script = newScript;
				if ((isReplaceRTP()) || (isReplaceVar())) {
					VariableLookupMap map = new VariableLookupMap(
							getUserContext(), getAppService(),
							getObjectResolver().getVariableDesigner(),
							getRuleVarsMap());
					try {
						map.setContext(this.rule);
						script = VariableHelper.replaceVariables(
								getAppService(), script, map);
					} finally {
						map.release();
					}
				}
			}
		} catch (ObjectNotExistsException e) {
			MessageManager.addMessage(e.getMessage());
		} catch (Throwable t) {
			GenericLogger.logStackTrace(t);
		}
		return script;
	}

	public void setDebugMbr(String member) {
		this.debugMbr = member;
	}

	public String getDebugMbr() {
		return this.debugMbr;
	}

	public void setDebugBeforeAction(int beforeAction) {
		this.beforeAction = beforeAction;
	}

	public void setDebugAfterAction(int afterAction) {
		this.afterAction = afterAction;
	}

	public int getDebugBeforeAction() {
		return this.beforeAction;
	}

	public int getDebugAfterAction() {
		return this.afterAction;
	}

	public void addValidMember(String validMember) {
		this.validMembers.put(validMember, Boolean.TRUE);
	}

	public boolean isValidMember(String validMember) {
		return this.validMembers.containsKey(validMember);
	}

	public void setDebugRetAddr(String debugURL) {
		this.debugRetAddr = debugURL;
	}

	public String getDebugRetAddr() {
		return this.debugRetAddr;
	}

	public int getDisabledCount() {
		return this.disabledCount;
	}

	public void incrementDisabled() {
		this.disabledCount += 1;
	}

	public void decrementDisabled() {
		this.disabledCount -= 1;
	}

	/**
	 * Releases the current list only if this instance owns it, then marks the new list as not
	 * owned so dispose leaves it alone.
	 */
	private void setMemberBlockList(ListStack<String> list) {
		if (this.memberBlocks == list) {
			return;
		}
		if (this.disposeMemberBlocks) {
			ListStack.releaseList(this.memberBlocks);
		}
		this.memberBlocks = list;
		this.disposeMemberBlocks = false;
	}

	/**
	 * Joins the member strings of the enclosing FIX dimensions with commas, parses them into
	 * members and returns the first one, in its original quoting, that the plan type accepts once
	 * quotes are stripped. It returns null when nothing qualifies or parsing fails.
	 */
	public String getMemberBlockFromFix(IHierarchy p) {
		Dimension[] dims = getParentFixDimensions(p);
		if (Util.isEmpty(dims)) {
			return null;
		}
		String fixMembers;
		StringBuilder b = StringBufferCache.getBuffer();
		try {
			for (Dimension dim : dims) {
				String member = dim.getMemberString();
				if (!Util.isEmpty(member)) {
					if (b.length() != 0)
						b.append(",");
					b.append(member);
				}
			}
			if (b.length() == 0)
				return null;
			fixMembers = b.toString();
		} finally {
			StringBufferCache.releaseBuffer(b);
		}
		try {
			CalcScriptParseHelper parser = new CalcScriptParseHelper();
			String[] members = parser.getMembersByFix(fixMembers);
			if (!Util.isEmpty(members)) {
				for (String member : members) {
					if (getPlanType().validateMember(null,
							Util.removeDQuoteString(member))) {
						return member;
					}
				}
				return null;
			}
		} catch (Throwable t) {
			return null;
		}
		return null;
	}

	/**
	 * Merges the dimensions of every CoreBean among the parents obtained with
	 * LoopComponentBean.class; a failure is logged and whatever was merged so far is kept.
	 * Dimensions that have member text are returned. If none has any, the merged array is returned
	 * unfiltered.
	 */
	public Dimension[] getParentFixDimensions(IHierarchy p) {
		IHierarchy[] h = p
				.getParents(LoopComponentBean.class);
		Dimension[] dimensions = Dimension.EMPTY_ARRAY;
		if (!Util.isEmpty(h)) {
			try {
				for (IHierarchy h1 : h) {
					Object o = h1.getObject();
					if ((o instanceof CoreBean)) {
						Dimension[] dims = BeanUtils.getDimensionFromComponent(
								this.userContext, this.appService,
								CalcMgrServerService.getVariableDesigner(),
								this.rule, (CoreBean) o);
						dimensions = Dimension.merge(dimensions, dims);
					}
				}
			} catch (Throwable t) {
				GenericLogger.logStackTrace(t);
			}
		}
		if (!Util.isEmpty(dimensions)) {
			ArrayList<Dimension> dimensionList = ArrayListCache.getArrayList();
			try {
				for (Dimension dim : dimensions) {
					if (!Util.isEmpty(dim.getMemberText())) {
						dimensionList.add(dim);
					}
				}
				if (!dimensionList.isEmpty()) {
					return dimensionList
							.toArray(new Dimension[dimensionList.size()]);
				}
			} finally {
				ArrayListCache.releaseList(dimensionList);
			}
		}
		return dimensions;
	}

	/**
	 * The first pass walks non-excluded dimensions not fixed on a member. A fixed match without
	 * member text still qualifies. For each, it tries the formula bean's member block, then the
	 * tracking slice, and the first non-empty result wins. Otherwise the second pass takes the
	 * first unfixed dimension. A stored dimension yields its own name; otherwise it yields the
	 * first stored member under it, which may be null.
	 */
	public String getMemberBlockForCDF(Dimension[] fixedDims, CoreBean bean) {
		try {
			IDimension[] dims = getPlanType().getDimensions();
			// Dimensions fixed on a non-empty member are skipped.
			nextDim: for (IDimension dim : dims) {
				if (!dim.isExcluded()) {
					for (Dimension fixedDim : fixedDims) {
						if ((Util.compare(fixedDim.getName(), dim.getName(),
								true))
								|| (Util.compare(fixedDim.getName(),
										dim.getAlias(), true))) {
							if (!Util.isEmpty(fixedDim.getMemberText()))
								continue nextDim;
							break;
						}
					}
					String member = null;
					try {
						if ((bean instanceof FormulaComponentBean)) {
							member = MemberBlockHelper.getMemberBlock(dim,
									(FormulaComponentBean) bean, this.planType);
						}
						if (Util.isEmpty(member)) {
							member = getMemberBlockMemberFromTracking(dim);
						}
						if (!Util.isEmpty(member)) {
							return member;
						}
					} catch (Throwable t) {
						GenericLogger.logStackTrace(t);
					}
				}
			}
			nextDimension: for (IDimension dim : dims) {
				if (!dim.isExcluded()) {
					for (Dimension fixedDim : fixedDims) {
						if (((Util.compare(fixedDim.getName(), dim.getName(),
								true))
								|| (Util.compare(fixedDim.getName(),
										dim.getAlias(), true)))
								&& (!Util.isEmpty(fixedDim.getMemberText()))) {
							continue nextDimension;
						}
					}
					String member = null;
					if ((!dim.isDynamicCalc()) && (!dim.isLabelOnly())) {
						return dim.toString();
					}
					try {
						member = getMemberBlockMember(dim);
						return member;
					} catch (Throwable t) {
						GenericLogger.logStackTrace(t);
						return member;
					}
				}
			}
		} catch (Exception e) {
			GenericLogger.logStackTrace(e);
		}
		return null;
	}

	/**
	 * Same selection as the second pass of getMemberBlockForCDF, but a lookup failure moves on to
	 * the next dimension, and the answer comes wrapped in a one-element array or as an empty
	 * array.
	 */
	public String[] getDimensionsForMemberBlock(IHierarchy p) {
		Dimension[] fixedDims = getParentFixDimensions(p);
		try {
			IDimension[] dims = getPlanType().getDimensions();
			nextDim: for (IDimension dim : dims) {
				if (!dim.isExcluded()) {
					for (Dimension fixedDim : fixedDims) {
						if (((Util.compare(fixedDim.getName(), dim.getName(),
								true))
								|| (Util.compare(fixedDim.getName(),
										dim.getAlias(), true)))
								&& (!Util.isEmpty(fixedDim.getMemberText())))
							continue nextDim;
					}
					if ((!dim.isDynamicCalc()) && (!dim.isLabelOnly())) {
						return new String[] { dim.toString() };
					}
					String member = null;
					try {
						member = getMemberBlockMember(dim);
						return new String[] { member };
					} catch (Throwable t) {
						GenericLogger.logStackTrace(t);
					}
				}
			}
			return Util.EMPTY_STRINGS;
		} catch (Exception e) {
			GenericLogger.logStackTrace(e);
		}
		return Util.EMPTY_STRINGS;
	}

	/**
	 * trackingSlice must be set. It collects quoted names of tracking members that exist and are
	 * neither dynamic calc nor label only; a dimension whose lookup fails is skipped.
	 */
	public String[] getFixFromTracking() {
		Dimension[] trackDims = this.trackingSlice.getNonEmptyDimensions();
		ArrayList<String> fixList = ArrayListCache.getArrayList();
		try {
			for (Dimension trackDim : trackDims) {
				String member = null;
				try {
					member = Util.removeDQuoteString(trackDim
							.getMemberText());
					if (!Util.isEmpty(member)) {
						IMember mbr = getPlanType().getProvider().getMember(
								getPlanType(), trackDim.getName(), member);
						if ((mbr != null) && (!mbr.isDynamicCalc())
								&& (!mbr.isLabelOnly())) {
							fixList.add(Util.dQuoteString(member));
						}
					}
				} catch (Throwable t) {
					GenericLogger.logStackTrace(t);
				}
			}
			if (fixList.isEmpty()) {
				return Util.EMPTY_STRINGS;
			}
			return fixList.toArray(new String[fixList.size()]);
		} catch (Exception e) {
			GenericLogger.logStackTrace(e);
		} finally {
			ArrayListCache.releaseList(fixList);
		}
		return Util.EMPTY_STRINGS;
	}

	/**
	 * Only the first tracking dimension matching by name or alias is considered; it gives its
	 * member text, as quoted, when that member is stored, and null otherwise.
	 */
	private String getMemberBlockMemberFromTracking(IDimension dim)
			throws Exception {
		Dimension[] dims = this.trackingSlice != null ? this.trackingSlice
				.getDimensions() : null;
		if (!Util.isEmpty(dims)) {
			for (Dimension dimension : dims) {
				if ((dimension.getName().equalsIgnoreCase(dim.getName()))
						|| (dimension.getName().equalsIgnoreCase(dim.getAlias()))) {
					String member = dimension.getMemberText();
					if (!Util.isEmpty(member)) {
						IMember mbr = dim.getProvider().getMember(
								getPlanType(), dim.getName(),
								Util.removeDQuoteString(member));
						if ((mbr != null) && (!mbr.isDynamicCalc())
								&& (!mbr.isLabelOnly())) {
							return member;
						}
					}
					return null;
				}
			}
		}
		return null;
	}

	private String getMemberBlockMember(IDimension dim) throws Exception {
		return getMemberBlockMember(dim.getMembers());
	}

	/**
	 * Prefers the first stored member at the current level before descending into each member's
	 * children in order. With members A (dynamic calc) and B (label only), where A has stored
	 * child A1, the result is A1's unique name.
	 */
	private String getMemberBlockMember(IMember[] members) throws Exception {
		if (!Util.isEmpty(members)) {
			for (IMember member : members) {
				if ((!member.isDynamicCalc()) && (!member.isLabelOnly())) {
					return member.getUniqueName();
				}
			}
			for (IMember member : members) {
				String mbr = getMemberBlockMember(member.getMembers());
				if (mbr != null) {
					return mbr;
				}
			}
		}
		return null;
	}

	public Slice getTrackingSlice() {
		return this.trackingSlice;
	}

	public void setTrackingSlice(Slice trackingSlice) {
		this.trackingSlice = trackingSlice;
	}

	public void release() {
		dispose();
	}

	/**
	 * With no rule variables, the script is returned untouched. Otherwise it is parsed, variables
	 * are replaced inside RUNJAVA calls, and the text is regenerated with comments kept. Any
	 * failure returns the input.
	 */
	public String getEssbaseScripts(String script) {
		try {
			if (Util.isEmpty(getRuleVarsMap())) {
				return script;
			}
			CalcScriptParseHelper parser = new CalcScriptParseHelper();
			SimpleNode root = null;
			parser.parse(script);
			root = parser.getRootNode();
			parser.replaceVariablesInRunJava(root, getRuleVarsMap());
			script = root.toStringWithComments();
		} catch (Throwable t) {
		}
		return script;
	}

	/**
	 * Returns pooled objects to their caches and clears every reference; the instance must not be
	 * used afterwards, since append would then hit a null buffer.
	 */
	public void dispose() {
		if (this.disposeMemberBlocks) {
			if (this.memberBlocks != null)
				ListStack.releaseList(this.memberBlocks);
		}
		if (this.disposeScriptVars) {
			if (this.scriptVars != null) {
				CHashMapCache.releaseMap(this.scriptVars);
				ListStack.releaseList(this.scriptVars);
			}
		}
		if (this.currentOffsets != null) {
			ListStack.releaseList(this.currentOffsets);
		}
		if (this.validMembers != null)
			CHashMapCache.releaseMap(this.validMembers);
		if (this.ruleVars != null) {
			CHashMapCache.releaseMap(this.ruleVars);
		}
		if (this.buffer != null) {
			StringBufferCache.releaseBuffer(this.buffer);
		}
		this.buffer = null;
		this.userContext = null;
		this.appService = null;
		this.idResolver = null;
		this.planType = null;
		this.rule = null;
		this.currentOffsets = null;
		this.memberBlocks = null;
		this.scriptVars = null;
		this.ruleVars = null;
		this.ruleVariables = null;
		this.validMembers = null;
		this.trackingSlice = null;
	}

	public void setTrackMaxEnts(int trackMaxEnts) {
		this.trackMaxEnts = trackMaxEnts;
	}

	public int getTrackMaxEnts() {
		return this.trackMaxEnts;
	}
}
