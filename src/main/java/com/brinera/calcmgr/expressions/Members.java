/*
 * Holds an ordered collection of Member objects, plus an optional dimension name, and passes each
 * whole-collection operation to the items in the list. Text search and replace go through
 * BeanUtils, DTP through TemplateHelper and variable handling through VariableHelper, each working
 * on the shared list. Output is built as comma-joined text or as a "members" XML element. Unlike
 * the other operations, script generation is not delegated and always throws. Cloning copies the
 * list, so a clone can be changed without affecting the source.
 */
package com.brinera.calcmgr.expressions;

import com.brinera.calcmgr.beans.BeanUtils;
import com.brinera.calcmgr.beans.DTPContext;
import com.brinera.calcmgr.beans.TemplateHelper;
import com.brinera.calcmgr.beans.VariableHelper;
import com.brinera.calcmgr.beans.VariableScanContext;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.ReplacementContext;
import com.brinera.calcmgr.common.SearchContext;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.excp.CalcRuntimeException;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IGenerator;
import com.brinera.calcmgr.interfaces.IHierarchy;
import com.brinera.calcmgr.interfaces.ITextHandler;
import com.brinera.calcmgr.interfaces.IVariableHandler;
import com.brinera.calcmgr.utils.CalcScriptStringBuffer;
import com.brinera.calcmgr.xml.XmlUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Member Collection
 */
public class Members implements IGenerator, Cloneable, Serializable, IVariableHandler, ITextHandler {
	static final long serialVersionUID = -1199067445218761722L;
	/**
	 * Keeps insertion order, and that order carries through to toString and the XML children;
	 * duplicates are allowed.
	 */
	protected ArrayList<Member> list = new ArrayList<Member>();
	protected String dimension;

	/**
	 * No null or duplicate check is made, so a null member would later reach toString and the
	 * helpers.
	 */
	public void addMember(Member member) {
		list.add(member);

	}

	/**
	 * Returns a new array sized to the list, so resizing the array never changes the collection,
	 * though the Member objects are shared.
	 */
	public Member[] getMembers() {
		return list.toArray(new Member[list.size()]);
	}

	public void setDimension(String dim) {
		this.dimension = dim;
	}

	public String getDimension() {
		return dimension;
	}

	public String toString() {
		// The builder is borrowed from a shared cache and must go back even if a member's toString
		// throws, which the finally block ensures. Example: members A, B and C give "A,B,C", and
		// an empty list gives "".
		StringBuilder buf = StringBufferCache.getBuffer();
		try {
			for (int i = 0; i < list.size(); i++) {
				if (i != 0)
					buf.append(",");
				buf.append(list.get(i).toString());
			}
			return buf.toString();
		} finally {
			StringBufferCache.releaseBuffer(buf);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.brinera.calcmgr.interfaces.IGenerator#generateCalcScript(com.brinera.calcmgr.interfaces.IHierarchy, com.brinera.calcmgr.utils.CalcScriptStringBuffer)
	 */
	public CalcScriptStringBuffer generateCalcScript(IHierarchy parent, CalcScriptStringBuffer buf) {
		// Every call throws, so callers must not ask this collection for calc script directly.
		throw new RuntimeException("Members: Not implemented.");
	}

	/**
	 * generate an XML element for this object
	 * 
	 * @param doc
	 *            parent document for the new element
	 * @return new element representing this object
	 */
	public Element generateXML(Document doc) throws Exception {
		Element node = XmlUtil.createNode(doc, null, "members");
		// A null dimension leaves the attribute out entirely rather than writing an empty value.
		if (dimension != null) {
			XmlUtil.setAttribute(node, "dimension", dimension);
		}
		// Child elements for the members are built under node from the list, in list order.
		XmlUtil.createListNodes(doc, node, this.list);
		return node;
	}

	/* (non-Javadoc)
	 * @see com.brinera.calcmgr.interfaces.ITextHandler#findText(com.brinera.calcmgr.common.SearchContext)
	 */
	public Object findText(SearchContext searchContext) {
		GenericLogger.entering();
		try {
			return BeanUtils.findChildrenText(list, searchContext);
		} finally {
			GenericLogger.exiting();
		}
	}
	

	/* (non-Javadoc)
	 * @see com.brinera.calcmgr.interfaces.ITextHandler#replaceText(com.brinera.calcmgr.common.ReplacementContext)
	 */
	public void replaceText(ReplacementContext context) {
		GenericLogger.entering();
		try {
			BeanUtils.replaceChildrenText(context, list);
		} finally {
			GenericLogger.exiting();
		}
	}

	/* (non-Javadoc)
	 * @see com.brinera.calcmgr.interfaces.ITextHandler#applyDTP(com.brinera.calcmgr.beans.DTPContext)
	 */
	public Object applyDTP(DTPContext dtpContext) {		
		// The helper works on the members in place, and this same instance is returned.
		TemplateHelper.applyDTP(dtpContext, list);
		return this;
	}
	
	/* (non-Javadoc)
	 * @see com.brinera.calcmgr.interfaces.IVariableHandler#replaceVariables(com.brinera.calcmgr.interfaces.IApplicationService, java.util.Map)
	 */
	public Object replaceVariables(IApplicationService service, Map<Object, Object> variables) throws Exception {		
		VariableHelper.callReplaceVariables(service, list, variables);
		return this;
	}
	
	/* (non-Javadoc)
	 * @see com.brinera.calcmgr.interfaces.IVariableHandler#getVariablesUsed(com.brinera.calcmgr.beans.VariableScanContext)
	 */
	public void getVariablesUsed(VariableScanContext context) throws Exception {		
	    // The guard skips the scan for an empty list, and toArray passes a separate array to the
	    // parser.
	    if ((list != null) && (list.size() > 0)) VariableHelper.parseObjectsForVariables(context, list.toArray());
	}

	/**
	 * @return cloned version of Members
	 */
	public Object clone() {
		Members dm = null;
		try {
			// super.clone is shallow and would share the list, so the next line swaps in a cloned
			// list to keep later additions separate.
			dm  = (Members) super.clone();
			dm.list =  Util.cloneArrayList(this.list);
			return dm;
		} catch (Exception e) {
			// Any failure is logged and rethrown unchecked with the original message.
			GenericLogger.logStackTrace(e);
			throw new CalcRuntimeException(e.getMessage(), false);
		}
	}
}
