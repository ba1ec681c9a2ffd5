package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.CloneObject;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.PropertyUtil;
import com.brinera.calcmgr.common.ReplacementContext;
import com.brinera.calcmgr.common.SearchContext;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.expressions.Function;
import com.brinera.calcmgr.interfaces.Hierarchy;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IGenerator;
import com.brinera.calcmgr.interfaces.IHierarchy;
import com.brinera.calcmgr.interfaces.ITextHandler;
import com.brinera.calcmgr.interfaces.IVariableHandler;
import com.brinera.calcmgr.utils.CalcScriptStringBuffer;
import com.brinera.calcmgr.xml.XmlUtil;
import com.brinera.calcmgr.xml.handlers.ConditionBlockTagHandler;
import com.brinera.calcmgr.xml.handlers.SAXHandlerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

// **************************************************************************************
/*
 * This class is used to store the conditional blocks of formulas. These blocks could be
 * IF, ELSEIF or ELSE blocks.
 */
public class ConditionFormulae extends ArrayList<FormulaBean> implements
		IGenerator, IVariableHandler, ITextHandler {
	static final long serialVersionUID = 6264101939490645948L;

	private static final String IF = "IF";
	private static final String ELSEIF = "ELSE IF";
	private static final String ELSE = "ELSE";

	/**
	 * Type codes that getConditionType derives from the "condition" property. A missing or
	 * unrecognised property value gives NO_CONDITION.
	 */
	private static final int NO_CONDITION = 0;
	private static final int IF_CONDITION = 1;
	private static final int ELSEIF_CONDITION = 2;
	private static final int ELSE_CONDITION = 3;

	// The condition is shared by all the formulae under this condition block.
	private Object condition;

	// "condition", "memberblock", "offsetmember" and "commentblock" are stored
	// as properties.
	private Properties prop = null;

	/**
	 * Member block opened outside this block. It is used only when the buffer reports no open
	 * member block. If it is non-empty when generateCalcScript finishes, the block is closed with
	 * ")" and this field is cleared.
	 */
	protected transient String lastMemberBlock = null;

	/**
	 * @return the condition
	 */
	public Object getCondition() {
		return condition;
	}

	/**
	 * @param condition
	 *            the condition to set
	 */
	public void setCondition(Object condition) {
		this.condition = condition;
	}

	public FormulaBean[] getFormulas() {
		return toArray(new FormulaBean[size()]);
	}

	public Properties getProperties() {
		return prop;
	} // getProperties

	public String getProperty(String key) {
		if (prop != null)
			return prop.getProperty(key);
		return null;
	}

	public void setProperty(String key, String value) {
		if (prop == null) {
			prop = new Properties();
		}
		prop.setProperty(key, value);
	}

	public void setProperties(Properties prop) {
		// The same instance is left as it is. Any other instance is copied, so later changes to
		// the caller's Properties do not reach this block.
		if (this.prop == prop) {
			return;
		}
		if (prop == null) {
			this.prop = null;
			return;
		}

		this.prop = new Properties();
		this.prop.putAll(prop);
	} // setProperties

	public boolean add(FormulaBean formula) {

		return super.add(formula);
	}

	public void add(int index, FormulaBean formula) {

		super.add(index, formula);
	}

	public void addFormula(FormulaBean bean) {
		add(bean);
	}

	public FormulaBean set(int index, FormulaBean formula) {
		return super.set(index, formula);
	}

	public void setFormulas(FormulaBean[] formulas) {
		Util.addToList(this, formulas);
	}

	public void setFormulas(List<FormulaBean> list) {
		addAll(list);
	}

	public void importXML(Object stream) throws Exception {
		if (Util.isObjectEmpty(stream))
			return;

		GenericLogger.entering();
		try {
			ConditionBlockTagHandler handler = SAXHandlerFactory
					.getHandler(ConditionBlockTagHandler.class, this);
			XmlUtil.parse(handler, stream);
			handler.dispose();
		} finally {
			GenericLogger.exiting();
		}
	}

	public String toString() {
		// The cached buffer must be released in the finally block, so the text is built into a
		// String before it is returned.
		StringBuilder buf = StringBufferCache.getBuffer();
		try {
			int condType = getConditionType();

			if (!Util.isEmpty(condition) && condType != NO_CONDITION) {
				String condString = condition.toString().trim();
				if (buf.length() > 0)
					buf.append(" ");
				// A condition that already starts with "(" is written as it is, so it does not get
				// doubled parentheses.
				if (!condString.startsWith("(")) {
					buf.append("(");
					buf.append(condition);
					buf.append(")");
				} else {
					buf.append(condition);
				}
			}

			FormulaBean[] formulas = getFormulas();
			for (int j = 0; j < formulas.length; j++) {
				FormulaBean formula = formulas[j];
				if (buf.length() > 0)
					buf.append("\n");
				buf.append(formula.toString());
			}

			return buf.toString();
		} finally {
			StringBufferCache.releaseBuffer(buf);
		}
	}

	/**
	 * A String condition is trimmed. An IGenerator is rendered into a temporary buffer built from
	 * buf, so its text is not written into the script itself. Any other type gives "".
	 */
	private String getConditionText(IHierarchy parent, CalcScriptStringBuffer buf) {
		String cond = "";
		if (condition instanceof String) {
			cond = ((String) condition).trim();
		} else if (condition instanceof IGenerator) {
			CalcScriptStringBuffer tmpBuf = new CalcScriptStringBuffer(buf);
			((IGenerator) condition).generateCalcScript(parent, tmpBuf);
			cond = tmpBuf.toString().trim();
		}

		cond = CalcScriptStringBuffer.fixEqualityOperator(cond);
		
		return cond;
	}

	public CalcScriptStringBuffer generateCalcScript(IHierarchy parent,
			CalcScriptStringBuffer buf) {
		GenericLogger.entering();

		// The parent object must be a FormulaComponentBean. It carries the last condition type and
		// the open member block between sibling condition blocks.
		FormulaComponentBean formulaBean = (FormulaComponentBean) parent.getObject();
		int prevCond = formulaBean.getLastConditionType();

		// prevCond is read before parent is rewrapped. The wrapper is disposed in the finally
		// block.
		parent = new Hierarchy(parent, this);
		try {
			buf.addObjectComment(getComment());
			
			String cond = getConditionText(parent, buf);
			int conditionType = getConditionType();

			// Text without a type is treated as IF. An IF with empty text is treated as a plain
			// block.
			if (conditionType == NO_CONDITION && cond.length() > 0) {
				conditionType = IF_CONDITION;
			} else if (conditionType == IF_CONDITION && cond.length() == 0) {
				conditionType = NO_CONDITION;
			}

			// Only a new IF or a plain block closes an open chain. ELSEIF and ELSE continue it.
			// For example, the sequence IF, ELSE, IF writes ENDIF before the second IF.
			if (prevCond != NO_CONDITION
					&& (conditionType == NO_CONDITION || conditionType == IF_CONDITION)) {
				// previous condition was IF, ELSEIF, ELSE and we are looking at
				// an IF or no-condition.
				// close out the previous condition with an endif
				addEndIf(formulaBean, buf);
			}

			// make sure to set the current condition
			formulaBean.setLastConditionType(conditionType);

			// The buffer's open member block takes precedence over lastMemberBlock.
			String lstMbrBlock = buf.getLastBlockMember();
			if (Util.isEmpty(lstMbrBlock)) {
				// check to see if there was a member block set when starting a
				// new block.
				lstMbrBlock = lastMemberBlock;
			}

			// A plain block opens its own member block only when none is open, and closes it as
			// soon as its children are written.
			if (conditionType == NO_CONDITION) {
				String mbrBlock = null;

				// Do not allow a condition block member block if we are already
				// in a member block.
				if (Util.isEmpty(lstMbrBlock)) {
					// since we are not in a member block check to see if we
					// need to enter block mode
					mbrBlock = getMemberBlock();
					if (!Util.isEmpty(mbrBlock))
						buf.addMemberBlock(mbrBlock);
				}

				BeanUtils.getChildrenCalcScript(this, parent, this, buf);

				// if we were in a member block, we must end the block.
				if (!Util.isEmpty(mbrBlock))
					buf.endMemberBlock();
			} else {
				// here we will output if, else if or else
				if (conditionType == IF_CONDITION) {
					// do not allow a new member block if we are already in a
					// member block
					if (Util.isEmpty(lstMbrBlock)) {
						// add in the member block only if this is an IF and we
						// are not already in a member block
						String mbrBlock = getMemberBlock();

						// If no member block property is set, one is derived from the buffer and
						// the formula component.
						if (Util.isEmpty(mbrBlock))
							mbrBlock = MemberBlockHelper.getMemberBlock(buf,
									formulaBean, buf.getObjectResolver(),
									buf.getPlanType());

						if (!Util.isEmpty(mbrBlock)) {
							buf.addMemberBlock(mbrBlock);

							// don't forget to store the member block with this
							// sequence so that we don't have to recreate it if
							// this is an ELSEIF or ELSE condition
							formulaBean.setMemberBlock(mbrBlock);
						}
					}
					buf.append("IF");
					buf.addSpace();
				} else if (conditionType == ELSEIF_CONDITION) {
					buf.append("ELSEIF");
					buf.addSpace();
				} else {
					// this is an else condition
					buf.append("ELSE");
					buf.addSpace();
				}

				// Usually empty for ELSE, in which case only the keyword is written.
				if (cond.length() > 0)
					buf.append(Util.paranthesisString(cond), false);

				buf.appendNewLine();
				buf.incrementTabs();

				// If the children wrote nothing, a lone ";" is written so the branch still has a
				// body.
				int pos = buf.getLength();
				BeanUtils.getChildrenCalcScript(this, parent, this, buf);
				if (pos == buf.getLength()) {
					buf.addNewLine();
					buf.append(";");
					buf.appendNewLine();
				}

				// This matches incrementTabs above.
				buf.deccrementTabs();
			}

			return buf;
		} finally {
			// This runs on exceptions too, so a member block set from outside is always closed
			// once and then forgotten.
			if (!Util.isEmpty(lastMemberBlock)) {
				// check to remove the last member block before exiting from
				// this condition block
				buf.removeLastBlockMember();
				buf.deccrementTabs();
				buf.addNewLine();
				buf.append(")");
				buf.appendNewLine();
				lastMemberBlock = null;
			}

			parent.dispose();
			GenericLogger.exiting();
		}
	}

	/**
	 * This closes the chain together with any member block the IF opened. It resets the last type
	 * so the next block starts a new chain.
	 */
	private void addEndIf(FormulaComponentBean formulaBean, CalcScriptStringBuffer buf) {
		buf.append("ENDIF");
		buf.appendNewLine();

		if (!Util.isEmpty(formulaBean.getMemberBlock())) {
			buf.endMemberBlock();
			formulaBean.setMemberBlock(null);
		} // if

		formulaBean.setLastConditionType(ConditionFormulae.NO_CONDITION);
	} // addEndIf

	public Object findText(SearchContext searchContext) {
		GenericLogger.entering();
		try {
			if (condition instanceof String) {
				// A compareTo result above -1 counts as a match. The search order is condition,
				// member block, offset member, then children, and the first hit is returned.
				if (searchContext.getFilter().compareTo(condition) > -1)
					return this;
			} else if (condition instanceof ITextHandler) {
				Object bn = ((ITextHandler) condition).findText(searchContext);
				if (bn != null)
					return bn;
			}

			String mbrBlock = getMemberBlock();
			if (searchContext.getFilter().compareTo(mbrBlock) > -1) {
				return this;
			}

			String offset = getOffsetMember();
			if (searchContext.getFilter().compareTo(offset) > -1)
				return this;

			return BeanUtils.findChildrenText(this, searchContext);
		} finally {
			GenericLogger.exiting();
		}		

	}

	public void replaceText(ReplacementContext context) {
		GenericLogger.entering();
		try {
			condition = BeanUtils.replaceText(condition, context);
			BeanUtils.replaceText(prop, "memberblock", context);
			BeanUtils.replaceText(prop, "offsetmember", context);
			BeanUtils.replaceText(prop, "comment", context);
	
			BeanUtils.replaceChildrenText(context, this);
		} finally {
			GenericLogger.exiting();
		}		
	}

	public Element generateXML(Document doc) throws Exception {
		GenericLogger.entering();
		try {
			Element node = XmlUtil.createNode(doc, null, "conditionblock");

			XmlUtil.createPropertyNodes(doc, node, prop);

			if (condition != null) {
				Element e = XmlUtil.createNode(doc, node, "test");

				// don't do anything if the condition is a string
				if (!(condition instanceof String)) {
					XmlUtil.generateXML(e, condition, doc);
				}
			}

			// now create list of condition block children
			XmlUtil.createListNodes(doc, node, this);

			return node;
		} finally {
			GenericLogger.exiting();
		}
	} // generateXML

	public Object applyDTP(DTPContext dtpContext) {
		if (condition instanceof String) {
			condition = TemplateHelper.applyDTP(dtpContext, (String) condition);
		} else {
			condition = TemplateHelper.callApplyDTP(dtpContext, condition);
		}

		// now handle the member block
		String mbrBlock = getMemberBlock();
		// getMemberBlock never returns null, so length() is safe here.
		if (mbrBlock.length() > 0) {
			setMemberBlock(TemplateHelper.applyDTP(dtpContext, mbrBlock));
		}

		// now apply dtp to all the children
		TemplateHelper.applyDTP(dtpContext, this);

		return this;
	}

	public Object replaceVariables(IApplicationService service,
			Map<Object, Object> variables) throws Exception {
		condition = VariableHelper.callReplaceVariables(service, condition,
				variables);

		// now pass in the FormulaBeans that are part of this condition block.
		VariableHelper.callReplaceVariables(service, getFormulas(), variables);

		return this;
	}

	/*
	 * This method is part of the IVariableHandler interface. 1. Parse for
	 * variables in the member block string. 2. Parse for variables in the
	 * condition. 3. Parse for variables in the offset member string. 4. Parse
	 * for variables within all the children.
	 */
	public void getVariablesUsed(VariableScanContext context) throws Exception {
		// parse for variable in the member block
		VariableHelper.parseObjectForVariables(context, getMemberBlock());

		// parse for variable in the condition
		VariableHelper.parseObjectForVariables(context, condition);

		// parse for offset member
		VariableHelper.parseObjectForVariables(context, getOffsetMember());

		// now pass this on to every formula
		VariableHelper.parseObjectsForVariables(context, this);
	}

	/*
	 * This method will clone the entire graph of the object. Use this
	 * responsibly. Feel free to override and clone specific children when
	 * appropriate.
	 * 
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#clone()
	 */
	public Object clone() {
		// The condition and the properties are cloned separately, so the copy does not share them
		// with this block.
		ConditionFormulae formula = CloneObject.cloneObject(this);
		formula.condition = Util.cloneObject(condition);
		formula.prop = Util.cloneProperties(prop);
		formula.lastMemberBlock = lastMemberBlock;
		return formula;
	}

	/**
	 * The match ignores case. ELSE IF is matched only as "ELSE IF", with a space.
	 */
	public int getConditionType() {
		String text = getProperty("condition");
		if (text != null) {
			if (text.equalsIgnoreCase(IF))
				return IF_CONDITION;
			if (text.equalsIgnoreCase(ELSEIF))
				return ELSEIF_CONDITION;
			if (text.equalsIgnoreCase(ELSE))
				return ELSE_CONDITION;
		}

		return NO_CONDITION;

	} // getConditionType

	public String getConditionTypeText() {
		int condType = getConditionType();

		switch (condType) {

		case IF_CONDITION:
			return "IF";
		case ELSEIF_CONDITION:
			return "ELSEIF";
		case ELSE_CONDITION:
			return "ELSE";
		default:
			return "";
		} // switch

	} // getConditionTypeText

	/**
	 * This never returns null. An absent property gives "", and the value is trimmed.
	 */
	public String getMemberBlock() {
		String mbrBlock = getProperty("memberblock");
		if (mbrBlock == null)
			return "";

		return mbrBlock.trim();
	}

	public void setMemberBlock(String mbrBlock) {

		// For a value that is not a variable, one quote is removed from a leading doubled quote
		// and from a trailing one. For example, ""Jan"" becomes "Jan".
		if (mbrBlock != null) {
			if (!VariableHelper.isVariable(mbrBlock)) {
				if (mbrBlock.startsWith("\"\""))
					mbrBlock = mbrBlock.substring(1);
				if (mbrBlock.endsWith("\"\""))
					mbrBlock = mbrBlock.substring(0, mbrBlock.length() - 1);
			}
		}

		setProperty("memberblock", mbrBlock);

	}

	/**
	 * This overrides ArrayList.isEmpty. A block with no formulas still counts as non-empty if it
	 * has a condition, a member block or an offset member.
	 */
	public boolean isEmpty() {
		if (size() != 0)
			return false;
		if (condition != null)
			return false;
		if (!Util.isEmpty(getProperty("memberblock")))
			return false;
		if (!Util.isEmpty(getProperty("offsetmember")))
			return false;

		return true;
	}

	public String getLastMemberBlock() {
		return lastMemberBlock;
	}

	public void setLastMemberBlock(String memberBlock) {
		this.lastMemberBlock = memberBlock;
	}

	public String getOffsetMember() {
		return PropertyUtil.getProperty(prop, "offsetmember", "");
	} // getOffsetMember

	public void setOffsetMember(String member) {
		setProperty("offsetmember", member);
	}

	public String getComment() {
		return PropertyUtil.getProperty(prop, "commentblock", "");
	}

	/**
	 * Functions are appended to the caller's list, from the condition first and then from each
	 * formula.
	 */
	public void getHFMFunctionsUsed(ArrayList<Function> functionList) {
		if (condition != null) {
			BeanUtils.getHFMFunctionsUsed(condition, functionList);
		}

		// get the formulas used
		FormulaBean[] formulas = getFormulas();
		for (FormulaBean formula : formulas) {
			formula.getHFMFunctionsUsed(functionList);
		}
	}
}
