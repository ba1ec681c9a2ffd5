package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.CHashList;
import com.brinera.calcmgr.common.CHashMap;
import com.brinera.calcmgr.common.CHashMapCache;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.ListStack;
import com.brinera.calcmgr.common.ReplacementContext;
import com.brinera.calcmgr.common.SearchContext;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.TextFilter;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.CalcMgrServerService;
import com.brinera.calcmgr.core.CalcMgrSession;
import com.brinera.calcmgr.core.MessageManager;
import com.brinera.calcmgr.core.RepoObjTypes;
import com.brinera.calcmgr.excp.CalcRuntimeException;
import com.brinera.calcmgr.excp.CyclicReferenceException;
import com.brinera.calcmgr.excp.ObjectNotExistsException;
import com.brinera.calcmgr.excp.UnresolvedObjectException;
import com.brinera.calcmgr.excp.ValidationException;
import com.brinera.calcmgr.expressions.Dimension;
import com.brinera.calcmgr.expressions.Function;
import com.brinera.calcmgr.expressions.Slice;
import com.brinera.calcmgr.interfaces.CoreBeanDesigner;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IGenerator;
import com.brinera.calcmgr.interfaces.IHierarchy;
import com.brinera.calcmgr.interfaces.IReference;
import com.brinera.calcmgr.interfaces.IRuleReference;
import com.brinera.calcmgr.interfaces.ITextHandler;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.interfaces.ObjectIDResolver;
import com.brinera.calcmgr.interfaces.VariableDesigner;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.Product;
import com.brinera.calcmgr.parser.CalcScriptFixMembers;
import com.brinera.calcmgr.parser.MacroHelper;
import com.brinera.calcmgr.utils.CalcScriptStringBuffer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the bean classes: calc script generation for child lists with optional
 * debug wrapping, text search and replacement, child lookup and removal through
 * BeanChildrenIterator, reference resolution, variable usage remapping and name validation. Pooled
 * lists, maps, buffers and iterators are handed back in finally blocks so they return to their
 * caches even when a step throws.
 */
public class BeanUtils
{
    /**
     * Appends calc script for the children beans to the specified buffer
     * 
     * @param buf
     *            Buffer where calc script is to be appended
     * @param children
     *            Specifies list of child beans, includes references, for which
     *            calc script is to be generated
     * @return Returns the specified CalcScriptStringBuffer
     */
    public static CalcScriptStringBuffer getChildrenCalcScript(Object parentObj, IHierarchy parent, ArrayList<?> children, CalcScriptStringBuffer buf)
    {
        // Same as the overload below, with an empty delimiter.
        return getChildrenCalcScript(parentObj, parent, children, buf, "");
    }

    /**
     * Appends calc script for the children beans to the specified buffer,
     * Inserts the delimiter in between each childrens
     * 
     * @param buf
     *            Buffer where calc script is to be appended
     * @param children
     *            Specifies list of child beans, includes references, for which
     *            calc script is to be generated
     * @param delimiter
     *            Text to be inserted in between children
     * @return Returns the specified CalcScriptStringBuffer
     */
    @SuppressWarnings("resource")
	public static CalcScriptStringBuffer getChildrenCalcScript(Object parentObj, IHierarchy parent, ArrayList<?> children, CalcScriptStringBuffer buf, String delimiter)
    {
        // Null or empty children leave the buffer untouched, and a null delimiter is treated as
        // empty.
        if (Util.isEmpty(children))
        {
            return buf;
        }
        if (delimiter == null)
        {
            delimiter = "";
        }
        boolean delim = false;
        for (Object child : children)
        {
            // This is the buffer length before the child; it shows whether the child produced any
            // text and where to insert the delimiter in front of it.
            int pos = buf.getLength();
            if (child instanceof IGenerator)
            {
                if (child instanceof CoreBean)
                {
                    // Disabled beans are dropped only when comments are off. With comments on they
                    // still go through generateCalcScript.
                    if (!buf.isGenerateComments() && ((CoreBean) child).isDisabled())
                    {
                        continue;// disable cfs and do not include source
                                 // comments
                    }
                    // A rule bean equal to the rule the buffer is generating for would recurse
                    // into itself, so it is reported as a cyclic reference instead.
                    if ((child instanceof RuleBean) && (buf.getRule() != null) && (buf.getRule().equals(child)))
                    {
                        throw new CyclicReferenceException(buf.getRule(), (CoreBean) child);
                    }
                    // Only rules, template references and formula components are wrapped with
                    // debug calls, and only when a debug prefix is set on the buffer.
                    if ((child instanceof RuleBean || child instanceof TemplateReferenceBean || child instanceof FormulaComponentBean) && (buf.getDebugFuncPrefix()
                            != null))
                    {
                        String tileKey = Util.toString(((CoreBean) child).getProperty("Tile_Key")).trim();
                        // wrapWithDebug writes the child's script itself and returns true on every
                        // path that returns, so the child is not generated again below.
                        if (wrapWithDebug(buf, (CoreBean) child, null, parent, tileKey))
                        {
                            continue;
                        }
                    }
                }
                ((IGenerator) child).generateCalcScript(parent, buf);
            }
            else if (child instanceof IReference)
            {
                IReference ref = (IReference) child;
                // In comment mode the reference produces its own output instead of the resolved
                // bean's script, and disabled references are kept.
                if (buf.isGenerateComments())
                {
                    ref.generateCalcScript(parent, buf);// addComment
                }
                else if (ref.isDisabled())
                {
                    continue;// disable cfs and do not include source
                             // comments
                }
                else
                {
                    String tileKey = Util.toString(ref.getProperty("Tile_Key")).trim();
                    // The reference is resolved through the buffer's user context. The resolved
                    // bean's script is emitted, followed by a new line.
                    CoreBean childBean = ref.getCoreBean(buf.getUserContext());
                    if ((child instanceof IRuleReference) && (buf.getDebugFuncPrefix() != null))
                    {
                        if (!wrapWithDebug(buf, childBean, null, parent, tileKey))
                        {
                            childBean.generateCalcScript(parent, buf);
                        }
                    }
                    else
                    {
                        childBean.generateCalcScript(parent, buf);
                    }
                    buf.appendNewLine();
                }
            }
            else
            {
                // invalid bean
                continue;
            }
            // Delimiters go between outputs, not after them. A child that wrote nothing is
            // skipped, the first child that wrote something only sets delim, and each later one
            // gets the delimiter inserted at its own start. Children A, (empty), B with ", " give
            // "A, B".
            if (pos == buf.getLength() || delimiter.length() <= 0)
            {
                continue;
            }
            if (!delim)
            {
                delim = true;
                continue;
            }
            buf.insert(pos, delimiter);
        }
        return buf;
    }

    /**
     * add a call to JDebug in a calc script.
     * 
     * @param buf
     *            Buffer where calc script is to be appended
     * @param action
     *            The action for the call
     * @param tileKey
     *            The tilekey for this line
     */
    public static void addDebugCall(CalcScriptStringBuffer buf, int action, String tileKey)
    {
        // Writes @JDebug(action,<prefix>"tileKey"); the prefix is appended as it is, right before
        // the quoted tile key, with no separator. Action 3, prefix P and tile key T1 give
        // @JDebug(3,P"T1");
        buf.append("@JDebug", false);
        buf.append("(", false);
        buf.append(String.valueOf(action), false);
        buf.append(",", false);
        buf.append(buf.getDebugFuncPrefix(), false);
        buf.append("\"", false);
        buf.append(tileKey, false);
        buf.append("\");", false);
    }

    /**
     * add a RunJava call to the debug functions in a calc script.
     * 
     * @param buf
     *            Buffer where calc script is to be appended
     * @param action
     *            The action for the call
     * @param tileKey
     *            The tilekey for this line
     */
    public static void addRJdebugCall(CalcScriptStringBuffer buf, int action, String tileKey)
    {
		// Writes the RunJava form: the class name, the action, the buffer's debug return address
		// and the tile key, separated by single spaces and ended by ';'. The tile key is not
		// quoted here, unlike in addDebugCall.
		buf.append("RunJava com.brinera.calcmgr.common.cdf.DebugFunctions ", false);
        buf.append(String.valueOf(action), false);
        buf.append(" ", false);
        buf.append(buf.getDebugRetAddr(), false);
        buf.append(" ", false);
        buf.append(tileKey, false);
        buf.append(";", false);
    }

    // //////////////////////////////////////////////////////////////////////////////////
    // text replacement
    // //////////////////////////////////////////////////////////////////////////////////

    /**
     * Tries to find the searchWord in the specified object, if not found and
     * object is an instance of ITextHandler, the method calls
     * <code>object.findText(searchContext)</code> and returns the retuned
     * value. This method returns following: <br>
     * a. the string itself if this object is instance of String and it contains
     * the search word.<br>
     * b. returns the (tile) object that contains the search keys
     * 
     * @param object
     *            Object in which the text is searched if object
     *            belongs to any of the following; 1. instance of String 2.
     *            instance of ITextHandler
     * @param searchContext
     * @return
     */
    public static Object findText(Object object, SearchContext searchContext)
    {
        // A handler is asked first. A null answer makes the whole call return null, because a
        // handler is never tested as a string.
        if (object instanceof ITextHandler)
        {
            object = ((ITextHandler) object).findText(searchContext);
            if (object != null)
            {
                return object;
            }
        }
        else if (object instanceof String)
        {
            // Any result of 0 or more from the filter counts as a match; negative results count as
            // no match.
            if (searchContext.getFilter().compareTo(object) > -1)
            {
                return object;
            }
        }
        return null;
    }

    /**
     * Tries to find the text in the passed list of children, if not found and
     * any of the child object is an instance of ITextHandler, the method calls
     * <code>findText(object, searchContext)</code> and returns the tile object
     * that contains the search keys
     * 
     * @param children
     *            Children in which the text is searched
     * @param searchContext
     *            Search Context
     * @see #findText(Object, SearchContext)
     * @return
     */
    public static Object findChildrenText(ArrayList<?> children, SearchContext searchContext)
    {
        if (Util.isEmpty(children))
        {
            return null;
        }
        // The first match in list order wins.
        for (int i = 0; i < children.size(); i++)
        {
            Object child = children.get(i);
            if ((child = BeanUtils.findText(child, searchContext)) != null)
            {
                return child;
            }
        }
        return null;
    }

    /**
     * Tries to find the text in the passed list of children, if not found and
     * any of the child object is an instance of ITextHandler, the method calls
     * <code>findText(object, searchContext)</code> and returns the tile object
     * that contains the search keys
     * 
     * @param children
     *            Children in which the text is searched
     * @param searchContext
     *            Search Context
     * @see #findText(Object, SearchContext)
     * @return
     */
    public static Object findChildrenText(TextFilter filter, Object[] children, SearchContext searchContext)
    {
        if (Util.isEmpty(children))
        {
            return null;
        }
        // Same search as the list overload; the first match in array order is returned.
        for (int i = 0; i < children.length; i++)
        {
            Object child = children[i];
            if ((child = BeanUtils.findText(child, searchContext)) != null)
            {
                return child;
            }
        }
        return null;
    }

    /**
     * Replaces search text from the passed list of children, calls
     * <code>replaceText</code> for all the children
     * 
     * @param context
     *            Replacement Context
     * @param children
     *            Children in which text need to be replaced
     * @see #replaceText(Object, ReplacementContext)
     */
    public static void replaceChildrenText(ReplacementContext context, ArrayList<?> children)
    {
        if (Util.isEmpty(children))
        {
            return;
        }
        // Entries are replaced in place because replaceText returns a new String for string
        // children. The unchecked cast lets a list of unknown element type take Object values.
        ArrayList<Object> kids = (ArrayList<Object>) children;
        for (int i = 0, count = children.size(); i < count; i++)
        {
            kids.set(i, BeanUtils.replaceText(children.get(i), context));
        }
    }

    /**
     * Replaces search text from the passed string
     * 
     * @param object
     * @param context
     *            Replacement Context
     * @see #replaceText(Properties, String, ReplacementContext)
     * @return Returns modified string if the object is of type String, the
     *         passed object for all other type of objects
     */
    public static Object replaceText(Object object, ReplacementContext context)
    {
        if (object instanceof ITextHandler)
        {
            ((ITextHandler) object).replaceText(context);
            return object;// replaced
        }
        else if (object instanceof IReference)
        {
            IReference ref = (IReference) object;
            // For component references the referenced component bean is edited, not the reference,
            // and the reference itself is returned unchanged. A component the finder does not
            // return is left alone.
            if (RepoObjTypes.isComponent(ref.objectType))
            {
                // always replace component references ( since object id is
                // changing in new context )
                ObjectIDResolver finder = context.getObjectFinder();
                CoreBean bean = finder.getComponent(ref.id);
                if (bean != null)
                {
                    bean.replaceText(context);
                }
            }
            return object;
        }
        else if (object instanceof String)
        {
            return Util.replaceText((String) object, context);
        }
        return object;
    }

    /**
     * Replaces search text from value of the specified property in the passed
     * property object
     * 
     * @param properties
     *            Properties object
     * @param key
     *            Property key
     * @param context
     *            Replacement Context
     */
    public static void replaceText(Properties properties, String key, ReplacementContext context)
    {
        if (properties == null)
        {
            return;
        }
        String value = properties.getProperty(key);
        // A missing or empty value is left as it is, so this call never creates the property.
        if (value == null || value.isEmpty())
        {
            return;
        }
        value = Util.replaceText(value, context);
        properties.setProperty(key, value);
    }

    // //////////////////////////////////////////////////////////////////////////////////
    // children and descendents manipulation
    // //////////////////////////////////////////////////////////////////////////////////

    /**
     * Looks for the child whose ID mathes the specified <code>id</code>.
     * 
     * @param userContext
     *            Required to resolve references
     * @param bean
     *            Specifies the parent bean to which this method looks for the
     *            child
     * @param id
     *            ID of the child to be returned
     * @return Returns the bean if found, null otherwise
     */
    public static Object getChildByID(IUserContext userContext, CoreBean bean, final int id)
    {
        // Each comparator records a hit with setResult and answers -1, and answers 0 to keep
        // looking; every iterator in this class follows the same pattern.
        BeanChildrenIterator it = new BeanChildrenIterator(userContext)
        {
            @Override
            protected int compareBeanTo(CoreBean bean)
            {
                if (bean.getId() == id)
                {
                    setResult(bean);
                    return -1;
                }
                return 0;
            }

            @Override
            protected int compareReferenceTo(IReference reference)
            {
                if (reference.getId() == id)
                {
                    setResult(reference);
                    return -1;
                }
                return 0;
            }
        };
        try
        {
            it.setAllChildren(false);
            it.iterate(bean);
            return it.getResult();
        } catch (Exception e)
        {
            // Checked and unchecked failures alike are rethrown as CalcRuntimeException carrying
            // only the message. release in finally runs either way.
            throw new CalcRuntimeException(e.getMessage(), false);
        } finally
        {
            it.release();
        }
    }


	/**
	 * Find-next search. It returns the first object, in iteration order, after the object
	 * identified by type and beanKey (and by tile, when ruleMap is given) whose text matches the
	 * filter. With isStartNode true, every visited object is tested from the start. The ancestors
	 * to expand down to the hit are appended to hierarchy when it is non-null.
	 */
	public static Object findDescendentContainingText(CoreBean bean, IUserContext userContext, final String beanKey, final int type, final TextFilter filter,
            boolean isStartNode, boolean searchBasicProperties, final RuleMap ruleMap, final String tileName, final List<Object> hierarchy)
    {
        if (bean == null)
        {
            return null;
        }
        final SearchContext searchContext = new SearchContext(filter, false, searchBasicProperties);
        BeanIterator iterator = (new BeanIterator(userContext)
        {
            boolean startSearch = isStartNode;
            boolean currentObjectFound = isStartNode;

            @Override
            protected int compareBeanTo(CoreBean bean)
            {
                // The current object is marked before the text test, but startSearch only turns on
                // after that test, so the current object itself is never returned.
                if (!currentObjectFound)
                {
                    if (bean.getObjectType() == type && bean.getBeanKey().equals(beanKey))
                    {
                        if (ruleMap == null || ruleMap.getTileForObject(bean).equals(tileName))
                        {
                            currentObjectFound = true;
                        }
                    }
                }
                if (startSearch && bean.findText(searchContext) != null)
                {
                    setResult(bean);
                    return -1;
                }
                if (currentObjectFound && !startSearch)
                {
                    startSearch = true;
                }
                return 0;
            }

            @Override
            protected int compareReferenceTo(IReference ref)
            {
                if (!currentObjectFound)
                {
                    // References are matched by numeric id, so beanKey has to parse as an int
                    // whenever a reference is visited before the current object is found;
                    // otherwise NumberFormatException escapes.
                    if (ref.getId() == Integer.parseInt(beanKey)&& ref.getObjectType() == type)
                    {
                        if (ruleMap == null || ruleMap.getTileForObject(ref).equals(tileName))
                        {
                            currentObjectFound = true;
                        }
                    }
                }
                // The reference is resolved only to search its bean's text; the result is the
                // reference, not the bean.
                if (startSearch && ref.getCoreBean(this.userContext).findText(searchContext) != null)
                {
                    setResult(ref);
                    return -1;
                }
                if (currentObjectFound && !startSearch)
                {
                    startSearch = true;
                }
                return 0;
            }

        });
        // This pooled list collects the expandable ancestors. It is copied into hierarchy before
        // finally hands it back.
        ListStack<Object>  expandlist = ListStack.getList();
        try
        {
            iterator.setAllowAllDescandants(false);
            iterator.setAllowUnique(true);
            iterator.setCoreBeanOnly(true);
            iterator.setIncludeReference(true);
            iterator.setIncludeTemplateReference(true);
            iterator.setSharedBeanOnly(false);
            iterator.setTranslateReference(false);
            iterator.setTrackAncestors(true);
            iterator.setTranslateTemplateReference(false);
            iterator.setExpandableAncestors(expandlist);
            iterator.iterate(bean);
            // Copied before finally releases expandlist.
            if (hierarchy !=null)
            	Util.addArrayToList(hierarchy, iterator.getExpandableAncestors());
            Object result = iterator.getResult();                        
            return result;
        }
        finally
        {
            if (expandlist != null)
            {
                ListStack.releaseList(expandlist);
                expandlist = null;
            }
        }
    }
	/**
	 * Method findDescendentContainingTextFromStart
	 * 
	 * @param bean
	 * @param userContext
	 * @param beanKey
	 * @param type
	 * @param filter
	 * @param searchBasicProperties
	 * @param hierarchy
	 * @return
    **/
    public static Object findDescendentContainingTextFromStart(CoreBean bean, IUserContext userContext, final String beanKey, final int type, 
		final TextFilter filter, boolean searchBasicProperties, final List<Object> hierarchy)
    {
        // Wrap-around half of the find. It tests the root, then visits objects from the start up
        // to the object identified by type and beanKey, and returns the first one whose text
        // matches. Unlike findDescendentContainingText, there is no tile check.
        if (bean == null) {
            return null;
		}
        final SearchContext searchContext = new SearchContext(filter, false, searchBasicProperties);
		if (bean.findText(searchContext) != null)
        {
            return bean;
        }
		BeanIterator iterator = (new BeanIterator(userContext)
		{
			boolean currentObjectFound = false;
			
            /* (non-Javadoc)
             * @see com.brinera.calcmgr.beans.BeanChildrenIterator#compareBeanTo(com.brinera.calcmgr.beans.CoreBean)
             */
            protected int compareBeanTo(CoreBean bean)
            {
                if (!currentObjectFound)
                {
                    if (bean.getObjectType() == type && bean.getBeanKey().equals(beanKey))
                    {
                        currentObjectFound = true;
                    }
                }
                // For a bean, the text test runs before the marker check, so the marker bean
                // itself can be returned. Reaching it without a match answers -1 with no result.
                if (bean.findText(searchContext) != null)
                {
                    setResult(bean);
                    return -1;
                }
				if (currentObjectFound)
				{
					return -1;
				}
                return 0;
            }
            /* (non-Javadoc)
             * @see com.brinera.calcmgr.beans.BeanChildrenIterator#compareReferenceTo(com.brinera.calcmgr.interfaces.IReference)
             */
            protected int compareReferenceTo(IReference ref)
            {
                if (!currentObjectFound)
                {
                    // For a reference, the marker check comes first, so the marker reference
                    // answers -1 before its own text is tested. beanKey has to parse as an int
                    // here.
                    if (ref.getId() == Integer.parseInt(beanKey)&& ref.getObjectType() == type)
                    {
						currentObjectFound = true;
						return -1;
                    }
                }
                if (ref.getCoreBean(this.userContext).findText(searchContext) != null)
                {
                    setResult(ref);
                    return -1;
                }
				if (currentObjectFound)
				{
					return -1;
				}
                return 0;
            }
		}
		);
		ListStack<Object>  expandlist = ListStack.getList();
		try
		{
            iterator.setAllowAllDescandants(false);
			iterator.setAllowUnique(true);
			iterator.setCoreBeanOnly(true);
			iterator.setIncludeReference(true);
			iterator.setIncludeTemplateReference(true);
			iterator.setSharedBeanOnly(false);
			iterator.setTranslateReference(false);
			iterator.setTrackAncestors(true);
			iterator.setTranslateTemplateReference(false);
			iterator.setExpandableAncestors(expandlist);
			iterator.iterate(bean);
			if (hierarchy !=null)
				Util.addArrayToList(hierarchy, iterator.getExpandableAncestors());
			Object result = iterator.getResult();                        
			return result;
		}
		finally
		{
			if (expandlist != null)
			{
				ListStack.releaseList(expandlist);
				expandlist = null;
			}
		}
    }


    /**
     * Looks for the descendant whose ID mathes the specified <code>id</code>
     * and type matches the specified <code>type</code>.
     * 
     * @param userContext
     * @param bean
     *            Root bean immediate children for which are to be searched
     *            first, if not found then recursively goes deep into the
     *            structure
     * @param id
     *            ID of the descendant
     * @param type
     *            Type of descandant
     * @return Returns the descendant if found, null otherwise
     */
    public static Object getDescandantByID(IUserContext userContext, CoreBean bean, final int id, final int type)
    {
        // The root itself is returned when it matches, before any children are visited.
        if (bean == null) {
			return null;
		}
        if (bean.getObjectType() == type && bean.getId() == id) {
			return bean;
		}
		BeanIterator iterator = (new BeanIterator(userContext)
		{
			/* (non-Javadoc)
			 * @see com.brinera.calcmgr.beans.BeanChildrenIterator#compareBeanTo(com.brinera.calcmgr.beans.CoreBean)
			 */
			protected int compareBeanTo(CoreBean bean)
			{
				// check for matching rule template
				if (bean instanceof TemplateReferenceBean && bean.getObjectType()== type && ((TemplateReferenceBean)bean).getTemplateId() == id)
				{
					// Template references also match through the template they point at, so
					// searching by a template's id returns the first reference to it that is
					// visited.
					setResult(bean);
					return -1;
				}

				if (bean.getObjectType() == type && bean.getId() == id)
				{
					setResult(bean);
					return -1;
				}
				return 0;
			}
			/* (non-Javadoc)
			 * @see com.brinera.calcmgr.beans.BeanChildrenIterator#compareReferenceTo(com.brinera.calcmgr.interfaces.IReference)
			 */
			protected int compareReferenceTo(IReference ref)
			{
				if (ref.getId() == id&& ref.getObjectType() == type)
				{
					setResult(ref);
					return -1;
				}	            
				return 0;
			}
		}
		);
        // Unlike the find-text searches, this one allows all descendants and does not track
        // ancestors.
        iterator.setAllowAllDescandants(true);
        iterator.setAllowUnique(true);
        iterator.setCoreBeanOnly(true);
        iterator.setIncludeReference(true);
        iterator.setIncludeTemplateReference(true);
        iterator.setSharedBeanOnly(false);
        iterator.setTranslateReference(false);
        iterator.setTranslateTemplateReference(false);
        iterator.iterate(bean);
        return iterator.getResult();
    }

    /**
     * Returns the child with matching name
     * 
     * @param userContext
     * @param bean
     *            Parent
     * @param name
     *            Name to matched
     * @param ignoreCase
     *            Flag indicating if case should be ignored during match
     * @return Returns the child if found, null otherwise
     */
    public static Object getChildByName(IUserContext userContext, CoreBean bean, final String name,
            final boolean ignoreCase)
    {
        BeanChildrenIterator it = new BeanChildrenIterator(userContext)
        {
            @Override
            protected int compareBeanTo(CoreBean bean)
            {
				if (Util.compare(bean.getName(), name, ignoreCase))
                {
                    setResult(bean);
                    return -1;
                }
                return 0;
            }
			/* (non-Javadoc)
			 * @see com.brinera.calcmgr.beans.BeanChildrenIterator#compareReferenceTo(com.brinera.calcmgr.interfaces.IReference)
			 */
			protected int compareReferenceTo(IReference reference)
			{
				if (Util.compare(reference.getName(), name, ignoreCase))
				{
					setResult(reference);
					return -1;
				}
				return 0;
			}
        };
        try
        {
            it.setAllChildren(false);
            it.iterate(bean);
            return it.getResult();
        } catch (Exception e)
        {
            throw new CalcRuntimeException(e.getMessage(), false);
        } finally
        {
            it.release();
        }
    }

    /**
     * Removes the specified child from the parent bean
     * 
     * @param userContext
     * @param bean
     *            Parent
     * @param id
     *            Id of the child to be removed
     * @return Returns true if found and removed else false
     */
    public static boolean removeChildByID(IUserContext userContext, CoreBean bean,final int id)
    {
        BeanChildrenIterator it = new BeanChildrenIterator(userContext)
        {
            @Override
            protected int compareBeanTo(CoreBean bn)
            {
                // The parameter is named bn so that bean still refers to the parent. Renaming it
                // to bean would make removeChild act on the child instead.
                if (bn.getId() == id)
                {
                    // getChildIndex is the current child's position in the parent. Only the first
                    // matching child is removed.
                    bean.removeChild(getChildIndex());
                    setResult(Boolean.TRUE);
                    return -1;
                }
                return 0;
            }
            /* (non-Javadoc)
             * @see com.brinera.calcmgr.beans.BeanChildrenIterator#compareReferenceTo(com.brinera.calcmgr.interfaces.IReference)
             */
            protected int compareReferenceTo(IReference reference)
            {
                if (reference.getId() == id)
                {
                    bean.removeChild(getChildIndex());
					setResult(Boolean.TRUE);
					return -1;
				}
				return 0;
            }
        };
		try
		{
			it.setAllChildren(false);
            // Preset to FALSE so that the unboxing below gives false when no child matches,
            // instead of failing on a null result.
            it.setResult(Boolean.FALSE);
            it.iterate(bean);
            return ((Boolean) it.getResult()).booleanValue();
        } catch (Exception e)
        {
            throw new CalcRuntimeException(e.getMessage(), false);
        } finally
        {
            it.release();
        }
    }

    /**
     * Removes the specified child from the parent bean
     * 
     * @param userContext
     * @param bean
     *            Parent
     * @param id
     *            Id of the child to be removed
     * @param type
     *            Object type of the child to be removed
     * @return Returns true if found and removed else false
     */
    public static boolean removeChild(IUserContext userContext, CoreBean bean,final int id, final int type)
    {
        BeanChildrenIterator it = new BeanChildrenIterator(userContext)
        {
            protected int compareBeanTo(CoreBean bn)
            {
                // Both id and object type have to match, so a child of another type with the same
                // id is kept.
                if (bn.getId() == id && bn.getObjectType() == type)
                {
                    bean.removeChild(getChildIndex());
					setResult(Boolean.TRUE);
					return -1;
				}
                return 0;
            }
            protected int compareReferenceTo(IReference reference)
            {
                if (reference.getId() == id && reference.getObjectType() == type)
                {
                    bean.removeChild(getChildIndex());
					setResult(Boolean.TRUE);
					return -1;
				}
				return 0;
			}
		};
		try
		{
			it.setAllChildren(false);
			it.setResult(Boolean.FALSE);
			it.iterate(bean);
			return ((Boolean) it.getResult()).booleanValue();
		} catch (Exception e)
		{
			throw new CalcRuntimeException(e.getMessage(), false);
		} finally
		{
			it.release();
		}
	}

	/**
	 * Removes the specified child from the parent bean
	 * 
	 * @param userContext
	 * @param bean
	 *            Parent
	 * @param name
	 *            Name of the child to be removed
	 * @param ignoreCase
	 *            Flag indicating if case should be ignored during match
	 * @return Returns true if found and removed else false
	 */
	public static boolean removeChildByName(IUserContext userContext, CoreBean bean, final String name, final boolean ignoreCase)
	{
		BeanChildrenIterator it = new BeanChildrenIterator(userContext)
		{
			@Override
			protected int compareBeanTo(CoreBean bn)
			{
				if (Util.compare(bn.getName(), name, ignoreCase))
				{
					bean.removeChild(getChildIndex());
					setResult(Boolean.TRUE);
					return -1;
				}
				return 0;
			}
			/* (non-Javadoc)
			 * @see com.brinera.calcmgr.beans.BeanChildrenIterator#compareReferenceTo(com.brinera.calcmgr.interfaces.IReference)
			 */
			protected int compareReferenceTo(IReference reference)
			{
				if (Util.compare(reference.getName(), name, ignoreCase))
				{
					bean.removeChild(getChildIndex());
					setResult(Boolean.TRUE);
					return -1;
				}
				return 0;
			}
		};
		try
		{
			it.setAllChildren(false);
			it.setResult(Boolean.FALSE);
			it.iterate(bean);
			return ((Boolean) it.getResult()).booleanValue();
		} catch (Exception e)
		{
			throw new CalcRuntimeException(e.getMessage(), false);
		} finally
		{
			it.release();
		}
	}

	/**
	 * Returns the descendant (or child) matching beanKey and objType
	 * 
	 * @param userContext
	 * @param bean
	 * @param beanKey
	 * @param objType
	 *            Pass -1 for ignoring this parameter
	 * @return Returns the child if found, null otherwise
	 */
	public static Object getDescendant(IUserContext userContext, CoreBean bean,final String beanKey, final int objType)
	{
		if (bean == null)
		{
			return null;
		}

		// The root is compared with equals, case-sensitively, and returned on a match. objType -1
		// accepts any type.
		if (bean.getBeanKey().equals(beanKey) && (objType == -1 || bean.getObjectType() == objType))
		{
			return bean;
		}

		BeanChildrenIterator it = new BeanChildrenIterator(userContext)
		{
			@Override
			protected int compareBeanTo(CoreBean bean)
			{
				if (Util.compare(bean.getBeanKey(), beanKey, false) && (objType == -1 || bean.getObjectType() == objType))
				{
					setResult(bean);
					return -1;
				}
				return 0;
			}
			protected int compareReferenceTo(IReference reference)
			{
				// A reference's key is its numeric ID as text, so beanKey "42" matches a reference
				// with ID 42.
				String key = String.valueOf(reference.getID());
				if (Util.compare(key, beanKey, false)&& (objType == -1 || reference.getObjectType() == objType))
				{
					setResult(reference);
					return -1;
				}
				return 0;
			}
		};
		try
		{
			it.setAllChildren(true);
			it.iterate(bean);
			return it.getResult();
		} catch (Exception e)
		{
			throw new CalcRuntimeException(e.getMessage(), false);
		} finally
		{
			it.release();
		}
	}

	/**
	 * Returns child and descendants of the specified bean
	 * 
	 * @param bean
	 *            Parent bean
	 * @param forReadOnly
	 *            Flag indicating if this method is to return immutable beans
	 *            only
	 * @return Array of descendants
	 */
	public static Object[] getDescendants(IUserContext userContext, IApplicationService appService, CoreBean bean, boolean forReadOnly)
	{
		return getDescendants(userContext, appService, bean, null, false, forReadOnly);
	}

	/**
	 * Returns child and descendants of the specified bean
	 * 
	 * @param bean
	 *            Parent bean
	 * @param parentBean
	 *            Parent bean to which child sequence and other properties are to
	 *            be applied
	 * @param forReadOnly
	 *            Flag indicating if this method is to return imutable beans only
	 * @return Array of descendants
	 */
	public static Object[] getDescendants(IUserContext userContext, IApplicationService appService, CoreBean bean, CoreBean parentBean, boolean forReadOnly)
	{
		return getDescendants(userContext, appService, bean, parentBean, false, forReadOnly);
	}

	/**
	 * Returns child and descendants of the specified bean
	 * 
	 * @param bean
	 *            Parent bean
	 * @param parentBean
	 *            Parent bean to which child sequence and other properties are to
	 *            be applied
	 * @param bAllDesc
	 *            Flag indicating if all descendants are to be returned
	 * @param forReadOnly
	 *            Flag indicating if this method is to return imutable beans only
	 * @return Array of descendants
	 */
	public static Object[] getDescendants(IUserContext userContext, IApplicationService appService, CoreBean bean, CoreBean parentBean, boolean bAllDesc, boolean forReadOnly)
	{
		BeanDescendants desc = new BeanDescendants(userContext, appService, bean, parentBean, bAllDesc);
		try
		{
			desc.setForReadOnly(forReadOnly);
			Object[] descandants = desc.getDescendants();
			 return descandants;
		} finally
		{
			// dispose runs in finally, after the descendants array has been obtained.
			desc.dispose();
		}
	}

	/**
	 * Resolves reference that do not have ID to the object matching the object
	 * name
	 * 
	 * @param objects
	 *            Objects for which IDs are to be resolved
	 * @return Returns the object with resolved IDs
	 * @throws Exception
	 */
	public static Object[] resolveComponentsUsingName(IUserContext userContext, Object[] objects) throws Exception
	{
		// Null or empty arrays are returned as they are, which also ends the recursion through
		// resolveComponentUsingName.
		if (Util.isEmpty(objects))
		{
			return objects;
		}

		for (int i = 0; i < objects.length; i++)
		{
			resolveComponentUsingName(userContext, objects[i]);
		}
		return objects;
	}

	/**
	 * Resolves reference that do not have ID to the object matching the object
	 * name
	 * 
	 * @param userContext
	 * @param object
	 * @throws Exception
	 */
	public static void resolveComponentUsingName(IUserContext userContext, Object object) throws Exception
	{
		if (object instanceof IReference)
		{
			IReference ref = (IReference) object;
			// The reference's ID is replaced by the one the designer for its object type finds by
			// product, application, plan type and name; the old ID is not consulted.
			CoreBeanDesigner designerMgr = CalcMgrServerService.getDesigner(ref.getObjectType());
			int id = designerMgr.getIdFromName(userContext, ref.getProductType(), ref.getApplication(), ref.getPlanType(), ref.getName(), null);
			ref.setID(id);
		}
		else if (object instanceof CoreBean)
		{
			// Condition components keep their objects in then and else lists, which are walked
			// instead of getChildren.
			if (object instanceof ConditionComponentBean)
			{
				resolveComponentsUsingName(userContext, ((ConditionComponentBean) object).getThenObjects());
				resolveComponentsUsingName(userContext, ((ConditionComponentBean) object).getElseObjects());
			}
			else
			{
				resolveComponentsUsingName(userContext, ((CoreBean) object).getChildren());
			}
		}
	}

	/**
	 * Resolves references to new IDs using the resolver
	 * 
	 * @param objects
	 * @param resolver
	 * @return
	 * @throws Exception
	 */
	public static Object[] resolveComponents(Object[] objects, IDResolver resolver) throws Exception
	{
		if (Util.isEmpty(objects))
		{
			return objects;
		}

		for (int i = 0; i < objects.length; i++)
		{
			resolveComponent(objects[i], resolver);
		}
		return objects;
	}

	/**
	 * Resolves references to new IDs using the resolver
	 * 
	 * @param object
	 * @param resolver
	 * @throws Exception
	 */
	public static void resolveComponent(Object object, IDResolver resolver) throws Exception
	{
		if (object instanceof IReference)
		{
			IReference ref = (IReference) object;

			// With an ObjectIDResolver, the name, application and plan type are first refreshed
			// from the bean the old ID points at. Any failure is ignored and leaves them
			// unchanged.
			if (resolver instanceof ObjectIDResolver)
			{
				ObjectIDResolver r = (ObjectIDResolver) resolver;
				try
				{
					CoreBean bn = r.getBean(ref.getObjectType(), ref
							.getId());
					if (bn != null)
					{
						ref.setName(bn.getUpperName());
						ref.setApplication(bn.getLocation());
						ref.setPlanType(bn.getPlanType());
					}
				} catch (Throwable t)
				{}
			}
			try
			{
				// Mapping by old ID is tried first. If it throws, the lookup by product,
				// application, plan type and name uses the fields refreshed above, which is why
				// that step comes first. A failure of this fallback propagates.
				ref.setID(resolver.getNewID(ref.getID(), ref
						.getObjectType()));
			} catch (Exception e)
			{
				ref.setID(resolver.getNewID(ref.getProductType(), ref
						.getApplication(), ref.getPlanType(), ref
						.getName(), ref.getObjectType()));
			}
		}
		else if (object instanceof CoreBean)
		{
			((CoreBean) object).resolveChildReferences(resolver);
		}
	}

	/**
	 * Returns beans by iterating direct children and direct descendants
	 * 
	 * @param bean
	 * @param objType
	 * @return
	 */
	public static CoreBean[] getChildren(IUserContext userContext, CoreBean bean, final int objType)
	{
		// Pooled list; toArray copies it before finally returns it to the cache. Only CoreBeans
		// that reach compareBeanTo are collected, since compareReferenceTo is not overridden.
		final ArrayList<CoreBean> list = ArrayListCache.getArrayList();
		BeanChildrenIterator it = new BeanChildrenIterator(userContext)
		{
			protected int compareBeanTo(CoreBean bean)
			{
				if (bean.isType(objType))
				{
					list.add(bean);
				}
				return 0;
			}
		};
		try
		{
			it.setAllChildren(false);
			it.setTranslateReference(true);
			it.iterate(bean);
			return list.toArray(new CoreBean[list.size()]);
		} catch (Exception e)
		{
			throw new CalcRuntimeException(e.getMessage(), false);
		} finally
		{
			ArrayListCache.releaseList(list);
			it.release();
		}
	}

	/**
	 * Tries to determine if childBean is passed to be childBean.equals(
	 * bean.getChildAt(i) for all children returned by bean.getChildAt(i) If
	 * childBean is foung to be equal to one of the children, this method
	 * returns true otherwise false
	 * 
	 * @param parent
	 *            Parent bean
	 * @param childBean
	 *            Child bean
	 * @param byReference
	 *            Flag indicating if Bean reference should be tested for (while
	 *            traversing if any reference objects are found)
	 * @return Returns true if child is found else false
	 */
	public static boolean isChild(IUserContext userContext, CoreBean parent, final Object childBean, final boolean byReference)
	{
		BeanChildrenIterator it = new BeanChildrenIterator(userContext)
		{
			/* (non-Javadoc)
			 * @see com.brinera.calcmgr.beans.BeanChildrenIterator#compareBeanTo(com.brinera.calcmgr.beans.CoreBean)
			 */
			protected int compareBeanTo(CoreBean bean)
			{
				// A bean matches by identity or by equal bean key; a reference matches any bean
				// with the same id, whatever its type.
				if (childBean instanceof CoreBean)
				{
					CoreBean cb = (CoreBean) childBean;
					if (cb == bean)
					{
						setResult(Boolean.TRUE);
						return -1;
					}
					if (cb.getBeanKey().equals(bean.getBeanKey()))
					{
						setResult(Boolean.TRUE);
						return -1;
					}
				}
				if (childBean instanceof IReference)
				{
					if (bean.getId() == ((IReference) childBean).getId())
					{
						setResult(Boolean.TRUE);
						return -1;
					}
				}
				return 0;
			}
			/* (non-Javadoc)
			 * @see com.brinera.calcmgr.beans.BeanChildrenIterator#compareTo(java.lang.Object)
			 */
			public int compareTo(Object o)
			{
				// With byReference set, any visited object identical to childBean matches as well.
				if (byReference)
				{
					if (o == childBean)
					{
						setResult(Boolean.TRUE);
						return -1;
					}
				}
				return 0;
			}
		};
		try
		{
			it.setResult(Boolean.FALSE);
			it.setAllChildren(true);
			it.setTranslateReference(true);
			it.iterate(parent);
			return ((Boolean) it.getResult()).booleanValue();
		} catch (Exception e)
		{
			throw new CalcRuntimeException(e.getMessage(), false);
		} finally
		{
			it.release();
		}
	}

	/**
	 * Tries to determine if refBean is passed to be refBean.equals(
	 * c[i].getCoreBean(..)) for all CoreBeans retuned by the parent If
	 * childBean is found to be equal to one of the children, this method
	 * returns true otherwise false
	 * 
	 * @param userContext
	 * @param parent
	 * @param refBean
	 * @return
	 */
	public static boolean isDescandant(IUserContext userContext, IApplicationService appService, CoreBean parent, CoreBean refBean)
	{
		Object[] c = parent.getDescendants(userContext, appService, true);
		if (Util.isEmpty(c))
		{
			return false;
		}

		// References are resolved to beans and compared with equals; entries of other kinds are
		// skipped.
		for (int i = 0; i < c.length; i++)
		{
			CoreBean bean = null;
			if (c[i] instanceof CoreBean)
			{
				bean = (CoreBean) c[i];
			}
			else if (c[i] instanceof IReference)
			{
				bean = ((IReference) c[i]).getCoreBean(userContext);
			}
			if (bean != null)
			{
				if (bean.equals(refBean))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The output has the same length and order as the input. A null input gives an empty array,
	 * and entries that are neither bean nor reference become null.
	 */
	public static CoreBean[] convertToCoreBeans(IUserContext userContext, Object[] beans){
		CoreBean[] items = new CoreBean[beans == null ? 0 : beans.length];
		for (int i = 0; i < items.length; i++)
		{
			if (beans[i] instanceof CoreBean)
			{
				items[i] = (CoreBean) beans[i];
			}
			else if (beans[i] instanceof IReference)
			{//handle 1 ->1 with property bag
				IReference reference = (IReference) beans[i];
				items[i] = reference.getCoreBean(userContext);
				// The reference's properties are added onto the resolved bean, so the bean
				// returned carries them.
				items[i].addProperties(reference);
			}
			else
			{
				items[i] = null;
			}
		}	
	    return items;
	}
	
	/**
	 * Utility method called recursively by <code>CoreBean.applyDTP()</code>
	 * on its children
	 * 
	 * @param dtpContext
	 * @param parent
	 * @return
	 */
	public static Object applyDTP(DTPContext dtpContext, CoreBean parent)
	{
		// Rebuilds the parent's children from each child's applyDTP result. An array result is
		// flattened in place, so [A, B] where A yields [A1, A2] becomes [A1, A2, B]. References
		// are replaced by their bean's result, and entries of other kinds are kept as they are.
		Object[] children = parent.getChildren();
		ArrayList<Object> list = ArrayListCache.getArrayList();
		try
		{
			for (int i = 0; i < children.length; i++)
			{
				CoreBean bean = null;
				Object child = children[i];
				if (child instanceof IReference)
				{
					bean = ((IReference) child).getCoreBean(dtpContext.getUserContext());
				}
				else if (child instanceof CoreBean)
				{
					bean = (CoreBean) child;
				}

				if (bean != null)
				{
					Object o = bean.applyDTP(dtpContext);
					if (o.getClass().isArray())
					{
						Util.addArrayToList(list, o);
					}
					else
					{
						list.add(o);
					}
				}
				else
				{
					// no change
					list.add(child);
				}
			}
			// toArray copies the pooled list before finally hands it back.
			parent.setChildren(list.toArray());
			return parent;
		} finally
		{
			ArrayListCache.releaseList(list);
		}
	}

	/**
	 * Resolvers Variable referances (for usages)
	 * 
	 * @param variableUsages
	 * @param resolver
	 * @return
	 * @throws Exception
	 */
    public static VariableUsage[] resolveVariableUsages(IUserContext context, CoreBean bean, VariableUsage[] variableUsages, IDResolver resolver)
            throws Exception
    {
        // Rewrites each usage in place for a new context and returns the usages that resolved. A
        // usage that throws anywhere is left out, so the result can be shorter than the input.
        if (variableUsages == null || variableUsages.length == 0)
        {
            return VariableUsage.EMPTY_ARRAY;
        }

        ObjectIDResolver objResolver = null;
        if (resolver instanceof ObjectIDResolver)
        {
            objResolver = (ObjectIDResolver) resolver;
        }

        ArrayList<VariableUsage> list = ArrayListCache.getArrayList();
        try
        {
            for (int i = 0; i < variableUsages.length; i++)
            {
                VariableUsage usage = variableUsages[i];
                try
                {
                    // For variables found in global scope, check if id has
                    // changes or not
                    int ruleId = usage.getRuleId();
                    int varId = usage.getId();
                    int newId = -1;
                    CoreBean varBean = null;

                    // ID path: taken when the usage has a positive rule id or variable id. Only
                    // when both are below 1 is the variable found by name instead.
                    if (!(ruleId < 1 && varId < 1))
                    {
                        try
                        {
                            // A deleted variable throws UnresolvedObjectException; the variable of
                            // the same name in the bean's scope is then used in its place.
                            newId = resolver.getNewID(varId, 3);
                            usage.setId(newId);
                        }
                        // when referenced variable is deleted, get a variable in scope.
                        catch (UnresolvedObjectException e)
                        {
                            varBean = CalcMgrServerService.getVariableDesigner().getVariableInScope(context, bean.getProductID(), usage.getApplication(), usage.getPlanType(), bean.getId(),
                                    bean.getObjectType(), usage.getName(), true);
                            if (varBean != null)
                            {
                                usage.setId(varBean.getId());
                            }
                        }
                        // With an ObjectIDResolver, the usage's application and plan type follow
                        // the variable. The variable is looked up by the old id when no in-scope
                        // replacement was found.
                        if (objResolver != null)
                        {
                            if (varBean == null)
                            {
                                varBean = objResolver.getVariable(varId);
                            }
                            usage.setApplication(varBean.getLocation());
                            usage.setPlanType(varBean.getPlanType());
                        }
                    }
                    else
                    {
                        String appName = !Util.isEmpty(usage.getApplication()) ? bean.getLocation() : usage.getApplication();
                        String planType = bean.isRuleSet() ? usage.getPlanType() : !Util.isEmpty(usage.getPlanType()) ? bean.getPlanType() : usage.getPlanType();
                        try
                        {
                            // A result of -1 or below means no match by name. The usage is then
                            // refreshed from the variable in scope, just as it is when the lookup
                            // throws.
                            newId = resolver.getNewVariableID(bean.getProductID(), appName, planType, usage.getRuleName(), usage.getName());

                            if (newId > -1)
                            {
                                usage.setId(newId);
                                usage.setApplication(appName);
                                usage.setPlanType(planType);
                            }
                            else
                            {
                                restVarUsageAppPlanTypeFromDBVar(context, bean, usage);
                            }
                        }
                        catch (UnresolvedObjectException e)
                        {
                            restVarUsageAppPlanTypeFromDBVar(context, bean, usage);
                        }

                        // RULE_ID_TO_BE_RESOLVED marks a usage whose rule is known only by name.
                        // The rule is looked up with the usage's current application and plan
                        // type, and the id is set only when found.
                        if (ruleId == RULE_ID_TO_BE_RESOLVED)
                        {
                            int newRuleId = resolver.getNewID(bean.getProductID(), usage.getApplication(), usage.getPlanType(), usage.getRuleName(), 1);
                            if (newRuleId > -1)
                            {
                                usage.setRuleId(newRuleId);// workaround
                            }
                        }

                    }
                    // ruleId holds the value read at the top of the loop. A positive one is mapped
                    // to its new id, and with an ObjectIDResolver the rule name is refreshed from
                    // the rule the original id points at.
                    if (ruleId > 0)
                    {
                        usage.setRuleId(resolver.getNewID(ruleId, 1));
                        if (objResolver != null)
                        {
                            CoreBean ruleBean = objResolver.getRule(ruleId);
                            usage.setRuleName(ruleBean.getUpperName());
                        }
                    }

                    // A variable marked as moved gives the usage its new location.
                    if (newId != -1 && objResolver != null)
                    {
                        VariableBean variable = (VariableBean) objResolver.getVariable(varId);
                        if (variable != null && variable.isMoved())
                        {
                            usage.setApplication(variable.getLocation());
                        }
                    }

                    list.add(usage);

                } catch (Throwable t)
                {

                }
            }
            return list.toArray(new VariableUsage[list.size()]);
        } finally
        {
            ArrayListCache.releaseList(list);
        }
    }

    /**
     * Fills in id, application and plan type from the variable of the usage's name in the bean's
     * scope. When none is found, the usage is left unchanged.
     */
    private static void restVarUsageAppPlanTypeFromDBVar(IUserContext context, CoreBean bean, VariableUsage usage)
    {
        CoreBean varBean;
        varBean = CalcMgrServerService.getVariableDesigner().getVariableInScope(context, bean.getProductID(), usage.getApplication(), usage.getPlanType(), bean.getId(),
                bean.getObjectType(), usage.getName(), true);
        if (varBean != null)
        {
            usage.setId(varBean.getId());
            usage.setApplication(varBean.getLocation());
            usage.setPlanType(varBean.getPlanType());
        }
    }

    /**
     * @param variableUsages
     * @param oldRuleId
     * @param newRuleId
     */
    public static void updateRuleVariableUsage(VariableUsage[] variableUsages, int oldRuleId, int newRuleId)
    {
        // Rewrites in place every usage of oldRuleId; null or empty arrays are ignored.
        if (Util.isEmpty(variableUsages))
        {
            return;
        }
        for (int i = 0; i < variableUsages.length; i++)
        {
            VariableUsage usage = variableUsages[i];
            if (usage.getRuleId() == oldRuleId)
            {
                usage.setRuleId(newRuleId);
            }
        }
    }

    /**
     * iterate the child structure and convert all CoreBean objects to their reference
     * 
     * @param bean
     * @return
     */
    public static IReference[] getChildReferences(CoreBean bean)
    {
        // A null bean gives null, not an empty array. Only direct children are taken and beans are
        // turned into new references. Beans for which createReference gives null, and entries of
        // other kinds, are dropped.
        if (bean == null)
        {
            return null;
        }

        Object[] children = bean.getChildren();
        ArrayList<IReference> list = ArrayListCache.getArrayList();
        try
        {
            for (int i = 0; i < children.length; i++)
            {
                Object child = children[i];
                if (child instanceof IReference)
                {
                    list.add((IReference) child);
                }
                else if (child instanceof CoreBean)
                {
                    IReference ref = BeanFactory.createReference((CoreBean) child);
                    if (ref != null)
                    {
                        list.add(ref);
                    }
                }
            }
            return list.toArray(new IReference[list.size()]);
        } finally
        {
            ArrayListCache.releaseList(list);
        }
    }

    public static void setProduct(IUserContext userContext, CoreBean bean, final int productID, final String application, final String planType, final boolean forceReset)
    {
        if (bean == null)
        {
            return;
        }
        LocationResetter setter = new LocationResetter(userContext, productID, application, planType);
        try
        {
            setter.reset(bean, forceReset);
        } finally
        {
            setter.release();
        }
    }

    /**
     * @param userContext
     * @param bean
     * @param childClasses
     * @return
     */
    @SuppressWarnings("unused")
	public static boolean hasChild(IUserContext userContext, CoreBean bean, final Class<?>[] childClasses)
    {
        if (bean == null)
        {
            return false;
        }
        BeanChildrenIterator it = new BeanChildrenIterator(userContext)
        {
            /* (non-Javadoc)
             * @see com.brinera.calcmgr.beans.BeanChildrenIterator#compareBeanTo(com.brinera.calcmgr.beans.CoreBean)
             */
            protected int compareBeanTo(CoreBean bean)
            {
                if (hasClass(bean.getClass()))
                {
                    setResult(Boolean.TRUE);
                    return -1;
                }
                return 0;
            }
            /* (non-Javadoc)
             * @see com.brinera.calcmgr.beans.BeanChildrenIterator#compareReferenceTo(com.brinera.calcmgr.interfaces.IReference)
             */
            protected int compareReferenceTo(IReference reference)
            {
                if (hasClass(reference.getClass()))
                {
                    setResult(Boolean.TRUE);
                    return -1;
                }
                return 0;
            }

            private boolean hasClass(Class<?> clazz)
            {
                // isAssignableFrom makes subclasses and implementers match too. References are
                // tested by their own class, not by the bean they point at, and an empty
                // childClasses never matches.
                for (int j = 0; j < childClasses.length; j++)
                {
                    if (childClasses[j].isAssignableFrom(clazz))
                    {
                        // found
                        setResult(Boolean.TRUE);
                        return true;
                    }
                }
                return false;
            }
        };
        try
        {
            it.setResult(Boolean.FALSE);
            it.setAllChildren(true);
            it.iterate(bean);
            return ((Boolean) it.getResult()).booleanValue();
        } catch (Exception e)
        {
            throw new CalcRuntimeException(e.getMessage(), false);
        } finally
        {
            it.release();
        }
    }

    /**
     * method do not fix component reference, they come as normal reference instead of Partial component reference
     * this method add references to ScriptComponentReference
     * 
     * @param userContext
     * @param bean
     * @param resolver
     */
    public static void fixComponentReference(IUserContext userContext, CoreBean bean, final ObjectIDResolver resolver)
    {
        if (bean == null)
        {
            return;
        }
        BeanChildrenIterator it = new BeanChildrenIterator(userContext)
        {
            /* (non-Javadoc)
             * @see com.brinera.calcmgr.beans.BeanChildrenIterator#compareReferenceTo(com.brinera.calcmgr.interfaces.IReference)
             */
            protected int compareReferenceTo(IReference ref)
            {
                // References of object type 12 are replaced by a formula or a script component
                // reference, depending on the component they point at. A missing component stops
                // the walk with error 2276 carrying the id, which the outer catch rewraps keeping
                // only its message.
                if (ref.getObjectType() == 12)
                {
                    CoreBean bean = resolver.getComponent(ref.getId());
                    if (bean == null)
                    {
                        throw new CalcRuntimeException(2276, String.valueOf(ref.getId()));
                    }
                    if (bean.isFormula())
                    {
                        ref = BeanFactory.createFormulaComponentReference(ref.getID(), ref.getName());
                    }
                    else
                    {
                        ref = BeanFactory.createScriptComponentReference(ref.getID(), ref.getName());
                    }
                    // The new reference is written into the parent at the current child's
                    // position. When there is no current parent, the replacement is dropped.
                    bean = super.getCurrentBean();
                    if (bean != null)
                    {
                        bean.setChild(super.getChildIndex(), ref);
                    }
                }
                // Answering 0 keeps the walk going, so every such reference is replaced.
                return 0;
            }
        };
        try
        {
            it.setAllChildren(true);
            it.iterate(bean);
        } catch (Exception e)
        {
            throw new CalcRuntimeException(e.getMessage(), false);
        } finally
        {
            it.release();
        }
    }

    /**
     * Checks for cyclic dependency of the specified bean with run time resolved/populated descandant beans.
     * <p>
     * The bean for which descandants are expanded (/resolved) has to be already a descandant of root node (as specified.
     * Otherwise the cyclic reference will not be checked )
     * </p>
     * 
     * @param bean
     * @throws CyclicReferenceException
     *             Thrown if cyclic reference is found
     */
    public static void checkCyclicDependancy(IUserContext userContext, IApplicationService appService, CoreBean bean)
    {
        CyclicReferenceChecker.check(userContext, appService, bean);
    }

    /**
     * Checks for cyclic dependency of the specified bean with run time resolved/populated descandant beans.
     * <p>
     * The bean for which descandants are expanded (/resolved) has to be already a descandant of root node (as specified.
     * Otherwise the cyclic reference will not be checked )
     * </p>
     * 
     * @param bean
     * @throws CyclicReferenceException
     *             Thrown if cyclic reference is found
     */
    public static void checkCyclicDependancy(IUserContext userContext, IApplicationService appService, CoreBean bean, Object[] descandants)
    {
        // With no descendants given there is nothing to check against.
        if (Util.isEmpty(descandants))
        {
            return;
        }
        CyclicReferenceChecker.check(userContext, appService, bean, descandants);
    }

    /**
     * @param userContext
     * @param bean
     * @param childObjectType
     * @return
     */
    public static boolean referenceAnObject(IUserContext userContext, CoreBean bean, final int childObjectType, final int childObjectId)
    {
        BeanChildrenIterator it = new BeanChildrenIterator(userContext)
        {
            /* (non-Javadoc)
             * @see com.brinera.calcmgr.beans.BeanChildrenIterator#compareBeanTo(com.brinera.calcmgr.beans.CoreBean)
             */
            protected int compareBeanTo(CoreBean bean)
            {
                if (bean.getId() == childObjectId && bean.getObjectType() == childObjectType)
                {
                    setResult(Boolean.TRUE);
                    return -1;
                }
                return 0;
            }

            /* (non-Javadoc)
             * @see com.brinera.calcmgr.beans.BeanChildrenIterator#compareReferenceTo(com.brinera.calcmgr.interfaces.IReference)
             */
            protected int compareReferenceTo(IReference ref)
            {
                if (ref.getId() == childObjectId && ref.getObjectType() == childObjectType)
                {
                    setResult(Boolean.TRUE);
                    return -1;
                }
                return 0;
            }
        };
        try
        {
            it.setResult(Boolean.FALSE);
            it.setAllChildren(true);
            it.iterate(bean);
            return ((Boolean) it.getResult()).booleanValue();
        } catch (Exception e)
        {
            throw new CalcRuntimeException(e.getMessage(), false);
        } finally
        {
            it.release();
        }
    }

    /**
     * chars at this are invalid chars in Rule script parsing ( tokenizer )
     */
    private static String invCharsRegExp = "[<>\\(\\)\"\\\\{}\\[\\]\\*\\?]";

    /**
     * The pattern covers the same symbols as spaceChars but not the control characters. So
     * replaceInvalidChars leaves \r, \n, \t, \f and backspace in place, while validateName and
     * containsInvalidChars reject them. replaceInvalidChars("Sales(Q1)") gives "Sales_Q1_".
     */
    private static Pattern invCharsPattern = Pattern.compile(invCharsRegExp);
	/**
	 * A plain space is not in this list, so "Net Sales" passes validateName.
	 */
	private static char[] spaceChars = { '\r', '\n', '\t', '\f', '\b', '<', '>', '(', ')', '\"', '\\',
			'{', '}', '[', ']', '*', '?' };

	/** Rule id of a variable usage whose rule is to be resolved by name */
	private static final int RULE_ID_TO_BE_RESOLVED = -100;

	public static String validateName(String name, int objectType)
	{
		// double check for empty name
		name = (name != null) ? name.trim() : "";
		// The name is trimmed first and the trimmed form is returned, so callers get the name
		// without surrounding blanks. Empty after trimming fails with 2114.
		if (name.length() == 0)
		{
			throw new ValidationException(2114);
		}
        // Both branches apply the same 512-character limit: 512 characters pass and 513 fail with
        // 2111. Invalid characters are checked only after the length.
        if (RepoObjTypes.isComponent(objectType))
        {
            if (name.length() > 512)
            {
                throw new ValidationException(2111, String.valueOf(512));
            }
        }
        else if (name.length() > 512)
        {
            throw new ValidationException(2111, String.valueOf(512));

        }
		if (contains(name, spaceChars))
		{
			throw new ValidationException(2118);
		}
		return name;
    }

    /**
     * Tests if specified text has to be considered invalid for name of any calculation manager object
     * 
     * @param text
     *            Text to be tested
     * @param chars
     * @return Returns true if text contains any of the invalid characters
     */
    public static boolean contains(String text, char[] chars)
    {
        // Null or empty text never matches; otherwise each character is checked against every
        // entry of chars.
        if (text == null)
        {
            return false;
        }
        int len = text.length();
        if (len == 0)
        {
            return false;
        }

        for (int i = 0; i < len; i++)
        {
            for (int j = 0; j < chars.length; j++)
            {
                if (text.charAt(i) == chars[j])
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * replaces chars which are not valid in calc scipt with _
     * 
     * @param name
     * @return
     */
    public static String replaceInvalidChars(String name)
    {
        return replaceInvalidChars(name, "_");
    }

    /**
     * replaces chars which are not valid in calc scipt with rep
     * 
     * @param name
     * @param rep
     * @return
     */
    public static String replaceInvalidChars(String name, String rep)
    {
        Matcher m = invCharsPattern.matcher(name);
        return m.replaceAll(rep);
    }

    public static boolean containsInvalidChars(String text)
    {
        return contains(text, spaceChars);
    }

    /***************************************************************************
     * Description : validate description of Core Bean, at most
     * 255 characters
     ***************************************************************************/
    public static void validateDescription(CoreBean bean)
    {
        String desc = bean.getDescription();

        // At most 255 characters: 255 passes and 256 fails with 2139.
        if (desc.length() > 255)
        {
            throw new ValidationException(2139);
        }
    }

    /**
     * Copies the rule's variables onto the rule, saves each one, and keys the saved copies by name
     * so the old usages can be re-pointed to them. Old and current usages are then merged, sorted
     * and stored on the rule. On any failure, or when there are no usages, it logs where needed
     * and returns false.
     */
    public static boolean updateVariableUsagesForSaveAs(IUserContext userContext, IApplicationService appService, RuleBean rule, VariableDesigner varDesigner, VariableFilter varFilter,
            VariableBean[] variables, VariableUsage[] oldUsages)
    {
        HashMap<String, VariableBean> map = new CHashMap<String, VariableBean>();
        try
        {
            VariableBean[] vars = VariableBean.copyRuleVariables(variables, rule);
            if (!Util.isEmpty(vars))
            {
                for (VariableBean var : vars)
                {
                    var = (VariableBean) varDesigner.saveBean(userContext, appService, var);
                    map.put(var.getName(), var);
                }
            }

            IApplication app = appService.getApplication(rule.getProductID(), rule.getLocation());
            IDatabase planType = null;
            if (app != null)
            {
                if (app.supportPlanTypes())
                {
                    planType = app.getDatabase(rule.getPlanType());
                }
            }
            // A plan type goes to the usage filter only when the application supports plan types;
            // otherwise null is passed.
            VariableUsage[] curUsages = VariableUsage.createUsage(rule.getVariables(userContext, appService, varDesigner, varFilter, true), "",
                    rule, appService, Product.getProduct(rule).getVariableUsageFilter(planType));
            if (!Util.isEmpty(oldUsages))
            {
                VariableUsage.updateVariableBeanInfo(rule, map, oldUsages);
                curUsages = VariableUsage.mergeUsages(curUsages, oldUsages, rule.getProductID(), false);
            }
            if (Util.isEmpty(curUsages))
            {
                return false;
            }

            Arrays.sort(curUsages, new VariableUsageComparator());
            rule.setVariableUsages(VariableUsage.resetOrder(curUsages));
            return true;
        } catch (Throwable t)
        {
            map.clear();
            GenericLogger.logStackTrace(t);
            return false;
        }
    }

    /**
     * @param userContext
     * @param appService
     * @param varDesigner
     * @param rule
     * @param cb
     * @return
     * @throws Exception 
     */
    public static Dimension[] getDimensionFromComponent(IUserContext userContext, IApplicationService appService, VariableDesigner varDesigner, RuleBean rule, CoreBean cb) throws Exception
    {
        return getDimensionFromComponent(userContext, appService, varDesigner, rule, cb, false);
    }

    /**
     * @throws Exception  
     */
    public static Dimension[] getDimensionFromComponent(IUserContext userContext, IApplicationService appService, VariableDesigner varDesigner, RuleBean rule, CoreBean cb,
            boolean checkVarUsages) throws Exception
    {
        GenericLogger.entering();
        try
        {
            // HFM beans never have dimensions here. A missing application or database, or a bean
            // that is neither a rule nor a loop component, gives an empty array.
            if (cb.isHFM())
            {
                return Dimension.EMPTY_ARRAY;
            }

            if (cb instanceof RuleBean)
            {
                IApplication app = appService.getApplication(cb.getProductID(), cb.getLocation());
                if (app != null)
                {
                    IDatabase db = app.getDatabase(cb.getPlanType());
                    if (db != null)
                    {
                        RuleBean rb = (RuleBean) cb;
                        Dimension[] dims = null;
                        if (rb.isUsingVariable())
                        {
                            // A rule bean is its own scope when its member-range variable is
                            // looked up.
                            dims = getDimensionsFromMemRangeVar(userContext, varDesigner, rb.getVariable(), rb, db, checkVarUsages);
                            return dims;
                        }
                        else
                        {
                            dims = rb.getRangeDimensions();
                            return dims;
                        }
                    }
                }
                return Dimension.EMPTY_ARRAY;
            }
            else if (cb instanceof LoopComponentBean)
            {
                LoopComponentBean loopbean = (LoopComponentBean) cb;
                IApplication app = appService.getApplication(cb.getProductID(), cb.getLocation());
                if (app != null)
                {
                    IDatabase db = app.getDatabase(cb.getPlanType());
                    if (db != null)
                    {
                        Dimension[] dims = null;
                        if (loopbean.isUsingVariable())
                        {
                            // A loop component looks its variable up in the scope of the given
                            // rule, not of the loop itself.
                            dims = getDimensionsFromMemRangeVar(userContext, varDesigner, loopbean.getVariable(), rule, db, checkVarUsages);
                            return dims;
                        }
                        else
                        {
                            dims = Dimension.getDimensions(loopbean.getCondition());
                            return dims;
                        }
                    }
                }
                return Dimension.EMPTY_ARRAY;
            }
            return Dimension.EMPTY_ARRAY;
        } finally
        {
            GenericLogger.exiting();
        }
    }

    private static Dimension[] getDimensionsFromMemRangeVar(IUserContext userContext, VariableDesigner varDesigner, String variableName, RuleBean rule, IDatabase db, boolean checkVarUsages)
            throws Exception
    {
        Dimension[] dims = null;
        if (variableName == null)
        {
            return Dimension.EMPTY_ARRAY;
        }

        // when checkVarUsages is set to true, the variable usage members set for
        // this particular rule for that variable are used as a fix

        if (checkVarUsages && rule != null)
        {
            Dimension[] dimArr = null;
            VariableUsage[] usages = rule.getVariableUsages();
            // Only the first usage whose name matches, ignoring case, is used. Its value is split
            // on commas into members, so "Jan,Feb" gives two members. An empty value, or no
            // dimensions found, falls through to the variable's own dimensions.
            for (VariableUsage vUsage : usages)
            {
                if (vUsage.getName().equalsIgnoreCase(variableName))
                {
                    String value = vUsage.getValue();
                    if (!Util.isEmpty(value))
                    {
                        dimArr = CalcScriptFixMembers.getDimensionFromMembers(db, null, value.split(","));
                    }
                    break;
                }
            }
            if (dimArr != null && dimArr.length > 0)
            {
                return dimArr;
            }
        }

        VariableBean var = varDesigner.getVariableInScope(userContext, rule.getProductID(), rule.getLocation(), rule.getPlanType(), rule.getId(), rule.getObjectType(), variableName, true);
        dims = VariableHelper.getDimensions(var, db);
        return dims;
    }

    public static boolean containsDTPAssignmentComp(IUserContext userContext, CoreBean bean) throws Exception
    {
        GenericLogger.entering();
        BeanChildrenIterator it = null;
        try
        {
            // The iterator is created inside the try after this null check, so finally guards
            // against it still being null.
            if (bean == null)
            {
                return false;
            }
            it = new BeanChildrenIterator(userContext)
            {

                /* (non-Javadoc)
                 * @see com.brinera.calcmgr.beans.BeanChildrenIterator#compareBeanTo(com.brinera.calcmgr.beans.CoreBean)
                 */
                protected int compareBeanTo(CoreBean bean) throws Exception
                {
                    if ((bean instanceof FormulaComponentBean) && ((FormulaComponentBean) bean).isDTPAssignment())
                    {
                        this.setResult(Boolean.TRUE);
                        return -1;
                    }
                    return super.compareBeanTo(bean);
                }

            };
            it.setResult(Boolean.FALSE);
            it.iterate(bean);
            return ((Boolean) it.getResult()).booleanValue();
        } finally
        {
            if (it != null)
            {
                it.release();
            }
            GenericLogger.exiting();
        }

    }
    /**
     * @param userContext
     * @param bean
     * @throws Exception
     */
    public static void validateReference(IUserContext userContext, CoreBean bean) throws Exception
    {
        GenericLogger.entering();
        BeanChildrenIterator it = null;
        try
        {
            if (bean == null)
            {
                return;
            }
            // Only beans with a positive id are checked with existBean, the root and every child
            // bean alike.
            if(bean.getId()>0)
            {
                CoreBeanDesigner designerMgr = CalcMgrServerService.getDesigner(bean.getObjectType());
                designerMgr.existBean(userContext, bean.getId(), true);
            }
            it = new BeanChildrenIterator(userContext)
            {
                /* (non-Javadoc)
                 * @see com.brinera.calcmgr.beans.BeanChildrenIterator#compareBeanTo(com.brinera.calcmgr.beans.CoreBean)
                 */
                protected int compareBeanTo(CoreBean bean) throws Exception
                {
                    if(bean.getId()>0)
                    {
                        CoreBeanDesigner designerMgr = CalcMgrServerService.getDesigner(bean.getObjectType());
                        designerMgr.existBean(this.userContext, bean.getId(), true);
                    }
                    return super.compareBeanTo(bean);
                }
                /* (non-Javadoc)
                 * @see com.brinera.calcmgr.beans.BeanChildrenIterator#compareReferenceTo(com.brinera.calcmgr.interfaces.IReference)
                 */
                protected int compareReferenceTo(IReference reference) throws Exception
                {
                    // References check themselves. Problems surface only as exceptions, since the
                    // result set below is never read.
                    reference.isValid(this.userContext);
                    return 0;
                }
            };
            it.setResult(Boolean.FALSE);
            it.iterate(bean);
        } finally
        {
            if (it != null)
            {
                it.release();
            }
            GenericLogger.exiting();
        }
    }

    /**
     * Parse the calculation manger object's formula and get hfm functions used in the bean
     * 
     * @param source
     * @return
     */
    public static Function[] getHFMFunctionsUsed(Object source)
    {
        ArrayList<Function> functions = ArrayListCache.getArrayList();
        try
        {
            getHFMFunctionsUsed(source, functions);
            return functions.toArray(new Function[functions.size()]);
        } finally
        {
            ArrayListCache.releaseList(functions);
        }
    }

    public static void getHFMFunctionsUsed(Object source, ArrayList<Function> functionList)
    {
        // Parsing failures are logged and swallowed; functions added before the failure stay in
        // the list.
        String src = Util.toString(source);
        if (Util.isEmpty(src))
        {
            return;
        }

        try
        {
            getHFMFunctionsUsed(functionList, src);
        } catch (Throwable t)
        {
            GenericLogger.logStackTrace(t);
        }
    }

    public static void getHFMFunctionsUsed(ArrayList<Function> functionList, String src)
    {
        int index;
        // Each '@' starts a name that runs to the next '(' and is trimmed; scanning resumes after
        // that '('. "x=@ABS(@MAX(a,b))" gives "@ABS" and "@MAX". The '@' stays on the name, and a
        // function used twice is listed twice.
        while ((index = src.indexOf("@")) >= 0)
        {
            src = src.substring(index);
            index = src.indexOf("(");
            // An '@' with no later '(' adds the whole rest of the text, untrimmed, as the last
            // name.
            if (index < 0)
            {
                functionList.add(new Function(src));
                break;
            }
            String function = src.substring(0, index).trim();
            if (!function.isEmpty())
            {
                functionList.add(new Function(function));
            }

            src = src.substring((index + 1));
        }
    }

    /**
     * @param rule
     * @param userContext
     * @param appService
     * @param objectResolver
     */
    public static IReference[] getRefrencedMacros(RuleBean rule, IUserContext userContext, IApplicationService appService, ObjectIDResolver objectResolver)
    {
        if (rule.isHFM())
        {
            return IReference.EMPTY_ARRAY;
        }

        // Macros are deduplicated by reference key, and the first one found for a key is kept.
        CHashList<Long, IReference> list = new CHashList<Long, IReference>();

        if (rule.isScript())
        {
            String script = rule.getScript();
            if (MacroHelper.hasMacros(script))
            {
                MacroResolver mr = new MacroResolver(userContext, appService, rule, objectResolver, false);
                try
                {
                    Object[] objects = MacroHelper.findMacros(rule.getProductID(), rule.getLocation(), rule.getPlanType(), script, mr);
                    if (!Util.isEmpty(objects))
                    {
                        for (Object object : objects)
                        {
                            if (object instanceof IReference)
                            {
                                IReference ref = (IReference) object;
                                if (!list.containsKey(ref.getKey()))
                                {
                                    list.add(ref.getKey(), ref);
                                }
                            }
                        }
                        return list.toArray(new IReference[list.size()]);
                    }
                } catch (ObjectNotExistsException e)
                {
                	// A missing object is reported as a user message and gives an empty result;
                	// other failures are logged and also give an empty result.
                	MessageManager.addMessage(e.getMessage()); 
                } catch (Throwable t)
                {
                    GenericLogger.logStackTrace(t);
                } finally
                {
                    mr.dispose();
                }
            }
            return IReference.EMPTY_ARRAY;
        }
        else
        {
            // directly iterate through children and check for macros
            return getRefrencedMacrosFromBean(rule, userContext, appService, objectResolver);
        }
    }

    /**
     * @param template
     * @param userContext
     * @param appService
     * @param objectResolver
     */
    public static IReference[] getRefrencedMacros(TemplateBean template, IUserContext userContext, IApplicationService appService, ObjectIDResolver objectResolver)
    {
        // directly iterate through children and check for macros
        return getRefrencedMacrosFromBean(template, userContext, appService, objectResolver);
    }

    /**
     * @param bean
     * @param userContext
     * @param appService
     * @param objectResolver
     */
    public static IReference[] getRefrencedMacros(ScriptComponentBean bean, IUserContext userContext, IApplicationService appService, ObjectIDResolver objectResolver)
    {
        // Unlike the rule overload, the references are returned as found, without removing
        // duplicate keys.
        String script = bean.getScript();
        if (MacroHelper.hasMacros(script))
        {
            MacroResolver mr = new MacroResolver(userContext, appService, bean, objectResolver, false);
            try
            {
                IReference[] references = MacroHelper.findMacros(bean.getProductID(), bean.getLocation(), bean.getPlanType(), script, mr);
                return references;
            } catch (ObjectNotExistsException e)
            {
            	MessageManager.addMessage(e.getMessage()); 
            } catch (Throwable t)
            {
                GenericLogger.logStackTrace(t);
            } finally
            {
                mr.dispose();
            }
        }
        return IReference.EMPTY_ARRAY;
    }

    /**
     * Walks the bean's children collecting macro references from script components, descending
     * into referenced templates and rules. A failure inside one component is reported or logged
     * and the walk goes on; a failure of the walk itself gives an empty array.
     */
    private static IReference[] getRefrencedMacrosFromBean(final CoreBean parentBean, IUserContext userContext, final IApplicationService appService, final ObjectIDResolver objectResolver)
    {
        final CHashList<Long, IReference> list = new CHashList<Long, IReference>();
        BeanChildrenIterator it = new BeanChildrenIterator(userContext)
        {
            // Templates and rules already visited, so each one is walked once even when several
            // references lead to it or they refer to each other.
            CHashMap<Object, Object> map = CHashMapCache.getMap();

            /* (non-Javadoc)
             * @see com.brinera.calcmgr.beans.BeanChildrenIterator#compareBeanTo(com.brinera.calcmgr.beans.CoreBean)
             */
            protected int compareBeanTo(CoreBean bean)
            {
                if (bean instanceof ScriptComponentBean)
                {
                    String script = ((ScriptComponentBean) bean).getScript();
                    if (MacroHelper.hasMacros(script))
                    {
                        // Macros are resolved in the context of the bean being searched, not of
                        // the component that holds the script.
                        MacroResolver mr = new MacroResolver(this.userContext, appService, parentBean, objectResolver, false);
                        try
                        {
                            addMacros(MacroHelper.findMacros(bean.getProductID(), bean.getLocation(), bean.getPlanType(), script, mr));
                        } catch (ObjectNotExistsException e)
                        {
                        	MessageManager.addMessage(e.getMessage()); 
                            return 0;
                        } catch (Throwable t)
                        {
                            GenericLogger.logStackTrace(t);
                            return 0;
                        } finally
                        {
                            mr.dispose();
                        }
                    }
                }
                else if (bean instanceof TemplateReferenceBean)
                {
                    TemplateReferenceBean trb = (TemplateReferenceBean) bean;
                    if (trb.getTemplateId() > 0)
                    {
                        TemplateBean tb = trb.getTemplate();
                        // visit each template only once
                        if (!map.containsKey(tb))
                        {
                            map.put(tb, tb);
                            try
                            {
                                super.iterate(tb.getChildren());
                            } catch (Throwable t)
                            {
                                GenericLogger.logStackTrace(t);
                            }
                        }
                    }
                }
                else if (bean instanceof RuleBean)
                {
                    RuleBean rb = (RuleBean) bean;
                    if (!map.containsKey(rb))
                    {
                        map.put(rb, rb);
                        try
                        {
                            super.iterate(rb.getChildren());
                        } catch (Throwable t)
                        {
                            GenericLogger.logStackTrace(t);
                        }
                    }
                }
                return 0;
            }

            public void addMacros(Object[] objects)
            {
                if (Util.isEmpty(objects))
                {
                    return;
                }
                for (Object object : objects)
                {
                    if (object instanceof IReference)
                    {
                        IReference ref = (IReference) object;
                        if (!list.containsKey(ref.getKey()))
                        {
                            list.add(ref.getKey(), ref);
                        }
                    }
                }
            }

            /* (non-Javadoc)
             * @see com.brinera.calcmgr.beans.BeanChildrenIterator#release()
             */
            public void release()
            {
                // The visited map is pooled and goes back to its cache together with the iterator.
                super.release();
                CHashMapCache.releaseMap(map);
                map = null;
            }

        };
        try
        {
            it.setTranslateReference(true);
            it.iterate(parentBean);
            return list.toArray(new IReference[list.size()]);
        } catch (Throwable e)
        {
            GenericLogger.logStackTrace(e);
            return IReference.EMPTY_ARRAY;
        } finally
        {
            // list is cleared only after toArray has copied it.
            list.clear();
            it.release();
        }

    }

    /**
     * iterate over all functions used in this FormulaComponentBean and return all function rules
     * 
     * @param formulaBean
     * @return
     */
    public static RuleBean[] getRefrencedFunctionRules(FormulaComponentBean formulaBean, IUserContext userContext, ObjectIDResolver objectResolver, boolean forReadOnly)
    {
        RuleBean[] ruleBeans = null;
        ArrayList<RuleBean> list = ArrayListCache.getArrayList();
        try
        {
            // get functions used by formula bean
			Function[] functions = formulaBean.getHFMFunctionsUsed();
			if (Util.isEmpty(functions))
			{
				return RuleBean.EMPTY_ARRAY;
			}

			// Function names carry their leading '@', which is stripped before the rule lookup.
			// Names that resolve to no function rule, or whose lookup fails, are skipped, and a
			// name used twice gives its rule twice.
			for (Function function : functions)
            {
                try
                {
                    // get rule for the function
                    RuleBean rule = (RuleBean) objectResolver.getRuleDesigner().getBeanForBrowsing(userContext, function.getName().substring(1), formulaBean.getProductID(), formulaBean.getLocation(),
                            null);
                    if (rule.isFunction())
                    {
                        list.add(rule);
                    }
                } catch (Throwable t)
                {
                }
            }
            ruleBeans = list.toArray(new RuleBean[list.size()]);
        } finally
        {
            ArrayListCache.releaseList(list);
        }
        return ruleBeans;
    }

    /**
     * iterate over all functions used in this RuleBean and return all function rules
     * 
     * @param rule
     * @return
     */
    public static RuleBean[] getRefrencedFunctionRules(final RuleBean rule, IUserContext userContext, final ObjectIDResolver objectResolver, boolean forReadOnly)
    {
        // Only HFM rules are searched for function calls; any other rule gives an empty array.
        if (!rule.isHFM())
        {
            return RuleBean.EMPTY_ARRAY;
        }

        final ArrayList<RuleBean> list = ArrayListCache.getArrayList();

        BeanChildrenIterator it = new BeanChildrenIterator(userContext)
        {
            /* (non-Javadoc)
             * @see com.brinera.calcmgr.beans.BeanChildrenIterator#compareBeanTo(com.brinera.calcmgr.beans.CoreBean)
             */
            protected int compareBeanTo(CoreBean bean)
            {
                // Condition and formula components are the only sources of function names.
                if (bean instanceof ConditionComponentBean)
                {
                    ConditionComponentBean cb = (ConditionComponentBean) bean;
                    addHFMFunctions(cb.getHFMFunctionsUsed(), cb.getProductID(), cb.getLocation());
                }
                else if (bean instanceof FormulaComponentBean)
                {
                    FormulaComponentBean fb = (FormulaComponentBean) bean;
                    addHFMFunctions(fb.getHFMFunctionsUsed(), fb.getProductID(), fb.getLocation());
                }
                return 0;
            }

            /**
             * @param functions
             */
            protected void addHFMFunctions(Function[] functions, int productID, String application)
            {
                if (Util.isEmpty(functions))
                {
                    return;
                }
                for (Function function : functions)
                {
                    try
                    {
                        RuleBean rule = (RuleBean) objectResolver.getRuleDesigner().getBeanForBrowsing(this.userContext, function.getName().substring(1), productID, application, null);
                        if (rule.isFunction())
                        {
                            list.add(rule);
                        }
                    } catch (Throwable t)
                    {
                    }
                }
            }

        };
        try
        {
            it.setTranslateReference(true);
            it.iterate(rule);
            it.setForReadOnly(forReadOnly);
            return list.toArray(new RuleBean[list.size()]);
        } catch (Throwable e)
        {
            GenericLogger.logStackTrace(e);
            return RuleBean.EMPTY_ARRAY;
        } finally
        {
            ArrayListCache.releaseList(list);
            it.release();
        }
    }

    /**
     * @param buf
     * @param bean
     * @param script
     * @param parent
     * @param tileKey
     */
    public static boolean wrapWithDebug(CalcScriptStringBuffer buf, CoreBean bean, String script, IHierarchy parent, String tileKey)
    {
        // Emits a before-debug call, then the body (the given script, or else the bean's own calc
        // script), then an after-debug call, in one of three shapes recorded in wrapStyle. Every
        // path that returns gives true, so callers that move on when it is true never generate the
        // child a second time.
        StringBuilder limitFix = StringBufferCache.getBuffer();
        String endlimitFix = "";
        // 0: plain debug call, 1: RunJava call, 2: call wrapped in a member block / FIX
        int wrapStyle = 0;
        boolean ignoreCount = false;
        String myMbr = null;

        try
        {
            if (!Util.isEmpty(buf.getLastBlockMember()))
            {
                BeanUtils.addDebugCall(buf, buf.getDebugBeforeAction(), tileKey);
                buf.addNewLine();
            }
            else if (bean instanceof ScriptComponentBean)
            {
                // A script component gets a member block of its own around each debug call. When
                // no member block is found, no before call is written here, and the after call in
                // the default branch comes out without a block.
                myMbr = MemberBlockHelper.getMemberBlock(buf, bean, buf.getObjectResolver(), buf.getPlanType());
                if (!Util.isEmpty(myMbr))
                {

                    buf.addMemberBlock(myMbr);
                    BeanUtils.addDebugCall(buf, buf.getDebugBeforeAction(), tileKey);
                    buf.addNewLine();
                    buf.endMemberBlock();
                }
            }
            else
            {
                Dimension[] dims = buf.getParentFixDimensions(parent);
                Slice slice = buf.getTrackingSlice();
                if (slice != null && slice.isEmpty())
                {
                    slice = null; // empty slice is no use for us
                }
                // With neither parent FIX dimensions nor a usable tracking slice there is nothing
                // to scope a @JDebug call to, so the RunJava form is used before and after
                // (wrapStyle 1).
                if (Util.isEmpty(dims) && slice == null)
                {
                    wrapStyle = 1;
                    BeanUtils.addRJdebugCall(buf, buf.getDebugBeforeAction(), tileKey);
                    buf.addNewLine();
                }
                else
                {
                    String[] availDims = null;
                    if (Util.isEmpty(dims))
                    {// slice is non-null here
                        // Only the tracking slice is available here; ignoreCount makes both the
                        // before and the after action drop the bit with value 4.
                        availDims = buf.getFixFromTracking();
                        ignoreCount = true;
                    }
                    else
                    {
                        // check for dimension .
                        if (slice != null)
                        {
                            // A member block for the debug function is only looked up when a slice
                            // exists. Without one, the parent's dimensions for a member block are
                            // used instead.
                            myMbr = buf.getMemberBlockForCDF(dims, bean);
                        }
                        if (myMbr != null)
                        {
                            availDims = new String[] { myMbr };
                        }
                        else
                        {
                            availDims = buf.getDimensionsForMemberBlock(parent);
                        }
                    }

                    // No dimension to wrap with, so this falls back to the RunJava form, the same
                    // as the unscoped case.
                    if (availDims.length == 0)
                    {
                        wrapStyle = 1;
                        BeanUtils.addRJdebugCall(buf, buf.getDebugBeforeAction(), tileKey);
                        buf.addNewLine();
                    }
                    else
                    {
                        wrapStyle = 2;
                        // availDims[0] names the member block and any further entries go into a
                        // FIX. For {"Sales","Actual","Working"} the wrapper reads FIX
                        // ("Actual","Working") then "Sales"( the debug call ) then ENDFIX, each
                        // name passed through Util.dQuoteString. A single entry gives only
                        // "Sales"( the debug call ).
                        if (availDims.length > 1)
                        {
                            limitFix.append("FIX (");
                            for (int i = 1; i < availDims.length; i++)
                            {
                                if (i > 1)
                                {
                                    limitFix.append(",");
                                }
                                limitFix.append(Util.dQuoteString(availDims[i]));
                            }
                            limitFix.append(")");
                            endlimitFix = ")\nENDFIX";
                        }
                        else
                        {
                            endlimitFix = ")";
                        }
                        if (limitFix.length() != 0)
                        {
                        	limitFix.append("\n");
                        }
                        limitFix.append(Util.dQuoteString(availDims[0]));
                        limitFix.append("(").append("\n");

                        // Clearing the bit with value 4 from the action: 7 becomes 3, 4 becomes 0,
                        // and 3 stays 3. The after call uses the same masking.
                        int action = ignoreCount ? buf.getDebugBeforeAction() & ~4 : 
                        	buf.getDebugBeforeAction();
                        buf.addNewLine();
                        buf.append(limitFix.toString());
                        buf.addNewLine();
                        BeanUtils.addDebugCall(buf, action, tileKey);
                        buf.addNewLine();
                        buf.append(endlimitFix, false);
                        buf.addNewLine();
                    }
                }
            }

            // A given script is appended as it is and the bean is not generated; the bean is used
            // only when the script is empty.
            if (!Util.isEmpty(script))
            {
                // should already be formatted
                buf.addScript(script);
            }
            else if (bean != null)
            {
                // The prefix is cleared while the bean generates, because getChildrenCalcScript
                // only wraps children when a prefix is set; this keeps the bean's own children
                // from being wrapped again. It is restored right after.
                String debugPrefix = buf.getDebugFuncPrefix();
                buf.setDebugFuncPrefix(null);
                bean.generateCalcScript(parent, buf);
                buf.setDebugFuncPrefix(debugPrefix);
                buf.addNewLine();
            }
            buf.addNewLine();
            // The after call mirrors the before call: the same shape, with the after action and
            // the same ignoreCount masking.
            switch (wrapStyle)
            {
                case 1:
                    BeanUtils.addRJdebugCall(buf, buf.getDebugAfterAction(), tileKey);
                    break;
                case 2:
                    {
                        int action = ignoreCount ? buf.getDebugAfterAction() & ~4 : buf.getDebugAfterAction();
                        // limitFix still holds the FIX line and the block opener built for the
                        // before call, so the after call is wrapped in exactly the same FIX and
                        // member block. This is why the wrapper is kept in a buffer instead of
                        // being written straight into buf.
                        buf.append(limitFix.toString());
                        BeanUtils.addDebugCall(buf, action, tileKey);
                        buf.addNewLine();
                        buf.append(endlimitFix, false);
                        break;
                    }
                default:
                    // use special policy to handle ScriptComponent
                    if ((bean instanceof ScriptComponentBean) && (!Util.isEmpty(myMbr)))
                    {
                        buf.addMemberBlock(myMbr);
                        BeanUtils.addDebugCall(buf, buf.getDebugAfterAction(), tileKey);
                        buf.addNewLine();
                        buf.endMemberBlock();
                    }
                    else
                    {
                        BeanUtils.addDebugCall(buf, buf.getDebugAfterAction(), tileKey);
                    }
                    break;
            }
            buf.addNewLine();
            return true;
        } finally
        {
            StringBufferCache.releaseBuffer(limitFix);
        }
    }

    public static void fixRuleReferences(IUserContext userContext, RuleBean rule, final int productId, final String applicationName, final String calcType)
    {
        if (rule == null)
        {
            return;
        }

        BeanChildrenIterator it = new BeanChildrenIterator(userContext)
        {
            /* (non-Javadoc)
             * @see com.brinera.calcmgr.beans.BeanChildrenIterator#compareReferenceTo(com.brinera.calcmgr.interfaces.IReference)
             */
            protected int compareReferenceTo(IReference ref)
            {
                // References of object type 1 are re-pointed by name to the id found in the given
                // product, application and calc type; the old id is not used.
                if (ref.getObjectType() == 1)
                {
                    int id = CalcMgrServerService.getRuleDesigner().getIdFromName(this.userContext, productId, applicationName, calcType, ref.getName(), null);
                    ref.setID(id);
                }
                return 0;
            }
        };
        try
        {
            it.setAllChildren(true);
            it.iterate(rule);
        } catch (Exception e)
        {
            throw new CalcRuntimeException(e.getMessage(), false);
        } finally
        {
            it.release();
        }

    }

    /**
     * MemberRanges are not saved with the rule for LoopComponents.
     * If the loop component uses member range to select the loops , when rule is read , inorder to initialize the 
     * defalut member range / current member , we need to build up the Dimensions[] values correctly.
     * 
     * for that purpose , we need to traver the rule , and get Dimensions from each rule blocks to calculate 
     * @param session
     * @param rule
     * @param bean
     */
    public static void initializeMemberRangeForASO(CalcMgrSession session, RuleBean rule, LoopComponentBean bean)
    {
        ListStack<Dimension[]> stack = ListStack.getList();
        try
        {
            // Fixed loops and plan types that are not ASO are left unchanged. Any failure is
            // logged and the loop keeps its condition.
            if (bean.isFixedLoop())
            {
                return;
            }

            IDatabase planType = session.validatePlanType(rule.getProductID(), rule.getLocation(), rule.getPlanType());
            if (!planType.isASO())
            {
                return;
            }
            // populate rule dimension
            Dimension[] dims = getDimensionFromComponent(session, session, CalcMgrServerService.getVariableDesigner(), rule, rule);
            // push rule dimensions.
            stack.push(dims);

            // iterate the rule and populate stack.
            gatherAncestorRange(session, rule.getChildren(), stack, rule, bean);
        } 
        catch (Throwable t)
        {
            GenericLogger.logStackTrace(t);
            return;
        } 
        finally
        {
            ListStack.releaseList(stack);
        }
    }

    /**
     * @param session
     * @param children
     * @param stack
     * @param rule
     * @param bean
     * @throws Exception
     */
    private static boolean gatherAncestorRange(CalcMgrSession session, Object[] children, ListStack<Dimension[]> stack, RuleBean rule, LoopComponentBean bean) throws Exception
    {
        // Depth-first over loop components only, so loops nested under other component kinds are
        // not reached. Each stack level holds the merged ranges of the rule and of every enclosing
        // loop.
        for (Object child : children)
        {
            if (child instanceof LoopComponentBean)
            {
                LoopComponentBean lb = (LoopComponentBean) child;

                if (lb.getId() == bean.getId() && !stack.isEmpty())
                {// found
                    // The target loop gets the range of all its enclosing loops and of the rule,
                    // taken from the top of the stack; its own dimensions are not merged in.
                    bean.setCondition(Dimension.createExpression(stack.peek()));
                    return true;
                }

                Dimension[] dims = !stack.isEmpty() ? stack.peek() : null;
                // find dimension current loop defined
                Dimension[] loopDims = getDimensionFromComponent(session, session, CalcMgrServerService.getVariableDesigner(), rule, lb);
                // merged dimension
                dims = Dimension.merge(dims, loopDims);
                // remove empty dimension.
                dims = Dimension.removeEmptyDims(dims);
                // Pushed before the children and popped after them, so siblings don't inherit this
                // loop's range.
                stack.push(dims);
                // iterate children
                if (gatherAncestorRange(session, lb.getChildren(), stack, rule, bean))
                {
                    return true;
                }
                stack.pop();
            }
        }
        return false;
    }

}
