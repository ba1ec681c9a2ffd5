package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.CloneObject;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.PropertyUtil;
import com.brinera.calcmgr.common.ReplacementContext;
import com.brinera.calcmgr.common.SearchContext;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.CalcScriptParseHelper;
import com.brinera.calcmgr.expressions.Destination;
import com.brinera.calcmgr.expressions.Dimension;
import com.brinera.calcmgr.expressions.Function;
import com.brinera.calcmgr.interfaces.Hierarchy;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IGenerator;
import com.brinera.calcmgr.interfaces.IHierarchy;
import com.brinera.calcmgr.interfaces.IScriptParser;
import com.brinera.calcmgr.interfaces.ITextHandler;
import com.brinera.calcmgr.interfaces.IVariableHandler;
import com.brinera.calcmgr.metadata.IMember;
import com.brinera.calcmgr.metadata.IOutlineSource;
import com.brinera.calcmgr.parser.ParserFactory;
import com.brinera.calcmgr.utils.CalcScriptStringBuffer;
import com.brinera.calcmgr.xml.XmlUtil;
import com.brinera.calcmgr.xml.handlers.FormulaTagHandler;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A single formula statement of the form "destination = source". Each side is either literal
 * script text or an object that generates its own script. Attributes such as "comment" are held as
 * properties.
 */
public class FormulaBean extends Properties implements IGenerator, IVariableHandler, ITextHandler
{

	static final long serialVersionUID = 1671961665712024432L;

	public static final FormulaBean[] EMPTY_ARRAY =
		new FormulaBean[0];

	public static final String OUTLINE_TYPE = "Member Formula";

	public static final String FORMULA_TYPE = "Formula";

	/**
	 * This can be a string, or an Object.
	 */
	private Object source = null;

	/**
	 * This can be a string or a destination.
	 */
	private Object destination = null;

	/**
	 * Optional log information attached to this formula.
	 */
	private LogInfoBean logInfo = null;

	//
	// Protected constructor to disallow creation of instances outside package.
	//
	protected FormulaBean()
	{
		super();
	}

	/**
	 * @param source The source to set.
	 */
	public void setSource(Object source)
	{
		this.source = source;
	}

	/**
	 * @return Returns the source.
	 */
	public Object getSource()
	{
		return source;
	}

	/**
	 * @return the destination
	 */
	public Object getDestination()
	{
		return destination;
	}

	/**
	 * @param destination the destination to set
	 */
	public void setDestination(Destination destination)
	{
		this.destination = destination;
	}

	/**
	 * @param destination the destination to set
	 */
	public void setDestination(Object destination)
	{
		this.destination = destination;
	}

	/**
	 * @return the logInfo
	 */
	public LogInfoBean getLogInfo()
	{
		return logInfo;
	}

	/**
	 * @param logInfo the logInfo to set
	 */
	public void setLogInfo(LogInfoBean logInfo)
	{
		this.logInfo = logInfo;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		// The cached buffer must be released in finally. Its text is copied out before release. A
		// blank source is dropped, and " = " appears only when a destination was written.
		StringBuilder buf = StringBufferCache.getBuffer();
		try
		{
			if (destination != null)
				buf.append(destination.toString().trim());

			if (source != null)
			{
				String s = source.toString().trim();
				if (s.length() > 0)
				{
					if (buf.length() != 0)
						buf.append(" ").append("=").append(" ");
					buf.append(s);
				}

			}
			return buf.toString();
		}
		finally
		{
			StringBufferCache.releaseBuffer(buf);
		}
	}

	/**
	 * This method will import XML into a FormulaBean.
	 * 
	 * @param xml
	 */
	public void importXML(Object xml) throws Exception
	{
		if (Util.isObjectEmpty(xml) == false)
		{
			GenericLogger.entering();
			try
			{
				FormulaTagHandler handler = new FormulaTagHandler(this);
				XmlUtil.parse(handler, xml);
				handler.dispose();
			}
			finally
			{
				GenericLogger.exiting();
			}

		}

	}

	/**
	 * Generators are rendered into a separate buffer that shares the main buffer's context. This
	 * lets their text be inspected without writing into the main buffer. Any other type, including
	 * null, yields null.
	 */
	private String getScript(CalcScriptStringBuffer buf, Object object)
	{
		if (object instanceof String)
			return (String) object;
		else if (object instanceof IGenerator)
		{
			CalcScriptStringBuffer tmpBuf =
				new CalcScriptStringBuffer(buf.getUserContext(), buf.getAppService(), buf.getRule());
			try
			{
				tmpBuf.setObjectResolver(buf.getObjectResolver());
				tmpBuf.setRule(buf.getRule());
				tmpBuf.setPlanType(buf.getPlanType());
				((IGenerator) object).generateCalcScript(new Hierarchy(null, this), tmpBuf);
				return tmpBuf.toString();
			}
			finally
			{
				tmpBuf.dispose();
			}
		}
		return null;
	}

	/**
	 * Parse or lookup failures count as "no block needed". For a variable, only execution
	 * variables and variables of value type 7 need a block.
	 */
	private boolean needMemberBlock(CalcScriptStringBuffer buf, String dtnString, String srcString)
	{
		if (!Util.isEmpty(dtnString))
		{
			// need to resolve exec variables if applicable on this side...
			//
			if (buf.isScriptVariable(dtnString))
				return true;
			//
			// For all the functions that works with member list, we will just
			// apply a member block.
			//
			if (dtnString.indexOf("->") > 0)
				return true;
			//
			// A function on the left side only needs a member block when there is a source.
			//
			if (dtnString.startsWith("@"))
				return !Util.isEmpty(srcString);
			//
			// Execution variables and member variables need a member block.
			//
			try
			{
				VariableBean bean =
					buf.getVariable(VariableHelper.getNameFromVariable(dtnString));
				if (bean == null)
					return false;
				else if (bean.isExecution())
					return true;
				else if (bean.getValueType() != 7)
					return false;
				return true;
			}
			catch (Exception e)
			{
			}
		}
		return false;
	}

	/**
	 * Candidates are tried in this order: script variable, constant member variable replaced by
	 * its value, first non-variable member of a "->" expression, then the first stored member of a
	 * function statement. If none of these applies, the buffer's default block member is used. The
	 * result is null only for an empty destination.
	 */
	private String getMemberBlock(CalcScriptStringBuffer buf, String dtnString, String srcString)
	{
		if (!Util.isEmpty(dtnString))
		{
			// need to resolve exec variables if applicable on this side...
			//
			if (!dtnString.startsWith("@") && buf.isScriptVariable(dtnString))
				return buf.getMemberForMemberBlock();
			//
			// A constant member variable is resolved to its value.
			//
			if (dtnString.startsWith("{"))
			{
				try
				{
					VariableBean bean =
						buf.getVariable(VariableHelper.getNameFromVariable(dtnString));
					if (bean != null && bean.isConstant()
							&& bean.getValueType() == 7)
						dtnString = bean.toString(buf.getAppService());
				}
				catch (Exception e)
				{
				}
			}

			// For all the functions that works with member list, we will just
			// apply a member block.
			//
			if (dtnString.indexOf("->") > 0)
			{
				try
				{
					CalcScriptParseHelper parser = new CalcScriptParseHelper();
					String memberScript = dtnString;
					// The parser expects a terminated statement.
					if (memberScript.endsWith(";") == false)
						memberScript += ";";
					String[] members = parser.getMembers(memberScript);
					if (Util.isEmpty(members) == false)
					{
						for (int i = 0; i < members.length; i++)
							if (members[i].startsWith("{") == false)
								return members[i];
					}
				}
				catch (Throwable t)
				{
				}
			}
			//
			// For a function, use the first stored member found in the statement.
			//
			if (dtnString.startsWith("@"))
			{
				String script = dtnString;
				if (Util.isEmpty(srcString) == false)
				{
					script += "=";
					script += srcString;
				}
				// The whole statement is rebuilt, for example "@X(a)=b;", so that members on both
				// sides are searched.
				script += ";";
				try
				{
					CalcScriptParseHelper parser = new CalcScriptParseHelper();
					parser.parse(script);
					Object[] mbrs = parser.getMemberTokens();
					for (Object mbr : mbrs)
					{
						String member = Util.removeDQuoteString(mbr.toString());
						if (member.startsWith("{") == false)
						{
							IMember mem = buf.getPlanType().getMember(null, member);
							// Dynamic calc and label-only members are skipped, so the block is
							// always anchored on a stored member.
							if (mem != null && mem.isDynamicCalc() == false && mem.isLabelOnly() == false)
								return member;
						}
					}
				}
				catch (Throwable t)
				{
				}
			}
			return buf.getMemberForMemberBlock();
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.interfaces.IGenerator#generateCalcScript(com.brinera.calcmgr.
	 * interfaces.IHierarchy, com.brinera.calcmgr.utils.CalcScriptStringBuffer)
	 */
	public CalcScriptStringBuffer generateCalcScript(IHierarchy parent, CalcScriptStringBuffer buf)
	{
		boolean useTabs = false;
		// Presence of each side is judged by whether the buffer grew, not by the field values. A
		// generator that writes nothing therefore counts as absent.
		int pos = buf.getLength();

		String srcString = getScript(buf, source);
		String dtnString = getScript(buf, destination);

		//
		// Used to determine if we need a member block...
		//
		String memberBlock = null;
		/**
		 * Formulas of a BSO plan type are wrapped inside a member block when no member block is
		 * active yet and the destination needs one.
		 */
		ConditionFormulae condFormula = (ConditionFormulae) parent.getObject();
		// A member block is opened only for a BSO plan type, and only when neither the buffer nor
		// the enclosing ConditionFormulae already has one active. The parent's object must be a
		// ConditionFormulae, because the member block state is read and written through it below.
		if (buf.getPlanType() != null && Util.isEmpty(buf.getLastBlockMember())
				&& buf.getPlanType().isBSO() && Util.isEmpty(condFormula.getLastMemberBlock()))
		{
			if (needMemberBlock(buf, dtnString, srcString))
			{
				memberBlock = getMemberBlock(buf, dtnString, srcString);
				if (!Util.isEmpty(memberBlock))
				{
					//
					// First apply the member block...
					//
					buf.addMemberBlock(memberBlock);
					condFormula.setLastMemberBlock(memberBlock);
				}
			}

		}

		//
		// Comments on the formula level.
		//
		buf.addObjectComment(getComment());

		// Only this wrapping Hierarchy is disposed in finally, never the caller's parent.
		parent = new Hierarchy(parent, this);
		try
		{
			if (destination instanceof String)
				buf.append((String) destination);
			else
			{
				if (destination instanceof IGenerator)
				{
					// This records that the destination turned tabs on. The source then leaves the
					// tab setting as the destination left it, instead of switching tabs on again.
					useTabs = true;
					buf.setUseTabs(true);
					((IGenerator) destination).generateCalcScript(parent, buf);
					//
					// Make sure that there are no
					// aberrant newlines...
					//
					buf.setUseTabs(false);
				}
			}
			boolean destinationExists = buf.getLength() != pos;

			pos = buf.getLength();
			if (source instanceof String)
				buf.append((String) source, false);
			else
			{
				if (source instanceof IGenerator)
				{
					//
					// Set the tabs of source to match the parents if not set
					// already by the destination...
					//
					if (useTabs == false)
						buf.setUseTabs(true);
					((IGenerator) source).generateCalcScript(parent, buf);
					if (useTabs == false)
					{
						buf.setUseTabs(false);
					}
				}
			}
			boolean sourceExists = buf.getLength() != pos;

			// Inserting at pos places the separator between the destination and source output, so
			// "Sales" and "100" become "Sales = 100".
			if (destinationExists && sourceExists)
				buf.insert(pos, " = ");

			// A lone part ending in "(" opens a member block named by the text before it, so
			// "Jan"( records "Jan". A lone ")" closes it again. Both cases return early without a
			// semicolon.
			if (destinationExists && !sourceExists)
			{
				dtnString = dtnString.trim();
				if (dtnString.endsWith("("))
				{
					buf.addNewLine();
					condFormula.setLastMemberBlock(dtnString.substring(0, dtnString.length() - 1));
					return buf;
				}
				else if (dtnString.equals(")"))
				{
					buf.addNewLine();
					condFormula.setLastMemberBlock(null);
					return buf;
				}
			}
			else if (!destinationExists && sourceExists)
			{
				srcString = srcString.trim();
				if (srcString.endsWith("("))
				{
					buf.addNewLine();
					condFormula.setLastMemberBlock(srcString.substring(0, srcString.length() - 1));
					return buf;
				}
				else if (srcString.equals(")"))
				{
					buf.addNewLine();
					condFormula.setLastMemberBlock(null);
					return buf;
				}
			}
			// A semicolon is added only when the output does not already end a statement or a
			// block. An empty formula writes nothing at all, not even a newline.
			if (destinationExists || sourceExists)
			{
				//
				// We only do this if there already isnt a semi colon on the end!
				//
				if (buf.endsWith(";", true) == false && buf.endsWith("\n", true) == false
						&& buf.endsWith("ENDIF", true) == false
						&& buf.endsWith("ENDLOOP", true) == false
						&& buf.endsWith("ENDFIX", true) == false)
					buf.append(";", false);
				buf.addNewLine();
			}
			return buf;
		}
		finally
		{
			parent.dispose();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.interfaces.ITextHandler#findText(com.brinera.calcmgr.common.SearchContext)
	 */
	public Object findText(SearchContext searchContext)
	{
		GenericLogger.entering();
		try
		{
			if (source instanceof String)
			{
				// A compare result above -1 counts as a match. String parts return this formula,
				// while nested handlers return whatever object they matched. The source is checked
				// first, then the destination, the comment and the log info.
				if (searchContext.getFilter().compareTo(source) > -1)
					return this;
			}
			else if (source instanceof ITextHandler)
			{
				Object bn = ((ITextHandler) source).findText(searchContext);
				if (bn != null)
					return bn;
			}

			if (destination instanceof String)
			{
				if (searchContext.getFilter().compareTo(destination) > -1)
					return this;
			}
			else if (destination instanceof ITextHandler)
			{
				Object bn = ((ITextHandler) destination).findText(searchContext);
				if (bn != null)
					return bn;
			}

			if (searchContext.getFilter().compareTo(getProperty("comment")) > -1)
				return this;

			if (logInfo != null && logInfo.isEmpty() == false)
			{
				// A match inside the log info reports this formula, not the log info.
				if (logInfo.findText(searchContext) != null)
					return this;
			}
			return null;
		}
		finally
		{
			GenericLogger.exiting();
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.interfaces.ITextHandler#replaceText(com.brinera.calcmgr.common.
	 * ReplacementContext)
	 */
	public void replaceText(ReplacementContext context)
	{
		try
		{
			source = BeanUtils.replaceText(source, context);
			destination = BeanUtils.replaceText(destination, context);
		}
		finally
		{
			GenericLogger.exiting();
		}

	}

	/**
	 * This method will export a FormulaBean.
	 * 
	 * @param doc
	 * @return Element
	 */
	public Element generateXML(Document doc) throws Exception
	{
		Element element = doc.createElement("formula");
		XmlUtil.createPropertyNodes(doc, element, this);

		//
		// Generate the destination
		//
		if (destination != null && destination instanceof String == false)
			XmlUtil.generateXML(element, destination, doc);

		//
		// Now generate the source for this formula.
		//
		if (source != null && source instanceof String == false)
			XmlUtil.generateXML(element, source, doc);

		//
		// Now log info if present...
		//
		if (logInfo != null && logInfo.isEmpty() == false)
			XmlUtil.generateXML(element, logInfo, doc);

		return element;
	}

	/*
	 * Applies the design time prompts of the given context to this formula.
	 */
	public Object applyDTP(DTPContext dtpContext)
	{
		IOutlineSource outline = dtpContext.getOutline();
		Map<String, TemplatePrompt> prompts = dtpContext.getPrompts();

		//
		// First thing to do is determine if we need to do a template slice...
		//
		if (source == null && destination instanceof Destination && outline != null
				&& outline.supportsOutlineFormula())
		{
			Destination dest = (Destination) destination;
			String dtn = dest.getUserInput() == null ? null : dest.getUserInput().trim();
			if (dtn != null && TemplateHelper.isDTP(dtn))
			{
				String prompt = TemplateHelper.getNameFromDTP(dtn);
				Object rep = prompts.get(prompt);
				if (rep instanceof TemplateSlicePrompt)
				{
					TemplateSlicePrompt tp = (TemplateSlicePrompt) rep;
					StringBuilder buf = StringBufferCache.getBuffer();
					try
					{
						Dimension[] dims = tp.getDimensions();
						for (int i = 0; i < dims.length; i++)
						{
							dtn = dims[i].getMemberText();
							//
							// Get the members for the fix...
							//
							IScriptParser parser = ParserFactory.getCalcParser();
							try
							{
								String[] members = parser.getMembersByFix(dtn);
								for (int j = 0; j < members.length; j++)
								{
									dtn = TemplateHelper.applyDTP(dtpContext, members[j]);
									buf.append(dtn);
									buf.append(";").append("\n");
								}
							}
							catch (Throwable t)
							{
								// If the fix cannot be expanded, the dimension text is kept as one
								// statement and the error is logged.
								buf.append(dtn);
								buf.append(";").append("\n");
								GenericLogger.logStackTrace(t);
							}
						}
						//
						// Set this new text into the destination, so that the
						// native process will take it.
						//
						dest.setUserInput(buf.toString());
						return this;
					}
					finally
					{
						StringBufferCache.releaseBuffer(buf);
					}
				}
			}

		}

		//
		// If this is a string, we just do it right away...
		//
		if (source instanceof String)
			source = TemplateHelper.applyDTP(dtpContext, (String) source);
		else
			source = TemplateHelper.callApplyDTP(dtpContext, source);
		//
		// If this is a string, we just do it right away...
		//
		if (destination instanceof String)
			destination = TemplateHelper.applyDTP(dtpContext, (String) destination);
		else
			destination = TemplateHelper.callApplyDTP(dtpContext, destination);

		return this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.interfaces.IVariableHandler#replaceVariables(com.brinera.calcmgr.
	 * interfaces.IApplicationService, java.util.Map)
	 */
	public Object replaceVariables(IApplicationService service, Map<Object, Object> variables)
			throws Exception
	{
		source = VariableHelper.callReplaceVariables(service, source, variables);
		destination = VariableHelper.callReplaceVariables(service, destination, variables);
		return this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.interfaces.IVariableHandler#getVariablesUsed(VariableScanContext)
	 */
	public void getVariablesUsed(VariableScanContext context) throws Exception
	{
		VariableHelper.parseObjectForVariables(context, source);
		VariableHelper.parseObjectForVariables(context, destination);
		VariableHelper.parseObjectForVariables(context, logInfo);
		return;
	}

	/**
	 * @return true if the formula has no source, no destination and no log info
	 */
	public boolean isEmptyFormula()
	{
		// The comment is not considered, so a formula holding only a comment still counts as
		// empty.
		return source == null && destination == null && (logInfo == null || logInfo.isEmpty());
	}

	/**
	 * @return the comment, or an empty string
	 */
	public String getComment()
	{
		return PropertyUtil.getProperty(this, "comment", "");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#clone()
	 */
	public Object clone()
	{
		// After CloneObject copies the properties, the three fields are reassigned from the clone
		// helpers rather than kept from that copy.
		FormulaBean bean = CloneObject.cloneObject(this);
		bean.source = Util.cloneObject(source);
		bean.destination = Util.cloneObject(destination);
		bean.logInfo = Util.cloneTypedObject(logInfo);
		return bean;
	}

	/**
	 * Collects the HFM functions used by the source.
	 */
	public void getHFMFunctionsUsed(ArrayList<Function> functionList)
	{
		BeanUtils.getHFMFunctionsUsed(source, functionList);
		return;
	}

}
