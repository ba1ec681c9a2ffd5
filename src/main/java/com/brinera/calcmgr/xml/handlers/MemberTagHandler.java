/*
 * Fills a Member from a member element. Its dimension comes from the element's attribute. A
 * constant or variable child, handled by a sub-handler, becomes the member's value when that child
 * ends.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.expressions.Member;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * XML Tag Handler to import and export tag elements for a Member object.
 */
public class MemberTagHandler extends XmlDefaultHandler {

	Member member;

	public MemberTagHandler() {
		this(new Member());
	}

	public MemberTagHandler(Member member) {
		// member tag
		super(16);
		this.member = member;
	}

	public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
		int tagid = getTagID(localName);
		switch (tagid) {
		case 25: // constant
		case 52: // variable
			setHandler(localName, attributes);
			break;
		default:
			super.startTagElement(localName, tagid, attributes);
			break;
		}
	}

	public void endTagElement(String uri, String localName, String qName) throws SAXException {
		int tagid = getTagID(localName);
		switch (tagid) {
		case 25: // constant
			ConstantTagHandler h1 = (ConstantTagHandler) getHandler();
			// Constant and variable both set the same value, so if both appear, the one that
			// closes last wins.
			member.setValue(h1.getConstant());
			break;
		case 52: // variable
			VariableTagHandler h2 = (VariableTagHandler) getHandler();
			member.setValue(h2.getVariable());
			break;
		default:
			super.endTagElement(tagid);
			break;
		}
	}

	public Member getMember() {
		return member;
	}

	public void setAttributes(Attributes attributes) {
		String dim = attributes.getValue("dimension");
		// A missing dimension attribute keeps the dimension the Member already had, such as one on
		// a Member passed to the constructor.
		if (dim != null) {
			member.setDimension(dim);
		}
	}

	public void dispose() {
		member = null;
		super.dispose();
	}

}
