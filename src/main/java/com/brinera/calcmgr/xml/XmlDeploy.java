/*
 * Builds an XML export of calculation beans. Callers first queue beans, references and settings
 * with addObject or addObjects; optionally they call setDocument to nest the output. Each export
 * overload then calls prepareDocument, which creates an HBRRepo root and calls exportList.
 * exportList expands the queue into a unique list that includes children, sorts each bean into a
 * per-kind list or writes it straight under the root, and addNodes then turns the lists into
 * sorted sections. The exportedObjects map is shared by the expansion and export passes to drop
 * duplicates, progress goes to an optional monitor, and dispose returns the pooled lists and must
 * come last.
 */
package com.brinera.calcmgr.xml;

import com.brinera.calcmgr.beans.BeanUtils;
import com.brinera.calcmgr.beans.ConditionComponentBean;
import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.DeployObjectBean;
import com.brinera.calcmgr.beans.DimensionMappingBean;
import com.brinera.calcmgr.beans.FolderBean;
import com.brinera.calcmgr.beans.FormulaComponentBean;
import com.brinera.calcmgr.beans.HFMGlobalSettingsBean;
import com.brinera.calcmgr.beans.LoopComponentBean;
import com.brinera.calcmgr.beans.MemberBlockComponentBean;
import com.brinera.calcmgr.beans.RuleBean;
import com.brinera.calcmgr.beans.ScriptComponentBean;
import com.brinera.calcmgr.beans.SequenceBean;
import com.brinera.calcmgr.beans.TemplateBean;
import com.brinera.calcmgr.beans.TemplateReferenceBean;
import com.brinera.calcmgr.beans.VariableBean;
import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.ConfigurationManager;
import com.brinera.calcmgr.common.FileUtils;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.excp.ObjectNotExistsException;
import com.brinera.calcmgr.expressions.Function;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IReference;
import com.brinera.calcmgr.interfaces.IShortcut;
import com.brinera.calcmgr.interfaces.IStatusMonitor;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.interfaces.IXMLGenerator;
import com.brinera.calcmgr.interfaces.ObjectIDResolver;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.metadata.Product;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XmlDeploy {

    /**
     * Export kinds passed as type. setExportType writes the matching name as the root's type
     * attribute, and any other value, such as the default -1, leaves that attribute off.
     */
    public static final int EXPORT = 1;
    public static final int DEPLOY = 2;
    public static final int MIGRATE = 3;
    public static final int PARTIAL = 4;
    public static final int INTERNAL = 5;

    /**
     * Input queue of beans, references and other objects. prepareObjectsList appends children to
     * it while iterating, so anything added during that pass is still processed in the same pass.
     */
    protected ArrayList<Object> list = ArrayListCache.getArrayList();

    /**
     * Variables and rules are allocated up front. The other per-kind lists below stay null until
     * the first bean of their kind arrives, and addNodes treats null as empty.
     */
    protected ArrayList<CoreBean> listVars = ArrayListCache.getArrayList();
    protected ArrayList<CoreBean> listRules = ArrayListCache.getArrayList();

    protected ArrayList<CoreBean> listRuleSets = null;
    protected ArrayList<CoreBean> listTemplates = null;
    protected ArrayList<CoreBean> listScripts = null;
    protected ArrayList<CoreBean> listFormulas = null;
    protected ArrayList<CoreBean> listFolders = null;

    /**
     * Section elements under the root. prepareDocument creates variables, rulesets, rules and
     * components. Folders and templates stay null, so addNodes creates them at the end. deployNode
     * and shortCuts are created on first use by addObjectNode.
     */
    protected Element rulesets = null;
    protected Element rules = null;
    protected Element components = null;
    protected Element variables = null;
    protected Element templates = null;
    protected Element folders = null;
    protected Element deployNode = null;
    protected Element shortCuts = null;
    protected Element root = null;

    protected Document doc = null;
    protected Element enable = null;

    /**
     * Objects already accepted by canAddObject, keyed by the object itself, so duplicates are
     * found through the beans' equals and hashCode. exportList clears it between the expansion
     * pass and the export pass.
     */
    protected HashMap<Object, Object> exportedObjects = new HashMap<Object, Object>();
    protected IUserContext userContext;
    protected boolean deploy = false;
    protected ObjectIDResolver resolver = null;
    /**
     * When false, rulesets and rules are exported without queuing their children; folders,
     * templates and component wrappers still queue theirs.
     */
    protected boolean includeChildren = true;
    protected int type = -1;
    protected int productId = -1;
    protected IApplicationService appService;
    /**
     * Default for the NORMALIZE_IDS_ON_EXPORT property when that property is unset.
     */
    protected boolean normalizeID = false;

    protected IStatusMonitor monitor = null;

    protected BeanComparator beanComparator = new BeanComparator();
    /**
     * Optional outer element set by setDocument; when present, the HBRRepo root is nested under it
     * instead of being the document root.
     */
    protected Element docRoot = null;

    /**
     * Leaves appService null until setApplicationService is called, and leaves doc null so
     * prepareDocument creates a fresh document.
     */
    public XmlDeploy(IUserContext userContext, ObjectIDResolver resolver, int type, int prod) {
        this.userContext = userContext;
        this.resolver = resolver;
        this.type = type;
        productId = prod;
    }

    /**
     * The session serves as both the user context and the application service, and a document
     * supplied by the context is reused instead of being created.
     */
    public XmlDeploy(XMLContext context) {
        userContext = context.getSession();
        resolver = context.getResolver();
        appService = context.getSession();
        normalizeID = context.isNormalizeID();
        type = context.getType();
        productId = context.getProductId();
        doc = context.getDoc();
    }

    /**
     * Add an object to be exported.
     * 
     * @param object
     */
    public void addObject(Object object) {
        // Null is ignored, so callers may pass optional lookups directly.
        if (object != null)
            this.list.add(object);
    }

    /**
     * Add an array of objects to be exported.
     * 
     * @param objects
     */
    public void addObjects(Object[] objects) {
        if (!Util.isEmpty(objects)) {
            Util.addToList(list, objects);
        }
    }

    /**
     * Add a list of objects to be exported.
     * 
     * @param list
     */
    public void addObjects(List<?> list) {
        if (!Util.isEmpty(list)) {
            this.list.addAll(list);
        }
    }

    public String export() throws Exception {
        return export(false);
    }

    /**
     * The document is serialized once. With formatting, the text is run through XmlObject.format
     * into a pooled builder, which goes back to the cache in finally after toString has copied its
     * contents. Progress is 70 between the two steps and 100 on either path.
     */
    public String export(boolean format) throws Exception {
        Document doc = prepareDocument();
        String xml = XmlObject.getXML(doc);
        if (!format) {
            setPercentComplete(100);
            return xml;
        }

        setPercentComplete(70);
        StringBuilder buf = StringBufferCache.getBuffer();
        try {
            XmlObject.format(xml, buf);
            return buf.toString();
        } finally {
            StringBufferCache.releaseBuffer(buf);
            setPercentComplete(100);
        }
    }

    /**
     * Writes to whatever sink XmlObject.getXML accepts, and reports 100 percent even when
     * serialization throws.
     */
    public Object export(Object stream) throws Exception {
        try {
            return XmlObject.getXML(prepareDocument(), stream);
        } finally {
            setPercentComplete(100);

        }
    }

    /**
     * The document is first written as UTF-8 to a temporary file. The writer is closed in finally
     * so the file is complete before XmlObject.format reads it back into the target, and the
     * temporary file is then deleted.
     */
    protected Object format(Object outStream) throws Exception {
        File outFile = FileUtils.createTempFile("calc", ".tmp");
        Writer writer = new OutputStreamWriter(new FileOutputStream(outFile), "UTF-8");
        try {
            XmlObject.getStreamFromDocument(prepareDocument(), writer);
        } finally {
            FileUtils.close(writer);
        }
        XmlObject.format(outFile, outStream);
        outFile.delete();
        return outStream;
    }

    /**
     * If formatting fails, the error is logged and the unformatted document is written to the same
     * stream instead, so the caller still gets output.
     */
    public OutputStream export(OutputStream outStream, boolean format) throws Exception {
        if (format) {
            try {
                return (OutputStream) format(outStream);
            } catch (Throwable e) {
                GenericLogger.logStackTrace(e);
            }
        }
        return XmlObject.getStreamFromDocument(prepareDocument(), outStream);
    }

    /**
     * Same fallback as the OutputStream variant: a failed formatting pass is logged and the plain
     * document is written to the writer.
     */
    public Writer export(Writer writer, boolean format) throws Exception {
        if (format) {
            try {
                return (Writer) format(writer);
            } catch (Throwable e) {
                GenericLogger.logStackTrace(e);
            }
        }

        return XmlObject.getStreamFromDocument(prepareDocument(), writer);
    }

    /**
     * Unlike the stream and writer variants, a formatting failure here is logged and rethrown
     * rather than falling back to unformatted output.
     */
    public StringBuffer export(StringBuffer buffer, boolean format) throws Exception {
        if (!format) {
            buffer.append(export(false));
            return buffer;
        }
        try {
            return (StringBuffer) format(buffer);
        } catch (Throwable e) {
            GenericLogger.logStackTrace(e);
            throw e;
        }
    }

    /**
     * Same behaviour as the StringBuffer variant, for StringBuilder, including rethrowing
     * formatting failures.
     */
    public StringBuilder export(StringBuilder buffer, boolean format) throws Exception {
        if (!format) {
            buffer.append(export(false));
            return buffer;
        }
        try {
            return (StringBuilder) format(buffer);
        } catch (Throwable e) {
            GenericLogger.logStackTrace(e);
            throw e;
        }
    }

    /**
     * Formatting is decided by the FORMAT_XML_ON_EXPORT property, false when unset. The formatted
     * path builds the whole XML string in memory before writing the file.
     */
    public void export(File file) throws Exception {
        boolean formatXML = ConfigurationManager.getProperty("FORMAT_XML_ON_EXPORT", false);
        if (formatXML) {
            XmlObject.formatXML(export(), file);
        } else {
            export(file, false);
        }
    }

    /**
     * With format set, the XML goes through an in-memory string first; otherwise the document is
     * streamed straight to the file.
     */
    public File export(File outFile, boolean format) throws Exception {

        if (format) {
            XmlObject.formatXML(export(), outFile);
            return outFile;
        }
        return XmlObject.getStreamFromDocument(prepareDocument(), outFile);
    }

    /**
     * Get the compiled XML document from all the added objects
     * 
     * @return
     * @throws Exception
     */
    protected Document prepareDocument() throws Exception {
        // needCopy is true only when no document was supplied but an outer root was. That root
        // does not belong to the freshly created document, so only its tag name and attributes are
        // copied into a new element there; its children are not copied.
        boolean needCopy = doc == null && docRoot != null;
        if (doc == null) {
            doc = XmlObject.createXmlDocument();
        }

        // Create a new root node
        root = doc.createElement("HBRRepo");

        // Either the HBRRepo root becomes the document root, or it is nested one level under the
        // outer element.
        if (docRoot == null) {
            // Add the root node to the doc
            doc.appendChild(root);
        } else {
            if (needCopy) {
                Element root = doc.createElement(docRoot.getTagName());
                NamedNodeMap map = docRoot.getAttributes();
                if (map != null) {
                    int count = map.getLength();
                    for (int i = 0; i < count; i++) {
                        Node node = map.item(i);
                        root.setAttribute(node.getNodeName(), node.getNodeValue());
                    }
                }
                doc.appendChild(root);
                root.appendChild(this.root);
            } else {
                // docRoot must already belong to doc here, because DOM appendChild rejects nodes
                // owned by another document.
                doc.appendChild(docRoot);
                docRoot.appendChild(root);
            }
        }

        // Add child nodes in order

        root.appendChild(variables = doc.createElement("variables"));

        // These four sections are created before exportList runs, so they always come first, in
        // this order. Nodes that exportList appends directly to the root (deploy objects,
        // shortcuts, dimension mappings, settings) follow them.
        root.appendChild(rulesets = doc.createElement("rulesets"));

        root.appendChild(rules = doc.createElement("rules"));

        root.appendChild(components = doc.createElement("components"));

        // The type, product and version attributes go on the current root before exportList fills
        // the per-kind lists and appends direct-root nodes.
        setExportType();
        exportList();

        // Populate objects
        addNodes(listFolders, folders, "folders");
        // Each list is sorted by BeanComparator before its nodes are added, and formulas and
        // scripts share the components section, formulas first. Folders and templates are passed
        // as null, so addNodes creates those two sections here, after everything else.
        addNodes(listFormulas, components, "components");
        addNodes(listRules, rules, "rules");
        addNodes(listRuleSets, rulesets, "rulesets");
        addNodes(listScripts, components, "components");
        addNodes(listTemplates, templates, "templates");
        addNodes(listVars, variables, "variables");

        return doc;
    }

    /*
     * Look up the bean for a reference among the collected objects, loading it
     * when it is not there.
     */
    protected Object getReferenceObject(IReference reference) {
        // A reference is matched against queued CoreBeans by object type and id, so a bean that
        // was queued directly is reused instead of loaded again. Otherwise the reference loads its
        // bean through the user context.
        for (Object object : list) {
            if (object instanceof CoreBean) {
                CoreBean b = (CoreBean) object;
                if (b.getObjectType() == reference.getObjectType() && b.getId() == reference.getId()) {
                    return b;
                }
            }
        }
        return reference.getCoreBean(userContext);
    }

    /**
     * Same lookup as getReferenceObject, but returns null instead of loading the bean when nothing
     * in the queue matches.
     */
    public Object findObject(IReference reference) {
        for (Object object : list) {
            if (object instanceof CoreBean) {
                CoreBean b = (CoreBean) object;
                if (b.getObjectType() == reference.getObjectType() && b.getId() == reference.getId()) {
                    return b;
                }
            }
        }
        return null;
    }

    /*
     * Method to get a unique list of objects based on the collected objects
     * of the list. The method also performs the post processing of list to
     * determine the children.
     */
    protected List<Object> prepareObjectsList() {
        // The returned list comes from ArrayListCache; exportList releases it back to the cache
        // when done.
        List<Object> newList = ArrayListCache.getArrayList();
        // list.size() is read on every pass because addObject and addObjects append children,
        // templates and HFM function rules during the loop. Those items are handled later in the
        // same loop, so one call expands the whole tree.
        for (int i = 0; i < list.size(); i++) {
            Object object = list.get(i);
            // Here we ensure that only unique object's are added to the list
            // Duplicates may occur as an object's parents or children may
            // already have been
            // exported
            if (object != null) {
                // Global settings and dimension mappings bypass canAddObject and are always kept
                // here; exportList checks them for duplicates later.
                if (object instanceof HFMGlobalSettingsBean || object instanceof DimensionMappingBean) {
                    newList.add(object);
                } else {
                    if (object instanceof IReference) {
                        try {
                            // A reference whose bean no longer exists is skipped rather than
                            // failing the export.
                            object = getReferenceObject((IReference) object);
                        } catch (ObjectNotExistsException e) {
                            continue;
                        }
                    }
                    // canAddObject records the object, so a bean reached twice (for example as a
                    // folder child and directly) is expanded only once. Beans with id 0 or less,
                    // except variables, pass every time.
                    if (canAddObject(object)) {

                        if (object instanceof VariableBean) {
                            newList.add(object);
                        } else if (object instanceof SequenceBean) {
                            // With includeChildren off, a ruleset is exported without its members.
                            if (includeChildren) {
                                addObjects(((SequenceBean) object).getChildren());
                            }
                            newList.add(object);
                        } else if (object instanceof RuleBean) {
                            RuleBean rb = (RuleBean) object;

                            // Give subclasses a chance to transform any
                            // templates used in the rule
                            try {
                                // Runs before the rule's children are queued, so a subclass may
                                // change the rule's templates first. A failure is logged and the
                                // rule is still exported.
                                tranformTemplatesInRule(appService, rb);
                            } catch (Throwable t) {
                                GenericLogger.logStackTrace(t);
                            }

                            if (includeChildren) {
                                addObjects(rb.getChildren());
                            }
                            newList.add(object);
                        } else if (object instanceof ScriptComponentBean) {
                            // Scripts with id 0 or less are dropped here, after canAddObject let
                            // them through without recording them.
                            if (((ScriptComponentBean) object).getId() > 0) {
                                newList.add(object);
                            }
                        } else if (object instanceof FormulaComponentBean) {

                            // Check if it is an HFM Formula
                            FormulaComponentBean fb = (FormulaComponentBean) object;
                            // For HFM formulas, the rules behind the HFM functions the formula
                            // calls are queued for export as well.
                            if (fb.isHFM()) {

                                // Add any HFM-specific functions that are used
                                addHFMFunctions(fb.getHFMFunctionsUsed(), fb.getProductID(), fb.getLocation());

                            }

                            // As with scripts, formulas with id 0 or less are not kept.
                            if (((FormulaComponentBean) object).getId() > 0) {
                                newList.add(object);
                            }
                        } else if (object instanceof ConditionComponentBean) {

                            // Add any HFM-specific functions that are used
                            ConditionComponentBean cb = (ConditionComponentBean) object;
                            if (cb.isHFM()) {
                                addHFMFunctions(cb.getHFMFunctionsUsed(), cb.getProductID(), cb.getLocation());
                            }

                            // The condition itself never enters the result. Its then and else
                            // objects are queued and handled later in this loop, and because
                            // canAddObject always accepts this wrapper, they are queued on every
                            // visit.
                            addObjects(((ConditionComponentBean) object).getThenObjects());
                            addObjects(((ConditionComponentBean) object).getElseObjects());
                        } else if (object instanceof LoopComponentBean) {
                            // Loops and member blocks likewise contribute only their children,
                            // never themselves.
                            addObjects(((LoopComponentBean) object).getChildren());
                        } else if (object instanceof MemberBlockComponentBean) {
                            addObjects(((MemberBlockComponentBean) object).getChildren());
                        } else if (object instanceof TemplateBean) {
                            // Only templates with a positive id are exported
                            if (((TemplateBean) object).getId() > 0) {
                                newList.add(object);
                                addObjects(((TemplateBean) object).getChildren());
                            }
                        } else if (object instanceof FolderBean) {
                            // Only CoreBean and IReference children are queued; any other child
                            // type in the folder is ignored.
                            Object[] children = ((FolderBean) object).getChildren();
                            for (int j = 0; j < children.length; j++) {
                                if (children[j] instanceof CoreBean || children[j] instanceof IReference) {
                                    addObject(children[j]);
                                }
                            }
                            newList.add(object);
                        } else if (object instanceof TemplateReferenceBean) {
                            // Look for corresponding template bean and add it
                            // too
                            TemplateReferenceBean bean = (TemplateReferenceBean) object;
                            // The template is looked up only with a positive id and a resolver.
                            // existObject keeps an already accepted template from being queued
                            // again, and the reference bean itself is not exported.
                            if (bean.getTemplateId() > 0 && resolver != null) {
                                TemplateBean tBean = (TemplateBean) resolver.getTemplate(bean.getTemplateId());
                                if (tBean != null && !existObject(tBean)) {
                                    addObject(tBean);
                                }
                            }
                        } else if (object instanceof DeployObjectBean) {
                            newList.add(object);
                        } else if (object instanceof IShortcut) {
                            newList.add(object);
                        }
                    }
                }
            }
        }
        return newList;
    }

    protected void normalizeIDs(List<Object> list) {
        // The NORMALIZE_IDS_ON_EXPORT property overrides the normalizeID field, which serves as
        // its default. The normalizer is released in finally even if normalization throws.
        boolean normalizeID = ConfigurationManager.getProperty("NORMALIZE_IDS_ON_EXPORT", this.normalizeID);
        if (normalizeID) {
            IDNormalizer normalizer = new IDNormalizer(userContext);
            try {
                normalizer.normalize(list);
            } finally {
                normalizer.release();
            }
        }
    }

    private void exportList() throws Exception {
        List<Object> objectsList = null;
        try {
            // With nothing queued the method returns at once, but the finally block still reports
            // 40 percent.
            if (list.size() == 0)
                return;

            setPercentComplete(10);
            objectsList = prepareObjectsList();
            setPercentComplete(20);
            // prepareObjectsList filled the duplicate map, so it is cleared here. The loop below
            // calls canAddObject again and rebuilds it, letting each unique object pass once more.
            exportedObjects.clear();
            normalizeIDs(objectsList);
            setPercentComplete(30);

            for (int i = 0; i < objectsList.size(); i++) {
                Object object = objectsList.get(i);

                // Object wrappers to be ignored
                if (object instanceof IReference || object instanceof ConditionComponentBean
                        || object instanceof LoopComponentBean || object instanceof MemberBlockComponentBean
                        || object instanceof TemplateReferenceBean || (!canAddObject(object))) {
                    // Wrapper types are skipped, as is any object already seen in this pass, such
                    // as a second equal settings or mapping bean that bypassed the first check.
                    continue;
                }

                // Most kinds are only collected into per-kind lists here and become XML later in
                // addNodes. Deploy objects, shortcuts, dimension mappings and settings are turned
                // into nodes straight away, in queue order.
                if (object instanceof VariableBean) {
                    exportVariable((VariableBean) object);
                } else if (object instanceof SequenceBean) {
                    exportSequence((SequenceBean) object);
                } else if (object instanceof RuleBean) {
                    RuleBean rule = (RuleBean) object;
                    exportRule(rule);
                } else if (object instanceof ScriptComponentBean) {
                    exportScriptComponent((ScriptComponentBean) object);
                } else if (object instanceof FormulaComponentBean) {
                    exportFormulaComponent((FormulaComponentBean) object);
                } else if (object instanceof TemplateBean) {
                    exportTemplate((TemplateBean) object);
                } else if (object instanceof FolderBean) {
                    exportFolder((FolderBean) object);
                } else if (object instanceof DeployObjectBean) {
                    exportDeployObject((DeployObjectBean) object);
                } else if (object instanceof IShortcut) {
                    addShortCut((IShortcut) object);
                } else if (object instanceof DimensionMappingBean) {
                    exportDimensionMappings((DimensionMappingBean) object);
                } else if (object instanceof HFMGlobalSettingsBean) {
                    exportSettings((HFMGlobalSettingsBean) object);
                }
            }
        } finally {
            if (objectsList != null) {
                // The pooled list goes back to the cache even when an export step throws.
                ArrayListCache.releaseList(objectsList);
            }
            setPercentComplete(40);
        }
    }

    protected void addShortCut(IShortcut shortcut) throws Exception {
        shortCuts = addObjectNode(shortCuts, "shortcuts", shortcut);
    }

    /**
     * Sort the beans and add their nodes under the given root, creating the
     * root when needed.
     */
    protected Element addNodes(List<CoreBean> list, Element objectRoot, String nodeTag) throws Exception {
        // A null or empty list leaves the document unchanged and returns objectRoot as passed,
        // which may be null.
        int count = list == null ? 0 : list.size();
        if (count == 0)
            return objectRoot;

        if (objectRoot == null) {
            objectRoot = doc.createElement(nodeTag);
            root.appendChild(objectRoot);
        }

        // Sorting reorders the caller's list in place.
        if (count > 1) {
            Collections.sort(list, beanComparator);
        }
        for (int i = 0; i < count; i++) {
            addObjectNode(objectRoot, nodeTag, list.get(i));
        }
        return objectRoot;
    }

    /**
     * Export a VariableBean
     * 
     * @param bean
     */
    protected void exportVariable(VariableBean bean) throws Exception {
        listVars.add(bean);
    }

    /**
     * Export a SequenceBean
     * 
     * @param bean
     */
    protected void exportSequence(SequenceBean bean) throws Exception {
        if (listRuleSets == null) {
            listRuleSets = ArrayListCache.getArrayList();
        }
        listRuleSets.add(bean);
    }

    /**
     * Export a RuleBean
     * 
     * @param bean
     */
    protected void exportRule(RuleBean bean) throws Exception {
        bean.setProperty("variableusagesupdated", null);
        listRules.add(bean);
    }

    /**
     * Export a TemplateBean
     * 
     * @param bean
     */
    protected void exportTemplate(TemplateBean bean) throws Exception {
        if (listTemplates == null) {
            listTemplates = ArrayListCache.getArrayList();
        }
        listTemplates.add(bean);
    }

    /**
     * Export a ScriptComponentBean
     * 
     * @param bean
     */
    protected void exportScriptComponent(ScriptComponentBean bean) throws Exception {
        // Scripts with id 0 or less are never queued, even when this method is called directly.
        if (bean.getId() > 0) {
            if (listScripts == null) {
                listScripts = ArrayListCache.getArrayList();
            }
            listScripts.add(bean);
        }
    }

    /**
     * Export a FormulaComponentBean
     * 
     * @param bean
     */
    protected void exportFormulaComponent(FormulaComponentBean bean) throws Exception {
        // Formulas with id 0 or less are never queued, even when this method is called directly.
        if (bean.getId() > 0) {
            if (listFormulas == null) {
                listFormulas = ArrayListCache.getArrayList();
            }
            listFormulas.add(bean);
        }
    }

    /**
     * Export a FolderBean
     * 
     * @param bean
     */
    protected void exportFolder(FolderBean bean) throws Exception {
        if (listFolders == null) {
            listFolders = ArrayListCache.getArrayList();
        }
        listFolders.add(bean);
    }

    /**
     * Export a DeployObjectBean
     * 
     * @param bean
     */
    protected void exportDeployObject(DeployObjectBean bean) throws Exception {
        deployNode = addObjectNode(deployNode, "deployobjects", bean);
    }

    /*
     * Check if the object has already been exported
     */
    public boolean existObject(Object object) {
        // The lookup relies on the map key's equals and hashCode; null is never counted as
        // exported.
        if (object == null)
            return false;

        return exportedObjects.get(object) != null;
    }

    /**
     * Decides whether an object goes on and, as a side effect, marks it exported. A RuleBean with
     * id 0 returns true without being recorded, so any number of unsaved rules pass. A
     * VariableBean with id 0 takes the normal path and is accepted only once. Wrappers always pass
     * unrecorded, and any other object is recorded on first sight and rejected after that.
     */
    private boolean canAddObject(Object object) {
        if (object == null)
            return false;

        if (object instanceof CoreBean && !(object instanceof VariableBean) && ((CoreBean) object).getId() <= 0)
            return true;

        if (object instanceof ConditionComponentBean || object instanceof LoopComponentBean
                || object instanceof MemberBlockComponentBean || object instanceof TemplateReferenceBean) {
            return true;
        }

        if (!existObject(object)) {
            exportedObjects.put(object, object);
            return true;
        }
        return false;
    }

    /*
     * Create a new node and add it to the parent
     */
    protected Element createNode(Element parent, String tag) {
        // Creates the element in this document and appends it, so doc must already be set, which
        // prepareDocument ensures.
        Element node = doc.createElement(tag);
        parent.appendChild(node);
        return node;
    }

    protected Element createNode(String tag) {
        return doc.createElement(tag);
    }

    /**
     * @return Returns the includeChildren.
     */
    public boolean isIncludeChildren() {
        return includeChildren;
    }

    /**
     * @param includeChildren
     *            The includeChildren to set.
     */
    public void setIncludeChildren(boolean includeChildren) {
        this.includeChildren = includeChildren;
    }

    /**
     * @param appService
     *            The IApplicationService to set.
     */
    public void setApplicationService(IApplicationService appService) {
        this.appService = appService;
    }

    public IApplicationService getApplicationService() {
        return appService;
    }

    public IUserContext getUserContext() {
        return userContext;
    }

    public ObjectIDResolver getObjectIDResolver() {
        return resolver;
    }

    /**
     * The product attribute is written only for a set product id, using Product.getProductName.
     * The release version is always written.
     */
    private void setExportType() {
        switch (type) {
        case EXPORT:
            root.setAttribute("type", "export");
            break;
        case DEPLOY:
            root.setAttribute("type", "deploy");
            break;
        case MIGRATE:
            root.setAttribute("type", "migrate");
            break;
        case PARTIAL:
            root.setAttribute("type", "partial_deploy");
            break;
        case INTERNAL:
            root.setAttribute("type", "internal");
            break;
        }
        if (productId != -1) {
            root.setAttribute("product", Product.getProductName(productId));
        }
        root.setAttribute("version", ConfigurationManager.getReleaseVersion());
    }

    /**
     * @param dimensions
     */
    public void setDimensionMappings(IDimension[] dimensions) {
        // The mapping bean is queued like any other object and written straight under the root
        // during exportList.
        addObject(new DimensionMappingBean(dimensions));
    }

    /*
     * Hook for subclasses to transform the templates referenced by a rule.
     */
    protected void tranformTemplatesInRule(IApplicationService appService, RuleBean bean) throws Exception {
        // Nothing to be done here.
    }

    /**
     * @param dimMapping
     */
    protected void exportDimensionMappings(DimensionMappingBean dimMapping) {
        // A mapping that produces no node adds nothing to the document.
        Element node = dimMapping.generateXML(doc);
        if (node != null) {
            root.appendChild(node);
        }
    }

    /**
     * @param settings
     */
    private void exportSettings(HFMGlobalSettingsBean settings) {
        // Settings that produce no node add nothing; otherwise the node goes directly under the
        // HBRRepo root.
        Element node = settings.generateXML(doc);
        if (node != null) {
            root.appendChild(node);
        }
    }

    /**
     * @param objectRoot
     * @param nodeTag
     * @param xmlObject
     * @return
     * @throws Exception
     */
    private Element addObjectNode(Element objectRoot, String nodeTag, IXMLGenerator xmlObject) throws Exception {
        // The section element is created for the first object and returned so the caller can keep
        // it in a field. Later calls pass it back and append to the same section, and a null
        // object changes nothing.
        if (xmlObject != null) {
            if (objectRoot == null) {
                root.appendChild(objectRoot = doc.createElement(nodeTag));
            }
            objectRoot.appendChild(xmlObject.generateXML(doc));
        }
        return objectRoot;
    }

    /**
     * @param pct
     */
    private void setPercentComplete(int pct) {
        // Without a monitor, progress reports are dropped.
        if (monitor != null)
            monitor.setPercentCompleted(pct);

    }

    public void setMonitor(IStatusMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * Orders beans for output. Two variables are compared by their own compareTo. Otherwise beans
     * are ordered by object type and then by upper-case name, with false passed to Util.compareTo.
     * For example, types 3 and 5 give -2, so the type-3 bean sorts first; equal types fall through
     * to the names.
     */
    public class BeanComparator implements Comparator<CoreBean> {

        @Override
        public int compare(CoreBean b1, CoreBean b2) {
            if (b1 instanceof VariableBean && b2 instanceof VariableBean) {
                VariableBean vb1 = (VariableBean) b1;
                VariableBean vb2 = (VariableBean) b2;
                return vb1.compareTo(vb2);
            }

            if (b1 == b2) {
                return 0;
            }
            int i = b1.getObjectType() - b2.getObjectType();
            if (i != 0) {
                return i;
            }

            return Util.compareTo(b1.getUpperName(), b2.getUpperName(), false);
        }
    }

    /**
     * @param functions
     * @param productID
     * @param application
     */
    protected void addHFMFunctions(Function[] functions, int productID, String application) {
        // Adds the user functions that are used to the export list

        if (Util.isEmpty(functions)) {
            return;
        }

        for (Function function : functions) {

            try {
                // The function name's first character is dropped before lookup, so a name such as
                // xCalc is looked up as Calc. Only beans that report isFunction are queued, and
                // they are expanded later in the same prepareObjectsList loop. A null result or
                // failed cast counts as a failure for that one function only.
                if (resolver != null) {
                    RuleBean rule = (RuleBean) resolver.getRuleDesigner().getBeanForBrowsing(userContext,
                            function.getName().substring(1), productID, application, null);
                    if (rule.isFunction()) {
                        addObject(rule);
                    }
                }
            } catch (Throwable t) {
                // An error shouldnt break export
            }
        }
    }

    /**
     * @param rule
     */
    protected void addReferencedMacros(RuleBean rule) {

        // Without a resolver no macros are looked up. The queued references are turned into beans
        // by getReferenceObject when prepareObjectsList runs, so this must be called before
        // export.
        if (resolver == null) {
            return;
        }

        IReference[] references = BeanUtils.getRefrencedMacros(rule, userContext, appService, resolver);
        if (!Util.isEmpty(references)) {
            for (IReference reference : references) {
                addObject(reference);
            }
        }
    }

    /**
     * A null document keeps the current one, while the outer root is always replaced, so passing
     * null for root turns nesting off. Call this before export, since prepareDocument reads both.
     */
    public void setDocument(Document doc, Element root) {
        if (doc != null)
            this.doc = doc;
        this.docRoot = root;
    }

    /**
     * Returns the pooled lists to ArrayListCache and drops all references. Afterwards addObject
     * and export would fail on the null fields, so the instance must not be reused.
     */
    public void dispose() {
        if (list != null) {
            ArrayListCache.releaseList(list);
            list = null;
        }
        ArrayListCache.releaseList(listVars);
        ArrayListCache.releaseList(listRules);
        ArrayListCache.releaseList(listRuleSets);
        ArrayListCache.releaseList(listTemplates);
        ArrayListCache.releaseList(listFormulas);
        ArrayListCache.releaseList(listScripts);
        ArrayListCache.releaseList(listFolders);

        listVars = null;
        listRules = null;
        listRuleSets = null;
        listTemplates = null;
        listFormulas = null;
        listScripts = null;
        listFolders = null;

        if (exportedObjects != null) {
            exportedObjects.clear();
            exportedObjects = null;
        }

        beanComparator = null;

        rulesets = null;
        rules = null;
        components = null;
        variables = null;
        templates = null;
        folders = null;
        deployNode = null;
        shortCuts = null;
        root = null;
        doc = null;
        enable = null;

        this.userContext = null;
        this.resolver = null;
        this.appService = null;
        this.monitor = null;
    }

}
