package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.PropertyUtil;
import com.brinera.calcmgr.common.ReplacementContext;
import com.brinera.calcmgr.common.SearchContext;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.CalcMgrServerService;
import com.brinera.calcmgr.core.MessageManager;
import com.brinera.calcmgr.expressions.DataRange;
import com.brinera.calcmgr.expressions.Expression;
import com.brinera.calcmgr.expressions.Slice;
import com.brinera.calcmgr.expressions.Source;
import com.brinera.calcmgr.interfaces.Hierarchy;
import com.brinera.calcmgr.interfaces.IGenerator;
import com.brinera.calcmgr.interfaces.IHierarchy;
import com.brinera.calcmgr.interfaces.VariableDesigner;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.metadata.IMember;
import com.brinera.calcmgr.metadata.IOutlineSource;
import com.brinera.calcmgr.utils.CalcScriptStringBuffer;
import com.brinera.calcmgr.xml.XmlUtil;
import com.brinera.calcmgr.xml.handlers.LoopTagHandler;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * FIX/LOOP generator.
 *
 */
public class LoopComponentBean extends ComponentBean
{
    static final long serialVersionUID = -2889712623716050182L;

    static final String FN_IDESCANDANTS = "IDESCENDANTS";

    static final String FN_DESCANDANTS = "DESCENDANTS";

    static final String FN_ICHILDREN = "ICHILDREN";

    static final String FN_CHILDREN = "CHILDREN";
    /**
     * Counter used to hand out temporary ids for loops.
     */
    protected static int tempLoopId = 0;

    /**
     * Metadata type of loop
     */
    public static final int METADATA = 0;

    /**
     * Data type of loop
     */
    public static final int DATA = 1;

    /**
     * Fixed type of loop
     */
    public static final int FIXED = 2;

    /**
     * Unknown type of loop.
     */
    public static final int UNKNOWN = -1;

    /**
     * Member Range type of loop
     */
    public static final int MBR_RANGE = 3;


    /**
     * Type of loop.
     */
    public int loopType = UNKNOWN;

    /**
     * Collapse or exapnd status of the object on the designer.
     */
    public boolean isExpanded = true;

    /**
     * Size of the object on the designer.
     */
    protected Dimension objectSize = null;

    /**
     * Default constructor
     */
    protected LoopComponentBean()
    {
        super();
        setObjectType(10);
        setTempId();
    }

    /**
     * Return the loop type.
     */
    public int getLoopType()
    {
        return loopType;
    }

    /**
     * Set the loop type.
     */
    public void setLoopType(int type)
    {
        loopType = type;
    }

    /**
     * Is metadata loop
     */
    public boolean isMetadataLoop()
    {
        return loopType == METADATA;
    }

    /**
     * Is data loop
     */
    public boolean isDataLoop()
    {
        return loopType == DATA;
    }

    /**
     * Is fixed loop
     */
    public boolean isFixedLoop()
    {
        return loopType == FIXED;
    }

    /**
     * Override the isExpanded property.
     *
     * @see com.brinera.calcmgr.beans.ComponentBean#setIsExpanded(boolean)
     */
    public void setIsExpanded(boolean expanded)
    {
        isExpanded = expanded;
    }

    /**
     * @see com.brinera.calcmgr.beans.ComponentBean#getIsExpanded()
     */
    public boolean getIsExpanded()
    {
        return isExpanded;
    }

    /**
     * @see com.brinera.calcmgr.beans.CoreBean#copyCoreData(com.brinera.calcmgr.beans.CoreBean)
     */
    public void copyCoreData(CoreBean toBean)
    {
        super.copyCoreData(toBean);

        // Only the condition reference is copied; the condition object itself is shared with the
        // target bean.
        if (toBean instanceof LoopComponentBean)
            ((LoopComponentBean)toBean).condition = condition;
    }

    /**
     * @see com.brinera.calcmgr.beans.ComponentBean#readChildren()
     */
    protected void readChildren()
    {
        try
        {
            // Import errors are logged and swallowed, so a bad body leaves the loop with whatever
            // was parsed before the failure.
            importXML(getBody());
        } catch (Throwable t)
        {
            GenericLogger.getLogger().logStackTrace(t);
        }
    }

    /**
     * Import the loop xml.
     *
     * @param xml
     * @throws Exception
     */
    public void importXML(Object xml) throws Exception
    {
        // Null or empty XML leaves the bean untouched.
        if (!Util.isObjectEmpty(xml))
        {
            GenericLogger.entering();
            try
            {
                // Reset the display label.
                super.resetDisplayLabel();

                // Parse the XML passed.
                LoopTagHandler handler = new LoopTagHandler(this);
                XmlUtil.parse(handler, xml);

                // Clean up and set the properties.
                handler.dispose();
                // A new temp id and size are assigned after parsing, because the parsed content
                // replaces the loop's children.
                setTempId();
                setObjectSize();
            } finally
            {
                GenericLogger.exiting();
            }
        }
    }

    /**
     * @see com.brinera.calcmgr.interfaces.IGenerator#generateCalcScript(com.brinera.calcmgr.interfaces.IHierarchy,
     *      com.brinera.calcmgr.utils.CalcScriptStringBuffer)
     */
    public CalcScriptStringBuffer generateCalcScript(IHierarchy parent, CalcScriptStringBuffer buf)
    {
        GenericLogger.entering();

        StringBuilder buffer = null;
        // The parent is wrapped so children see this loop in their hierarchy. The wrapper is
        // disposed in the finally block.
        parent = new Hierarchy(parent, this);
        try
        {
            // This increment is paired with the decrement in the finally block, so nested disabled
            // objects know they are inside a disabled loop.
            if (isDisabled())
                buf.incrementDisabled();

            buf.addOffset(this);
            // The block is built in a pooled buffer swapped in here. The finally block swaps the
            // original back and returns the pooled one, even on failure.
            buffer = buf.swapBuffer(StringBufferCache.getBuffer());

            buf.startScriptBlock();
            buf.addObjectComment(super.getComment());

            String loopStart = "FIX (";
            String loopMid = ")";
            String loopEnd = "ENDFIX";
            boolean addFIX = true;

            addCaption(buf);
            addDisabled(buf);

            // A fixed loop ignores is_exclude; only the other loop types can become EXCLUDE.
            if (isFixedLoop())
            {
                loopStart = "LOOP (";
                loopMid = ")";
                loopEnd = "ENDLOOP";
            } else if (PropertyUtil.getBooleanProperty(property, "is_exclude", false))
            {
                loopStart = "EXCLUDE (";
                loopEnd = "ENDEXCLUDE";
            }

            String var;
            var = (isUsingVariable()) ? VariableHelper.getReferenceFromVariable(getVariable()) : "";

            // A non-fixed loop with no variable and with a null or empty Expression condition is
            // written without the FIX or EXCLUDE wrapper. Its formulas are then emitted at the
            // current level. A fixed loop always gets LOOP/ENDLOOP.
            if (!isFixedLoop() && (var.length() <= 0))
            {
                if (condition != null)
                {
                    if ((condition instanceof Expression) && (((Expression) condition).isEmpty()))
                        addFIX = false;
                } else
                    addFIX = false;
            }

            if (addFIX)
            {
                buf.incrementFIX();

                buf.addNewLine();
                buf.append(loopStart);
            }

            // The variable reference takes precedence over the condition; the condition is written
            // only when no variable is set.
            if (var.length() > 0)
                buf.append(var, false);
            else if ((condition != null) && (condition instanceof IGenerator))
                ((IGenerator) condition).generateCalcScript(parent, buf);

            // The break variable goes inside the parentheses after a comma, in name form rather
            // than reference form.
            var = VariableHelper.getNameFromVariable(getBreakVariable());

            if (var.length() > 0)
            {
                buf.append(",", false);
                buf.append(var, false);
            }

            if (addFIX)
            {
                buf.append(loopMid, false);
                buf.appendNewLine();

                buf.incrementTabs();
            }

            //
            // Generate the formulas.
            //
            super.generateCalcScript(parent, buf);
            // Tabs and the FIX count are undone only when they were added above, keeping them
            // balanced with the header.
            if (addFIX)
            {
                buf.deccrementTabs();

                buf.addNewLine();
                buf.append(loopEnd);

                buf.appendNewLine();

                buf.decrementFIX();
            }
        } finally
        {
            buf.endScriptBlock();
            if (isDisabled())
                buf.decrementDisabled();
            // The second argument is true only for the outermost disabled object, because the
            // disabled count has already been decremented back to zero.
            StringBufferCache.releaseBuffer(buf.resetBuffer(buffer, buf.getDisabledCount() == 0 && isDisabled()));
            parent.dispose();
            GenericLogger.exiting();
        }

        return buf;
    }

    /**
     * @see com.brinera.calcmgr.beans.IXMLWriter#generateXML(org.w3c.dom.Document)
     */
    public org.w3c.dom.Element generateXML(org.w3c.dom.Document doc) throws Exception
    {
        org.w3c.dom.Element node = XmlUtil.createNode(doc, null, "loop");

        XmlUtil.setProductAttribute(node, this);
        XmlUtil.addLocationNode(node, this);
        XmlUtil.addPlanTypeNode(node, this);

        XmlUtil.createPropertyNode(doc, node, "description", getDescription());

        // Save the size of the loop on the designer.
        createSize(false, false);
        // The size is recomputed and stored as properties before the property nodes are written,
        // so the saved width and height match the current children.
        if (objectSize != null)
        {
            setProperty("display_width", "" + objectSize.width);
            setProperty("display_height", "" + objectSize.height);
        }

        // Set the display label
        setProperty("display_label", super.getDisplayLabelValue());

        XmlUtil.createPropertyNodes(doc, node, getProperties());

        // Set the loop type
        switch (loopType)
        {
            case METADATA:
                node.setAttribute("type", "metadata");
                break;
            case DATA:
                node.setAttribute("type", "data");
                break;
            case FIXED:
                node.setAttribute("type", "fixed");
                break;
        }

        // Generate the conditions
        if (condition != null)
        {
            org.w3c.dom.Element tNode = XmlUtil.createNode(doc, node, "test");
            // A plain-text condition produces an empty test element.
            if (!(condition instanceof String))
                XmlUtil.generateXML(tNode, condition, doc);
        }

        //
        // Generate the formulas
        //
        XmlUtil.addStatementNodes(doc, node, getChildren());

        return (node);
    }

    /**
     * Find text specified in the search context.
     *
     * @see com.brinera.calcmgr.beans.CoreBean#findText(com.brinera.calcmgr.common.SearchContext)
     */
    public Object findText(SearchContext searchContext)
    {
        String var;

        // The loop's own text is checked first, then its variable and DTP properties, then the
        // condition, and the children only when the search asks for them.
        if (super.findText(searchContext) != null)
            return this;

        var = getVariable();
        if (!Util.isEmpty(var))
        {
            // Any compareTo result of 0 or above counts as a match.
            if (searchContext.getFilter().compareTo(var) > -1)
            {
                return this;
            }
        }

        var = getBreakVariable();
        if (!Util.isEmpty(var))
        {
            if (searchContext.getFilter().compareTo(var) > -1)
            {
                return this;
            }
        }

        var = getValueVariable();
        if (!Util.isEmpty(var))
        {
            if (searchContext.getFilter().compareTo(var) > -1)
            {
                return this;
            }
        }

        var = getIndexDTP();
        if (!Util.isEmpty(var))
        {
            if (searchContext.getFilter().compareTo(var) > -1)
            {
                return this;
            }
        }

        var = getDTPName();
        if (!Util.isEmpty(var))
        {
            if (searchContext.getFilter().compareTo(var) > -1)
            {
                return this;
            }
        }

        Object o;
        if ((o = BeanUtils.findText(condition, searchContext)) != null)
            return o;

        if (searchContext.isSearchChildren())
            return BeanUtils.findChildrenText(children, searchContext);

        return null;
    }

    /**
     * Replace the text matching the filter specified in the search context.
     *
     * @see com.brinera.calcmgr.beans.CoreBean#replaceText(com.brinera.calcmgr.common.ReplacementContext)
     */
    public void replaceText(ReplacementContext context)
    {
        super.replaceText(context);

        // The condition is replaced first, and it is replaced unconditionally, with no existence
        // check like the one used for names.
        condition = BeanUtils.replaceText(condition, context);

        String var;
        int count;
        String repText;

        var = getVariable();
        if (!Util.isEmpty(var))
        {
            // The replacement count is snapshotted so that a rename to a variable that does not
            // exist in scope can be undone. In that case, the count is restored, message 2314 is
            // added and the property keeps its old value.
            count = context.getReplacementCount();
            repText = BeanUtils.replaceText(var, context).toString();

            if (context.getReplacementCount() != count)
            {
                if (variableExists(context, repText))
                    setVariable(repText);
                else if (context.getReplacementCount() != count)
                {
                    // Variable name does not exist. Reset the count.
                    context.setReplacementCount(count);
                    MessageManager.addMessage(2314, var);
                }
            }
        }

        var = getBreakVariable();
        if (!Util.isEmpty(var))
        {
            count = context.getReplacementCount();
            repText = BeanUtils.replaceText(var, context).toString();

            if (context.getReplacementCount() != count)
            {
                if (variableExists(context, repText))
                    setBreakVariable(repText);
                else if (context.getReplacementCount() != count)
                {
                    // Variable name does not exist. Reset the count.
                    context.setReplacementCount(count);
                    MessageManager.addMessage(2314, var);
                }
            }
        }

        var = getValueVariable();
        if (!Util.isEmpty(var))
        {
            count = context.getReplacementCount();
            repText = BeanUtils.replaceText(var, context).toString();

            if (context.getReplacementCount() != count)
            {
                if (variableExists(context, repText))
                    setValueVariable(repText);
                else if (context.getReplacementCount() != count)
                {
                    // Variable name does not exist. Reset the count.
                    context.setReplacementCount(count);
                    MessageManager.addMessage(2314, var);
                }
            }
        }

        var = getIndexDTP();
        if (!Util.isEmpty(var))
        {
            // The same rule applies to DTP names, checked against the template's prompts and
            // reported with message 2315.
            count = context.getReplacementCount();
            repText = BeanUtils.replaceText(var, context).toString();

            if (context.getReplacementCount() != count)
            {
                if (dtpExists(context, repText))
                    setIndexDTP(repText);
                else if (context.getReplacementCount() != count)
                {
                    // DTP name does not exist. Reset the count.
                    context.setReplacementCount(count);
                    MessageManager.addMessage(2315, var);
                }
            }
        }

        var = getDTPName();
        if (!Util.isEmpty(var))
        {
            count = context.getReplacementCount();
            repText = BeanUtils.replaceText(var, context).toString();

            if (context.getReplacementCount() != count)
            {
                if (dtpExists(context, repText))
                    setDTPName(repText);
                else if (context.getReplacementCount() != count)
                {
                    // DTP name does not exist. Reset the count.
                    context.setReplacementCount(count);
                    MessageManager.addMessage(2315, var);
                }
            }
        }

        if (context.getSearchContext().isSearchChildren())
            BeanUtils.replaceChildrenText(context, children);

        // The label is reset so it is rebuilt from the replaced text.
        super.resetDisplayLabel();
    }

    /**
     * Returns true if a variable name exists in the scope.
     *
     * @param context
     * @param varName
     * @return boolean
     */
    private boolean variableExists(ReplacementContext context, String varName)
    {
        // If we are in a rule context, then check for variable in scope
        if (context.getParentBean() instanceof RuleBean)
        {
            RuleBean rule = (RuleBean) context.getParentBean();

            VariableDesigner designer = CalcMgrServerService.getVariableDesigner();

            // The reference form is reduced to a bare name before the scope lookup. The result is
            // true when a variable is found.
            return (designer.getVariableInScope(context.getUserContext(), rule.getProductID(), rule.getLocation(),
                    rule.getPlanType(), rule.getId(), rule.getObjectType(), VariableHelper.getNameFromVariable(varName),
                    true) != null);
        }

        // Outside of a rule context there is nothing to check against.
        return true;
    }

    /**
     * Returns true if a DTP name exists in the scope.
     *
     * @param context
     * @param varName
     * @return boolean
     */
    private boolean dtpExists(ReplacementContext context, String varName)
    {
        // If we are in a template context, then check for prompt
        if (context.getParentBean() instanceof TemplateBean)
        {
            TemplateBean template = (TemplateBean) context.getParentBean();

            // The DTP reference is reduced to its prompt name, and the result is true when the
            // template has that prompt.
            return (template.getPrompt(TemplateHelper.getNameFromDTP(varName)) != null);
        }

        // Outside of a template context there is nothing to check against.
        return true;
    }

    /**
     * Return the ranges supported on this loop. Return an empty array, if this object does not have the
     * corresponding list.
     *
     * @return DataRange[]
     */
    public DataRange[] getRanges()
    {
        Object c = getCondition();
        DataRange[] ret = DataRange.EMPTY_ARRAY;

        // With no condition, even a fixed loop has no ranges.
        if (c == null)
            return ret;

        if (isFixedLoop())
        {
            DataRange range = getFixedRange();
            return ((range != null) ? new DataRange[]{range} : ret);
        }

        // A condition that is not an Expression gives no ranges.
        DataRange[] ranges = (c instanceof Expression) ? ((Expression) c).convertToRange() : null;
        if (ranges != null)
            ret = ranges;

        return ret;
    }

    /**
     * Return the dimensions supported on this loop. Return an empty array, if this object does not have the
     * corresponding list.
     *
     * @return Dimension[]
     */
    public com.brinera.calcmgr.expressions.Dimension[] getDimensions()
    {
        Object c = getCondition();

        return (c != null && !isFixedLoop()) ? com.brinera.calcmgr.expressions.Dimension
                .getDimensions(c) : com.brinera.calcmgr.expressions.Dimension.EMPTY_ARRAY;
    }

    /**
     * Return the list for fixed loop. Return null if there is no fixed range.
     *
     * @return DataRange
     */
    public DataRange getFixedRange()
    {
        Object c = getCondition();
        DataRange dr = new DataRange();

        if (c == null)
            return null;

        try
        {
            // A condition that is not an Expression still yields a DataRange, with no value set.
            Expression exp = (Expression) c;

            dr.setValue(exp.toString());
            // This reads the separate "variable" property, not var_name.
            String var = getProperty("variable");
            if (var != null)
                dr.setVariable(var);

        } catch (Throwable t)
        {
        }

        return dr;
    }

    /**
     * @see com.brinera.calcmgr.beans.CoreBean#getNextTempId()
     */
    protected int getNextTempId()
    {
        // Temporary loop ids count down from the shared static counter: the first is -1, the next
        // -2, and so on, so they never reach zero or a positive value.
        return --tempLoopId;
    }

    /**
     * Generate the data for DTP generation.
     *
     * @see com.brinera.calcmgr.beans.CoreBean#applyDTP(com.brinera.calcmgr.beans.DTPContext)
     */
    public Object applyDTP(DTPContext dtpContext)
    {
        // A disabled loop contributes nothing to the template output.
        if (isDisabled())
            return Util.EMPTY_OBJECTS;

        //
        // If metadata loop, expand it using the outline.
        //
        IOutlineSource outline = dtpContext.getOutline();
        Map<String, TemplatePrompt> prompts = dtpContext.getPrompts();

        // A metadata loop whose outline supports it is expanded member by member. This path
        // returns before the flow is enabled and before the variable is substituted below.
        if (isMetadataLoop() && outline.supportsMetadataLoopInTemplate())
            return applyDataLoop(dtpContext);

        // If a DTP is used, build the condition from the prompt value.
        boolean dtpUsed = super.isDTPUsed();

        if (dtpUsed)
        {
            String dtp = super.getDTPName();

            TemplatePrompt p = prompts.get(dtp);

            // If the DTP has no matching prompt, the condition is left unchanged.
            if (p != null)
            {
                // We allow contiguous list of members for this type.
                if (p.getType() == 3)
                {
                    // Member separators become commas, so a value of "A->B" turns into "A,B".
                    String value = p.toString(outline);
                    value = value.replaceAll("->", ",");
                    condition = new Expression(new Source(value));
                } else if (p.getType() == 4)
                {
                    String value = p.toString(outline);
                    condition = new Expression(new Source(value));
                } else
                    condition = new Expression(new Source(new Slice(p.getDimensions())));
            }
        } else
        {
            // A plain-text condition is substituted as a string; any other condition object is
            // handed to the generic DTP apply.
            if (this.condition instanceof String)
            {
                condition = TemplateHelper.applyDTP(dtpContext, condition.toString());
            } else
            {
                condition = TemplateHelper.callApplyDTP(dtpContext, condition);
            }
        }

        // Enable the flow for this object in template.
        setFlowEnabled(true);

        // Only the variable name is substituted here, and only while use_var is set.
        String var = (isUsingVariable()) ? getVariable() : null;

        if (var != null)
            setVariable(TemplateHelper.applyDTP(dtpContext, var));

        return (super.applyDTP(dtpContext));
    }

    /**
     * Apply data loop setting.
     *
     * @param dtpContext
     * @return DTPObject[]
     */
    private Object applyDataLoop(DTPContext dtpContext)
    {
        // Use metadata information to expand the children.
        ArrayList<IMember[]> membersList = ArrayListCache.getArrayList();
        ArrayList<String> variableList = ArrayListCache.getArrayList();
        IOutlineSource outline = dtpContext.getOutline();
        Map<String, TemplatePrompt> prompts = dtpContext.getPrompts();

        try
        {
            // Using the loop dimensions, call the generate on the children.
            com.brinera.calcmgr.expressions.Dimension[] dimensions = getDimensions();
            // With no dimensions, nothing is expanded and the current children are returned as
            // they are.
            if (!Util.isEmpty(dimensions))
            {
                for (com.brinera.calcmgr.expressions.Dimension dim : dimensions)
                {
                    if (dim.isEmpty())
                        continue;

                    String variable = dim.getVariable();
                    String function = dim.getFunction();
                    String member = Util.removeDQuoteString(dim.getMemberString());

                    IDimension dimension = outline.findDimension(dim.getName());

                    // See if the member is a DTP and expand the
                    // prompt name to the actual value first.
                    if (TemplateHelper.isDTP(member))
                    {
                        String text = dtpContext.getDTP(TemplateHelper.getNameFromDTP(member));
                        if (text != null)
                            member = text;
                    }

                    // An empty member, including a DTP with no value, falls back to the dimension
                    // name.
                    if (Util.isEmpty(member))
                        member = dim.getName();

                    IMember mbr = null;
                    IMember[] members = null;
                    IMember[] mbrs = null;

                    if (dimension != null)
                        mbr = outline.getMember(dim.getName(), Util.removeDQuoteString(member));

                    // If the member was not found under the named dimension, it is looked up
                    // across the whole outline.
                    if (mbr == null)
                        mbr = outline.getMember(null, Util.removeDQuoteString(member));

                    if (mbr != null)
                    {
                        // Make sure the dimension is proper.
                        if (Util.isEmpty(mbr.getDimensionName()))
                        {
                            // The metadata provider does not
                            // returned the parent.
                            // Determine the dimension this
                            // member belongs to using the
                            // dimensionId
                            IDimension[] dims = outline.getDimensions();

                            for (IDimension di : dims)
                            {
                                if (mbr.getDimensionId() == di.getDimensionID())
                                {
                                    dimension = di;
                                    mbr.setParent(di);
                                    break;
                                }
                            }
                        } else
                        {
                            // Make sure the dimension matches the member's dimension.
                            if (!Util.compare(mbr.getDimensionName(), dim.getName(), true))
                            {
                                IDimension dim1 = outline.findDimension(mbr.getDimensionName());
                                if (dim1 != null)
                                    dimension = dim1;
                                // For hyperion provider, the dimension
                                // information is not available always.
                            }

                            mbr.setParent(dimension);
                        }

                        // Generate the mbr children
                        if (FN_IDESCANDANTS.equalsIgnoreCase(function))
                        {
                            mbrs = getDescandants(outline.getProvider().getDescendants(dimension, mbr.getUniqueName(),
                                    mbr.getId(), -1), null);
                            members = new IMember[mbrs.length + 1];
                            members[0] = mbr;
                            System.arraycopy(mbrs, 0, members, 1, mbrs.length);
                        } else if (FN_DESCANDANTS.equalsIgnoreCase(function))
                        {
                            members = getDescandants(outline.getProvider().getDescendants(dimension,
                                    mbr.getUniqueName(), mbr.getId(), -1), null);
                        } else if (FN_ICHILDREN.equalsIgnoreCase(function))
                        {
                            mbrs = mbr.getMembers();
                            members = new IMember[mbrs.length + 1];
                            members[0] = mbr;
                            System.arraycopy(mbrs, 0, members, 1, mbrs.length);
                        } else if (FN_CHILDREN.equalsIgnoreCase(function))
                            members = mbr.getMembers();

                        // An unrecognised function leaves members null, and an empty result is
                        // skipped. Either way, membersList and variableList stay index-aligned for
                        // callChildren.
                        if (!Util.isEmpty(members))
                        {
                            membersList.add(members);
                            variableList.add(variable);
                        }

                    // Otherwise, just log it.
                    } else
                        GenericLogger.println("Invalid member found in the metadata loop:" + member);
                }

                // If no dimension produced any members, the loop falls back to the plain apply
                // instead of an empty expansion.
                if (Util.isEmpty(membersList))
                    return super.applyDTP(dtpContext);

                ArrayList<Object> l = new ArrayList<Object>();

                TemplatePrompt indexPrompt = null;
                if (!Util.isEmpty(getIndexDTP()))
                {
                    indexPrompt = prompts.get(TemplateHelper.getNameFromDTP(getIndexDTP()));
                    // The index DTP is used only when its prompt exists and is numeric. Otherwise
                    // the index_dtp property is cleared, so the expansion runs without counting.
                    if (indexPrompt != null && indexPrompt.isNumeric())
                    {
                        indexPrompt.setValue(new Integer(0));
                    } else
                    {
                        indexPrompt = null;
                        setIndexDTP("");
                    }
                }

                try
                {
                    // Generate the children reursively.
                    callChildren(dtpContext, l, membersList, variableList, 0, indexPrompt);
                } finally
                {
                    // The children list is replaced by the expanded list even if the expansion
                    // fails partway, so the loop keeps whatever was produced up to that point.
                    children = l;
                }
            }
        } catch (Throwable t)
        {
            GenericLogger.logStackTrace(t);
        }
        finally
        {
            ArrayListCache.releaseList(variableList);
            ArrayListCache.releaseList(membersList);
        }

        return children.toArray();
    }

    /**
     * This returns all the descandants and grand descandants of the members specified.
     *
     * @param members
     * @return IMember[]
     */
    private IMember[] getDescandants(IMember[] members, ArrayList<IMember> l)
    {
        // Only the outermost call (l == null) owns a list and returns the members as an array.
        // Nested calls add to that same list and return IMember.EMPTY_ARRAY, which the caller
        // ignores. The order is depth-first: each member comes before its own descendants.
        ArrayList<IMember> list = (l == null) ? (l = ArrayListCache.getArrayList()) : null;

        try
        {
            for (IMember member : members)
            {
                l.add(member);
                // Only members whose children are already initialized are walked, so descendants
                // that were never loaded are left out of the result.
                if (member.isMembersInitialized())
                    getDescandants(member.getMembers(), l);
            }

            if (list != null)
                return list.toArray(new IMember[list.size()]);

            return IMember.EMPTY_ARRAY;

        } catch (Throwable t)
        {
            // Any failure during the walk yields an empty array rather than a partial list.
            return IMember.EMPTY_ARRAY;
        } finally
        {
            ArrayListCache.releaseList(list);
        }
    }

    /**
     * Recursively generate children recursively creating children expanding the loops. If there are
     * loops, then it will call on the item in the loop until there are no loops left.
     *
     * @param dtpContext
     * @param l
     * @param membersList
     * @param index
     */
    private void callChildren(DTPContext dtpContext, ArrayList<Object> l, ArrayList<IMember[]> membersList,
                              ArrayList<String> variableList, int index, TemplatePrompt indexPrompt)
    {
        IMember[] members = membersList.get(index);
        TemplatePrompt prompt = null;
        String variable = variableList.get(index);

        if (!Util.isEmpty(variable))
            prompt = dtpContext.getPrompts().get(TemplateHelper.getNameFromDTP(variable));

        // The last dimension's members drive the actual child expansion; every earlier dimension
        // recurses one level deeper. For two dimensions with 2 and 3 members, this gives 2 x 3 = 6
        // expansions, with the first dimension as the outer loop.
        boolean recursive = index + 1 < membersList.size();

        // If an index prompt is specified, then increment its value.
        for (IMember member : members)
        {
            // The dimension's prompt is set to the double-quoted member name before its inner loop
            // or expansion runs, so nested expansions see the current outer member.
            if (prompt != null)
                prompt.setValue(Util.dQuoteString(member.getName()));

            if (!recursive)
            {
                // The index prompt is bumped only once per innermost expansion, starting from the
                // 0 set by applyDataLoop. With 2 x 3 members it takes the values 1 to 6.
                if (indexPrompt != null)
                {
                    Integer iterCount = (Integer) indexPrompt.getValue();
                    indexPrompt.setValue(new Integer(iterCount.intValue() + 1));
                }

                callChildren(dtpContext, l);
            } else
                callChildren(dtpContext, l, membersList, variableList, index + 1, indexPrompt);
        }
    }

    /**
     * Make a copy of the children.
     *
     * @param dtpContext
     * @param l
     */
    private void callChildren(DTPContext dtpContext, ArrayList<Object> l)
    {
        // Call apply on the children and copy the items into the list
        for (Object o : children)
        {
            // Clone the object so each expansion gets its own copy.
            Object o1 = Util.cloneObject(o);

            o1 = TemplateHelper.callApplyDTP(dtpContext, o1);
            Util.addItemsToList(l, o1);
        }
    }

    /**
     * Clone this object.
     *
     * @see com.brinera.calcmgr.beans.ComponentBean#clone()
     */
    public Object clone()
    {
        LoopComponentBean l = (LoopComponentBean) super.clone();
        l.loopType = loopType;
        l.isExpanded = isExpanded;
        // The size is copied so the clone and the original can be resized independently.
        l.objectSize = (objectSize == null) ? null : new Dimension(objectSize);

        return l;
    }

    /**
     * Return the sort_dimension property set on this object. Return empty string if not set.
     *
     * @return String
     */
    public String getSortDimension()
    {
        return super.getProperty("sort_dimension", "");
    }

    /**
     * Set the sort_dimension property on this object.
     *
     * @param dimension
     */
    public void setSortDimension(String dimension)
    {
        super.setProperty("sort_dimension", dimension);
    }

    /**
     * Return the break variable specified in this loop.
     *
     * @return String
     */
    public String getBreakVariable()
    {
        return super.getProperty("break_variable");
    }

    /**
     * Set the break variable
     *
     * @param variableName
     */
    public void setBreakVariable(String variableName)
    {
        // An empty name is stored as null.
        super.setProperty("break_variable", (Util.isEmpty(variableName)) ? null : variableName);
    }

    /**
     * Return true if a variable is used
     */
    public boolean isUsingVariable()
    {
        return super.getBooleanProperty("use_var");
    }

    /**
     * Set the loop using variable.
     *
     * @param usingVariable
     */
    public void setUsingVariable(boolean usingVariable)
    {
        super.setBooleanProperty("use_var", usingVariable);
    }

    /**
     * Return the variable used in a loop to provide variable value.
     *
     * @return String
     */
    public String getVariable()
    {
        return super.getProperty("var_name");
    }

    /**
     * Set the variable
     *
     * @param varName
     */
    public void setVariable(String varName)
    {
        super.setProperty("var_name", (Util.isEmpty(varName)) ? null : varName);
        // Setting a non-empty name also turns use_var on, and an empty name turns it off.
        setUsingVariable(!Util.isEmpty(varName));
    }

    /**
     * Set the DTP name and whether a DTP is used.
     *
     * @see com.brinera.calcmgr.beans.CoreBean#setDTPName(java.lang.String)
     */
    public void setDTPName(String dtpName)
    {
        super.setDTPName(dtpName);
        // A non-empty DTP name turns DTP use on, and an empty name turns it off.
        super.setUseDTP(!Util.isEmpty(dtpName));
    }

    /**
     * Return the variable used in a loop to provide variable value.
     *
     * @return String
     */
    public String getValueVariable()
    {
        return super.getProperty("value_var");
    }

    /**
     * Set the value variable
     *
     * @param varName
     */
    public void setValueVariable(String varName)
    {
        super.setProperty("value_var", (Util.isEmpty(varName)) ? null : varName);
    }

    /**
     * Return the dtp used to provide value index
     *
     * @return String
     */
    public String getIndexDTP()
    {
        return super.getProperty("index_dtp");
    }

    /**
     * Set the dtp name used to provide value index
     *
     * @param dtpName
     */
    public void setIndexDTP(String dtpName)
    {
        super.setProperty("index_dtp", (Util.isEmpty(dtpName)) ? null : dtpName);
    }

    /**
     * Return the sort order.
     *
     * @return String
     */
    public String getSortOrder()
    {
        return super.getProperty("sort_order", "");
    }

    /**
     * Set the sort order.
     *
     * @param sortOrder
     */
    public void setSortOrder(String sortOrder)
    {
        super.setProperty("sort_order", sortOrder);
    }

    /**
     * @see com.brinera.calcmgr.beans.ComponentBean#generateCaption()
     */
    public String generateCaption()
    {
        DataRange[] ranges = getRanges();
        StringBuilder buf = StringBufferCache.getBuffer();

        try
        {
            // Non-empty range values are joined with newlines, so ranges "A" and "B" give "A\nB".
            for (int i = 0; i < ranges.length; i++)
            {
                DataRange range = ranges[i];
                Object value = range.getValue();

                if (value != null)
                {
                    value = value.toString();
                    if (((String) value).length() != 0)
                    {
                        if (buf.length() != 0)
                            buf.append("\n");

                        buf.append(value);
                    }
                }
            }

            if (buf.length() != 0)
                return buf.toString();
        } finally
        {
            StringBufferCache.releaseBuffer(buf);
        }

        // With no range text, the caption falls back to the variable reference and then to a fixed
        // string based on the loop type.
        if (isUsingVariable())
        {
            String var = getVariable();

            if (!Util.isEmpty(var))
                return VariableHelper.getReferenceFromVariable(var);
        }

        if (isFixedLoop())
            return CalcManagerStrings.getString(8);
        if (isHFM())
            return (isDataLoop()) ? CalcManagerStrings.getString(16) : CalcManagerStrings.getString(13);
        return (isMetadataLoop()) ? CalcManagerStrings.getString(301) : CalcManagerStrings.getString(13);
    }

    /**
     * Override the getScope.
     *
     * @see com.brinera.calcmgr.beans.CoreBean#getScopeName()
     */
    public String getScopeName()
    {
        String name = getName();

        // An unnamed loop uses its caption as its scope name.
        if (Util.isEmpty(name))
            return getCaption();
        return name;
    }

    /**
     * Return the display label.
     *
     * @see com.brinera.calcmgr.beans.ComponentBean#getDisplayLabel()
     */
    public String getDisplayLabel()
    {
        super.getDisplayLabel();

        // Check if the name is explicitly specified.
        if (!Util.isEmpty(super.getDisplayLabelValue()))
            return super.getDisplayLabelValue();

        // The generated caption is trimmed and stored as the label, so later calls return the
        // stored value.
        return super.setDisplayLabel(trimCaption(generateCaption()));
    }

    /**
     * Set the size of the object.
     *
     * @param dm
     */
    public void setObjectSize(Dimension dm)
    {
        objectSize = new Dimension(dm);
    }

    /**
     * @see com.brinera.calcmgr.beans.CoreBean#getObjectSize()
     */
    public Dimension getObjectSize()
    {
        return objectSize;
    }

    /**
     * Calculate the object size first from the cache or from the model if the cache is not set.
     *
     * @see com.brinera.calcmgr.beans.CoreBean#setObjectSize(java.awt.Dimension)
     */
    public void setObjectSize()
    {
        objectSize = super.calculateObjectSize(objectSize);
    }

    /**
     * @see com.brinera.calcmgr.beans.ComponentBean#childrenAdded()
     */
    protected void childrenAdded()
    {
        // Adding children clears the cached size so that the next size request recomputes it.
        objectSize = null;
    }

    /**
     * @see com.brinera.calcmgr.beans.ComponentBean#childrenRemoved()
     */
    protected void childrenRemoved()
    {
        // Removing children clears the cached size so that the next size request recomputes it.
        objectSize = null;
    }

    /**
     * @see com.brinera.calcmgr.beans.CoreBean#getObjectSize(java.awt.Dimension, boolean, boolean)
     */
    public Dimension getObjectSize(Dimension dm, boolean refresh, boolean expandAll)
    {
        // A collapsed loop uses the base size unless everything is being expanded.
        if (!getIsExpanded() && !expandAll)
            return super.getObjectSize(dm, refresh, expandAll);

        // The cached size is rebuilt when children change (which clears it), on refresh, or when
        // expanding all.
        if (objectSize == null || refresh || expandAll)
            createSize(refresh, expandAll);

        dm.width = objectSize.width;
        dm.height = objectSize.height;

        return dm;
    }

    /**
     * Create the object size from children. Add the width by 2 units and the height by 1 units.
     */
    private void createSize(boolean refresh, boolean expandAll)
    {
        Dimension childrenSize = getChildrenSize(children, refresh, expandAll);

        // Add the dimension with stroke around the children.
        objectSize = new Dimension(childrenSize.width + 2, Math.max(1, childrenSize.height) + 1);
    }

    /**
     * @see com.brinera.calcmgr.beans.CoreBean#getVariablesUsed(com.brinera.calcmgr.beans.VariableScanContext)
     */
    public void getVariablesUsed(VariableScanContext context) throws Exception
    {
        String var;

        // Variables are recorded by bare name, whether they were stored in name or reference form.
        if (!Util.isEmpty(var = getVariable()))
            context.addVariable(VariableHelper.getNameFromVariable(var));
        if (!Util.isEmpty(var = getValueVariable()))
            context.addVariable(VariableHelper.getNameFromVariable(var));
        if (!Util.isEmpty(var = getBreakVariable()))
            context.addVariable(VariableHelper.getNameFromVariable(var));

        var = getProperty("variable");
        if (!Util.isEmpty(var))
            context.addVariable(VariableHelper.getNameFromVariable(var));

        // Variables inside the condition are collected as well, before the children are scanned.
        if (condition != null)
            VariableHelper.parseObjectForVariables(context, condition);

        super.getVariablesUsed(context);
    }
}
