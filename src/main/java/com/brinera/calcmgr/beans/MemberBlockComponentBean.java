/*
 * A rule component that wraps its child statements in a member block, a member expression stored
 * under the "memberblock" property. Calc script generation emits either that member block around
 * the children or, when an enclosing block already supplies a member, just the children in
 * parentheses. A cached display size is cleared whenever children are added or removed and rebuilt
 * on demand from the children's sizes. The member block text is also carried through XML export,
 * text search and replace, template application and variable scans.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.ReplacementContext;
import com.brinera.calcmgr.common.SearchContext;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.interfaces.Hierarchy;
import com.brinera.calcmgr.interfaces.IHierarchy;
import com.brinera.calcmgr.utils.CalcScriptStringBuffer;
import com.brinera.calcmgr.xml.XmlUtil;
import com.brinera.calcmgr.xml.handlers.MemberBlockTagHandler;

import java.awt.Dimension;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MemberBlockComponentBean extends ComponentBean
{
	private static final long	serialVersionUID	= 962006220222383993L;
	
	/**
	 * Shared by all instances; getNextTempId decrements it before returning, so temporary ids run
	 * -1, -2 and so on.
	 */
	protected static int mbrBlktempId = 0;
	public boolean isExpanded = true;
	/**
	 * Cached display size, null until computed and reset to null by childrenAdded and
	 * childrenRemoved.
	 */
	protected Dimension objectSize = null;
	
	
	public MemberBlockComponentBean()
	{
		super();
		setObjectType(26);
		setTempId();
	}
	
	
	protected int getNextTempId()
	{
		return --mbrBlktempId;
	}
	
	
	/**
	 * @param b
	 */
	public void setIsExpanded(boolean b)
	{
		this.isExpanded = b;
	}
	
	
	/**
	 * @return boolean
	 */
	public boolean getIsExpanded()
	{
		return this.isExpanded;
	}

	/**
	 * Gets the memberBlock.
	 * @return Returns a String
	 */
	public String getMemberBlock()
	{
		String mbrBlock = getProperty("memberblock");
		if (mbrBlock == null)
		{
			return "";
		}
		// A missing property becomes an empty string and stored text is trimmed, so callers can
		// test the result with Util.isEmpty.
		return mbrBlock.trim();
	}
	
	
	/**
	 * Sets the memberBlock.
	 * @param mbrBlock The memberBlock to set
	 */
	public void setMemberBlock(String mbrBlock)
	{
		setProperty("memberblock", mbrBlock);
	}
	
	
	protected void readChildren()
	{
		try
		{
			// Any failure while importing the body is logged and swallowed, so this method never
			// throws.
			importXML(getBody());
		}
		catch (Throwable t)
		{
			GenericLogger.getLogger().logStackTrace(t);
		}
	}
	
	
	public void importXML(Object xml) throws Exception
	{
		if (Util.isObjectEmpty(xml)) return;

		GenericLogger.entering();
		try
		{
			super.resetDisplayLabel();
			MemberBlockTagHandler handler = new MemberBlockTagHandler(this);
			XmlUtil.parse(handler, xml);
			handler.dispose();
			// After parsing, the temp id and display size are recomputed for the newly read
			// children.
			setTempId();
			setObjectSize();
		}
		finally
		{
			GenericLogger.exiting();
		}
	}
	
	
	public CalcScriptStringBuffer generateCalcScript(IHierarchy parent, CalcScriptStringBuffer buf)
	{
		GenericLogger.entering();
		StringBuilder buffer = null;
		// Wraps the parent so children see this bean in their hierarchy; the wrapper is disposed
		// in the finally block.
		parent = new Hierarchy(parent, this);
		try
		{
			if (isDisabled())
			{
				// The disabled count is raised before any output and lowered in the finally block,
				// so nested beans see that they sit inside a disabled block.
				buf.incrementDisabled();
			}
			buf.addOffset(this);

			// Output goes into a borrowed buffer until the finally block swaps the original back
			// and returns the borrowed one to the cache.
			buffer = buf.swapBuffer(StringBufferCache.getBuffer());
			String mbrBlock = buf.getLastBlockMember();
			buf.startScriptBlock();
			addDisabled(buf);
			if (Util.isEmpty(mbrBlock))
			{
				mbrBlock = getMemberBlock();
			}
			else
			{
				// An enclosing block already set a member, so this bean's own member block is
				// suppressed and the children fall to the parenthesized branch.
				mbrBlock = null;
			}
			buf.addObjectComment(super.getComment());
			if (Util.isEmpty(mbrBlock) == false)
			{
				// FIX depth and tab depth are raised around the children and lowered again after
				// endMemberBlock.
				buf.incrementFIX();
				buf.addNewLine();
				buf.incrementTabs();
				buf.addMemberBlock(mbrBlock);

				super.generateCalcScript(parent, buf);

				buf.endMemberBlock();
				buf.addNewLine();
				buf.deccrementTabs();    	
				buf.decrementFIX();
			}
			else if (Util.isEmpty(getChildrenList()) == false)
			{
				// No member block to emit: non-empty children are grouped in parentheses, and with
				// no children only the object comment is written.
				buf.append("(");
				buf.appendNewLine();
				buf.incrementTabs();
				
				super.generateCalcScript(parent, buf);
				
				buf.addNewLine();
				buf.deccrementTabs();
				buf.append(")");
				buf.appendNewLine();                    
				buf.addNewLine();
			}
			return buf;
		}
		finally
		{
		    buf.endScriptBlock();
        	if (isDisabled())
        	{
        		buf.decrementDisabled();
        	}
        	
        	// The flag passed to resetBuffer is true only when this bean is disabled and no
        	// enclosing disabled bean is still counted.
        	StringBufferCache.releaseBuffer(buf.resetBuffer(buffer, (buf.getDisabledCount() == 0) && isDisabled()));
			parent.dispose();
			GenericLogger.exiting();
		}
	}
	
	
	public Element generateXML(Document doc) throws Exception
	{
		Element node = XmlUtil.createNode(doc, null, "memberblock");

		XmlUtil.setProductAttribute(node, this);
		XmlUtil.addLocationNode(node, this);
		XmlUtil.addPlanTypeNode(node, this);
		// Size is recomputed from the current children before export and stored as display_width
		// and display_height, so exporting changes this bean's properties.
		createSize(false, false);
		if (this.objectSize != null)
		{
			setProperty("display_width", ""+objectSize.width);
			setProperty("display_height", ""+objectSize.height);
		}

		setProperty("display_label", super.getDisplayLabelValue());
		XmlUtil.createPropertyNodes(doc, node, getProperties());
		XmlUtil.addStatementNodes(doc, node, getChildren());
		
		return node;
	}
	
	
	/**
	 * @see com.brinera.calcmgr.beans.ComponentBean#findText(SearchContext)
	 */
	public Object findText(SearchContext context)
	{
		// Matches on the superclass text first, then on the member block, then, when requested, in
		// the children.
		if (super.findText(context) != null) return this;
		String mbrBlock = getMemberBlock();

		if (!Util.isEmpty(mbrBlock))
		{
			if (context.getFilter().compareTo(mbrBlock) > -1) return this;
		}

		//search children
		if (context.isSearchChildren())
		{
			return BeanUtils.findChildrenText(children, context);
		}

		return null;
	}
	
	
	/**
	 * @see com.brinera.calcmgr.beans.CoreBean#replaceText(ReplacementContext)
	 */
	public void replaceText(ReplacementContext context)
	{
		super.replaceText(context);

		BeanUtils.replaceText(property, "memberblock", context);
		BeanUtils.replaceChildrenText(context, children);
	}
	
	
	/**
	 * @see com.brinera.calcmgr.beans.ComponentBean#applyDTP(DTPContext)
	 */
	public Object applyDTP(DTPContext dtpContext)
	{
		// A disabled block yields no objects at all and its member block is left untouched.
		if (isDisabled()) return Util.EMPTY_OBJECTS;
		String mbrBlock = getMemberBlock();
		setFlowEnabled(true);
		
		if (!Util.isEmpty(mbrBlock))
		{
			// Template values are substituted into the member block before the superclass
			// processes the children.
			setMemberBlock(TemplateHelper.applyDTP(dtpContext, mbrBlock));
		}
		
		return super.applyDTP(dtpContext);
	}
	
	
	/**
	 * 
	 * @see com.brinera.calcmgr.beans.ComponentBean#generateCaption()
	 */
	public String generateCaption()
	{
		String mbrBlock = getMemberBlock();
		if (!Util.isEmpty(mbrBlock))
		{
			return mbrBlock;
		}
		
		return CalcManagerStrings.getString(300);

	}
	
	/**
	 * @see com.brinera.calcmgr.beans.ComponentBean#getDisplayLabel()
	 */
	public String getDisplayLabel()
	{
		super.getDisplayLabel();
		if (!Util.isEmpty(super.getDisplayLabelValue()))
			return super.getDisplayLabelValue(); 

		// With no stored label, the trimmed caption is stored and that stored value is returned,
		// so later calls take the branch above.
		return super.setDisplayLabel(trimCaption(generateCaption()));
	}
	
	
	public void setObjectSize(Dimension dm)
	{
		// Copies the argument so later changes to the caller's Dimension do not alter the cache.
		this.objectSize= new Dimension(dm);
	}
	
	
	/**
	 * @see com.brinera.calcmgr.beans.CoreBean#getObjectSize()
	 */
	public Dimension getObjectSize()
	{
		return this.objectSize;
	}
	
	public void setObjectSize()
	{
		this.objectSize=super.calculateObjectSize(this.objectSize);	
	}
	
	
	protected void childrenAdded()
	{
		objectSize =null;
	}
	
	
	protected void childrenRemoved()
	{
		objectSize = null;
	}
	
	
	/**
	 * @param objectSize
	 * @param refreshCache
	 * @param expandAll
	 * @return Dimension
	 */
	public Dimension getObjectSize(Dimension objectSize, boolean refreshCache, boolean expandAll)
	{
		// A collapsed block reports the superclass size unless every block is being expanded.
		if ((getIsExpanded()==false) && (expandAll==false))
		{
			return super.getObjectSize(objectSize, refreshCache, expandAll);
		}
		
		if ((this.objectSize==null) || refreshCache || expandAll)
		{
			createSize(refreshCache, expandAll);
		}
		
		// The cached size is copied into the caller's Dimension, which is returned, so this method
		// does not hand out the cached instance.
		objectSize.width=this.objectSize.width;
		objectSize.height=this.objectSize.height;
		return objectSize;
	}
	
	
	private void createSize(boolean refreshCache, boolean expandAll)
	{
		Dimension child = getChildrenSize(children, refreshCache, expandAll);
		// Adds two columns and one row around the children, with a minimum child height of 1:
		// children of 5x3 give 7x4, and children of 4x0 give 6x2.
		objectSize = new Dimension((child.width+2), Math.max(1, child.height)+1);	//Add width
	}
	
	
	public Object clone()
	{
		MemberBlockComponentBean clone = (MemberBlockComponentBean) super.clone();
		clone.isExpanded = this.isExpanded;
		// Copies the size so the clone and the original do not share one mutable Dimension.
		clone.objectSize = this.objectSize==null ? null : new Dimension(this.objectSize);
		return clone;
	}


	public void getVariablesUsed(VariableScanContext context) throws Exception
	{
		String mbrBlock = getMemberBlock();
		if (Util.isEmpty(mbrBlock)==false)
		{
			// Member block variables are reported before those found in the children.
			VariableHelper.parseObjectForVariables(context, mbrBlock);
		}
		
		super.getVariablesUsed(context);
	}
}
