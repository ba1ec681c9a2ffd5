package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.CHashMap;
import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.ReplacementContext;
import com.brinera.calcmgr.common.ResourceUtils;
import com.brinera.calcmgr.common.SearchContext;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.excp.InvalidStepNameException;
import com.brinera.calcmgr.excp.NoWizardStepsException;
import com.brinera.calcmgr.excp.ValidationException;
import com.brinera.calcmgr.expressions.Expression;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IHierarchy;
import com.brinera.calcmgr.interfaces.ITemplateBeanReference;
import com.brinera.calcmgr.interfaces.ITemplateHandler;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.utils.CalcScriptStringBuffer;
import com.brinera.calcmgr.xml.XmlUtil;
import com.brinera.calcmgr.xml.handlers.TemplateTagHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * TemplateBean represents either a system or custom template bean.
 * 
 */
public class TemplateBean extends CoreBean implements ITemplateBeanReference {
    /**
     * Keep this value fixed so serialized beans still deserialize.
     */
    static final long serialVersionUID = 359310510009539969L;

    public static final TemplateBean[] EMPTY_ARRAY = new TemplateBean[0];

    /**
     * System template ids are negative, running from -1 down to -10.
     */
    public static final int COPY_DATA = -1;

    public static final int ALLOCATION_LEVTOLEV = -2;

    public static final int CURRENCY_CONVERSION = -3;

    public static final int CLEAR_DATA = -4;

    public static final int SET_COMMANDS = -5;

    public static final int AGGREGATION = -6;

    public static final int SPQ = -7;

    public static final int ALLOCATION_DRIVER = -8;

    public static final int ALLOCATION_DIM = -9;

    public static final int EXPORT_DATA = -10;

    /**
     * Holds the lowest system id and must move if a new system template is added below
     * EXPORT_DATA.
     */
    public static final int LAST_SYS_TEMPLATE_ID = EXPORT_DATA;

    public static final String IMAGE_PROP = "image";

    public static final String DTP_START = "[";

    public static final String DTP_END = "]";

    protected ArrayList<TemplatePrompt> prompts = new ArrayList<TemplatePrompt>();

    protected ArrayList<TemplateWizardStep> wizardSteps = new ArrayList<TemplateWizardStep>();

    private boolean bSystem = false;

    protected TemplateBean() {
        setObjectType(19);
    }

    @Override
    public String getOriginalName() {
        // Falls back to the current name when no original name was stored.
        return getProperty("orig_name", getName());
    }

    @Override
    public boolean isSystem() {
        return bSystem;
    }

    public void setSystem(boolean system) {
        bSystem = system;
    }

    @Override
    public String getSeq() {
        // An unset sequence reads as the string "-1".
        return getProperty("seq", "-1");
    }

    public void addPrompt(TemplatePrompt prompt) {
        // Makes sure the body has been read before the list changes, since readChildren imports
        // the XML that fills prompts and wizard steps.
        super.initializeChildren();
        prompts.add(prompt);
    }

    public void addPrompt(TemplatePrompt prompt, int index) {
        super.initializeChildren();
        prompts.add(index, prompt);
    }

    public void addPrompts(TemplatePrompt[] prompts) {
        super.initializeChildren();
        // A null array is ignored. The elements are appended in order and are not checked for
        // null.
        if (prompts != null) {
            for (TemplatePrompt prompt : prompts) {
                this.prompts.add(prompt);
            }
        }
    }

    /**
     * Removes the given prompt from the prompt list
     * 
     * @param prompt
     *            prompt to remove
     * 
     * @return true if the prompt was removed from the prompt list.
     */
    public boolean removePrompt(TemplatePrompt prompt) {
        // Matches by name by default, not by instance.
        return removePrompt(prompt, false);
    }

    /**
     * Removes the given prompt from the prompt list
     * 
     * @param prompt
     *            prompt to remove
     * 
     * @param byRef
     *            If set to true, then removes the prompt based on its instance
     *            reference, else removes the prompt based on its name
     * 
     * @return true if the prompt was removed from the prompt list.
     * 
     */
    public boolean removePrompt(TemplatePrompt prompt, boolean byRef) {
        super.initializeChildren();
        // Only the first match is removed. The method returns at once, so the shift in indexes
        // after removal never matters.
        int count = prompts.size();
        for (int i = 0; i < count; i++) {
            TemplatePrompt prmpt = prompts.get(i);
            if (byRef) {
                if (prmpt == prompt) {
                    prompts.remove(i);
                    return true;
                }
            } else {
                // Name matching uses a case-sensitive equals, and in this mode the given prompt
                // must not be null.
                if (prmpt.getName().equals(prompt.getName())) {
                    prompts.remove(i);
                    return true;
                }
            }
        }
        return false;
    }

    public void clearPrompts() {
        super.initializeChildren();
        prompts.clear();
    }

    @Override
    public TemplatePrompt[] getPrompts() {
        super.initializeChildren();
        // Callers get an array separate from the internal list, so changing that array does not
        // reorder the prompts here.
        return Util.cloneTypedArray(prompts.toArray(new TemplatePrompt[prompts.size()]));
    }

    public boolean hasPromptableDTPS() {
        return TemplatePrompt.hasPromptableDTPS(prompts);
    }

    @Override
    public TemplatePrompt getPrompt(String name) {
        return TemplatePrompt.getPrompt(prompts, name);
    }

    public int getPromptIndex(String name) {
        return TemplatePrompt.getPromptIndex(prompts, name);
    }

    /**
     * Imports XML definition of the template bean into underlying DOM definition
     * 
     * @param xml
     *            body
     * 
     * @throws Exception
     *             if unable to import the definition
     */
    public void importXML(Object xml) throws Exception {
        // An empty body is a no-op, and the display label is left as it was.
        if (!Util.isObjectEmpty(xml)) {
            GenericLogger.entering();
            try {
                // Clears the cached label so getDisplayLabel rebuilds it from the imported name.
                super.resetDisplayLabel();
                TemplateTagHandler handler = new TemplateTagHandler(this);
                XmlUtil.parse(handler, xml);
                handler.dispose();
            } finally {
                GenericLogger.exiting();
            }
        }
    }

    @Override
    public Element generateXML(Document document) throws Exception {
        super.initializeChildren();
        Element node = XmlUtil.createNode(document, null, "template");
        // "custom" is the inverse of isSystem: "yes" for custom templates.
        XmlUtil.setAttribute(node, "custom", (!isSystem()) ? "yes"
                : "no");
        // Create Properties
        XmlUtil.createPropertiesNodes(this, node);
        // Create Statements (Children)
        XmlUtil.addStatementNodes(document, node, getChildren());
        // Create Template Wizard Steps
        Element e = XmlUtil.createNode(document, node, "template_wizard");
        XmlUtil.createListNodes(document, e, wizardSteps);
        // Create Template Prompts
        e = XmlUtil.createNode(document, node, "template_prompts");
        XmlUtil.createListNodes(document, e, prompts);
        return node;
    }

    /**
     * Returns the template handler for template or null if non-defined
     * 
     * 
     * @return the template handler instance or null if non-defined
     */
    @Override
    public ITemplateHandler getTemplateHandler() {
        // Each call creates a new instance. A missing class, a failed constructor, or a class that
        // does not implement ITemplateHandler all give null.
        if (hasJavaClass()) {
            try {
                String className = getJavaClass();
                Class<?> cl = Class.forName(className);
                Object t = cl.newInstance();
                if (!(t instanceof ITemplateHandler)) {
                    return null;
                }
                return (ITemplateHandler) t;
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the name of java class
     * 
     * 
     * @return name
     */
    public String getJavaClass() {
        return super.getProperty("java_classname", "");
    }

    /**
     * Sets the java class name
     * 
     * @param javaClassName
     */
    public void setJavaClass(String javaClassName) {
        super.setProperty("java_classname", javaClassName);
    }

    /**
     * Returns true if java class is defined
     * 
     * 
     * @return true if java class is defined
     */
    public boolean hasJavaClass() {
        // An empty class name counts as no class.
        return !Util.isEmpty(super.getProperty("java_classname", ""));
    }

    /**
     * Read and import a textual body into an mutable object
     * 
     */
    @Override
    protected void readChildren() {
        // Parse errors are logged and swallowed, so a bad body leaves whatever was imported before
        // the failure.
        try {
            importXML(getBody());
        } catch (Throwable t) {
            GenericLogger.getLogger().logStackTrace(t);
        }
    }

    @Override
    public TemplateBean shallowClone() {
        TemplateBean bean = (TemplateBean) super.shallowClone();
        // Prompt and step lists are copied so the clone can add or remove entries without changing
        // this bean.
        bean.prompts = Util.cloneArrayList(prompts);
        bean.wizardSteps = Util.cloneArrayList(wizardSteps);
        return bean;
    }

    /**
     * Clones the template bean
     * 
     * 
     * @return the template bean clone
     */
    @Override
    public Object clone() {
        TemplateBean bean = (TemplateBean) super.clone();
        bean.prompts = Util.cloneArrayList(prompts);
        bean.wizardSteps = Util.cloneArrayList(wizardSteps);
        // bSystem is copied explicitly alongside the lists.
        bean.bSystem = bSystem;
        return bean;
    }

    /**
     * For reference and adhoc calculation templates, indicate whether prompts
     * should be displayed or not
     * 
     * @param dtpContext
     *            context information for applying DTP
     * @param refBean
     *            reference bean
     * 
     * @return prompt values map
     */
    public Map<String, TemplatePrompt> applyPrompts(DTPContext dtpContext, TemplateReferenceBean refBean)
            throws Exception {
        super.initializeChildren();
        TemplateHelper.updateUpperPOVDependancies(this, refBean, dtpContext.getOutline());
        Map<String, TemplatePrompt> prompts = new CHashMap<String, TemplatePrompt>();
        for (TemplatePrompt tp : this.prompts) {
            TemplatePrompt rp = refBean.getPrompt(tp.getName());
            if (rp != null) {
                // A restricted prompt always takes its allowed values from the template, even when
                // the reference holds its own prompt of that name.
                if (rp instanceof RestrictedPrompt && tp instanceof RestrictedPrompt) {
                    ((RestrictedPrompt) rp).setValues(((RestrictedPrompt) tp).getValues());
                }
                // The reference bean's value wins over the template's. The copy is taken before
                // the prompt flag is copied back, so the map entry keeps the reference's own flag,
                // while the reference bean's prompt takes the template's flag.
                prompts.put(tp.getName(), (TemplatePrompt) rp.clone());
                rp.setPrompt(tp.isPrompt());
            } else {
                // The debug prompt is one shared instance, so it goes into the map as is rather
                // than as a copy; dispose skips it for the same reason.
                if (tp != TemplatePrompt.DEBUG_PROMPT) {
                    prompts.put(tp.getName(), (TemplatePrompt) tp.clone());
                } else {
                    prompts.put(tp.getName(), tp);
                }
            }
        }
        // The caller's prompt map is put back in the finally block, so the context is unchanged on
        // return or on an exception.
        Map<String, TemplatePrompt> oldPrompts = dtpContext.getPrompts();
        try {
            // The new entries are resolved against outer prompts only when the context already
            // carries a map, and only those flagged as prompts.
            if (dtpContext.getPrompts() != null) {
                Iterator<String> it = prompts.keySet().iterator();
                while (it.hasNext()) {
                    TemplatePrompt prompt = prompts.get(it.next());
                    if (prompt.isPrompt()) {
                        prompt.applyDTP(dtpContext);
                    }
                }
            }
            // The new map must be installed before the reference prompts and the children apply
            // their DTPs, so that they resolve against this template's values.
            dtpContext.setPrompts(prompts);
            TemplatePrompt[] refPrompts = refBean.getPrompts();
            for (int i = 0; i < refPrompts.length; i++) {
                refPrompts[i].applyDTP(dtpContext);
            }
            super.applyDTP(dtpContext);
            return prompts;
        } finally {
            dtpContext.setPrompts(oldPrompts);
        }
    }

    /**
     * Validates DTP objects
     * 
     */
    public void validatePrompts() {
        StringBuilder duplicatePrompts = null;
        StringBuilder emptyPrompts = null;
        StringBuilder invalidNames = null;
        CHashMap<String, TemplatePrompt> hm = new CHashMap<String, TemplatePrompt>();
        try {
            for (TemplatePrompt tp : prompts) {
                String name = tp.getName();
                if (BeanUtils.containsInvalidChars(name)) {
                    if (Util.isEmpty(invalidNames)) {
                        invalidNames = StringBufferCache.getBuffer();
                    }
                    if (invalidNames.length() == 0) {
                        invalidNames.append(name);
                    } else {
                        invalidNames.append(",").append(" ").append(name);
                    }
                }
                // Each repeat is listed once more after the first occurrence. Three prompts named
                // "a" give "a,a".
                if (hm.get(name) != null) {
                    if (duplicatePrompts == null) {
                        duplicatePrompts = StringBufferCache.getBuffer();
                    }
                    if (duplicatePrompts.length() != 0) {
                        duplicatePrompts.append(",");
                    }
                    duplicatePrompts.append(tp.getName());
                } else {
                    hm.put(name, tp);
                }
                // These prompt types need no prompt text
                switch (tp.getType()) {
                case 6:
                case 8:
                case 10:
                case 11:
                    continue;
                default:
                    if (tp.isPrompt() && Util.isEmpty(tp.getPromptText())) {
                        if (emptyPrompts == null) {
                            emptyPrompts = StringBufferCache.getBuffer();
                        }
                        if (emptyPrompts.length() != 0) {
                            emptyPrompts.append(",");
                        }
                        emptyPrompts.append(tp.getName());
                    }
                }
            }
            // All names are collected before throwing. Only one error is raised, chosen in this
            // order: duplicates, then empty prompt text, then invalid characters.
            if (!Util.isEmpty(duplicatePrompts)) {
                throw new ValidationException(2120, duplicatePrompts.toString());
            }
            if (!Util.isEmpty(emptyPrompts)) {
                throw new ValidationException(2119, emptyPrompts.toString());
            }
            if (!Util.isEmpty(invalidNames)) {
                // Invalid names are joined by ", ", unlike the other two lists, and the message
                // from the string table follows after " : " and a line break.
                throw new ValidationException(invalidNames.append(" ").append(":").append(" ").append("\n").append(
                        CalcManagerStrings.getString(2118)).toString());
            }
        } finally {
            // Buffers go back to the cache even when a validation exception is thrown.
            StringBufferCache.releaseBuffer(invalidNames);
            StringBufferCache.releaseBuffer(emptyPrompts);
            StringBufferCache.releaseBuffer(duplicatePrompts);
            hm.clear();
        }
    }

    /**
     * Compares two objects for equality
     * 
     * @param obj
     *            object to compare
     * 
     * @return true if two objects are equal, false otherwise
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TemplateBean)) {
            return false;
        }
        return super.equals(obj);
    }

    /**
     * Generate the calc script for this object
     * 
     * @param parent
     *            parent information
     * 
     * @param buf
     *            output buffer
     * 
     * @return output buffer
     */
    @Override
    public CalcScriptStringBuffer generateCalcScript(IHierarchy parent, CalcScriptStringBuffer buf) {
        // The rule level is raised for the nested script and always lowered in the finally block,
        // so an exception leaves it balanced.
        buf.incrementRuleLevel();
        try {
            super.generateCalcScript(parent, buf);
            return buf;
        } finally {
            buf.decrementRuleLevel();
        }
    }

    /**
     * Generates the template calc script
     * 
     * @param userContext
     *            user context information
     * 
     * @param appService
     *            application service bean
     * 
     * @param application
     *            application bean
     * 
     * @param refBean
     *            reference bean
     * 
     * @param parent
     *            parent information
     * 
     * @param buf
     *            output buffer
     */
    public void generateCalcScript(IUserContext userContext, IApplicationService appService, IApplication application,
            TemplateReferenceBean refBean, IHierarchy parent, CalcScriptStringBuffer buf) throws Exception {
        DTPContext dtpContext = new DTPContext(buf);
        // Called for its effect on the context, the children and the reference prompts; the
        // returned map is not needed here.
        applyPrompts(dtpContext, refBean);
        Object[] tChildren = getChildren();
        if (!Util.isEmpty(tChildren)) {
            // The pooled list is returned in the finally block even if script generation fails.
            ArrayList<Object> l = ArrayListCache.getArrayList();
            try {
                Util.addToList(l, tChildren);
                BeanUtils.getChildrenCalcScript(this, parent, l, buf, "");
            } finally {
                ArrayListCache.releaseList(l);
            }
        }
    }

    /**
     * Searches the text described by the search context in this bean and its
     * children and returns the object which matches the search criteria.
     * 
     * @param searchContext
     *            search context data
     * 
     * @return Object if it finds the text otherwise null
     */
    @Override
    public Object findText(SearchContext searchContext) {
        // A match in the template's own properties returns the template itself rather than a
        // child.
        if ((searchContext.isSearchBasicProperties()) && super.findText(searchContext) != null) {
            return this;
        }
        if (searchContext.isSearchChildren()) {
            Object bn = BeanUtils.findChildrenText(children, searchContext);
            if (bn != null) {
                return bn;
            }
        }
        return null;
    }

    /**
     * Replaces text in this bean and its children as described by the
     * replacement context.
     * 
     * @param context
     *            replacement context data
     */
    @Override
    public void replaceText(ReplacementContext context) {
        super.replaceText(context);
        if (getChildCount() != 0) {
            BeanUtils.replaceChildrenText(context, children);
        }
    }

    /**
     * Find the DTP prompt that contains the given text and past the given
     * current index
     * 
     * @param searchContext
     *            search context data
     * 
     * @param currIndex
     *            index past which search should be done
     * 
     * @return prompt that contains the given text
     */
    public TemplatePrompt findDTPContainingText(SearchContext searchContext, int currIndex) {
        boolean startSearch = false;
        for (TemplatePrompt prompt : prompts) {
            // Searches from currIndex to the end, then wraps to the start and stops after
            // currIndex. With five prompts and currIndex 3, the order is 3, 4, 0, 1, 2, 3. An
            // index outside the list skips the first pass, so the second pass scans everything.
            if (startSearch == false && prompts.indexOf(prompt) == currIndex) {
                startSearch = true;
            }
            if (startSearch) {
                if (prompt.findText(searchContext) != null) {
                    return prompt;
                }
            }
        }
        // At index 0 the first pass has already covered the whole list.
        if (currIndex == 0) {
            return null;
        }
        for (TemplatePrompt prompt : prompts) {
            if (prompt.findText(searchContext) != null) {
                return prompt;
            }
            if (prompts.indexOf(prompt) == currIndex) {
                break;
            }
        }
        return null;
    }

    /**
     * Find the DTP prompt with the given index and replaces the text in it
     * 
     * @param context
     *            replacement context data
     * 
     * @param currIndex
     *            index of dtp prompt to replace the text
     * 
     * @return prompt at the given index
     */
    public TemplatePrompt replaceDTPText(ReplacementContext context, int currIndex) {
        // An index outside the list throws from get.
        TemplatePrompt prompt = prompts.get(currIndex);
        if (!Util.isEmpty(prompt)) {
            prompt.replaceText(context);
        }
        return prompt;
    }

    /**
     * Replace all the occurrences of a find text in all dtps information to the
     * given replaces text
     * 
     * @param context
     *            replacement context data
     * 
     * @return Array of dtp prompt in which the replacement is done
     */
    public TemplatePrompt[] replaceAllDTPText(ReplacementContext context) {
        for (TemplatePrompt prompt : prompts) {
            prompt.replaceText(context);
        }
        // Every prompt is returned, whether or not its text changed.
        return prompts.toArray(new TemplatePrompt[prompts.size()]);
    }

    /**
     * Find the step that contains the given text and past the given current
     * index
     * 
     * @param searchContext
     * @param currIndex
     * @return Step that contains the given text
     */
    public TemplateWizardStep findStepContainingText(SearchContext searchContext, int currIndex) {
        boolean startSearch = false;
        for (TemplateWizardStep step : wizardSteps) {
            // Same wrap-around order as findDTPContainingText, here applied to the wizard steps.
            if (startSearch == false && wizardSteps.indexOf(step) == currIndex) {
                startSearch = true;
            }
            if (startSearch) {
                if (step.findText(searchContext) != null) {
                    return step;
                }
            }
        }
        if (currIndex == 0) {
            return null;
        }
        for (TemplateWizardStep step : wizardSteps) {
            if (step.findText(searchContext) != null) {
                return step;
            }
            if (wizardSteps.indexOf(step) == currIndex) {
                break;
            }
        }
        return null;
    }

    /**
     * Find the step with the given index and replaces the text in it
     * 
     * @param context
     * @param currIndex
     * @return Step at the given index
     */
    public TemplateWizardStep replaceStepText(ReplacementContext context, int currIndex) {
        TemplateWizardStep step = wizardSteps.get(currIndex);
        if (!Util.isEmpty(step)) {
            step.replaceText(context);
        }
        return step;
    }

    /**
     * Replace all the occurrences of a find text in all steps to the given
     * replaces text
     * 
     * @param context
     * @return Array of steps in which the replacement is done
     */
    public TemplateWizardStep[] replaceAllStepText(ReplacementContext context) {
        for (TemplateWizardStep step : wizardSteps) {
            step.replaceText(context);
        }
        // Every step is returned, whether or not its text changed.
        return wizardSteps.toArray(new TemplateWizardStep[wizardSteps.size()]);
    }

    /**
     * Returns the label displayed corresponding to this bean.
     * 
     * @return String the label displayed corresponding to this bean.
     */
    @Override
    public String getDisplayLabel() {
        if (super.getDisplayLabelValue() != null) {
            return super.getDisplayLabelValue();
        }
        // The name is stored as the label on first use and returned on later calls.
        return super.setDisplayLabel(getName());
    }

    public void addWizardStep(TemplateWizardStep step) {
        super.initializeChildren();
        wizardSteps.add(step);
    }

    public void addWizardSteps(TemplateWizardStep[] steps) {
        super.initializeChildren();
        if (steps != null) {
            for (TemplateWizardStep step : steps) {
                wizardSteps.add(step);
            }
        }
    }

    public void clearWizardSteps() {
        super.initializeChildren();
        wizardSteps.clear();
    }

    /**
     * Returns the template wizard steps
     * 
     * @return the template wizard steps
     */
    @Override
    public TemplateWizardStep[] getWizardSteps() {
        super.initializeChildren();
        return Util.cloneTypedArray(wizardSteps.toArray(new TemplateWizardStep[wizardSteps.size()]));
    }

    /**
     * Returns true if there are no steps otherwise false
     * 
     * @return true if there are no steps otherwise false
     */
    public boolean isEmptySteps() {
        // Goes through getWizardSteps so the body is read before the count is checked.
        return Util.isEmpty(getWizardSteps());
    }

    /**
     * Returns the remaining wizard steps
     * 
     * @param stepName
     *            name of step from which remaining steps need to be retrieved
     * 
     * @return List of TemplateWizardStep
     */
    @Override
    public TemplateWizardStep[] getRemainingWizardSteps(String stepName) {
        super.initializeChildren();
        return TemplateWizardStep.getRemainingWizardSteps(wizardSteps, stepName);
    }

    /**
     * Returns the step with the given name
     * 
     * @param name
     *            name of step to be returned
     * 
     * @return TemplateWizardStep
     */
    @Override
    public TemplateWizardStep getWizardStep(String name) {
        return TemplateWizardStep.getWizardStep(wizardSteps, name);
    }

    /**
     * Returns true if step is last or step is not found. Returns false
     * otherwise
     * 
     * @param stepName
     *            name of step
     * 
     * @return the true if step is last or not found. False otherwise.
     */
    @Override
    public boolean isLastStep(String stepName) {
        return TemplateWizardStep.isLastStep(wizardSteps, stepName);
    }

    /**
     * Returns the step count
     * 
     * @return the step count
     */
    @Override
    public int getWizardStepCount() {
        super.initializeChildren();
        return wizardSteps.size();
    }

    /**
     * 
     * @param index
     * @return the step at the index
     */
    @Override
    public TemplateWizardStep getWizardStep(int index) {
        super.initializeChildren();
        // An index at or past the end gives null rather than an exception.
        if (index < wizardSteps.size()) {
            return wizardSteps.get(index);
        }
        return null;
    }

    /**
     * Generate the steps from the current DTP's for the template
     */
    public void generateSteps() {
        // Only prompts flagged for prompting that have a non-empty tab name are grouped; all other
        // prompts end up in no step.
        HashMap<String, List<TemplatePrompt>> map = new HashMap<String, List<TemplatePrompt>>();
        for (TemplatePrompt prompt : prompts) {
            if (prompt.isPrompt()) {
                if (!Util.isEmpty(prompt.getTabName())) {
                    List<TemplatePrompt> list = map.get(prompt.getTabName());
                    if (list == null) {
                        list = ArrayListCache.getArrayList();
                        map.put(prompt.getTabName(), list);
                    }
                    list.add(prompt);
                }
            }
        }
        if (map.isEmpty()) {
            return;
        }
        Iterator<String> it = map.keySet().iterator();
        int seq = 0;
        String[] tabNames = new String[map.size()];
        while (it.hasNext()) {
            tabNames[seq++] = it.next().toString();
        }
        // Steps follow the natural String order of tab names, not prompt order. Tabs "Main" and
        // "Accounts" give Accounts as seq 0 and Main as seq 1.
        Arrays.sort(tabNames);
        for (int i = 0; i < tabNames.length; i++) {
            String tab = tabNames[i];
            List<TemplatePrompt> list = map.get(tab);
            TemplateWizardStep step = new TemplateWizardStep();
            step.setName(tab);
            step.setSeq(i);
            for (int j = 0; j < list.size(); j++) {
                TemplatePrompt prompt = list.get(j);
                // Each step gets a fresh prompt carrying only the name and type of the original.
                TemplatePrompt pr = new TemplatePrompt();
                pr.setName(prompt.getName());
                pr.setType(prompt.getType());
                step.addPrompt(pr);
            }
            // New steps are appended; existing steps are not cleared first.
            addWizardStep(step);
            ++seq;
        }
        ArrayListCache.releaseList(map);
        map.clear();
    }

    public void localize(ResourceBundle locBundle) {
        // Localize the templates basic properties
        setName(ResourceUtils.getString(locBundle, getProperty("name_ID")));
        setDescription(ResourceUtils.getString(locBundle, getProperty("description_ID")));
        setComment(ResourceUtils.getString(locBundle, getProperty("comment_ID")));
        // Localize prompts
        String text;
        for (TemplatePrompt tp : prompts) {
            // Localize prompt text
            text = tp.getProperty("prompt_text_ID");
            if ((text != null) && (!text.isEmpty())) {
                tp.setPromptText(ResourceUtils.getString(locBundle, text));
            }
            // Localize comment
            text = tp.getProperty("comment_ID");
            if ((text != null) && (!text.isEmpty())) {
                tp.setProperty("comment", ResourceUtils.getString(locBundle, text));
            }
        }
        // Localize template steps
        for (TemplateWizardStep step : wizardSteps) {
            step.setName(ResourceUtils.getString(locBundle, step.getProperty("name_ID")));
            text = step.getProperty("comment_ID");
            if ((text != null) && (!text.isEmpty())) {
                step.setComment(ResourceUtils.getString(locBundle, text));
            }
        }
    }

    @Override
    public String getDTPValue(String dtpName) {
        TemplatePrompt prompt = getPrompt(dtpName);
        if (prompt != null) {
            return prompt.getValueString();
        }
        // An unknown DTP name gives an empty string, not null.
        return "";
    }

    /**
     * Validate the template wizard step(s) definition
     * 
     * @param mapPrompts
     *            map prompt information
     */
    public void validateStepEntries(Map<String, TemplatePrompt> mapPrompts) {
        // If no steps are defined and if DTPs exists then complain
        if (Util.isEmpty(wizardSteps) && hasPromptableDTPS()) {
            throw new NoWizardStepsException(getName());
        }
        // A null map is built from the current prompts, so callers may pass null.
        if (mapPrompts == null) {
            mapPrompts = TemplatePrompt.createMap(prompts);
        }
        for (TemplateWizardStep step : wizardSteps) {
            if (BeanUtils.containsInvalidChars(step.getName())) {
                // Stops at the first step with an invalid name.
                throw new InvalidStepNameException(getName(), step.getName());
            }
            step.validate(mapPrompts);
        }
    }

    /**
     * Fix invalid step name(s)
     */
    public void fixStepNames() {
        // Nothing to fix if no steps are defined
        if (Util.isEmpty(wizardSteps)) {
            return;
        }
        for (TemplateWizardStep step : wizardSteps) {
            // Invalid characters are dropped rather than replaced with another character.
            step.setName(BeanUtils.replaceInvalidChars(step.getName(), ""));
        }
    }

    public void validateDependancies(Map<String, TemplatePrompt> mapPrompts) {
        if (mapPrompts == null) {
            mapPrompts = TemplatePrompt.createMap(prompts);
        }
        for (TemplatePrompt prompt : prompts) {
            prompt.updateDependancies(mapPrompts);
        }
    }

    /**
     * Validates the dtp dynamic condition of a step
     */
    public void validateStepCondition() {
        Map<String, TemplatePrompt> mapPrompts = TemplatePrompt.createMap(prompts);
        for (TemplateWizardStep step : wizardSteps) {
            step.validateStepCondition(mapPrompts);
        }
        mapPrompts.clear();
    }

    /**
     * Validates children condition expression
     * 
     * @param userContext
     *            user context information
     * 
     * @exception Exception
     *                if an error occurs validation the condition on children
     */
    public void validateChildrenCondition(IUserContext userContext) throws Exception {
        final Map<String, TemplatePrompt> mapPrompts = TemplatePrompt.createMap(prompts);
        BeanChildrenIterator iterator = new BeanChildrenIterator(userContext) {
            @Override
            protected int compareBeanTo(CoreBean bean) throws Exception {
                // Loop components are not checked here.
                if (bean instanceof LoopComponentBean) {
                    return 0;
                }
                if (bean.isDTPUsed()) {
                    if (bean instanceof ComponentBean) {
                        Expression exp = ((ComponentBean) bean).getConditionExpression();
                        if (exp != null) {
                            // The expression is cloned so the stored condition is untouched if
                            // validation throws. The reduced form is stored only after validation
                            // passes.
                            exp = ((Expression) exp.clone()).reduceANDOR();
                            TemplateWizardHelper.validateStepCondition(bean, exp, mapPrompts);
                            ((ComponentBean) bean).setCondition(exp);
                        }
                    }
                }
                return 0;
            }
        };
        try {
            iterator.iterate(this);
        } finally {
            iterator.release();
        }
    }

    public void validateDefaultValue(Map<String, TemplatePrompt> mapPrompts) {
        if (mapPrompts == null) {
            mapPrompts = TemplatePrompt.createMap(prompts);
        }
        for (TemplatePrompt prompt : prompts) {
            prompt.updateDefaultValue(mapPrompts);
        }
    }

    public void validate() {
        // One name map built up front serves every check. Step entries are validated first, then
        // prompt names, then dependencies and default values.
        Map<String, TemplatePrompt> mapPrompts = TemplatePrompt.createMap(prompts);
        validateStepEntries(mapPrompts);
        validatePrompts();
        for (TemplatePrompt prompt : prompts) {
            prompt.updateDependancies(mapPrompts);
            prompt.updateDefaultValue(mapPrompts);
        }
    }

    public void createDefaultStep() {
        // If no steps are defined and if DTPs exists then create a default step
        if (Util.isEmpty(wizardSteps) && hasPromptableDTPS()) {
            TemplateWizardStep step = new TemplateWizardStep();
            step.setName("Default");
            step.setSeq(0);
            if (prompts != null) {
                for (TemplatePrompt prompt : prompts) {
                    if (prompt.isPrompt()) {
                        if (!prompt.isSystemPrompt()) {
                            step.addPrompt((TemplatePrompt) prompt.clone());
                        }
                    }
                }
            }
            addWizardStep(step);
        }
    }

    /**
     * Updates the prompt values
     * 
     * @param prompts
     *            prompt template information
     */
    public void updatePromptValues(Map<String, TemplatePrompt> prompts) {
        if (this.prompts != null) {
            for (TemplatePrompt prompt : this.prompts) {
                // Prompts are matched by name. Prompts missing from the map keep their current
                // value and dimensions.
                TemplatePrompt prmpt = prompts.get(prompt.getName());
                if (prmpt != null) {
                    prompt.setValue(prmpt.getValue());
                    prompt.setDimensions(Util.cloneTypedArray(prmpt.getDimensions()));
                }
            }
        }
    }

    /**
     * Creates a template reference bean
     * 
     * @param refLocation
     *            location of the reference
     * 
     * @param refPlanType
     *            plan type of the reference
     * 
     * @return template reference bean carrying the prompt information
     */
    public TemplateReferenceBean createReferenceBean(String refLocation, String refPlanType) {
        TemplateReferenceBean refBean = BeanFactory.createTemplateReferenceBean(getProductID(), getId(), getName());
        // The reference gets the array from getPrompts, separate from this template's list.
        refBean.addPrompts(getPrompts());
        refBean.setLocation(refLocation);
        refBean.setPlanType(refPlanType);
        refBean.setCalcType(getCalcType());
        refBean.setCaption(getCaption());
        refBean.setDescription(getDescription());
        refBean.setComment(getComment());
        refBean.setImageName(getImageName());
        refBean.setCaption(getCaption());
        return refBean;
    }

    @Override
    public String getScopeName() {
        return Util.getScopeName(productType, getLocation(), getPlanType(), getOriginalName(), null);
    }

    /**
     * Returns the start text of template
     * 
     * @return the start text of template
     */
    public String getStartText() {
        StringBuilder buf = StringBufferCache.getBuffer();
        try {
            buf.append("/* Start Template:");
            buf.append(getScopeName());
            buf.append("*/");
            return buf.toString();
        } finally {
            StringBufferCache.releaseBuffer(buf);
        }
    }

    /**
     * Returns the end text of template
     * 
     * @return the end text of template
     */
    public String getEndText() {
        StringBuilder buf = StringBufferCache.getBuffer();
        try {
            // Produces the matching end marker in the same form as getStartText.
            buf.append("/* End Template:");
            buf.append(getScopeName());
            buf.append("*/");
            return buf.toString();
        } finally {
            StringBufferCache.releaseBuffer(buf);
        }
    }

    @Override
    public void getVariablesUsed(VariableScanContext context) throws Exception {
        initializeChildren();
        if (!Util.isEmpty(children)) {
            VariableHelper.parseObjectsForVariables(context, children);
        }
    }

    /**
     * Adds the debug prompt
     */
    public void addDebugPrompt() {
        addPrompt(TemplatePrompt.DEBUG_PROMPT);
    }

    public void removeDebugPrompt() {
        // Removal by reference takes out only the shared debug prompt, never a user prompt that
        // happens to have the same name.
        removePrompt(TemplatePrompt.DEBUG_PROMPT, true);
    }

    /**
     * Releases resources consumed by the template bean.
     * 
     */
    @Override
    public void dispose() {
        super.dispose();
        if (prompts != null) {
            for (TemplatePrompt p : prompts) {
                // The shared debug prompt is not disposed because other templates may hold it.
                if (p != TemplatePrompt.DEBUG_PROMPT) {
                    p.dispose();
                }
            }
            // The lists are set to null, so the bean must not be used after dispose.
            prompts = null;
        }
        if (wizardSteps != null) {
            for (TemplateWizardStep step : wizardSteps) {
                step.dispose();
            }
            wizardSteps = null;
        }
    }
}
