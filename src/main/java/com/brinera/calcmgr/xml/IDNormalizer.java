/*
 * Renumbers the IDs of a batch of beans so each object type group gets its own compact sequence
 * from a configurable start, then rewrites references between the beans to the new numbers.
 * normalize makes two passes over the same List or array. The first pass assigns new positive IDs
 * and records old-to-new mappings per type. The second pass rewrites child references, variable
 * usages, deploy entries and shortcuts, and renumbers negative child IDs. As an IDResolver it also
 * answers lookups by name or by old ID against the current batch; release returns the pooled maps
 * and comes last.
 */
package com.brinera.calcmgr.xml;

import com.brinera.calcmgr.beans.BeanChildrenIterator;
import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.DeployObjectBean;
import com.brinera.calcmgr.beans.FormulaComponentBean;
import com.brinera.calcmgr.beans.IDResolver;
import com.brinera.calcmgr.beans.RuleBean;
import com.brinera.calcmgr.beans.ScriptComponentBean;
import com.brinera.calcmgr.beans.SequenceBean;
import com.brinera.calcmgr.beans.TemplateBean;
import com.brinera.calcmgr.beans.TemplateReferenceBean;
import com.brinera.calcmgr.beans.VariableBean;
import com.brinera.calcmgr.common.CHashMapCache;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.InternalUserContext;
import com.brinera.calcmgr.excp.CalcRuntimeException;
import com.brinera.calcmgr.excp.ObjectNotExistsException;
import com.brinera.calcmgr.interfaces.IReference;
import com.brinera.calcmgr.interfaces.IShortcut;
import com.brinera.calcmgr.interfaces.IUserContext;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IDNormalizer implements IDResolver {
    /**
     * Maps each old positive ID to its new ID, keyed first by object type after folding 8 and 11
     * into 12. It is filled in the first pass and read by getNewID.
     */
    private Map<Integer, Map<Integer, Integer>> objectMap = CHashMapCache.getMap(true);
    /**
     * Holds the last new ID handed out per folded type; a missing entry means that type's next ID
     * is startID.
     */
    private Map<Integer, Integer> newIDMap = CHashMapCache.getMap(true);
    /**
     * The List or Object[] given to normalize, kept so the name and variable lookups can scan the
     * batch after its IDs have changed.
     */
    private Object objects = null;
    private IUserContext userContext;
    /**
     * First ID given within each type; e.g. with the default 1, three rules become 1, 2 and 3.
     */
    private int startID = 1;
    /**
     * Start of the descending sequence given to child beans that have negative IDs.
     */
    private int starNonSharedID = -100;

    public IDNormalizer() {
        this(InternalUserContext.getContext());
    }

    public IDNormalizer(IUserContext userContext) {
        this.userContext = userContext;
    }

    /**
     * Returns without storing the input when Util.isEmpty reports it empty, so the lookups keep
     * working on any earlier batch.
     */
    public void normalize(Object[] objects) {
        if (Util.isEmpty(objects)) {
            return;
        }
        this.objects = objects;
        normalizeObjects();
    }

    /**
     * Only affects IDs handed out after the call, so it must come before normalize.
     */
    public void setStartingID(int id) {
        startID = id;
    }

    /**
     * Zero or positive values are ignored and the current start is kept.
     */
    public void setStartingNonSharedID(int id) {
        if (id < 0) {
            starNonSharedID = id;
        }
    }

    public void normalize(List<Object> objects) {
        if (Util.isEmpty(objects)) {
            return;
        }
        this.objects = objects;
        normalizeObjects();
    }

    /**
     * The two passes must run in this order: every mapping has to exist before any reference is
     * resolved. Otherwise getNewID would throw for references to beans that appear later in the
     * list.
     */
    private void normalizeObjects() {

        ObjectIterator it = new ObjectIterator(objects);

        try {

            while (it.hasNext()) { // builds object map
                addObject(it.next());
            }

            it.resetIndex(); // resolve object references

            while (it.hasNext()) {
                resolveReference(it.next());
            }

        } finally {
            // Only drops the iterator's hold on the batch; the batch itself is left as is.
            it.release();
        }

    }

    /**
     * Rewrites the references held by one object to the new IDs. Each branch logs and swallows its
     * own failure, so one bad bean does not stop the rest of the batch.
     */
    private void resolveReference(Object object) {

        if (object instanceof CoreBean) {

            CoreBean bean = (CoreBean) object;

            try {

                //resolve child object references;
                //formula/script components are skipped here.
                if (!(bean instanceof FormulaComponentBean) && !(bean instanceof ScriptComponentBean)) {

                    // Rules and templates are walked over all their children with a custom
                    // iterator rather than resolveChildReferences, so nested references and
                    // template references are rewritten in place.
                    if (bean instanceof RuleBean || bean instanceof TemplateBean) {

                        BeanChildrenIterator it = new BeanChildrenIterator(userContext) {

                            // Maps the ID first, then fetches the name using the new ID and the
                            // reference's type. That name is upper-cased, and it is null when no
                            // bean in the batch matches.
                            protected int compareReferenceTo(IReference reference) throws Exception {
                                reference.setID(IDNormalizer.this.getNewID(reference.getID(), reference.getObjectType()));
                                reference.setName(IDNormalizer.this.getNewName(reference.getID(), reference.getObjectType()));
                                return 0;
                            }

                            protected int compareBeanTo(CoreBean bean) throws Exception {
                                // Only positive template IDs are mapped, under object type 19.
                                // Unlike ordinary references, the name is fetched without
                                // upper-casing, and a failed mapping leaves the template reference
                                // unchanged.
                                if (bean instanceof TemplateReferenceBean) {
                                    TemplateReferenceBean tr = (TemplateReferenceBean) bean;
                                    int templID = tr.getTemplateId();
                                    if (templID > 0) {
                                        try {
                                            templID = IDNormalizer.this.getNewID(templID, 19);
                                            tr.setTemplateId(templID);
                                            //also resolve the name
                                            tr.setName(IDNormalizer.this.getNewName(templID, 19, false));
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                                return comparable.compareTo(bean);
                            }
                        };

                        try {
                            it.setAllChildren(true);
                            it.iterate(bean);
                        } catch (Throwable e) {
                            GenericLogger.logStackTrace(e);
                        } finally {
                            it.release();
                        }

                    } else {
                        // Other beans are given this normalizer as their IDResolver to rewrite
                        // their own children.
                        bean.resolveChildReferences(this);
                    }
                }

                if (bean instanceof RuleBean) { // resolve variable references
                    ((RuleBean) bean).resolveVariableUsages(userContext, this);
                }

                if (bean instanceof SequenceBean) {
                    ((SequenceBean) bean).resolveVariableUsages(userContext, this);
                }


                //assign sequential negative ids to child beans
                //that have a negative id.
                normalizeNonSharedIDS(bean);


            } catch (Exception e) {
                GenericLogger.logStackTrace(e);
            }

        } else if (object instanceof DeployObjectBean) {

            // Only positive object IDs are mapped; addObject never records zero or negative IDs,
            // so mapping them would throw.
            DeployObjectBean bean = (DeployObjectBean) object;
            try {
                if (bean.getObjectID() > 0) {
                    bean.setObjectID(getNewID(bean.getObjectID(), bean.getObjectType()));
                }
            } catch (Exception e) {
                GenericLogger.logStackTrace(e);
            }

        } else if (object instanceof IShortcut) {

            // For shortcuts only the reference ID is rewritten; the name is not updated.
            IReference ref = ((IShortcut) object).getReference();
            try {
                if (ref.getID() > 0) {
                    ref.setID(getNewID(ref.getID(), ref.getObjectType()));
                }
            } catch (Exception e) {
                GenericLogger.logStackTrace(e);
            }
        }

    }

    /**
     * Gives every visited child that has a negative ID a new number, counting down from
     * starNonSharedID. The counter restarts on each call, so with the default -100 the three such
     * children of each parent get -100, -101 and -102.
     */
    private void normalizeNonSharedIDS(CoreBean parent) {

        BeanChildrenIterator it = new BeanChildrenIterator(userContext) {
            int id = IDNormalizer.this.starNonSharedID;

            protected int compareBeanTo(CoreBean bean) {
                if (bean.getId() < 0) {
                    bean.setId(id--);
                }
                return 0;
            }
        };

        try {
            it.setAllChildren(true);
            it.iterate(parent);
        } catch (Throwable e) {
            GenericLogger.logStackTrace(e);
        } finally {
            it.release();
        }

    }

    /**
     * Folds types 8 and 11 into 12 so they share one ID sequence and one mapping table. For
     * example, an old ID looked up with type 8 finds a bean that was added as type 11.
     */
    private int getObjectType(int type) {
        switch (type) {
            case 8:
            case 11:
                return 12;
            default:
                return type;
        }
    }

    /**
     * This is the first-pass step: only CoreBeans with a positive ID are renumbered. If the same
     * old ID appears twice within one type, both beans still get distinct new IDs, but the map
     * keeps only the later one.
     */
    private void addObject(Object object) {

        if (!(object instanceof CoreBean)) return;

        CoreBean bean = (CoreBean) object;
        if (bean.getId() > 0) {
            Integer key = new Integer(getObjectType(bean.getObjectType()));
            Map<Integer, Integer> map = getObjectTypeMap(key);
            Integer newID = getNewObjectID(key);
            map.put(new Integer(bean.getId()), newID);
            bean.setId(newID);
        }

    }

    /**
     * Creates the per-type map lazily from the pool. getNewID calls this too, so looking up a type
     * never seen leaves an empty map behind.
     */
    private Map<Integer, Integer> getObjectTypeMap(Integer objectType) {

        Map<Integer, Integer> map = objectMap.get(objectType);
        if (map == null) {
            map = CHashMapCache.getMap(true);
            objectMap.put(objectType, map);
        }
        return map;

    }

    /**
     * The first call for a type yields startID and each later call yields the previous value plus
     * one; e.g. startID 10 gives 10, 11, 12.
     */
    private Integer getNewObjectID(Integer objectType) {

        Integer id = newIDMap.get(objectType);
        if (id == null) {
            id = new Integer(startID);
        } else {
            id = new Integer(id.intValue() + 1);
        }

        newIDMap.put(objectType, id);
        return id;
    }

    /**
     * Throws CalcRuntimeException 2261 with the old ID when that ID was not seen in the first
     * pass, for example a reference to an object outside the batch.
     */
    public int getNewID(int oldID, int type) throws Exception {

        Integer key = new Integer(getObjectType(type));
        Map<Integer, Integer> map = getObjectTypeMap(key);

        Integer newID = map.get(new Integer(oldID));

        if (newID == null)
            throw new CalcRuntimeException(2261, String.valueOf(oldID));

        return newID.intValue();
    }

    /**
     * Scans for a bean of the given product and exact type whose location, plan type and name
     * match through Util.compare, and returns its already-new ID or -1. Variables are skipped
     * because getNewVariableID handles them. The type is not folded here, unlike in getNewID.
     */
    public int getNewID(int product, String appName, String planType, String name, int type) throws Exception {

        ObjectIterator it = new ObjectIterator(objects);
        try {
            while (it.hasNext()) {
                Object object = it.next();
                if (object instanceof VariableBean) continue;
                if (!(object instanceof CoreBean)) continue;

                CoreBean bean = (CoreBean) object;
                if (bean.getProductID() == product && bean.getObjectType() == type) {
                    if (Util.compare(bean.getLocation(), appName, true) && Util.compare(bean.getPlanType(), planType, true)
                            && Util.compare(bean.getName(), name, true)) {
                        return bean.getId();
                    }
                }
            }
        } finally {
            it.release();
        }

        return -1; // not found, return -1
    }

    /**
     * Returns the upper-case name, which is the form used for ordinary references.
     */
    public String getNewName(int newID, int type) throws Exception {
        return getNewName(newID, type, true);
    }


    /**
     * Compares against new IDs, so it is only meaningful after the first pass. It stops at the
     * first bean whose ID and exact type both match, and returns null when none does.
     */
    public String getNewName(int newID, int type, boolean upper) throws Exception {
        ObjectIterator it = new ObjectIterator(objects);
        try {
            while (it.hasNext()) {
                Object object = it.next();
                if (!(object instanceof CoreBean)) continue;
                CoreBean bean = (CoreBean) object;
                if (bean.getId() == newID && bean.getObjectType() == type) {

                    if (upper) {
                        return bean.getUpperName();
                    }
                    return bean.getName();
                }
            }
        } finally {
            it.release();
        }
        return null;
    }


    /**
     * Resolves a variable name to its new ID, and the narrowest scope wins. A variable owned by
     * the named rule returns at once; otherwise a plan-type variable is preferred, then an
     * application one, then a global one. Each scope is only eligible when the arguments fit it:
     * global needs neither application nor plan type, and application needs a matching application
     * and no plan type.
     */
    public int getNewVariableID(int product, String appName, String planType, String ruleName, String name) throws Exception {

        ObjectIterator it = new ObjectIterator(objects);

        try {

            int ruleID = -1;
            // The owning rule is looked up as type 1 only when application, plan type and rule
            // name are all given; otherwise ruleID stays -1.
            if (!Util.isEmpty(appName) && !Util.isEmpty(planType) && !Util.isEmpty(ruleName)) {

                //look up the rule by application, plan type and name
                ruleID = getNewID(product, appName, planType, ruleName, 1);

            }

            VariableBean planVar = null;
            VariableBean appVar = null;
            VariableBean globVar = null;
            // Names are compared upper-cased against getUpperName, so the match ignores case; a
            // null name throws here.
            name = name.toUpperCase();

            while (it.hasNext()) {
                Object object = it.next();

                if (!(object instanceof VariableBean)) continue;

                VariableBean bean = (VariableBean) object;
                if (bean.getProductID() != product) continue;

                if (!bean.getUpperName().equals(name)) continue;

                // Later matches overwrite earlier ones, so when one scope holds duplicates the
                // last one in the batch wins.
                if (bean.isGlobalVariable()) {

                    if (Util.isEmpty(appName) && Util.isEmpty(planType)) {
                        globVar = bean;
                    }

                } else if (bean.isApplicationVariable()) {

                    if (Util.compare(appName, bean.getLocation(), true) && Util.isEmpty(planType)) {
                        appVar = bean;
                    }

                } else if (bean.isPlanTypeVariable()) {

                    if (Util.compare(appName, bean.getLocation(), true) && Util.compare(planType, bean.getPlanType(), true)) {
                        planVar = bean;
                    }

                } else if (bean.isObjectVariable()) {

                    // The owner's old ID is mapped to its new one before comparing with ruleID. An
                    // owner missing from the batch throws, which ends the whole lookup rather than
                    // skipping that variable.
                    int parentID = getNewID(bean.getParentId(), bean.getParentType());

                    if (parentID == ruleID) {
                        return bean.getId();
                    }

                }
            }

            if (planVar != null) return planVar.getId();

            if (appVar != null) return appVar.getId();

            if (globVar != null) return globVar.getId();

            // Reached when no scope matched; the exception carries code 3 and the upper-cased
            // name.
            throw new ObjectNotExistsException(3, name);

        } finally {
            it.release();
        }
    }

    /**
     * Returns the per-type child maps and both outer maps to the pool, then nulls the fields. The
     * normalizer must not be used afterwards, because later calls would hit null maps.
     */
    public void release() {
        CHashMapCache.releaseChildren(objectMap);
        CHashMapCache.releaseMap(objectMap);
        CHashMapCache.releaseMap(newIDMap);
        objects = null;
        objectMap = null;
        newIDMap = null;
    }

    /**
     * Walks either a List or an Object[] by index so normalize can accept both; any other input
     * gives an empty walk. resetIndex enables a second pass over the same items.
     */
    public static class ObjectIterator implements Iterator<Object> {
        int count = 0;
        List<Object> list = null;
        Object[] objArray = null;
        int index = 0;

        public ObjectIterator(Object objects) {
            if (objects instanceof List) {
                list = (List<Object>) objects;
                count = list.size();
            } else if (objects instanceof Object[]) {
                objArray = (Object[]) objects;
                count = objArray.length;
            }
        }

        @Override
        public boolean hasNext() {
            return index < count;
        }

        @Override
        public Object next() {
            // Does not check bounds, so reading past the end throws from the list or array. After
            // release it returns null while hasNext still counts toward the original size.
            Object object = null;
            if (list != null) {
                object = list.get(index);
            } else if (objArray != null) {
                object = objArray[index];
            }
            index++;
            return object;
        }

        public void resetIndex() {
            index = 0;
        }

        @Override
        public void remove() { }

        public void release() {
            objArray = null;
            list = null;
        }

    }

}
