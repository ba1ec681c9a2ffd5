/*
 * Models an IF/ELSE block of a calculation script as a condition plus two ordered child lists:
 * statements for when the condition holds and statements for when it does not. Every branch
 * accessor calls initializeChildren first, and each change clears the cached display size so it is
 * rebuilt on the next size request. The same tree is written to XML under an "if" node, parsed
 * back through IfTagHandler, and emitted as calc script text with IF, ELSE and ENDIF. When a
 * template prompt decides the condition, applyDTP can reduce the block to one branch. A condition
 * that is the sole else child is written as an ELSE IF chain, not as a nested block.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.ReplacementContext;
import com.brinera.calcmgr.common.SearchContext;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.excp.DTPNotFoundException;
import com.brinera.calcmgr.excp.NoDTPAssociatedException;
import com.brinera.calcmgr.excp.NoDTPValueAssociatedException;
import com.brinera.calcmgr.expressions.Function;
import com.brinera.calcmgr.interfaces.Hierarchy;
import com.brinera.calcmgr.interfaces.IGenerator;
import com.brinera.calcmgr.interfaces.IHierarchy;
import com.brinera.calcmgr.interfaces.ObjectIDResolver;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.utils.CalcScriptStringBuffer;
import com.brinera.calcmgr.xml.XmlUtil;
import com.brinera.calcmgr.xml.handlers.IfTagHandler;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The inherited condition field may be a String, an IGenerator or another object, and each method
 * below branches on that type.
 */
public class ConditionComponentBean extends ComponentBean {

    static final long serialVersionUID = 8922516193183398648L;

    /**
     * Statements of the then branch. Null means no list exists yet, and every accessor here treats
     * null as empty; the setters refill an existing list in place instead of replacing it.
     */
    public ArrayList<Object> trueChildren = null;

    /**
     * Statements of the else branch; when it holds exactly one ConditionComponentBean, script
     * generation and sizing treat the block as ELSE IF.
     */
    public ArrayList<Object> falseChildren = null;

    /**
     * When false, getObjectSize hands sizing to the superclass unless a compute is forced.
     */
    public boolean isExpanded = true;

    /**
     * Cached layout size, reset to null by childrenAdded and childrenRemoved and rebuilt by
     * createSize.
     */
    protected Dimension objectSize = null;

    /**
     * Shared by all instances; getNextTempId counts it down, so temporary ids are negative.
     */
    protected static int tempConditionId = 0;

    public static final String DUMMY_MEMBER_BLOCK = "AlexDoe";

    /**
     * Set by applyDTP: both stay true unless a debug-mode prompt evaluation marks one branch as
     * the one not taken.
     */
    public boolean trueBranchEnabled = true;
    public boolean falseBranchEnabled = true;

    /**
     * The temporary id is assigned here and again by importXML after the children are parsed.
     */
    protected ConditionComponentBean() {
        super();
        setObjectType(9);
        setTempId();
    }

    @Override
    public void setIsExpanded(boolean isExpanded) {
        this.isExpanded = isExpanded;
    }

    public boolean getIsExpanded() {
        return isExpanded;
    }

    /**
     * Returns 0 while no then list exists.
     */
    public int getThenObjectCount() {
        initializeChildren();
        return trueChildren != null ? trueChildren.size() : 0 ;
    }

    public int getElseObjectCount() {
        initializeChildren();
        return falseChildren != null ? falseChildren.size() : 0 ;
    }

    /**
     * Returns a new array, so changing it does not touch the branch; with no list the shared empty
     * array is returned.
     */
    public Object[] getThenObjects() {
        initializeChildren();
        return trueChildren != null ? trueChildren.toArray() : Util.EMPTY_OBJECTS;
    }

    /**
     * Replaces the contents of the then branch; code holding the old list object sees the new
     * contents.
     */
    public void setThenObjects(Object[] objects) {
        initializeChildren();
        if (trueChildren == null) {
            trueChildren = new ArrayList<Object>();
        }
        else {
            trueChildren.clear();
        }
        Util.addToList(trueChildren , objects);
        childrenAdded();
    }

    public void setThenObjects(List<Object> list) {
        initializeChildren();
        if (trueChildren == null) {
            trueChildren = new ArrayList<Object>();
        }
        else {
            trueChildren.clear();
        }
        trueChildren.addAll(list);
        childrenAdded();
    }

    public Object[] getElseObjects() {
        initializeChildren();
        return falseChildren != null ? falseChildren.toArray() : Util.EMPTY_OBJECTS;
    }

    public void setElseObjects(Object[] objects) {
        initializeChildren();
        if (falseChildren == null) {
            falseChildren = new ArrayList<Object>();
        }
        else {
            falseChildren.clear();
        }
        Util.addToList(falseChildren , objects);
        childrenAdded();
    }

    public void setElseObjects(List<Object> list) {
        initializeChildren();
        if (falseChildren == null) {
            falseChildren = new ArrayList<Object>();
        }
        else {
            falseChildren.clear();
        }
        falseChildren.addAll(list);
        childrenAdded();
    }

    /**
     * The child is validated before the list is touched; the index follows ArrayList.add, from 0
     * to size inclusive.
     */
    public void addElseChild(int index , Object child) {
        if (!isValidChild(child)) {
            throwInvalidChild(child);
        }
        initializeChildren();
        if (falseChildren == null) {
            falseChildren = new ArrayList<Object>();
        }
        falseChildren.add(index , child);
        childrenAdded();
    }

    /**
     * Replaces the then child at index, which must be below the current size when a list exists.
     */
    public void setThenChild(int index , Object child) {
        if (!isValidChild(child)) {
            throwInvalidChild(child);
        }
        initializeChildren();
        if (trueChildren == null) {
            trueChildren = new ArrayList<Object>();
            trueChildren.add(child);
        }
        else {
            trueChildren.set(index , child);
        }

        childrenAdded();
    }

    public void setElseChild(int index , Object child) {
        if (!isValidChild(child)) {
            throwInvalidChild(child);
        }
        initializeChildren();
        if (falseChildren == null) {
            falseChildren = new ArrayList<Object>();
            falseChildren.add(child);
        }
        else {
            falseChildren.set(index , child);
        }

        childrenAdded();
    }

    /**
     * Inserts at index and shifts later then children right, unlike setThenChild, which
     * overwrites.
     */
    public void addThenChild(int index , Object child) {
        if (!isValidChild(child)) {
            throwInvalidChild(child);
        }
        initializeChildren();
        if (trueChildren == null) {
            trueChildren = new ArrayList<Object>();
        }
        trueChildren.add(index , child);
        childrenAdded();
    }

    /**
     * Returns the removed then child, or null when no list exists; the cached size is cleared in
     * both cases.
     */
    public Object removeThenChild(int index) {
        initializeChildren();
        childrenRemoved();
        return (trueChildren != null ? trueChildren.remove(index) : null);
    }

    /**
     * Removal is done by the superclass helper applied to the then list.
     */
    public Object removeThenChildByReference(Object child) {
        initializeChildren();
        return super.removeChildByReference(trueChildren , child);
    }

    public Object removeElseChildByReference(Object child) {
        initializeChildren();
        return super.removeChildByReference(falseChildren , child);
    }

    public int getThenChildReferenceIndex(Object child) {
        initializeChildren();
        return super.getChildReferenceIndex(trueChildren , child);
    }

    public int getElseChildReferenceIndex(Object child) {
        initializeChildren();
        return super.getChildReferenceIndex(falseChildren , child);
    }

    public Object removeElseChild(int index) {
        initializeChildren();
        childrenRemoved();
        return (falseChildren != null ? falseChildren.remove(index) : null);
    }

    /**
     * Targets of another type get only the base data. The branches are copied as new lists through
     * Util.cloneArrayList, while the condition reference is shared.
     */
    @Override
    public void copyCoreData(CoreBean toBean) {
        super.copyCoreData(toBean);
        if (toBean instanceof ConditionComponentBean) {
            ConditionComponentBean bean = (ConditionComponentBean) toBean;
            bean.condition = condition;
            bean.trueChildren = Util.cloneArrayList(trueChildren);
            bean.falseChildren = Util.cloneArrayList(falseChildren);
        }
    }

    /**
     * Any Throwable from parsing the body is logged and not rethrown, so callers see no failure.
     */
    @Override
    protected void readChildren() {
        try {
            importXML(getBody());
        }
        catch (Throwable e) {
            GenericLogger.getLogger().logStackTrace(e);
        }
    }

    /**
     * Empty input does nothing. The display label is reset before parsing so it is regenerated
     * from the new condition. After the handler fills this bean, the temp id and size are
     * recomputed from the parsed children.
     */
    public void importXML(Object xml) throws Exception {
        if (!Util.isObjectEmpty(xml)) {
            GenericLogger.entering();
            try {
                resetDisplayLabel();
                IfTagHandler thandler = new IfTagHandler(this);
                XmlUtil.parse(thandler , xml);
                thandler.dispose();
                setTempId();
                setObjectSize();
            }
            finally {
                GenericLogger.exiting();
            }
        }
    }

    /**
     * Returns this bean, not the matching child, when the base text, the member block or any child
     * in either branch matches. Children are searched only when the context asks for it, and the
     * result is null when nothing matched.
     */
    @Override
    public Object findText(SearchContext context) {
        GenericLogger.entering();
        try {
            if (super.findText(context) != null) {
                return this;
            }
            String mbrBlock = getMemberBlock();
            // Check whether member block is within search filter
            if (context.getFilter().compareTo(mbrBlock) > -1) {
                return this;
            }
            if (context.isSearchChildren()) {
                Object obj = BeanUtils.findChildrenText(trueChildren , context);
                if (obj != null) {
                    return this;
                }
            }
            if (context.isSearchChildren()) {
                Object obj = BeanUtils.findChildrenText(falseChildren , context);
                if (obj != null) {
                    return this;
                }
            }
        }
        finally {
            GenericLogger.exiting();
        }
        return null;
    }

    /**
     * Replacement covers the base text, the condition, the "memberblock" property and,
     * recursively, both branches.
     */
    @Override
    public void replaceText(ReplacementContext context) {
        GenericLogger.entering();
        try {
            super.replaceText(context);
            condition = BeanUtils.replaceText(condition , context);
            BeanUtils.replaceText(property , "memberblock" , context);
            BeanUtils.replaceChildrenText(context , trueChildren);
            BeanUtils.replaceChildrenText(context , falseChildren);
        }
        finally {
            GenericLogger.exiting();
        }
    }

    /**
     * Writes IF cond, the then statements, then ELSE and the else statements or ENDIF. For
     * example, a condition "a > b" with one else child that is a condition "c" yields IF (a > b)
     * ... ELSE IF (c) ... ENDIF, with the nested bean writing the ENDIF. Output goes to a pooled
     * buffer that the finally block merges back.
     */
    @Override
    public CalcScriptStringBuffer generateCalcScript(IHierarchy parent , CalcScriptStringBuffer buf) {
        GenericLogger.entering();
        StringBuilder buffer = null;
        Hierarchy p = null;
        String prefix;
        String postfix;
        try {
            // True when the parent has just written ELSE, meaning this bean follows it directly as
            // the ELSE IF part of a chain.
            boolean elseIf = buf.endsWith("ELSE" , true);
            buf.addOffset(this);
            // buffer used by writing comments
            buffer = buf.swapBuffer(StringBufferCache.getBuffer());
            String lastMemberBlock = buf.getLastBlockMember();

            // A trailing ELSE counts only when the parent object is itself a condition bean.
            if (!(parent.getObject() instanceof ConditionComponentBean))
                elseIf = false;

            buf.startScriptBlock();
            buf.addNewLine();

            prefix = "IF ";
            postfix = " ";
            String cond = "";
            // An IGenerator condition is rendered into a temporary buffer that shares the
            // resolver, rule and plan type; other objects use toString.
            if (condition != null) {
                if (condition instanceof IGenerator) {
                    CalcScriptStringBuffer tmpBuf = new CalcScriptStringBuffer(buf
                            .getUserContext() , buf.getAppService() , buf.getRule());
                    try {
                        tmpBuf.setObjectResolver(buf.getObjectResolver());
                        tmpBuf.setRule(buf.getRule());
                        tmpBuf.setPlanType(buf.getPlanType());
                        ((IGenerator) condition).generateCalcScript(parent , tmpBuf);
                        cond = tmpBuf.toString().trim();
                    }
                    finally {
                        tmpBuf.dispose();
                    }
                }
                else {
                    cond = condition.toString().trim();
                }

                // Example: "IF (a > b)" becomes "(a > b)" here, and the text is kept as is. "IFX >
                // 1" is not stripped because its third character is a letter.
                cond = CalcScriptStringBuffer.fixEqualityOperator(cond);

                // drop a leading IF keyword from the condition text
                if (cond.length() > 1 && cond.substring(0 , 2).equalsIgnoreCase("IF")
                        && (cond.length() == 2 || Character.isWhitespace(cond.charAt(2)) || cond.charAt(2) == '(')) {
                    cond = cond.substring(2).trim();
                }
                // Unbracketed text is wrapped, so "a > b" becomes "IF (a > b)"; already-bracketed
                // text keeps a trailing space instead.
                if (!Util.isEnclosedInBrackets(cond)) {
                    prefix += "(";
                    postfix = ")";
                }
            }
            else {
                // With no condition the line is written as "IF () ".
                cond = "()";
            }

            // member blocks
            String mbrBlock = null;
            if (Util.isEmpty(lastMemberBlock)) {
                mbrBlock = getInnerMemberBlock(buf , parent , buf.getObjectResolver() , buf
                        .getPlanType());
                if (!Util.isEmpty(mbrBlock)) {
                    buf.addMemberBlock(mbrBlock);
                }
            }

            // comments
            if (!elseIf) {
                // In an ELSE IF chain, the parent has already written this bean's comment before
                // the ELSE.
                buf.addObjectComment(super.getComment());
            }

            // if
            buf.append(prefix , !elseIf);
            buf.append(cond , false);
            buf.append(postfix , false);
            buf.appendNewLine();

            // Children get a hierarchy node linking them to this bean, so nested conditions can
            // find it as their near parent; it is disposed in finally.
            p = new Hierarchy(parent , this);
            // an empty then branch gets a lone semicolon
            if (!Util.isEmpty(trueChildren)) {
                buf.incrementTabs();
                BeanUtils.getChildrenCalcScript(this , p , trueChildren , buf);
                buf.deccrementTabs();
            }
            else {
                buf.incrementTabs();
                buf.addNewLine();
                buf.append(";");
                buf.appendNewLine();
                buf.deccrementTabs();
            }

            // else
            if (!Util.isEmpty(falseChildren)) {
                // the comment of a nested condition is written before the ELSE
                if (falseChildren.get(0) instanceof ConditionComponentBean)
                    buf.addObjectComment(((ConditionComponentBean) falseChildren.get(0))
                            .getComment());
                // For ELSE IF, the nested condition is written right after ELSE on the same line
                // and closes the chain itself, so no ENDIF is added here.
                buf.append("ELSE");
                if (!isElseIf()) {
                    buf.appendNewLine();
                    buf.incrementTabs();
                    BeanUtils.getChildrenCalcScript(this , p , falseChildren , buf);
                    buf.deccrementTabs();
                    buf.append("ENDIF");
                    buf.appendNewLine();
                } else {
                    BeanUtils.getChildrenCalcScript(this , p , falseChildren , buf);
                }

            }
            else {
                buf.append("ENDIF");
                buf.appendNewLine();
            }

            if (!Util.isEmpty(mbrBlock)) {
                buf.endMemberBlock();
            }

            return buf;
        }
        finally {
            // Cleanup runs even if generation throws. The script block is ended, and the pooled
            // buffer is swapped back through resetBuffer with isDisabled, then returned to the
            // cache.
            if (p != null)
                p.dispose();
            buf.endScriptBlock();
            StringBufferCache.releaseBuffer(buf.resetBuffer(buffer, isDisabled()));
            GenericLogger.exiting();
        }

    }

    /**
     * True only when the else branch holds exactly one child and that child is a condition bean.
     */
    public boolean isElseIf() {
        if ((Util.isEmpty(falseChildren) == false) && (falseChildren .size() == 1)
                && (falseChildren.get(0) instanceof ConditionComponentBean)) {
            return true;
        }
        return false;
    }

    /**
     * Builds an "if" element holding location, plan type, description, properties, a "test" node
     * with the condition, and optional "then" and "else" nodes. Empty branches produce no node.
     */
    @Override
    public Element generateXML(Document doc) throws Exception {
        GenericLogger.entering();
        try {
            Element node, tNode;
            node = XmlUtil.createNode(doc , null , "if");
            XmlUtil.setProductAttribute(node , this);
            XmlUtil.addLocationNode(node , this);
            XmlUtil.addPlanTypeNode(node , this);
            XmlUtil.createPropertyNode(doc , node , "description" , getDescription());

            // The size is rebuilt and stored as properties before they are written, so the display
            // width, height and label go into the XML; this changes the bean's own properties.
            createSize(false , false);
            if (objectSize != null) {
                setProperty("display_width" , "" + objectSize.width);
                setProperty("display_height" , "" + objectSize.height);
            }

            setProperty("display_label" , super.getDisplayLabelValue());
            XmlUtil.createPropertyNodes(doc , node , getProperties());

            tNode = XmlUtil.createNode(doc , node , "test");

            if (condition != null) {
                // A String condition is wrapped as expression/user_inp text; other objects
                // serialize themselves through XmlUtil.
                if (!(condition instanceof String)) {
                    XmlUtil.generateXML(tNode , condition , doc);
                }
                else {
                    Element node1 = XmlUtil.createNode(doc , tNode , "expression");
                    node1 = XmlUtil.createNode(doc , node1 , "user_inp");
                    node1.appendChild(doc.createTextNode(condition.toString()));
                }
            }

            if (Util.isEmpty(trueChildren) == false) {
                Element thenNode = XmlUtil.createNode(doc , node , "then");
                XmlUtil.addStatementNodes(doc , thenNode , trueChildren.toArray());
            }

            if (Util.isEmpty(falseChildren) == false) {
                Element elseNode = XmlUtil.createNode(doc , node , "else");
                XmlUtil.addStatementNodes(doc , elseNode , falseChildren.toArray());
            }
            return node;
        }
        finally {
            GenericLogger.exiting();
        }
    }

    /**
     * Each branch is refilled with its resolved components; the setters clear the cached size as a
     * side effect.
     */
    @Override
    public void resolveChildReferences(IDResolver objResolver) throws Exception {
        GenericLogger.entering();
        try {
            super.resolveChildReferences(objResolver);
            Object[] obj = getThenObjects();
            setThenObjects(BeanUtils.resolveComponents(obj , objResolver));
            obj = getElseObjects();
            setElseObjects(BeanUtils.resolveComponents(obj , objResolver));
        }
        finally {
            GenericLogger.exiting();
        }
    }

    /**
     * The clone gets its own branch lists, condition copy and Dimension, so later changes do not
     * flow back to this bean.
     */
    @Override
    public Object clone() {
        ConditionComponentBean clone = (ConditionComponentBean) super.clone();
        clone.trueChildren = Util.cloneArrayList(trueChildren);
        clone.falseChildren = Util.cloneArrayList(falseChildren);
        clone.condition = Util.cloneObject(condition);

        clone.objectSize = (objectSize == null) ? null : (Dimension) objectSize.clone();

        clone.trueBranchEnabled = trueBranchEnabled;
        clone.falseBranchEnabled = falseBranchEnabled;
        return clone;
    }

    /**
     * In normal mode, when a prompt decides the condition, the chosen branch's array is returned
     * so the caller can put those statements in place of this block. Otherwise this bean is
     * returned after substituting into the member block, the condition and both branches.
     */
    @Override
    public Object applyDTP(DTPContext dtpContext) {
        GenericLogger.entering();
        try {
            String mbrBlock = getMemberBlock();
            if (mbrBlock.length() > 0) {
                setMemberBlock(TemplateHelper.applyDTP(dtpContext , mbrBlock));
            }
            // These locals default to true and always overwrite the fields, so a flag from an
            // earlier debug run is reset.
            boolean trueBranchEnabled = true;
            boolean falseBranchEnabled = true;
            if (isDTPUsed()) {
                try {
                    // If evaluation throws, both branches stay enabled and the whole block is
                    // kept.
                    boolean evaluate = evaluateDTP(dtpContext.getPrompts() , dtpContext.getOutline());
                    if (!TemplatePrompt.isDebug(dtpContext.getPrompts())) {
                        if (evaluate) {
                            TemplateHelper.applyDTP(dtpContext , this.trueChildren);
                            return getThenObjects();
                        }
                        TemplateHelper.applyDTP(dtpContext , falseChildren);
                        return getElseObjects();
                    }
                    // in debug mode both branches are kept and only flagged
                    trueBranchEnabled = evaluate;
                    falseBranchEnabled = !evaluate;
                }
                catch (NoDTPAssociatedException e) {
                }
                catch (NoDTPValueAssociatedException e) {
                }
                catch (DTPNotFoundException e) {
                }
                catch (Exception e) {
                }
            }
            setTrueBranchEnabled(trueBranchEnabled);
            setFalseBranchEnabled(falseBranchEnabled);
            // String conditions are substituted as text; other objects go through callApplyDTP.
            if (condition instanceof String) {
                condition = TemplateHelper.applyDTP(dtpContext , condition.toString());
            }
            else {
                condition = TemplateHelper.callApplyDTP(dtpContext , condition);
            }

            TemplateHelper.applyDTP(dtpContext , trueChildren);
            TemplateHelper.applyDTP(dtpContext , falseChildren);

            return this;
        }
        finally {
            GenericLogger.exiting();
        }
    }

    /**
     * Pre-decrement makes the first id -1, then -2, and so on.
     */
    @Override
    protected int getNextTempId() {
        return --tempConditionId;
    }

    /**
     * Never returns null: a missing property gives "", and a set value is trimmed.
     */
    public String getMemberBlock() {
        String mbrBlock = getProperty("memberblock");
        if (mbrBlock == null)
            return "";
        else
            return mbrBlock.trim();
    }

    /**
     * Variable references are stored unchanged. Otherwise one quote is removed from a doubled pair
     * at either end, so ""Jan"" becomes "Jan"; null is stored as given.
     */
    public void setMemberBlock(String mbrBlock) {
        if ((mbrBlock != null) && !VariableHelper.isVariable(mbrBlock)) {
            // strip a doubled quote at either end
            if (mbrBlock.startsWith("\"\"")) {
                mbrBlock = mbrBlock.substring(1);
            }
            if (mbrBlock.endsWith("\"\"")) {
                mbrBlock = mbrBlock.substring(0 , mbrBlock.length() - 1);
            }
        }
        setProperty("memberblock" , mbrBlock);
    }

    /**
     * The caption is the condition text, or "IF" when there is none.
     */
    @Override
    public String generateCaption() {
        if (condition != null)
            return condition.toString();
        else
            return "IF";
    }

    /**
     * Falls back to the caption when the bean has no name.
     */
    @Override
    public String getScopeName() {
        String name = getName();
        if (Util.isEmpty(name))
            return getCaption();
        else
            return name;
    }

    /**
     * Uses the stored block with its double quotes removed. When that is empty and no ancestor in
     * the hierarchy is a condition bean, MemberBlockHelper derives one; a nested condition returns
     * the empty value.
     */
    private String getInnerMemberBlock(CalcScriptStringBuffer buf , IHierarchy parent , ObjectIDResolver resolver , IDatabase planType) {
        String mbrBlock = Util.removeDQuoteString(getMemberBlock());
        // only an outermost condition derives a member block
        if (Util.isEmpty(mbrBlock)) {
            IHierarchy ifParent = parent != null ? parent.getNearParent(ConditionComponentBean.class) : null;
            if (ifParent == null) {
                mbrBlock = MemberBlockHelper.getMemberBlock(buf , this , resolver , planType);
            }
        }
        return mbrBlock;
    }

    /**
     * A stored label is returned as is; otherwise one is built from the trimmed caption, and
     * setDisplayLabel stores and returns it.
     */
    @Override
    public String getDisplayLabel() {
        super.getDisplayLabel();
        if (super.getDisplayLabelValue() != null) {
            return super.getDisplayLabelValue();
        }
        return setDisplayLabel(trimCaption(generateCaption()));
    }

    /**
     * Copies the argument so the caller's Dimension is not shared.
     */
    public void setObjectSize(Dimension dm) {
        objectSize = new Dimension(dm);
    }

    @Override
    public Dimension getObjectSize() {
        return objectSize;
    }

    /**
     * Recomputed by the superclass from the current size.
     */
    public void setObjectSize() {
        objectSize = super.calculateObjectSize(objectSize);
    }

    @Override
    protected void childrenAdded() {
        objectSize = null;
    }

    @Override
    protected void childrenRemoved() {
        objectSize = null;
    }

    /**
     * A collapsed bean is sized by the superclass unless fCompute is set. Otherwise the cache is
     * rebuilt when empty or when refresh or compute is requested, then copied into dm, which is
     * returned.
     */
    @Override
    public Dimension getObjectSize(Dimension dm , boolean fRefresh , boolean fCompute) {
        if (getIsExpanded() == false && fCompute == false) {
            return super.getObjectSize(dm , fRefresh , fCompute);
        }
        if (objectSize == null || fRefresh == true || fCompute == true) {
            createSize(fRefresh , fCompute);
        }
        dm.width = objectSize.width;
        dm.height = objectSize.height;

        return dm;
    }

    /**
     * Width is 2 plus the wider branch, and height is the sum of the branch heights, each at least
     * 1. Example: a then branch of 5x3 and an empty else of 4x0 give 7x4.
     */
    private void createSize(boolean fRefresh , boolean fCompute) {
        Dimension dm;
        Dimension fdm;
        dm = getChildrenSize(trueChildren , fRefresh , fCompute);
        fdm = getChildrenSize(falseChildren , fRefresh , fCompute);

        // right boundary
        if (falseChildren != null && falseChildren.size() == 1
                && falseChildren.get(0) instanceof ConditionComponentBean
                && (((ConditionComponentBean) falseChildren.get(0)).isExpanded || fCompute)) {
            fdm.width -= 2;
        }
        objectSize = new Dimension(2 + Math.max(dm.width , fdm.width) ,
                Math.max(dm.height , 1) + Math.max(fdm.height , 1));
    }

    /**
     * Only the condition is scanned here; children are not visited by this method.
     */
    @Override
    public void getVariablesUsed(VariableScanContext context) throws Exception {
        if (condition != null) {
            VariableHelper.parseObjectForVariables(context , condition);
        }
    }

    /**
     * Functions are taken from the condition only, not from either branch.
     */
    public Function[] getHFMFunctionsUsed() {
        return BeanUtils.getHFMFunctionsUsed(condition);
    }

    public boolean isTrueBranchEnabled() {
        return trueBranchEnabled;
    }

    public void setTrueBranchEnabled(boolean trueBranchEnabled) {
        this.trueBranchEnabled = trueBranchEnabled;
    }

    public boolean isFalseBranchEnabled() {
        return falseBranchEnabled;
    }

    public void setFalseBranchEnabled(boolean falseBranchEnabled) {
        this.falseBranchEnabled = falseBranchEnabled;
    }

}
