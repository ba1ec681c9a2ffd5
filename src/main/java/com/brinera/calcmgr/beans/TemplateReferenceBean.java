package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.CalcMgrLogger;
import com.brinera.calcmgr.common.ConfigurationManager;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.PropertyUtil;
import com.brinera.calcmgr.common.ReplacementContext;
import com.brinera.calcmgr.common.SearchContext;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.CalcMgrServerService;
import com.brinera.calcmgr.core.InternalUserContext;
import com.brinera.calcmgr.core.RepoObjTypes;
import com.brinera.calcmgr.expressions.Dimension;
import com.brinera.calcmgr.interfaces.IHierarchy;
import com.brinera.calcmgr.interfaces.ITemplateBeanReference;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.utils.CalcScriptStringBuffer;
import com.brinera.calcmgr.xml.XmlUtil;
import com.brinera.calcmgr.xml.handlers.TemplateReferenceTagHandler;

import java.util.ArrayList;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A template reference contains all the information necessary to contain a
 * reference to another template
 */
public class TemplateReferenceBean extends CoreBean {

	private static CalcMgrLogger logger = CalcMgrLogger.getLogger(TemplateReferenceBean.class.getName());

	static final long serialVersionUID = 6222356461158501606L;
	/**
	 * Counter used to hand out temporary (negative) template ids
	 */
	protected static int tempTemplateId = 0;
	/**
	 * ID for prefixing a reference to a template bean
	 */
	protected static final String REF_ID = "REF_ID:";
	/**
	 * start template section
	 */
	protected static final String START_TEMPLATE = "'STARTTEMPLATE\n'TEMPLATE:";
	/**
	 * end template section
	 */
	protected static final String END_TEMPLATE = "'ENDTEMPLATE";
	/**
	 * ID of the reference template
	 */
	protected int templateId = Integer.MIN_VALUE;
	/**
	 * This is the list of prompts to send to the refernce
	 */
	private ArrayList<TemplatePrompt> prompts = new ArrayList<TemplatePrompt>();

	public static final int HIDDEN_PROP = 1;

	public static final int READONLY_PROP = 2;

	protected TemplateReferenceBean() {
		super();

		setObjectType(23);

		setTempId();
	}

	/**
	 * Add prompt to the prompt array
	 * 
	 * @param prompt
	 *            prompt to add to the prompt array
	 */
	public void addPrompt(TemplatePrompt prompt) {
		this.prompts.add(prompt);
	}

	/**
	 * Add collection of prompts to the prompt array
	 * 
	 * @param prts
	 *            collection of prompts
	 */
	public void addPrompts( TemplatePrompt[] prts) {
	
		for(int i=0; i<prts.length; i++)
			this.prompts.add(prts[i]);
	}
	
	/**
	 * Removes a prompt with the given name
	 */
	public boolean removePrompt(String name) {
		int count = this.prompts.size();
		for (int i = 0; i < count; i++) {
			TemplatePrompt prompt = this.prompts.get(i);
			if (prompt.getName().equalsIgnoreCase(name)) {
				this.prompts.remove(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Get array of prompts for this template reference
	 * 
	 * @return array of prompts for this template reference
	 */
	public TemplatePrompt[] getPrompts() {
		return this.prompts.toArray(new TemplatePrompt[this.prompts.size()]);
	}

	public String generatePromptScript(String ruleLocation, String rulePlanType) throws Exception {

		GenericLogger.entering();

		StringBuilder buf = StringBufferCache.getBuffer();

		try {

			TemplatePrompt prpts[] = getPrompts();
			String location = "";
			String planType = "";

			buf.append("%");
			buf.append(RepoObjTypes.Templates.getName());
			buf.append("(");
			if (getTemplateId() < 0) {
				buf.append("name:=" + Util.dQuoteString(getTemplateName()));
			} else {
				buf.append("name:=" + Util.dQuoteString(getName()));
			}
			if (!Util.isEmpty(getCaption())) {
				buf.append(",");
				buf.append("caption:=" + Util.dQuoteString(getCaption()));
			}

			if (getTemplateId() >= 0) {
				TemplateBean bean = getTemplate(null, true);
				location = bean.getLocation();
				planType = bean.getPlanType();
			}
			buf.append(",");
			buf.append("application:=" + Util.dQuoteString(location));
			buf.append(",");
			if (isEssbase()) {
				buf.append("database:=" + Util.dQuoteString(planType));
			} else {
				buf.append("plantype:=" + Util.dQuoteString(planType));
			}
			if (!Util.isEmpty(prpts)) {
				buf.append(",");
				buf.append("dtps");
				buf.append(":=");
				buf.append("(");
				boolean first = true;
				for (TemplatePrompt prompt : prpts) {
					if (prompt.isPrompt() && !prompt.isSeparator() && !prompt.isReadOnly()) {
						if (first) {
							first = false;
						} else {
							buf.append(",");
						}

						buf.append(prompt.toScript());
					}
				}
				buf.append(")");
			}
			buf.append(")");

			return buf.toString();

		} finally {
			StringBufferCache.releaseBuffer(buf);
			GenericLogger.exiting();
		}
	}

	public TemplatePrompt getPrompt(String name) {

		TemplatePrompt[] prpts = getPrompts();

		for (int i = 0; i < prpts.length; i++)
			if (prpts[i].getName().equalsIgnoreCase(name))
				return prpts[i];

		return null;
	}

	/**
	 * Clear all prompts
	 */
	public void clearPrompts() {
		prompts.clear();
	}

	/**
	 * Get template id of the reference
	 * 
	 * @return template id of the reference
	 */
	public int getTemplateId() {
		return this.templateId;
	}

	/**
	 * Set the template id of the reference
	 * 
	 * @param id
	 *            template id of the reference
	 */
	public void setTemplateId(int id) {
		templateId = id;
	}

	/**
	 * Import the XML tags for a template reference
	 * 
	 * @param xml
	 *            XML node containing the template reference information
	 */
	public void importXML(Object xml) throws Exception {

		if (Util.isObjectEmpty(xml)) {
			return;
		}
		GenericLogger.entering();

		try {
			super.resetDisplayLabel();
			TemplateReferenceTagHandler handler = new TemplateReferenceTagHandler(this);
			XmlUtil.parse(handler, xml);
			handler.dispose();
		} finally {
			GenericLogger.exiting();
		}
	}

	/**
	 * Set the source location for the template reference
	 * 
	 * @param location
	 *            source location for the template reference
	 */
	public void setSourceLocation(String location) {
		PropertyUtil.setProperty(getProperties(), "source_application", location);
	}

	/**
	 * Get the source location for the template reference
	 * 
	 * @return source location for the template reference
	 */
	public String getSourceLocation() {
		return PropertyUtil.getProperty(getProperties(), "source_application", getLocation());
	}

	/**
	 * Set the source plan type for the template reference
	 * 
	 * @param planType
	 *            source plan type for the template reference
	 */
	public void setSourcePlanType(String planType) {
		PropertyUtil.setProperty(getProperties(), "source_plan_type", planType);
	}

	/**
	 * Get the source plan type for the template reference
	 * 
	 * @return source plan type for the template reference
	 */
	public String getSourcePlanType() {
		return PropertyUtil.getProperty(getProperties(), "source_plan_type", getPlanType());
	}

	/**
	 * Generate the XML in the form ofa node for the template reference
	 * 
	 * @param document
	 *            parent among which the node will belong
	 * @return node which represents the template reference
	 */
	public Element generateXML(Document document) throws Exception {

		Element node = XmlUtil.createNode(document, null, "template_ref");

		XmlUtil.setAttribute(node, "name", getName());
		if (ConfigurationManager.isExportDependency()) {
			XmlUtil.setAttribute(node, "id", String.valueOf(this.getTemplateId()));
		} else {
			if (this.getTemplateId() < 0) {
				XmlUtil.setAttribute(node, "id", String.valueOf(this.getTemplateId()));
			} else {
				TemplateBean bean = (TemplateBean) CalcMgrServerService.getTemplateDesigner().getBeanForReadOnly(InternalUserContext.getContext(), this.getTemplateId());
				XmlUtil.setProductAttribute(node, bean);
				XmlUtil.setLocationAttribute(node, bean);
				XmlUtil.setPlanTypeAttribute(node, bean);
			}
		}

		XmlUtil.setProductAttribute(node, this);
		XmlUtil.addLocationNode(node, this);
		XmlUtil.addPlanTypeNode(node, this);

		XmlUtil.createPropertyNodes(document, node, super.getProperties());
		XmlUtil.createDisplayLabelNodes(this, node);

		Element e = XmlUtil.createNode(document, node, "template_prompts");

		XmlUtil.createListNodes(document, e, this.prompts);

		return node;
	}

	protected int getNextTempId() {
		return --tempTemplateId;
	}

	public Object clone() {

		TemplateReferenceBean bean = (TemplateReferenceBean) super.clone();

		bean.prompts = Util.cloneArrayList(prompts);
		bean.templateId = this.templateId;
		return bean;
	}

	/**
	 * Resolve child object IDs using the map given
	 * 
	 * @param resolver
	 *            map being used to resolve template IDs if the location and
	 *            plan type do not allow the use of a cached template bean
	 */
	public void resolveChildReferences(com.brinera.calcmgr.beans.IDResolver resolver) throws Exception {

		int templID = this.getTemplateId();

		if (templID > 0) {
			try {
				templID = resolver.getNewID(templID, 19);
				setTemplateId(templID);
			} catch (Exception e) {
				setTemplateId(resolver.getNewID(getProductID(), getLocation(), getPlanType(), getName(), 19));
			}
		} else if (templID == Integer.MIN_VALUE) {
			setTemplateId(resolver.getNewID(getProductID(), getLocation(), getPlanType(), getName(), 19));
		}

	}

	public TemplateBean getTemplate() {
		return null;
	}

	public TemplateBean getTemplate(IUserContext userContext, boolean readOnly) {
		return null;
	}

	public String getTemplateName() {
		return null;
	}

	public String getLocalizedTemplateName() {
		return null;
	}

	public ITemplateBeanReference getTemplateBean() {
		return null;
	}

	/**
	 * Find text within object's children
	 * 
	 * @param searchContext
	 *            options and text of the search
	 * 
	 * @return returns null if no text found
	 */
	public Object findText(SearchContext searchContext) {

		// Handle basic properties....
		if (searchContext.isSearchBasicProperties()) {
			Object o = super.findText(searchContext);
			if (o != null) {
				return this;
			}
		}

		TemplatePrompt prpts[] = this.getPrompts();
		ArrayList<TemplatePrompt> nonHiddenPrompts = ArrayListCache.getArrayList();

		for (TemplatePrompt prompt : prpts) {
			if (prompt.isPrompt() && !prompt.isRestrictedList() && !prompt.isReadOnly()) {
				nonHiddenPrompts.add(prompt);
			}
		}

		try {

			return (BeanUtils.findChildrenText(nonHiddenPrompts, searchContext) == null) ? null : this;

		} finally {
			ArrayListCache.releaseList(nonHiddenPrompts);
		}
	}

	/**
	 * Replace text in the object's children
	 * 
	 * @param context
	 *            replacement options and text
	 */
	public void replaceText(ReplacementContext context) {

		// Handle basic properties....

		if (context.getSearchContext().isSearchBasicProperties() && (context.getFilter() != null)) {
			String val = getCaption();
			if (!Util.isEmpty(val)) {
				// do filtering here to make sure that the val is lexigraphical greater than the filter.
				if (context.getFilter().compareTo(val) > -1) {
					val = Util.replaceText(val, context);
					setCaption(val);
				}
			}
		}

		if (!Util.isEmpty(prompts)) {
			for (TemplatePrompt prompt : prompts) {
				if (prompt.isPrompt() && !prompt.isRestrictedList() && !prompt.isReadOnly()) {
					prompt.replaceText(context);
				}
			}
		}

		super.resetDisplayLabel();
	}

	/**
	 * Generate CalcScript for the referenced template
	 * 
	 * @param parent
	 *            hierarchy node of this reference
	 * @param buf
	 *            buffer all script must be written to
	 */
	public CalcScriptStringBuffer generateCalcScript(IHierarchy parent, CalcScriptStringBuffer buf) {
		StringBuilder buffer = null;
		buf.addOffset(this);

		buffer = buf.swapBuffer(StringBufferCache.getBuffer());

		try {
			try {
				if (buf.isGenerateComments()) {
					buf.appendLine(generatePromptScript(buf.getRule().getLocation(), buf.getRule().getPlanType()));

					return buf;
				}
			} catch (Throwable t) {
				GenericLogger.logStackTrace(t);
			}

			IHierarchy fParent = parent.getFarParent(RuleBean.class);
			RuleBean rule = (RuleBean) fParent.getObject();

			TemplateBean tBean = (TemplateBean) buf.getObjectResolver().getTemplateDesigner().getBeanForBrowsing(buf.getUserContext(), getTemplateId());

			super.setProductID(rule.getProductID());
			super.setLocation(rule.getLocation());
			super.setPlanType(rule.getPlanType());

			updatePromptsFromTemplateBean(tBean);

			try {
				buf.setGenerateComments(false);
				if (buf.isReplaceRTP()) {
					buf.appendLine(tBean.getStartText());
				}
				tBean.generateCalcScript(buf.getUserContext(), buf.getAppService(), buf.getApplication(rule.getLocation()), this, parent, buf);
				if (buf.isReplaceRTP()) {
					buf.appendLine(tBean.getEndText());
				}
			} catch (Throwable t) {
				GenericLogger.logStackTrace(t);
				throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
			}

		} finally {
			buf.clearOffsetFrom(this);

			StringBufferCache.releaseBuffer(buf.resetBuffer(buffer, isDisabled()));
		}

		return buf;
	}

	public String getDisplayLabel() {
		if (super.getDisplayLabelValue() != null) {
			return super.getDisplayLabelValue();
		}

		String caption = getCaption().trim();

		if (caption.length() != 0) {
			return super.setDisplayLabel(caption);
		}

		return super.setDisplayLabel(getName());
	}

	public void getVariablesUsed(VariableScanContext context) throws Exception {

		if (!Util.isEmpty(prompts)) {
			VariableHelper.parseObjectsForVariables(context, getPrompts());
		}
	}

	public TemplatePrompt[] getHiddenPrompts(int prop) {
		ArrayList<TemplatePrompt> hiddenPrompts = ArrayListCache.getArrayList();

		try {
			for (int i = 0; i < this.prompts.size(); i++) {
				TemplatePrompt prompt = this.prompts.get(i);
				boolean toAdd = false;

				if (((prop & HIDDEN_PROP) == HIDDEN_PROP) && !prompt.isPrompt()) {
					toAdd = true;
				}

				if (((prop & READONLY_PROP) == READONLY_PROP) && prompt.isReadOnly()) {
					toAdd = true;
				}

				if (toAdd && !prompt.isSystemPrompt()) {
					hiddenPrompts.add(prompts.get(i));
				}
			}

			return hiddenPrompts.toArray(new TemplatePrompt[hiddenPrompts.size()]);
		} finally {
			ArrayListCache.releaseList(hiddenPrompts);
		}
	}

	public String getStartTemplateString(RuleBean rule) {
		StringBuilder buf = StringBufferCache.getBuffer();
		try {

			buf.append(START_TEMPLATE);

			try {
				buf.append(generatePromptScript(rule.getLocation(), rule.getCalcType()));
				buf.append("\n");
			} catch (Exception e) {
				e.printStackTrace();
			}

			buf.append("'ID:");
			buf.append(getTemplateId());
			buf.append("\n");

			buf.append("'NAME:");
			buf.append(getName());
			buf.append("\n");

			if (!Util.isEmpty(getCaption())) {
				buf.append("'CAPTION:");
				buf.append(getCaption());
				buf.append("\n");
			}

			if (!Util.isEmpty(getDescription())) {
				String desc = getDescription();
				desc = desc.replaceAll("\n", "\n'");
				buf.append("'DESCRIPTION:");
				buf.append(desc);
				buf.append("\n");
			}

			if (!Util.isEmpty(getComment())) {
				String comments = getComment();
				comments = comments.replaceAll("\n", "\n'");
				buf.append("'");
				buf.append(comments);
			}

			return buf.toString();
		} finally {
			StringBufferCache.releaseBuffer(buf);
		}
	}

	public String getEndTemplateString() {
		return END_TEMPLATE;
	}

	public void updatePromptsFromTemplateBean(ITemplateBeanReference template) {
		// rebuild the prompts from the template, keeping this reference's values where applicable
		TemplatePrompt[] tPrompts = template.getPrompts();
		TemplatePrompt[] rPrompts = getPrompts();

		Map<String, TemplatePrompt> tMap = TemplatePrompt.createMap(tPrompts);
		Map<String, TemplatePrompt> rMap = TemplatePrompt.createMap(rPrompts);

		TemplatePrompt tPrompt;
		TemplatePrompt rPrompt;
		TemplatePrompt prompt;

		ArrayList<TemplatePrompt> list = ArrayListCache.getArrayList();
		try {

			for (int i = 0; i < tPrompts.length; i++) {
				tPrompt = tPrompts[i];
				rPrompt = rMap.get(tPrompt.getName());
				prompt = (TemplatePrompt) tPrompt.clone();

				if (rPrompt != null && (tPrompt.isPrompt() || tPrompt.isSystemPrompt() || tPrompt.getDependencyCount() != 0)) {
					prompt.setValue(rPrompt.getValue());
					prompt.setDimensions(rPrompt.getDimensions());
				}

				list.add(prompt);
			}

			clearPrompts();

			addPrompts(list.toArray(new TemplatePrompt[list.size()]));
		} finally {
			tMap.clear();
			rMap.clear();
			ArrayListCache.releaseList(list);
		}
	}

	public TemplatePrompt[] updateTemplateReferencePrompts(TemplatePrompt newValues[]) {
		logger.entering();
		try {

			if (Util.isEmpty(newValues)) {
				return TemplatePrompt.EMPTY_ARRY;
			}

			TemplatePrompt[] p = new TemplatePrompt[newValues.length];

			for (int i = 0; i < newValues.length; i++) {

				TemplatePrompt newVal = newValues[i];
				TemplatePrompt prompt = getPrompt(newVal.getName());

				if (prompt != null) {
					prompt.setValue(newVal.getValue());
					if (newVal.isMemberRange() || newVal.isCrossDim()) {
						Dimension[] dims = newVal.getDimensions();
						prompt.setDimensions(dims);
					}
					p[i] = prompt;
				} else {
					addPrompt(newVal);
					p[i] = newVal;
				}
			}
			return p;
		} finally {
			logger.exiting();
		}
	}

	public void toLogger() {
		if (logger.isDebugEnabled()) {
			TemplatePrompt[] prompts = getPrompts();

			StringBuilder buf = StringBufferCache.getBuffer();

			for (int i = 0; i < prompts.length; i++) {
				if (!prompts[i].isSeparator()) {
					if (buf.length() > 0) {
						buf.append("\n");
					}
					buf.append(prompts[i].toLogger());
				}
			}
			logger.logDebugMsg(buf.toString());

			StringBufferCache.releaseBuffer(buf);
		}
	}

	public Object applyDTP(DTPContext dtpContext) {

		if (isDisabled()) {
			return Util.EMPTY_OBJECTS;
		}

		TemplateBean template = getTemplate();

		try {
			template.applyPrompts(dtpContext, this);
		} catch (Throwable t) {
			GenericLogger.logStackTrace(t);
		}

		return template.getChildren();
	}

	/**
	 * Clean out any objects that we may be referencing
	 */
	public void dispose() {

		super.dispose();

		if (this.prompts != null) {
			for (TemplatePrompt p : this.prompts) {
				p.dispose();
			}
			this.prompts.clear();
			this.prompts = null;
		}
	}

}
