/*
 * Gathers the character content of a script element into one string, drops its leading blank
 * lines, and stores it in a ScriptComponentBean, or in the script field when there is no bean. The
 * inScript flag decides whether text goes to the script buffer or to the base handler. The flag is
 * switched off by test, 17 and 29 children, and on again when tag 17 ends or a script starts. A
 * nested test element's condition goes into the bean, which getScriptBean creates on demand.
 * getScript reads the bean when one exists and otherwise reads the field.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.BeanFactory;
import com.brinera.calcmgr.beans.ScriptComponentBean;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.xml.XmlUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ScriptTagHandler  extends XmlDefaultHandler{
	/**
	 * Matches one or more lines at the very start that hold only spaces, tabs or form feeds before
	 * their line breaks. For example, "  \n\n  x=1;" loses "  \n\n" and keeps "  x=1;", so the
	 * indentation of the first real line survives.
	 */
	static String leadingBlankLinesRegex = "^([ \\\t\\\f]*[\\\r\\\n]+)+";
	static Pattern leadingBlankLinesPattern = Pattern.compile(leadingBlankLinesRegex,Pattern.CASE_INSENSITIVE);
	
	protected ScriptComponentBean bean = null;
	protected boolean inScript = true;
	protected StringBuilder bufScript = null;
	protected String script = null;
	
	public ScriptTagHandler() {
		this(null);
	}
	public ScriptTagHandler(ScriptComponentBean bean) {
		super(21);	// script
		this.bean = bean;
	}
	public ScriptTagHandler(ScriptComponentBean bean,boolean childrenOnly) {
		this(bean);
	}
	
	public ScriptComponentBean getBean() {
		return bean;
	}
	
	/**
	 * Copies any script already parsed into the new bean, so text read before a test condition
	 * arrives is not lost.
	 */
	private ScriptComponentBean getScriptBean() {
		if (bean==null) {
			bean = BeanFactory.createScriptComponentBean();
			if (script!=null)
				bean.setScript(script);
		}
		return bean;
	}
	
	public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
		int tagid = getTagID(localName);
		
		switch (tagid) {
		case 17:
			super.startTagElement(localName, tagid, attributes);
			// Entering a tag 17 child discards script text buffered so far.
			if (bufScript!=null)
				bufScript.setLength(0);
			inScript = false;
			break;
		case 46:	// test
			inScript = false;
			setHandler(localName,attributes);
			break;
		case 29:
			inScript = false;
			setAttributes(attributes);
			break;
		case 21:	// script
			inScript = true;
			setAttributes(attributes);
			break;
		default:
			super.startTagElement(localName, tagid, attributes);
		}
	}

	public void endTagElement(String uri, String localName, String qName) throws SAXException {
    	int tagid=getTagID(localName);

		switch (tagid) {
			case 17:
				super.endTagElement(tagid);
				// Once tag 17 closes, the text that follows counts as script again.
				inScript = true;
				break;
			case 46:	// test
				XmlDefaultHandler handler = super.getHandler();
				if (handler instanceof TestTagHandler) {
					TestTagHandler h = (TestTagHandler)handler;
					getScriptBean().setCondition(h.getCondition());
				}
				break;
			case 29:
				break;
			case 21:	// script
				inScript = false;
				
				// A null buffer means no characters arrived, so the script is stored as an empty
				// string rather than null.
				if (bufScript!=null) {
					String script = bufScript.toString();
					
					Matcher matcher = leadingBlankLinesPattern.matcher(script);
					if (matcher.find()) {
						script = script.substring(matcher.end());
					}
					
					if (bean!=null)
						bean.setScript(script);
					else
						this.script = script;
					// The buffer goes back to StringBufferCache, so the next script element starts
					// with a fresh one from handleCharacters.
					releaseBuffer();
				} else {
					if (bean!=null)
						bean.setScript("");	//$NON-NLS-1$
					else
						this.script = "";	//$NON-NLS-1$
				}
				break;
			default:
				super.endTagElement(tagid);
		}
    }

	protected void setProperty(String key, String value) {
		int keyID = XmlDefaultHandler.getPropertyID(key);
		if (keyID==13) {	// script type
			getScriptBean().setScriptType(value);
		} else {
			getScriptBean().setProperty(key, value);
		}
	}
	@Override
	public void setObject(Object object) {
		if (object instanceof ScriptComponentBean)
			bean=(ScriptComponentBean) object;
	}	
	/**
	 * Takes effect only when a bean already exists; otherwise the type and basic attributes are
	 * not recorded and the buffer is left as it is.
	 */
	public void setAttributes(Attributes attributes) {
		if (bean!=null) {
			String type = attributes.getValue("type");
			if (type!=null)
				bean.setScriptType(type);
			
			XmlUtil.getBasicProperties(bean, attributes);
			if (bufScript!=null) // reset to empty
				bufScript.setLength(0);
		}
	}
	/**
	 * A parser may deliver one text node in several chunks, so they are appended; the buffer is
	 * borrowed on the first non-empty chunk.
	 */
	public void handleCharacters(char[] ch, int start, int length) {
		if (length==0) return;
		
		if (inScript) {
			if (bufScript==null)
				bufScript=StringBufferCache.getBuffer();
			bufScript.append(ch,start,length);
		} else {
			super.handleCharacters(ch, start, length);
		}
	}
	
	/**
	 * Called when SAXHandlerFactory reuses a pooled instance; it clears the bean, script, flag and
	 * buffer so nothing from the previous script carries over.
	 */
	protected void resetHandler() {
		bean = null;
		script = null;
		inScript = true;
		releaseBuffer();
		super.resetHandler();
	}	
	private void releaseBuffer() {
		StringBufferCache.releaseBuffer(bufScript);
		bufScript=null;
	}
	
	public String getScript() {
		if (bean!=null)
			return bean.getScript();
		else
			return this.script;
	}
	
	@Override
	public void dispose() {
		super.dispose();
		
		releaseBuffer();
		bean = null;
	}
}
