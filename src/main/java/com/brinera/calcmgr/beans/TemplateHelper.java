/*
 * Expands template references inside a rule's bean tree, substitutes bracketed design-time prompt
 * names such as [Scenario] in script text with prompt values, and recalculates dependent prompt
 * values and allowable dimensions when a prompt changes. transformTemplates walks the tree and
 * replaces each TemplateReferenceBean with its template's children. A map keyed by object type and
 * id stops a bean from being transformed twice within one call. The text methods find names
 * through varPattern, which matches one bracketed name with no nested brackets. Prompt updates run
 * from updateUpperPOVDTP through updateUpperPOVDependancies, applySourceDTPValue and
 * resetDependentPromptsValue, which uses getDependentPrompts to find dependents and recurses into
 * them.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.CHashMap;
import com.brinera.calcmgr.common.CHashMapCache;
import com.brinera.calcmgr.common.CalcManagerTraceMessages;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.CalcMgrServerService;
import com.brinera.calcmgr.core.CalcMgrSession;
import com.brinera.calcmgr.core.CalcScriptParseHelper;
import com.brinera.calcmgr.excp.ApplicationNotFoundException;
import com.brinera.calcmgr.excp.PlanTypeNotFoundException;
import com.brinera.calcmgr.expressions.Dimension;
import com.brinera.calcmgr.expressions.Expression;
import com.brinera.calcmgr.expressions.Function;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IGenerator;
import com.brinera.calcmgr.interfaces.ITemplateBeanReference;
import com.brinera.calcmgr.interfaces.ITemplateHandler;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.interfaces.TemplateDesigner;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.metadata.IOutlineSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All members are static and the class holds no mutable state of its own; scratch lists, buffers
 * and maps come from the ArrayListCache, StringBufferCache and CHashMapCache pools and are handed
 * back after use.
 */
public class TemplateHelper
{
    /**
     * Matches '[' followed by one or more characters that are neither '[' nor ']', then ']'; in
     * "FIX([Scen], [[x]])" it finds "[Scen]" and the inner "[x]", never a span that contains a
     * nested bracket.
     */
    public static final String varString = "\\[[^\\]\\[]+\\]";

    /**
     * Compiled once and shared; each caller gets a fresh Matcher through getDTPMatcher, because a
     * Matcher keeps per-search state.
     */
    public static final Pattern varPattern = Pattern.compile(varString, Pattern.CASE_INSENSITIVE);

    /**
     * Parameter list used by callApplyDTP to look up a public applyDTP(DTPContext) method by
     * reflection on objects that are neither CoreBean nor IGenerator.
     */
    static final Class<?>[] applyDTPArg = new Class[]
            { DTPContext.class };

    private static final String APPLY_DTP_METHOD_NAME = "applyDTP";

    /**
     * Entry point for a whole rule. The map is seeded with the rule itself, so a child bean
     * carrying the same object type and id is kept but not transformed again.
     */
    public static void transformTemplates(IUserContext userContext, IApplicationService appService,
            TemplateDesigner templateDesigner, RuleBean bean) throws Exception
    {
        HashMap<Long, CoreBean> map = new HashMap<Long, CoreBean>();
        putBean(map, bean);
        Object[] children = transformTemplates(userContext, appService, templateDesigner, bean, bean, bean.getChildren(),
                map);
        // The rule's children are replaced by the expanded array, in which each template reference
        // has been swapped for its template's children.
        bean.setChildren(children);
    }

    /**
     * Transforms one component in place. Each call starts its own map holding only this bean, so
     * the duplicate check covers the lists handled in this call, not the ancestors above it.
     */
    public static void transformTemplates(IUserContext userContext, IApplicationService appService,
            TemplateDesigner templateDesigner, RuleBean rule, CoreBean bean) throws Exception
    {
        HashMap<Long, CoreBean> map = new HashMap<Long, CoreBean>();
        putBean(map, bean);

        if (bean instanceof ConditionComponentBean)
        {
            ConditionComponentBean cBean = (ConditionComponentBean) bean;
            // Both branches of a condition share one map, so a bean already transformed in the
            // then list is only copied, not transformed again, when it appears in the else list.
            cBean.setThenObjects(transformTemplates(userContext, appService, templateDesigner, rule, bean, cBean.getThenObjects(),
                    map));
            cBean.setElseObjects(transformTemplates(userContext, appService, templateDesigner, rule, bean, cBean.getElseObjects(),
                    map));
        } else
        {
            Object[] children = transformTemplates(userContext, appService, templateDesigner, rule, bean, bean.getChildren(), map);
            bean.setChildren(children);
        }
    }

    /**
     * Returns a new array built from children. A null or empty input is returned as is. Each
     * ordinary child stays at its position, and each reference is replaced inline by its
     * template's children: [A, Ref(T), B] with T holding [x, y] gives [A, x, y, B].
     */
    private static Object[] transformTemplates(IUserContext userContext, IApplicationService appService,
            TemplateDesigner templateDesigner, RuleBean rule, CoreBean bean, Object[] children, HashMap<Long, CoreBean> map)
            throws Exception
    {
        if (Util.isEmpty(children))
            return children;

        // The pooled list is released in the finally block; toArray copies the elements first, so
        // the returned array is not affected by the release.
        ArrayList<Object> newChildren = ArrayListCache.getArrayList();
        try
        {
            Object child;
            for (int i = 0; i < children.length; i++)
            {
                child = children[i];

                if (child instanceof TemplateReferenceBean == false)
                {
                    CoreBean bn = null;
                    if (child instanceof CoreBean)
                    {
                        bn = (CoreBean) child;
                        // A bean whose id is zero or negative is never recorded, so it is
                        // transformed every time it appears; a recorded duplicate is still added
                        // to the output below.
                        if (existsBean(map, bn) == false)
                        {
                            transformTemplates(userContext, appService, templateDesigner, rule, bn);
                            putBean(map, bn);
                        }
                        newChildren.add(child);
                    } else
                        newChildren.add(child);
                } else
                {
                    TemplateReferenceBean refBean = (TemplateReferenceBean) child;
                    // The reference takes its product id from the enclosing bean and its location
                    // and plan type from the rule, overwriting whatever it held before; the
                    // application and plan type lookups below use those values.
                    TemplateBean template = (TemplateBean) templateDesigner.getBeanForBrowsing(userContext, refBean
                            .getTemplateId());
                    refBean.setProductID(bean.getProductID());
                    refBean.setLocation(rule.getLocation());
                    refBean.setPlanType(rule.getPlanType());

                    // A null appService gives a null application, which ends in
                    // ApplicationNotFoundException just like an unknown application.
                    IApplication app = appService == null ? null : appService.getApplication(rule.getProductID(), refBean
                            .getLocation());
                    
                    IDatabase db = null;
                    if (app == null)
                        throw new ApplicationNotFoundException(rule.getProductID(), refBean.getLocation());
                    else
                    {
                        // HFM rules skip the plan type lookup, so the DTPContext gets the
                        // application itself as its outline source; other rules use the plan type
                        // database.
                        if (rule.isHFM() == false)
                        {
                            db = app.getDatabase(refBean.getPlanType());
                            if (db == null)
                                PlanTypeNotFoundException.throwDatabaseNotFound(app, refBean.getPlanType());
                        }

                        DTPContext context = new DTPContext(rule, userContext, appService, db != null ? db : app, null, null);
                        // The template's children are read only after applyPrompts has run with
                        // this context and reference, so they reflect this reference's prompt
                        // values.
                        template.applyPrompts(context, refBean);
                        Object[] tChildren = template.getChildren();
                        if (Util.isEmpty(tChildren) == false)
                        {
                            // For HFM references the first template child gets the template_begin
                            // property and the last gets template_end; with a single child both
                            // properties land on the same bean, and non-CoreBean ends are left
                            // untouched.
                            if (refBean.isHFM())
                            {
                                if (tChildren[0] instanceof CoreBean)
                                    ((CoreBean) tChildren[0]).setProperty("template_begin", refBean
                                            .getStartTemplateString(rule));
                                if (tChildren[tChildren.length - 1] instanceof CoreBean)
                                    ((CoreBean) tChildren[tChildren.length - 1]).setProperty("template_end", refBean
                                            .getEndTemplateString());
                            }

                            for (int j = 0; j < tChildren.length; j++)
                            {
                                newChildren.add(tChildren[j]);
                            }
                        }
                    }
                }
            }

            return newChildren.toArray();
        } finally
        {
            ArrayListCache.releaseList(newChildren);
        }
    }

    /**
     * True only when the characters just before start and at end are both double quotes. For the
     * text "[Period]" wrapped in quotes (length 10) the match spans 1 to 9, and positions 0 and 9
     * hold quotes, so it returns true. A match at index 0 or one reaching the end of the text
     * returns false.
     */
    private static boolean isQuoted(String text, int start, int end)
    {
        boolean result = false;
        try
        {
            if (start == 0)
                return false;
            if (end >= text.length())
                return false;
            if (text.charAt(start - 1) == '"' && text.charAt(end) == '"')
                return true;
        } catch (Exception e)
        {
            return false;
        }
        return result;
    }

    public static Matcher getDTPMatcher(String text)
    {
        return varPattern.matcher(text);
    }

    /**
     * Removes the surrounding brackets from the current match: "[Year]" gives "Year". The matcher
     * must have a current match, or start() throws.
     */
    public static String getMatchedText(Matcher matcher, String text)
    {
        return text.substring(matcher.start() + 1, matcher.end() - 1);
    }

    /**
     * Replaces each [name] whose name is a key in the context's prompts and whose value resolves
     * to non-null. Names in double brackets, names wrapped in double quotes and unknown names stay
     * as written. With Scen resolving to v and X unknown, "FIX([Scen],[X])" becomes "FIX(v,[X])".
     */
    public static String applyDTP(DTPContext dtpContext, String text)
    {
        Matcher matcher = getDTPMatcher(text);
        if (matcher.find() == false)
            return text;

        StringBuilder buf = StringBufferCache.getBuffer();
        int start, end, index = -1;

        // Prompt names are looked up exactly as written between the brackets; whether case matters
        // depends on the map the context returns.
        Map<String, TemplatePrompt> prompts = dtpContext.getPrompts();

        try
        {
            do
            {
                start = matcher.start();
                end = matcher.end();

                // Skip variables wrapped in double brackets or double quotes
                if ((start > 0 && text.charAt(start - 1) == '[' && (end >= text.length() || text.charAt(end) == ']')) == false
                        && (isQuoted(text, start, end) == false))
                {
                    // Reached only for a match that is neither doubled like [[Year]] nor quoted.
                    // For "[[Year]]" the match "[Year]" starts at 1, the character before is '['
                    // and the one at end is ']', so it is skipped.
                    String prompt = text.substring(start + 1, end - 1);
                    TemplatePrompt tempPrompt = prompts.get(prompt);
                    if (tempPrompt != null)
                    {
                        // The variable is reused for the resolved value; a null value leaves the
                        // match untouched, and it is copied later as part of the next gap or the
                        // tail.
                        prompt = getPromptValue(dtpContext.getOutline(), tempPrompt);

                        if (prompt != null)
                        {
                            // index is -1 until the first replacement, so the first copy starts at
                            // the beginning of the text; after that it copies from the end of the
                            // last replacement up to this match.
                            if (index == -1)
                                buf.append(text.substring(0, start));
                            else
                                buf.append(text.substring(index, start));

                            buf.append(prompt);
                            index = end;
                        }
                    }
                }
            } while (matcher.find() == true);

            // When every match was skipped, the original string is returned, and the buffer is
            // still released by the finally block.
            if (index == -1)
                return text;

            buf.append(text.substring(index));

            return buf.toString();
        } finally
        {
            StringBufferCache.releaseBuffer(buf);
        }
    }

    /**
     * Resolves a prompt by name. An unknown name writes a trace message and returns null, so
     * callers can tell a missing prompt from an empty value.
     */
    public static String getPromptValue(IOutlineSource outline, String prompt, Map<String, TemplatePrompt> prompts)
    {
        Object rep = prompts.get(prompt);

        if (rep == null)
        {
            GenericLogger.println(CalcManagerTraceMessages.getMessage(300, prompt), true);
        } else
            return getPromptValue(outline, rep);

        return null;
    }
    
    /**
     * Null gives "", and an object that is not a TemplatePrompt gives its toString. Values of
     * dimension prompts are passed through Util.dQuoteString, except a value that is exactly one
     * [name] reference, which is returned bare so a later substitution can still replace it.
     * Values already starting with a quote also go through dQuoteString.
     */
    public static String getPromptValue(IOutlineSource outline, Object tempPrompt)
    {
        if (tempPrompt == null)
            return "";

        if (tempPrompt instanceof TemplatePrompt)
        {
            TemplatePrompt tp = (TemplatePrompt) tempPrompt;
            String value = tp.toString(outline);

            if (tp.isDimension())
            {
                boolean dQuote = true;
                if (value.startsWith("\"") == false)
                {
                    // If the value is only a template variable then we should
                    // not quote
                    Matcher matcher = getDTPMatcher(value);
                    // The match must cover the whole value: "[Dim1]" stays unquoted, while
                    // "[Dim1]x" is quoted.
                    if (matcher.find() && matcher.start() == 0 && matcher.end() == value.length())
                        dQuote = false;
                }
                if (!dQuote)
                    return value;

                return Util.dQuoteString(value);
            }

            return value;
        } else
            return tempPrompt.toString();
    }

    /**
     * Maps each dimension name to its member text, skipping empty texts. When a dimension has
     * several expressions, later non-empty ones overwrite earlier ones, so Year with "FY1" then
     * "FY2" maps to FY2. Returns null for a null or non-TemplatePrompt argument, or when no member
     * text is non-empty.
     */
    public static Map<String, String> getPromptDimValueMap(IOutlineSource outline, Object tempPrompt)
    {
        if (tempPrompt == null)
            return null;

        Map<String, String> dimVals = null;
        if (tempPrompt instanceof TemplatePrompt)
        {
            TemplatePrompt tp = (TemplatePrompt) tempPrompt;

            Dimension[] dimensions = tp.getDimensions();
            for (int i = 0; i < dimensions.length; i++)
            {
                Dimension dimension = dimensions[i];

                Expression[] members = dimension.getExpressions();
                for (int j = 0; j < members.length; j++)
                {
                    String mbrText = members[j].toString();
                    if (mbrText.length() > 0)
                    {
                        if (dimVals == null)
                            dimVals = new HashMap<String, String>();
                        dimVals.put(dimension.getName(), mbrText);
                    }
                }
            }
        }
        return dimVals;
    }

    /**
     * Rewrites every bracketed name as a braced one, with no check for prompts, quotes or doubled
     * brackets: "[A] + [B]" becomes "{A} + {B}", and "[[A]]" becomes "[{A}]" because only the
     * inner "[A]" matches.
     */
    public static String convertDTPToVariables(String text)
    {
        Matcher matcher = getDTPMatcher(text);
        if (!matcher.find())
            return text;

        StringBuilder buf = StringBufferCache.getBuffer();
        int start, end, index = -1;

        try
        {
            do
            {
                start = matcher.start();
                end = matcher.end();

                String prompt = text.substring(start + 1, end - 1);
                if (index == -1)
                    buf.append(text.substring(0, start));
                else
                    buf.append(text.substring(index, start));

                buf.append("{").append(prompt).append("}");
                index = end;
            } while (matcher.find() == true);

            if (index == -1)
                return text;

            buf.append(text.substring(index));

            return buf.toString();
        } finally
        {
            StringBufferCache.releaseBuffer(buf);
        }
    }
    
    /**
     * Only the first bracketed name in text is checked. It is returned when prompts holds a
     * non-null entry for it; otherwise null. For "[A] [B]" where only B is known, the result is
     * null.
     */
    public static String getSourceDtpName(String text, HashMap<String, ? extends Object> prompts)
    {
        if(text==null || prompts==null)
            return null;
        
        Matcher matcher = getDTPMatcher(text);
        if (matcher.find() == false)
            return null;

        int start = matcher.start();
        int end = matcher.end();

        String prompt = text.substring(start + 1, end - 1);
        
        if(prompts.get(prompt)!=null)
            return prompt;
        
        return null;
    }

    /**
     * Rewrites the list in place: strings go through the text applyDTP, other non-null elements
     * through callApplyDTP. A null result drops the element, an array result is flattened into its
     * elements, and null elements are kept. The list must support clear and add.
     */
    public static void applyDTP(DTPContext dtpContext, List<? extends Object> list)
    {
        if (list == null)
            return;

        List<Object> l = ArrayListCache.getArrayList();
        for (Object object : list)
        {
            if (object instanceof String)
            {
                l.add(applyDTP(dtpContext, (String) object));
                continue;
            }
            
            if (object != null)
            {
                if ((object = callApplyDTP(dtpContext, object)) != null)
                    if (object.getClass().isArray())
                        Util.addArrayToList(l, object);
                    else
                        l.add(object);
            } else
                l.add(object);
        }

        // The caller's list is emptied only after all results are collected in the pooled list, so
        // an exception thrown during substitution leaves the original contents in place.
        list.clear();
        Util.addToList(l, list);

        ArrayListCache.releaseList(l);
    }

    /**
     * CoreBean and IGenerator are called directly. Any other object is searched by reflection for
     * a public applyDTP(DTPContext); a missing method or any exception thrown by it yields null,
     * which makes the list variant drop that element.
     */
    public static Object callApplyDTP(DTPContext dtpContext, Object object)
    {
        if (object != null)
        {
            if (object instanceof CoreBean)
            {
                return ((CoreBean) object).applyDTP(dtpContext);
            }
            if (object instanceof IGenerator)
            {
                return ((IGenerator) object).applyDTP(dtpContext);
            }

            try
            {
                return object.getClass().getMethod(APPLY_DTP_METHOD_NAME, applyDTPArg).invoke(object, dtpContext);
            } catch (Throwable t)
            {
                return null;
            }

        }
        return null;
    }

    /**
     * Records a bean under a key built by Util.getLong from its object type and id. Beans with an
     * id of zero or below are never recorded.
     */
    private static void putBean(HashMap<Long, CoreBean> map, CoreBean bean)
    {
        if (bean.getId() > 0)
        {
            Long key = new Long(Util.getLong(bean.getObjectType(), bean.getId()));
            map.put(key, bean);
        }
    }

    /**
     * Uses the same key as putBean; an id of zero or below always reports absent, so such beans
     * are processed every time.
     */
    private static boolean existsBean(Map<Long, CoreBean> map, CoreBean bean)
    {
        if (bean.getId() > 0)
        {
            Long key = new Long(Util.getLong(bean.getObjectType(), bean.getId()));
            return map.get(key) != null;
        }
        return false;
    }

    /**
     * Collects every template reference in the rule's tree, depth first in child order, including
     * those inside condition branches and nested rules. The map is seeded with the rule so a
     * nested bean with the rule's type and id is not walked again.
     */
    public static TemplateReferenceBean[] getTemplateReferences(RuleBean rule)
    {
        HashMap<Long, CoreBean> map = new HashMap<Long, CoreBean>();
        ArrayList<TemplateReferenceBean> list = ArrayListCache.getArrayList();

        try
        {
            putBean(map, rule);
            getTemplateReferences(rule.getChildren(), map, list);

            return list.toArray(new TemplateReferenceBean[list.size()]);
        } finally
        {
            map.clear();
            ArrayListCache.releaseList(list);
        }
    }

    /**
     * For condition components the then and else lists are walked instead of the children.
     * Non-CoreBean entries are ignored, and references are collected without descending into them.
     */
    private static void getTemplateReferences(Object[] objects, HashMap<Long, CoreBean> map, ArrayList<TemplateReferenceBean> list)
    {
        CoreBean cb;
        for (int i = 0; i < objects.length; i++)
        {
            Object child = objects[i];
            if (child instanceof ConditionComponentBean)
            {
                ConditionComponentBean cBean = (ConditionComponentBean) child;
                getTemplateReferences(cBean.getThenObjects(), map, list);
                getTemplateReferences(cBean.getElseObjects(), map, list);
            } else if (child instanceof CoreBean)
            {
                cb = (CoreBean) child;

                if (cb instanceof TemplateReferenceBean)
                {
                    list.add((TemplateReferenceBean) cb);
                } else
                {
                    // Only nested rules are tracked in the map, so a rule reached twice is walked
                    // once; other beans are walked wherever they appear.
                    if (cb instanceof RuleBean)
                    {
                        if (existsBean(map, cb))
                            continue;

                        putBean(map, cb);
                    }
                    getTemplateReferences(cb.getChildren(), map, list);
                }
            }
        }
    }

    /**
     * Fetches the template and runs applyPrompts with a context whose outline argument is null, so
     * any exception from applying the reference's prompts propagates to the caller. The
     * reference's product id is overwritten with the rule's.
     */
    public static void validateTemplate(IUserContext userContext, IApplicationService appService, RuleBean bean,
            TemplateReferenceBean refBean, TemplateDesigner templateDesigner) throws Exception
    {
        TemplateBean template = (TemplateBean) templateDesigner.getBeanForBrowsing(userContext, refBean.getTemplateId());
        refBean.setProductID(bean.getProductID());

        DTPContext context = new DTPContext(bean, userContext, appService, null, null, null);
        template.applyPrompts(context, refBean);
    }

    /**
     * Clears prompt settings that name dimensions missing from outlineSrc. How much is cleared
     * depends on the prompt kind: the single dimension value, the dimension list with its value,
     * or the dimension list with its container.
     */
    public static void validateTemplatePromptForInvalidDimensions(CalcMgrSession session, TemplatePrompt prompt,
            HashMap<String, ? extends Object> promptsMap, IOutlineSource outlineSrc) throws Exception
    {
        GenericLogger.entering();
        try
        {
            String dtp = "";
            Dimension[] dims;
            IDimension dim1;
            String value = prompt.getValueString();
            if (prompt.isDimension())
            {
                if (Util.isEmpty(value))
                {
                    return;
                } else
                {
                    // Quotes are stripped before matching, so a value of "Entity" in quotes is
                    // checked as Entity. The value is kept when it refers to another prompt as
                    // [name] or names an outline dimension; otherwise it is cleared.
                    value = Util.removeDQuoteString(value);
                    dtp = TemplateHelper.getSourceDtpName(value, promptsMap);
                    if (dtp != null)
                    {
                        return;
                    }

                    dim1 = outlineSrc.findDimension(value);
                    if (dim1 != null)
                    {
                        return;
                    }

                    prompt.setValue(null);
                    return;
                }

            } else if (prompt.isDimensions() || prompt.isCrossDim() || prompt.isMemberRange())
            {
                dims = prompt.getDimensions();
                if (Util.isEmpty(dims))
                {
                    return;
                } else
                {
                    // The dimension list is rebuilt in its original order, keeping only dimensions
                    // found in the outline, and the value is then reset even when every dimension
                    // was kept.
                    prompt.clearDimensions();
                    for (int j = 0; j < dims.length; j++)
                    {
                        Dimension dim = dims[j];
                        value = Util.removeDQuoteString(dim.getName());
                        dim1 = outlineSrc.findDimension(value);
                        if (dim1 != null)
                        {
                            prompt.addDimension(dim);
                        }
                    }
                    // reset values
                    prompt.setValue(null);
                    return;
                }

            } else if (prompt.isMembers() || prompt.isMember())
            {

                // Member prompts get the same dimension filter, but their value is kept unless the
                // container check below fails.
                dims = prompt.getDimensions();
                if (Util.isEmpty(dims))
                {
                    // no dimensions
                } else
                {
                    prompt.clearDimensions();
                    for (int j = 0; j < dims.length; j++)
                    {
                        Dimension dim = dims[j];
                        value = Util.removeDQuoteString(dim.getName());
                        dim1 = outlineSrc.findDimension(value);
                        if (dim1 != null)
                        {
                            prompt.addDimension(dim);
                        }
                    }
                }
                String container = prompt.getContainer();
                if (Util.isEmpty(container))
                {
                    return;
                }

                // The container is wrapped in brackets so getSourceDtpName can match it as a
                // prompt name: "Dim1" becomes "[Dim1]". A container that is neither a prompt nor
                // an outline dimension clears both the value and the container.
                dtp = TemplateHelper.getSourceDtpName("[" + container + "]", promptsMap);
                if (dtp != null)
                {
                    return;
                }

                dim1 = outlineSrc.findDimension(container);
                if (dim1 == null)
                {
                    prompt.setValue(null);
                    prompt.setContainer(null);
                }
            }
        } finally
        {
            GenericLogger.exiting();
        }
    }

    /**
     * Strip [] and return name
     * 
     * @param dtpName
     */
    public static String getNameFromDTP(String dtpName)
    {
        // A null or empty input gives "". The input is trimmed first, and when the part inside the
        // outer brackets still contains a bracket, the trimmed input is returned unchanged: "
        // [Year] " gives "Year", while "[[Year]]" stays "[[Year]]".
        if (Util.isEmpty(dtpName))
            return "";
        dtpName = dtpName.trim();
        if (dtpName.startsWith("[") && dtpName.endsWith("]"))
        {
            String name = dtpName.substring(1, dtpName.length() - 1);
            int len = name.length();
            char ch1 = "[".charAt(0);
            char ch2 = "]".charAt(0);
            char ch;
            for (int i = 0; i < len; i++)
            {
                ch = name.charAt(i);
                if (ch == ch1 || ch == ch2)
                    return dtpName;
            }
            return name;
        }
        return dtpName;
    }

    /**
     * Check if it is DTP in the format [XXX] and xxx does not contain [ or ]
     * 
     * @param dtpName
     */
    public static boolean isDTP(String dtpName)
    {
        // Applies the same checks as getNameFromDTP; an empty pair "[]" also counts as a DTP
        // because there is nothing inside to reject.
        if (Util.isEmpty(dtpName))
            return false;
        dtpName = dtpName.trim();
        if (dtpName.startsWith("[") && dtpName.endsWith("]"))
        {
            String name = dtpName.substring(1, dtpName.length() - 1);
            int len = name.length();
            char ch1 = "[".charAt(0);
            char ch2 = "]".charAt(0);
            char ch;
            for (int i = 0; i < len; i++)
            {
                ch = name.charAt(i);
                if (ch == ch1 || ch == ch2)
                    return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Return variable reference for given variable
     * 
     * @param varName
     */
    public static String getReferenceFromVariable(String varName)
    {
        // Adds only the missing bracket at either end: "Year" and "[Year" both give "[Year]". The
        // name is not trimmed, and null or empty gives "".
        if (Util.isEmpty(varName))
            return "";

        if (varName.startsWith("[") == false)
            varName = "[" + varName;
        if (varName.endsWith("]") == false)
            varName += "]";

        return varName;
    }

    /**
     * A new parser is used for each call; the text is wrapped by createFixStatement before
     * parsing, and the functions it finds are returned.
     */
    private static Function[] getFunctions(String text)
    {
        CalcScriptParseHelper parser = new CalcScriptParseHelper();
        parser.parse(CalcScriptParseHelper.createFixStatement(text));
        return parser.getFunctions();
    }

    /**
     * Any exception from parsing or evaluating is swallowed and gives null, so null can mean
     * either a failure or a null result.
     */
    public static Object evaluateFunction(String text, IOutlineSource outlineSrc, Map<String, TemplatePrompt> prompts,
            TemplatePrompt dtnPrompt)
    {
        try
        {
            return TemplateFunctions.evaluateFunction(getFunctions(text), outlineSrc, prompts, dtnPrompt);
        } catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Looks up the map's own entry by the given prompt's name and returns true when that entry's
     * value is a single [name] pointing at a visible prompt, or when any of its dependencies names
     * a visible prompt. A name absent from the map gives false.
     */
    public static boolean referencesNonHiddenDTP(TemplatePrompt prompt, Map<String, TemplatePrompt> prompts)
    {
        GenericLogger.entering();

        try
        {
            TemplatePrompt tp;
            TemplatePrompt p;
            tp = prompts.get(prompt.getName());
            if (tp != null)
            {
                String defValue = Util.toString(tp.getValue());
                if (TemplateHelper.isDTP(defValue))
                {
                    p = prompts.get(TemplateHelper.getNameFromDTP(defValue));
                    if (p.isPrompt())
                        return true;
                }
                TemplateDependency[] dependencies = tp.getDependencies();
                for (int i = 0; i < dependencies.length; i++)
                {
                    TemplateDependency dependency = dependencies[i];
                    p = prompts.get(dependency.getDtpName());
                    if (p.isPrompt())
                        return true;
                }
            }
        } finally
        {
            GenericLogger.exiting();
        }
        return false;
    }

    /**
     * Templates with a handler delegate to it: global values are applied before local ones, and
     * only when outerPOV is non-null, then dependents are updated. Without a handler, the
     * reference's UpperPOV prompt receives globalRange merged with outerPOV, both with empty
     * dimensions removed; if there is no UpperPOV prompt, nothing changes.
     */
    public static void updateUpperPOVDTP(ITemplateBeanReference template, TemplateReferenceBean tRefBean,
            Dimension[] outerPOV, Dimension[] globalRange, IOutlineSource outlineSrc) throws Exception
    {
        GenericLogger.entering();
        try
        {
            ITemplateHandler handler = template.getTemplateHandler();
            if (handler != null)
            {
                if (outerPOV != null)
                {
                    handler.applyGlobalNonPromptsWithValues(tRefBean, globalRange);
                    handler.applyLocalNonPromptsWithValues(tRefBean, outerPOV);
                }
                updateUpperPOVDependancies(template, tRefBean, outlineSrc);
                return;
            }

            TemplatePrompt nonPrompt = tRefBean.getPrompt("UpperPOV");
            if (nonPrompt != null)
            {
                outerPOV = Dimension.removeEmptyDims(outerPOV);
                outerPOV = Dimension.merge(Dimension.removeEmptyDims(globalRange), outerPOV, true);
                // eliminateDuplicates returns the same array after rewriting each dimension's
                // first expression user input from a parse of its members.
                outerPOV = eliminateDuplicates(outerPOV);
                nonPrompt.setDimensions(outerPOV);
                updateUpperPOVDependancies(template, tRefBean, outlineSrc);
            }
        } finally
        {
            GenericLogger.exiting();
        }
    }

    /**
     * Order matters: the product initializes the reference's prompts when an outline is present,
     * hidden prompts then take values from their source prompts, and only after that are the
     * UpperPOV prompt's dependents reset. Both maps start empty, so the reset fills validPrompts
     * from the reference.
     */
    public static void updateUpperPOVDependancies(ITemplateBeanReference template, TemplateReferenceBean tRefBean,
            IOutlineSource outlineSrc) throws Exception
    {
        GenericLogger.entering();
        try
        {
            if (outlineSrc != null)
            {
                outlineSrc.getApplication().getProduct().initializePrompts(outlineSrc.getApplication(), tRefBean);
            }
            applySourceDTPValue(tRefBean, template, outlineSrc);

            TemplatePrompt nonPrompt = tRefBean.getPrompt("UpperPOV");
            Map<String, TemplatePrompt> processedPrompts;
            Map<String, TemplatePrompt> validPrompts;
            if (nonPrompt != null)
            {
                processedPrompts = CHashMapCache.getMap();
                validPrompts = CHashMapCache.getMap();
                try
                {
                    resetDependentPromptsValue(nonPrompt, template, tRefBean, outlineSrc, processedPrompts, validPrompts, false);
                } finally
                {
                    CHashMapCache.releaseMap(processedPrompts);
                    CHashMapCache.releaseMap(validPrompts);
                }
            }
        } finally
        {
            GenericLogger.exiting();
        }
    }

    /**
     * Resets dependents for several prompts. One validPrompts map is shared across the loop so it
     * is filled only once, while processedPrompts comes from the caller and keeps growing. With
     * setSavePoint, each prompt gets a save point before its dependents are touched.
     */
    public static void resetDependentPromptsValue(TemplatePrompt[] prompts, ITemplateBeanReference template,
            TemplateReferenceBean tRefBean, IOutlineSource outlineSrc, Map<String, TemplatePrompt> processedPrompts,
            boolean setSavePoint) throws Exception
    {
        Map<String, TemplatePrompt> validPrompts = CHashMapCache.getMap();
        try
        {
            TemplatePrompt tp;

            for (int i = 0; i < prompts.length; i++)
            {
                tp = prompts[i];
                if (setSavePoint)
                    tp.setSavePoint();
                resetDependentPromptsValue(tp, template, tRefBean, outlineSrc, processedPrompts, validPrompts, setSavePoint);
            }
        } finally
        {
            CHashMapCache.releaseMap(validPrompts);
        }
    }

    /**
     * Resets the values of the reference prompts that depend on the updated prompt, recursing into prompts
     * that have already been processed.
     * 
     * @param updatedPrompt
     * @param template
     * @param tRefBean
     * @param outlineSrc
     * @param processedPrompts
     * @param validPrompts
     * @param setSavePoint
     *            whether a save point is set on each prompt before it is changed
     * @throws Exception
     */
    public static void resetDependentPromptsValue(TemplatePrompt updatedPrompt, ITemplateBeanReference template,
            TemplateReferenceBean tRefBean, IOutlineSource outlineSrc, Map<String, TemplatePrompt> processedPrompts,
            Map<String, TemplatePrompt> validPrompts, boolean setSavePoint) throws Exception
    {
        // A null prompt, template or reference makes this a no-op. The updated prompt is marked
        // processed before its dependents are visited, and validPrompts is filled from the
        // reference's prompts only when empty, so a shared map is built once.
        if (updatedPrompt == null || template == null || tRefBean == null)
            return;

        GenericLogger.entering();
        try
        {
            processedPrompts.put(updatedPrompt.getName(), updatedPrompt);
            if (validPrompts.size() == 0)
                TemplatePrompt.fillMap(validPrompts, tRefBean.getPrompts());
            // Dependents are found among the template's prompts, but changes are applied to the
            // reference's prompt with the same name; template prompts that the reference lacks are
            // skipped.
            TemplatePrompt[] prompts = TemplateHelper.getDependentPrompts(template, updatedPrompt.getName());
            TemplatePrompt refPrompt;

            for (int i = 0; i < prompts.length; i++)
            {
                TemplatePrompt prompt = prompts[i];

                // check if prompt is a part of tRefBean
                refPrompt = validPrompts.get(prompt.getName());
                if (refPrompt == null)
                    continue;

                // A reference prompt with a source prompt takes its value from that source when it
                // is read-only, hidden or empty. Recursive calls pass setSavePoint as false, so
                // save points are set only at the top level.
                if (Util.isEmpty(refPrompt.getSourceDTPName()) == false)
                {
                    prompt = refPrompt;
                    if (setSavePoint)
                        prompt.setSavePoint();
                    if (prompt.isReadOnly() || prompt.isPrompt() == false || prompt.isEmpty())
                        TemplateWizardHelper.applySourceDTPValue(prompt, validPrompts, outlineSrc);

                    // Set dependent prompt's values as well only if
                    // object is already in the processedPrompts
                    if (processedPrompts.get(prompt.getName()) != null)
                        resetDependentPromptsValue(prompt, template, tRefBean, outlineSrc, processedPrompts, validPrompts, false);
                }

                // At this point prompt is the reference copy if the branch above ran, otherwise
                // the template's prompt; limits and dependency rules are read from it, while the
                // reset below is applied to the reference copy. outlineSrc must be non-null here.
                if (prompt.canSupportDimensions())
                {
                    IDimension[] validDims = outlineSrc.getNonExcludedDimensions();

                    // Apply limits, i.e. user_only etc.
                    if (prompt.hasLimits())
                        validDims = TemplateWizardHelper.applyDimensionLimits(prompt, validDims);

                    // Apply rules like NON_PROMPT and UPPER_POV
                    if (prompt.hasDependency())
                        validDims = TemplateWizardHelper.applyDependencyRules(prompt, validDims, validPrompts);

                    prompt = refPrompt;
                    if (setSavePoint)
                        prompt.setSavePoint();
                    prompt.resetPromptValue(validDims);

                    // Set dependent prompt's values as well only if
                    // object is already in the processedPrompts
                    if (processedPrompts.get(prompt.getName()) != null)
                        resetDependentPromptsValue(prompt, template, tRefBean, outlineSrc, processedPrompts, validPrompts, false);
                }
                // Logs whichever prompt the variable ends on: the reference copy if either branch
                // ran, otherwise the template prompt.
                prompt.toLogger(null);
            }
        } finally
        {
            GenericLogger.exiting();
        }
    }

    /**
     * Get a list of prompts which reference or are dependent on the prompt with dtpName.
     * 
     * @param template
     * @param dtpName
     */
    public static TemplatePrompt[] getDependentPrompts(ITemplateBeanReference template, String dtpName)
    {
        // A template prompt counts as dependent in three ways: its source DTP name equals dtpName
        // ignoring case; its value's first [name] equals dtpName exactly and it is hidden, in
        // which case the source name is also stored on that template prompt; or hasDependencyOn
        // reports true. isSrcDTP keeps any prompt from being added twice.
        TemplatePrompt[] prompts = template.getPrompts();
        ArrayList<TemplatePrompt> list = ArrayListCache.getArrayList();

        try
        {
            for (int i = 0; i < prompts.length; i++)
            {
                TemplatePrompt prompt = prompts[i];
                boolean isSrcDTP = false;

                if (dtpName.equalsIgnoreCase(prompt.getSourceDTPName()))
                {
                    list.add(prompt);
                    isSrcDTP = true;
                } else
                {
                    // Check if the prompt's value references another prompt
                    // as its source DTP and set the property accordingly.
                    String srcDtpName = getSourceDTP(prompt);
                    if (Util.isEmpty(srcDtpName) == false)
                    {

                        if (dtpName.equals(srcDtpName))
                        {
                            // Only hidden prompts get the source DTP set here;
                            // a prompt keeps its current value.
                            if (prompt.isPrompt() == false)
                            {
                                prompt.setSourceDTPName(srcDtpName);
                                list.add(prompt);
                                isSrcDTP = true;
                            }
                        }
                    }
                }
                
                if (isSrcDTP == false && prompt.hasDependencyOn(dtpName))
                    list.add(prompt);
            }

            // With no dependents, the shared TemplatePrompt.EMPTY_ARRY is returned instead of a
            // new empty array.
            if (list.size() == 0)
                return TemplatePrompt.EMPTY_ARRY;

            return list.toArray(new TemplatePrompt[list.size()]);
        } finally
        {
            ArrayListCache.releaseList(list);
        }
    }

    /**
     * Same as the four-argument form with no save points.
     */
    public static void applySourceDTPValue(TemplateReferenceBean tRefBean, ITemplateBeanReference template,
            IOutlineSource outlineSrc) throws Exception
    {
        applySourceDTPValue(tRefBean, template, outlineSrc, false); 
    }

    public static void applySourceDTPValue(TemplateReferenceBean tRefBean, ITemplateBeanReference template,
            IOutlineSource outlineSrc, boolean setSavePoint) throws Exception
    {
        // Only the hidden prompts returned by getHiddenPrompts are filled; the lookup map is the
        // reference's prompts updated against the template, and it is pooled and released here.
        TemplatePrompt[] prompts = tRefBean.getHiddenPrompts(3);
        if (Util.isEmpty(prompts) == false)
        {
            CHashMap<String, TemplatePrompt> map = CHashMapCache.getMap();
            try
            {
                applySourceDTPValue(prompts, TemplateWizardHelper.getUpdatedReferencePromptsMap(tRefBean, template, map),
                        outlineSrc, setSavePoint);
            } finally
            {
                CHashMapCache.releaseMap(map);
            }
        }
    }

    /**
     * Each prompt is filled in array order through TemplateWizardHelper, after an optional save
     * point; a null or empty array does nothing.
     */
    public static void applySourceDTPValue(TemplatePrompt[] prompts, Map<String, TemplatePrompt> validPrompts,
            IOutlineSource outlineSrc, boolean setSavePoint) throws Exception
    {
        if (Util.isEmpty(prompts))
            return;

        TemplatePrompt prompt;

        for (int i = 0; i < prompts.length; i++)
        {
            prompt = prompts[i];
            
            if (setSavePoint)
                prompt.setSavePoint();

            TemplateWizardHelper.applySourceDTPValue(prompt, validPrompts, outlineSrc);
        }
    }

    /**
     * This method tries to read the value of each template prompt and set the source DTP name as the property of the given
     * TemplatePrompt object.
     * 
     * @param templateReference
     * @param template
     */
    public static void setupSourceDTPNames(TemplateReferenceBean templateReference, ITemplateBeanReference template)
    {
        // For each template prompt whose value holds a [name], the reference's prompt of the same
        // name records that name as its source DTP, but only when both that prompt and the named
        // source exist in the reference. A template prompt Scen2 with value "[Scen1]" sets Scen1
        // on the reference's Scen2.
        Map<String, TemplatePrompt> refPrompts = CHashMapCache.getMap();
        try
        {
            TemplatePrompt.fillMap(refPrompts, templateReference.getPrompts());

            TemplatePrompt[] prompts = template.getPrompts();

            for (int i = 0; i < prompts.length; i++)
            {
                TemplatePrompt prompt = prompts[i];

                String value = getSourceDTP(prompt);
                if (Util.isEmpty(value) == false)
                {
                    TemplatePrompt refPrompt = refPrompts.get(prompt.getName());
                    if (refPrompt != null && refPrompts.get(value) != null)
                        refPrompt.setSourceDTPName(value);
                }
            }
        } finally
        {
            CHashMapCache.releaseMap(refPrompts);
        }
    }

    /**
     * Returns the first bracketed name anywhere in the value, without brackets, or "" when there
     * is none: a value of "x [A] [B]" gives "A", and a quoted "[Scen]" gives "Scen".
     */
    public static String getSourceDTP(TemplatePrompt prompt)
    {
        String value = prompt.getValueString();

        if (Util.isEmpty(value))
            return "";

        Matcher matcher = getDTPMatcher(value);
        if (matcher.find() == false)
            return "";

        return getMatchedText(matcher, value);
    }

    /**
     * For each dimension with a member string, the quoted members are parsed inside a dummy FIX
     * script, and the dimension's first expression gets user input rebuilt as its members, then
     * its functions, then its variables, appended with a comma separator. A parse failure leaves
     * that dimension as it was, and the same array is returned.
     */
    private static Dimension[] eliminateDuplicates(Dimension[] dimensions)
    {
        if (Util.isEmpty(dimensions))
            return dimensions;

        Dimension dim = null;
        String dimVal = null;
        Function[] funcs;
        String[] members;
        String[] vars;
        String script = null;
        CalcScriptParseHelper parser = new CalcScriptParseHelper();
        Expression expr = null;
        StringBuilder userInput = StringBufferCache.getBuffer();
        
        for (int j = 0; j < dimensions.length; j++)
        {
            // The buffer is cleared for each dimension so one dimension's input never carries into
            // the next.
            userInput.setLength(0);

            dim = dimensions[j];
            dimVal = dim.getMemberString();

            if (Util.isEmpty(dimVal) == false)
            {
                dimVal = Util.dQuoteString(dim.getMemberString());

                try
                {
                    expr = dim.getExpressions()[0];
                    script = getDummyFixScriptForMembers(dimVal);
                    // Members are read from the script before the full parse, which then supplies
                    // the functions and variables.
                    members = parser.getMembers(script);

                    /*
                     * parse the input and set up the functions / variables
                     */
                    parser.parse(script);

                    funcs = parser.getFunctions();

                    vars = parser.getVariablesUsed();

                    for (int i = 0; i < members.length; i++)
                        Util.append(userInput, members[i], ",");

                    for (int i = 0; i < funcs.length; i++)
                        Util.append(userInput, funcs[i].toString(), ",");

                    for (int i = 0; i < vars.length; i++)
                        Util.append(userInput, vars[i], ",");

                    expr.setUserInput(userInput.toString());
                } catch (Throwable t)
                {
                    // Ignore
                }
            }
        }
        StringBufferCache.releaseBuffer(userInput);
        return dimensions;
    }

    //Get script required for parsing members in a dimension
    private static String getDummyFixScriptForMembers(String val)
    {
        StringBuilder b = StringBufferCache.getBuffer();
        // Builds a minimal script around the member list, such as FIX ("Jan") followed by a line
        // with ENDFIX;. toString copies the text before the buffer goes back to the pool.
        val = b.append("FIX (").append(val).append(")").append("\n").append("ENDFIX").append(";").toString();
        StringBufferCache.releaseBuffer(b);
        return val;
    }

    /**
     * The new reference takes the parent's location and plan type. Only when the application
     * supports POV DTP and the parent is a rule are the rule's component dimensions applied,
     * through the template handler with the plan type database or, without a handler, on the
     * UpperPOV prompt; otherwise it is returned as created.
     */
    public static TemplateReferenceBean createReferenceBean(IUserContext userContext, IApplicationService appService,
            CoreBean parent, TemplateBean template) throws Exception
    {
        TemplateReferenceBean refBean = template.createReferenceBean(parent.getLocation(), parent.getPlanType());
        IApplication application = appService != null ? appService.getApplication(parent.getProductID(), parent.getLocation())
                : null;
        if (application != null && application.supportsPOVDTP() && parent instanceof RuleBean)
        {
            final ITemplateHandler handler = template.getTemplateHandler();
            Dimension[] dims = BeanUtils.getDimensionFromComponent(userContext, appService, CalcMgrServerService
                    .getVariableDesigner(), (RuleBean) parent, parent);
            if (handler != null)
            {
                IDatabase db = appService.getPlanType(parent.getProductID(), parent.getLocation(), parent.getPlanType());
                handler.applyGlobalNonPromptsWithValues(template, db, dims);
            } else
            {
                TemplatePrompt nonPrompt = refBean.getPrompt("UpperPOV");
                if (nonPrompt != null)
                    nonPrompt.setDimensions(dims);
            }
        }
        return refBean;
    }

    /**
     * Prompts that cannot hold dimensions get the empty array. Otherwise the reference's updated
     * copy of the prompt is used when there is one, and the outline's non-excluded dimensions are
     * narrowed by the prompt's limits and then its dependency rules. The pooled map is released
     * only when it was taken.
     */
    public static IDimension[] getAllowableDimensions(TemplatePrompt prompt, TemplateReferenceBean templateReference,
            TemplateBean template, IOutlineSource outlineSrc)
            throws Exception
    {
        GenericLogger.entering();
        Map<String, TemplatePrompt> validPrompts = null;
        IDimension[] validDims = IDimension.EMPTY_ARRAY;

        try
        {
            TemplatePrompt origPrompt;
            
            if (prompt.canSupportDimensions())
            {
                validPrompts = CHashMapCache.getMap();
                TemplateWizardHelper.getUpdatedReferencePromptsMap(templateReference, template, validPrompts);
                // Only the caller's comment is carried over to the updated copy; the copy's other
                // settings decide the limits and dependency rules.
                if ((origPrompt = validPrompts.get(prompt.getName())) != null)
                {
                    origPrompt.setComment(prompt.getComment());
                    prompt = origPrompt;
                } 

                validDims = outlineSrc.getNonExcludedDimensions();

                // Apply limits, i.e. user_only etc.
                if (prompt.hasLimits())
                    validDims = TemplateWizardHelper.applyDimensionLimits(prompt, validDims);
                // Apply rules like NON_PROMPT and UPPER_POV
                if (prompt.hasDependency())
                    validDims = TemplateWizardHelper.applyDependencyRules(prompt, validDims, validPrompts);
            }
            return validDims;
        } finally
        {
           if (validPrompts != null) CHashMapCache.releaseMap(validPrompts);
           GenericLogger.exiting();
        }
    }
}
