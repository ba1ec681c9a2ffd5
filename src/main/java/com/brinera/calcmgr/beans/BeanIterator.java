/*
 * Walks a bean tree depth first and offers each object to a comparable, whose return code stops
 * the whole walk, lets it descend into the object's children or skips them. iterate starts from a
 * root bean's children or a plain array; iterateChildren hands each child to iterateChild, which
 * picks a typed compareBeanTo overload that applies the filter flags, asks the comparable and
 * recurses into iterateChildren. References and template references can be resolved to their
 * targets through an optional resolver or the user context. A shared map of visited keys stops
 * repeat visits, and flags must be set before iterate, which releases that state on return.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.ListStack;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.excp.ObjectNotExistsException;
import com.brinera.calcmgr.interfaces.IReference;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.interfaces.ObjectIDResolver;

import java.util.HashMap;
import java.util.Map;

/**
 * Walks the descendants of a CoreBean and hands each one to the comparable,
 * whose result decides whether to stop, continue or skip the children.
 */
public class BeanIterator implements Comparable<Object>
{
  /**
   * Codes the comparable returns for each object: STOP_ITERATOR ends the whole walk at once,
   * CONTINUE_ITERATOR lets the walk go into the object's children, and IGNORE_CHILDREN keeps
   * walking siblings but skips this object's children.
   */
  public static final int STOP_ITERATOR = -1;
  public static final int CONTINUE_ITERATOR = 0;
  public static final int IGNORE_CHILDREN = 1;

  protected boolean includeReference = true;
  protected boolean translateReference = false;
  protected boolean coreBeanOnly = false;
  protected boolean sharedBeanOnly = false;
  protected boolean allowAllDescandants = false;
  /**
   * Visited set keyed by a Long packed from object type and id; only ids above zero are recorded,
   * and once release sets it to null nothing is deduplicated.
   */
  protected HashMap<Object,Object> map = new HashMap<Object,Object>();
  protected Object result = null;
  protected boolean includeTemplateReference = true;
  protected boolean translateTemplateReference = true;
  protected boolean ignoreSystemTemplates = false;
  /**
   * Defaults to this iterator, so a subclass can override compareTo instead of passing a separate
   * comparable.
   */
  protected Comparable<Object> comparable = this;
  protected ObjectIDResolver resolver = null;
  protected IUserContext userContext;
  protected boolean ignoreDisabled = false;
  protected boolean forReadOnly = false;
  protected boolean trackExpandableAncestors = false;
  /**
   * Stack of the condition, loop and member-block beans that enclose the object being visited; it
   * must be supplied through setExpandableAncestors before tracking is switched on, because pushes
   * go straight to it.
   */
  protected ListStack<Object> expandableAncestors = null;

  public BeanIterator( IUserContext userContext )
  {
    this.userContext = userContext;
  }

  public BeanIterator( IUserContext userContext, ObjectIDResolver resolver )
  {
    this.resolver = resolver;
    this.userContext = userContext;
  }

  public BeanIterator( IUserContext userContext, Comparable<Object> comparable )
  {
    this.userContext = userContext;
    if( comparable != null )
      this.comparable = comparable;
  }

  public BeanIterator( IUserContext userContext, Comparable<Object> comparable, ObjectIDResolver resolver )
  {
    if( comparable != null )
      this.comparable = comparable;
    this.resolver = resolver;
    this.userContext = userContext;
  }

  public void iterate( CoreBean bean )
  {
    try
    {
      if( bean == null )
        return;
      // Marks the root as visited, so a rule or reference back to it further down is not offered
      // again.
      exists( bean );
      iterateChildren( bean.getChildren() );
    }
    finally
    {
      // Runs even when the walk throws, so the visited map, comparable and resolver are dropped
      // after every walk.
      release();
    }
  }

  public void iterate( Object[] children )
  {
    try
    {
      iterateChildren( children );
    }
    finally
    {
      release();
    }
  }

  /**
   * Visits children in array order, and a null or empty array counts as continue. Returns
   * STOP_ITERATOR as soon as one child stops; otherwise it returns CONTINUE_ITERATOR even when a
   * child returned IGNORE_CHILDREN, so that code never reaches the parent.
   */
  protected int iterateChildren( Object[] children )
  {
    if( Util.isEmpty( children ) )
      return CONTINUE_ITERATOR;
    int ret = CONTINUE_ITERATOR;
    for( Object child : children )
    {
      addToExpandableAncestors( child );
      // A stopping child is not popped, so the ancestor stack still holds the expandable beans
      // around the point where the walk stopped.
      if( ( ret = iterateChild( child ) ) == STOP_ITERATOR )
        return ret;
      removeFromExpandableAncestors( child );
    }
    return CONTINUE_ITERATOR;
  }

  private void addToExpandableAncestors( Object child )
  {
    if( child != null && trackExpandableAncestors
        && ( child instanceof ConditionComponentBean
            || child instanceof LoopComponentBean
            || child instanceof MemberBlockComponentBean ) )
      expandableAncestors.push( child );
  }

  private void removeFromExpandableAncestors( Object child )
  {
    if( trackExpandableAncestors
        && ( child instanceof ConditionComponentBean
            || child instanceof LoopComponentBean
            || child instanceof MemberBlockComponentBean ) )
      expandableAncestors.pop();
  }

  /**
   * Disabled beans and disabled references are skipped only when ignoreDisabled is set. The type
   * checks run in order and the first match wins, so TemplateReferenceBean is tested before the
   * general IReference; an object that matches no check is skipped with CONTINUE_ITERATOR.
   */
  private int iterateChild( Object child )
  {
    if( child == null )
      return CONTINUE_ITERATOR;

    if( ignoreDisabled )
    {
      if( child instanceof CoreBean )
      {
        if( ( ( CoreBean ) child ).isDisabled() )
          return CONTINUE_ITERATOR;
      }
      else
      {
        if( child instanceof IReference
            && ( ( IReference ) child ).isDisabled() )
          return CONTINUE_ITERATOR;
      }
    }

    if( child instanceof ConditionComponentBean )
      return compareBeanTo( ( ConditionComponentBean ) child );
    else if( child instanceof ScriptComponentBean )
      return compareBeanTo( ( ScriptComponentBean ) child );
    else if( child instanceof FormulaComponentBean )
      return compareBeanTo( ( FormulaComponentBean ) child );
    else if( child instanceof ConditionFormulae )
      return compareBeanTo( ( ConditionFormulae ) child );
    else if( child instanceof FormulaBean )
      return compareBeanTo( ( FormulaBean ) child );
    else if( child instanceof LoopComponentBean )
      return compareBeanTo( ( LoopComponentBean ) child );
    else if( child instanceof MemberBlockComponentBean )
      return compareBeanTo( ( MemberBlockComponentBean ) child );
    else if( child instanceof RuleBean )
      return compareBeanTo( ( RuleBean ) child );
    else if( child instanceof SequenceBean )
      return compareBeanTo( ( SequenceBean ) child );
    else if( child instanceof TemplateReferenceBean )
      return compareBeanTo( ( TemplateReferenceBean ) child );
    else if( child instanceof IReference )
      return compareReference( ( IReference ) child );

    return CONTINUE_ITERATOR;
  }

  protected int compareBeanTo( CoreBean bean )
  {
    return comparable.compareTo( bean );
  }

  /**
   * With translateReference set, the reference itself is not shown to the comparable;
   * compareReference shows the resolved bean instead.
   */
  protected int compareReferenceTo( IReference reference )
  {
    if( !translateReference )
      return comparable.compareTo( reference );
    return CONTINUE_ITERATOR;
  }

  /**
   * The default result 0 equals CONTINUE_ITERATOR, so without a subclass or a separate comparable
   * every object is visited and none stops the walk.
   */
  @Override
  public int compareTo( Object o )
  {
    return 0;
  }

  protected int compareBeanTo( ConditionComponentBean cb )
  {
    int ret = CONTINUE_ITERATOR;

    // Under sharedBeanOnly the condition itself is not offered, ret stays CONTINUE_ITERATOR and
    // both branches are still walked, so beans inside them are still reached.
    if( !sharedBeanOnly
        && ( ret = compareBeanTo( ( CoreBean ) cb ) ) == STOP_ITERATOR )
      return ret;
    if( ret == CONTINUE_ITERATOR )
    {
      // Then objects are walked before else objects, and IGNORE_CHILDREN from the comparable skips
      // both.
      if( ( ret = iterateChildren( cb.getThenObjects() ) ) == STOP_ITERATOR )
        return ret;
      if( ( ret = iterateChildren( cb.getElseObjects() ) ) == STOP_ITERATOR )
        return ret;
    }
    return ret;
  }

  protected int compareBeanTo( ScriptComponentBean sc )
  {
    int ret = CONTINUE_ITERATOR;

    // A non-shared script is offered every time it occurs, while a shared one is offered only on
    // its first occurrence; under sharedBeanOnly, non-shared scripts are skipped.
    if( sharedBeanOnly && !sc.isShared() )
      return ret;
    if( sc.isShared() && exists( sc ) )
      return ret;

    if( ( ret = compareBeanTo( ( CoreBean ) sc ) ) == STOP_ITERATOR )
      return ret;
    return ret;
  }

  protected int compareBeanTo( FormulaComponentBean fc )
  {
    int ret = CONTINUE_ITERATOR;

    // A formula with an id above zero is deduplicated and offered. Under sharedBeanOnly, one with
    // id zero or below is not offered, yet its children are still walked unless coreBeanOnly is
    // set; for example, sharedBeanOnly true and id 0 skips the comparable, leaves ret at
    // CONTINUE_ITERATOR and visits the children.
    if( !sharedBeanOnly || fc.getId() > 0 )
    {
      if( fc.getId() > 0 && exists( fc ) )
        return ret;

      if( ( ret = compareBeanTo( ( CoreBean ) fc ) ) == STOP_ITERATOR )
        return ret;
    }

    if( !coreBeanOnly
        && ret == CONTINUE_ITERATOR
        && ( ret = iterateChildren( fc.getChildren() ) ) == STOP_ITERATOR )
      return ret;
    return ret;
  }

  protected int compareBeanTo( ConditionFormulae cf )
  {
    int ret = CONTINUE_ITERATOR;

    // ConditionFormulae go to the comparable directly rather than through compareBeanTo(CoreBean);
    // with coreBeanOnly they and their formulas are skipped.
    if( !coreBeanOnly )
    {
      if( ( ret = comparable.compareTo( cf ) ) == STOP_ITERATOR )
        return ret;

      if( ret == CONTINUE_ITERATOR
          && ( ret = iterateChildren( cf.getFormulas() ) ) == STOP_ITERATOR )
      {
        return ret;
      }
    }
    return ret;
  }

  protected int compareBeanTo( FormulaBean fb )
  {
    int ret = CONTINUE_ITERATOR;

    // FormulaBean is likewise skipped entirely under coreBeanOnly.
    if( !coreBeanOnly
        && ( ret = comparable.compareTo( fb ) ) == STOP_ITERATOR )
      return ret;
    return ret;
  }

  protected int compareBeanTo( LoopComponentBean lb )
  {
    int ret = CONTINUE_ITERATOR;

    // Same rule as for conditions: under sharedBeanOnly the loop is not offered but its body is
    // still walked.
    if( !sharedBeanOnly
        && ( ret = compareBeanTo( ( CoreBean ) lb ) ) == STOP_ITERATOR )
      return ret;

    if( ret == CONTINUE_ITERATOR
        && ( ret = iterateChildren( lb.getChildren() ) ) == STOP_ITERATOR )
    {
      return ret;
    }
    return ret;
  }

  protected int compareBeanTo( MemberBlockComponentBean mb )
  {
    int ret = CONTINUE_ITERATOR;

    if( !sharedBeanOnly
        && ( ret = compareBeanTo( ( CoreBean ) mb ) ) == STOP_ITERATOR )
      return ret;

    if( ret == CONTINUE_ITERATOR
        && ( ret = iterateChildren( mb.getChildren() ) ) == STOP_ITERATOR )
    {
      return ret;
    }
    return ret;
  }

  protected int compareBeanTo( RuleBean rb )
  {
    int ret = CONTINUE_ITERATOR;
    // A rule is offered once per walk; its children are walked only with allowAllDescandants and a
    // CONTINUE_ITERATOR result.
    if( exists( rb ) )
      return ret;
    if( ( ret = compareBeanTo( ( CoreBean ) rb ) ) == STOP_ITERATOR )
      return ret;
    if( allowAllDescandants && ret == CONTINUE_ITERATOR )
      ret = iterateChildren( rb.getChildren() );
    return ret;
  }

  protected int compareBeanTo( SequenceBean rs )
  {
    int ret = CONTINUE_ITERATOR;
    // Sequences follow the same once-only and descendant rule as rules.
    if( exists( rs ) )
      return ret;
    if( ( ret = compareBeanTo( ( CoreBean ) rs ) ) == STOP_ITERATOR )
      return ret;
    if( allowAllDescandants && ret == CONTINUE_ITERATOR )
      ret = iterateChildren( rs.getChildren() );
    return ret;
  }

  protected int compareBeanTo( TemplateBean tb )
  {
    int ret = CONTINUE_ITERATOR;
    if( !exists( tb ) )
    {
      if( ( ret = compareBeanTo( ( CoreBean ) tb ) ) == STOP_ITERATOR )
        return ret;
      // IGNORE_CHILDREN is returned as CONTINUE_ITERATOR, so the calling template reference sees
      // the template as fully handled.
      if( ret == IGNORE_CHILDREN )
        return CONTINUE_ITERATOR;
      if( allowAllDescandants && ret == CONTINUE_ITERATOR )
        ret = iterateChildren( tb.getChildren() );
    }
    return ret;
  }

  /**
   * The resolver, when set, is asked first; a null from it falls back to loading through the
   * reference with the user context and the forReadOnly flag.
   */
  protected TemplateBean getTemplate( TemplateReferenceBean trb )
  {
    TemplateBean tb = null;
    if( resolver != null )
      tb = ( TemplateBean ) resolver.getTemplate( trb.getTemplateId() );
    if( tb == null )
      tb = trb.getTemplate( userContext, forReadOnly );
    return tb;
  }

  protected int compareBeanTo( TemplateReferenceBean trb )
  {
    int ret = CONTINUE_ITERATOR;

    if( !includeTemplateReference )
      return ret;
    // Templates with negative ids are skipped only when ignoreSystemTemplates is set.
    if( ignoreSystemTemplates && trb.getTemplateId() < 0 )
      return ret;
    if( ( ret = compareBeanTo( ( CoreBean ) trb ) ) == STOP_ITERATOR )
      return ret;

    TemplateBean tb = null;

    // With allowAllDescandants the template is loaded and walked here; a template that cannot be
    // found ends this reference with the reference's own result.
    if( allowAllDescandants && ret == CONTINUE_ITERATOR )
    {
      try
      {
        tb = getTemplate( trb );
        if( ( ret = compareBeanTo( tb ) ) == STOP_ITERATOR )
          return ret;
      }
      catch( ObjectNotExistsException e )
      {
        return ret;
      }
    }

    // Without allowAllDescandants, translation still offers the template but does not descend into
    // it. For example, with template id 12 and allowAllDescandants false, the comparable sees the
    // reference, then template 12 if it was not seen before, and none of its children.
    if( !translateTemplateReference )
      return ret;
    if( trb.getTemplateId() <= 0 )
      return ret;

    try
    {
      // A non-null tb means the template was already offered above, so it is not offered a second
      // time.
      if( tb != null || ( ret = compareBeanTo( getTemplate( trb ) ) ) != STOP_ITERATOR )
        return ret;
    }
    catch( ObjectNotExistsException e )
    {
      return ret;
    }

    return ret;
  }

  /**
   * The resolver, when set, is asked first; otherwise forReadOnly picks the static read-only
   * lookup, and the default loads through the reference.
   */
  protected CoreBean getBean( IReference reference )
  {
    CoreBean cb = null;
    if( resolver != null )
      cb = resolver.getBean( reference.getObjectType(), reference.getId() );
    if( cb == null )
    {
      if( forReadOnly )
        cb = IReference.getCoreBean( userContext, reference, true );
      else
        cb = reference.getCoreBean( userContext );
    }
    return cb;

  }

  /**
   * With allowAllDescandants and a CONTINUE_ITERATOR result, the reference is resolved,
   * deduplicated by its bean's key, offered, and its children walked, and the method returns
   * there. Otherwise translateReference alone offers only the resolved bean, and a target that
   * cannot be found returns the result so far.
   */
  protected int compareReference( IReference reference )
  {
    int ret = CONTINUE_ITERATOR;
    if( ( ret = compareReferenceTo( reference ) ) == STOP_ITERATOR )
      return ret;

    CoreBean bean = null;

    if( allowAllDescandants && ret == CONTINUE_ITERATOR )
    {
      try
      {
        bean = getBean( reference );
        if( exists( bean ) )
          return ret;
        if( ( ret = compareBeanTo( bean ) ) == STOP_ITERATOR )
          return ret;
        if( ret == CONTINUE_ITERATOR )
          ret = iterateChildren( bean.getChildren() );
        return ret;
      }
      catch( ObjectNotExistsException e )
      {
        return ret;
      }
    }

    if( !translateReference )
      return ret;

    try
    {
      bean = getBean( reference );
    }
    catch( ObjectNotExistsException e )
    {
      return ret;
    }

    if( exists( bean ) )
      return ret;
    if( ( ret = compareBeanTo( bean ) ) == STOP_ITERATOR )
      return ret;
    if( allowAllDescandants && ret == CONTINUE_ITERATOR )
    {
      if( ( ret = iterateChildren( bean.getChildren() ) ) == STOP_ITERATOR )
        return ret;
    }
    return ret;
  }

  public Comparable<Object> getComparable()
  {
    return comparable;
  }

  /**
   * A null argument is ignored and the current comparable is kept.
   */
  public void setComparable( Comparable<Object> comparable )
  {
    if( comparable != null )
      this.comparable = comparable;
  }

  public void setResolver( ObjectIDResolver resolver )
  {
    this.resolver = resolver;
  }

  public boolean isIncludeReference()
  {
    return includeReference;
  }

  public void setIncludeReference( boolean includeReference )
  {
    this.includeReference = includeReference;
  }

  public boolean isTranslateReference()
  {
    return translateReference;
  }

  public void setTranslateReference( boolean translateReference )
  {
    this.translateReference = translateReference;
  }

  public boolean isCoreBeanOnly()
  {
    return coreBeanOnly;
  }

  public void setCoreBeanOnly( boolean coreBeanOnly )
  {
    this.coreBeanOnly = coreBeanOnly;
  }

  public Object getResult()
  {
    return result;
  }

  public void setResult( Object result )
  {
    this.result = result;
  }

  public boolean isSharedBeanOnly()
  {
    return sharedBeanOnly;
  }

  public void setSharedBeanOnly( boolean sharedBeanOnly )
  {
    this.sharedBeanOnly = sharedBeanOnly;
  }

  public boolean isAllowAllDescandants()
  {
    return allowAllDescandants;
  }

  public void setAllowAllDescandants( boolean allowAllDescandants )
  {
    this.allowAllDescandants = allowAllDescandants;
  }

  public boolean isAllowUnique()
  {
    return map != null;
  }

  /**
   * Recreates the visited map when release has dropped it; once a map exists, the call changes
   * nothing.
   */
  public void setAllowUnique( boolean allowUnique )
  {
    if( map == null )
      map = new HashMap<Object,Object>();
  }

  /**
   * Anything that is neither a CoreBean nor an IReference counts as not yet visited.
   */
  protected boolean exists( Object object )
  {
    if( object instanceof CoreBean )
      return exists( ( CoreBean ) object );
    else if( object instanceof IReference )
      return exists( ( IReference ) object );
    return false;
  }

  /**
   * Packs object type and id into one Long, so a bean and a reference to it share a key when their
   * type and id agree.
   */
  private Object getKey( CoreBean bean )
  {
    return new Long( Util.getLong( bean.getObjectType(), bean.getId() ) );
  }

  private Object getKey( IReference reference )
  {
    return new Long( Util.getLong( reference.getObjectType(), reference.getId() ) );
  }

  /**
   * Returns whether the key was already recorded and records it either way, so the first call for
   * an object returns false and later calls return true. Ids of zero or below are never recorded
   * and always report false; for example, two unsaved beans with id 0 are both visited.
   */
  private boolean exists( CoreBean bean )
  {
    boolean bExists = false;
    if( map != null && bean.getId() > 0 )
    {
      Object key = getKey( bean );
      bExists = map.containsKey( key );
      map.put( key, bean );
    }
    return bExists;
  }

  private boolean exists( IReference reference )
  {
    boolean bExists = false;
    if( map != null && reference.getId() > 0 )
    {
      Object key = getKey( reference );
      bExists = map.containsKey( key );
      map.put( key, reference );
    }
    return bExists;
  }

  public boolean isIncludeTemplateReference()
  {
    return includeTemplateReference;
  }

  public void setIncludeTemplateReference( boolean includeTemplateReference )
  {
    this.includeTemplateReference = includeTemplateReference;
  }

  public boolean isTranslateTemplateReference()
  {
    return translateTemplateReference;
  }

  public void setTranslateTemplateReference( boolean translateTemplateReference )
  {
    this.translateTemplateReference = translateTemplateReference;
  }

  public void setIgnoreSystemTemplates( boolean ignore )
  {
    ignoreSystemTemplates = ignore;
  }

  /**
   * Pre-seeds the visited map, so objects whose keys are present are skipped as already visited; a
   * key only matches if it is a Long built the way getKey builds it.
   */
  public void fillProcessedMap( Map<Object,Object> map )
  {
    this.map.putAll( map );
  }

  public void setIgnoreDisabled( boolean ignore )
  {
    ignoreDisabled = ignore;
  }

  public void setTrackAncestors( boolean track )
  {
    trackExpandableAncestors = track;
  }

  public void setExpandableAncestors( ListStack<Object> list )
  {
    expandableAncestors = list;
  }

  /**
   * Returns the current stack as an array, or an empty array when no stack was supplied.
   */
  public Object[] getExpandableAncestors()
  {
    if( expandableAncestors != null )
      return expandableAncestors.toArray();
    return Util.EMPTY_OBJECTS;
  }

  public void setForReadOnly( boolean forReadOnly )
  {
    this.forReadOnly = forReadOnly;
  }

  /**
   * Called at the end of every iterate; afterwards nothing is deduplicated, and the comparable
   * must be set again before another walk.
   */
  public void release()
  {
    if( map != null )
    {
      map.clear();
      map = null;
    }
    comparable = null;
    resolver = null;
  }
}
