/*
 * Holds an ordered list of child VariablePrompts and extends the base prompt's XML, cloning and
 * variable handling to each child. generateXML renumbers the children from 1 and writes each with
 * its properties, dimension and limit. The setters replace the list contents, and a null argument
 * drops the list. The query methods read the list through getPrompts, which returns an empty array
 * when no list exists.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.expressions.Dimension;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.xml.XmlUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CellRefPrompt extends VariablePrompt
{
  static final long serialVersionUID = 8998936818860481581L;
  private ArrayList<VariablePrompt> prompts;

  @Override
  public Element generateXML( Document document ) throws Exception
  {
    GenericLogger.entering();
    try
    {
      Element node = XmlUtil.createNode( document, null, "cellref_prompts" );
      if( prompts != null )
      {
        for( int i = 0; i < prompts.size(); i++ )
        {
          VariablePrompt prompt = prompts.get( i );
          // Ids are rewritten on every XML generation from list position, so three prompts always
          // get ids 1, 2 and 3 whatever they held before.
          prompt.setId( i + 1 );
          Element e = XmlUtil.createNode( document, node, "cellref_prompt" );
          XmlUtil.setAttribute( e, "id", prompt.getId() );
          XmlUtil.createPropertyNodes( document, e, prompt );
          XmlUtil.generateXML( e, prompt.getDimension(), document );
          XmlUtil.generateXML( e, prompt.getLimit(), document );
        }
      }
      return node;
    }
    finally
    {
      GenericLogger.exiting();
    }
  }

  public VariablePrompt[] getPrompts()
  {
    if( prompts == null )
      return VariablePrompt.EMPTY_ARRAY;
    // Returns a new array, so callers cannot change the list through the result.
    return prompts.toArray( new VariablePrompt[prompts.size()] );
  }

  public void setPrompts( List<VariablePrompt> prompts )
  {
    // A null argument drops the list, after which getPrompts returns the empty array and
    // getDimensions returns an empty one.
    if( prompts == null )
    {
      if( this.prompts != null )
      {
        this.prompts.clear();
        this.prompts = null;
      }
      return;
    }
    if( this.prompts == null )
      this.prompts = new ArrayList<VariablePrompt>();
    else
      this.prompts.clear();
    // The list keeps its own ArrayList, so adding to or removing from the caller's list later does
    // not change it.
    this.prompts.addAll( prompts );
  }

  public void setPrompts( VariablePrompt[] prompts )
  {
    if( prompts == null )
    {
      if( this.prompts != null )
      {
        this.prompts.clear();
        this.prompts = null;
      }
      return;
    }
    if( this.prompts == null )
      this.prompts = new ArrayList<VariablePrompt>();
    else
      this.prompts.clear();
    Util.addToArrayList( this.prompts, prompts );
  }

  public void addPrompt( VariablePrompt prompt )
  {
    // The list is created lazily on the first add.
    if( prompts == null )
      prompts = new ArrayList<VariablePrompt>();
    prompts.add( prompt );
  }

  @Override
  public Object clone()
  {
    CellRefPrompt prompt = ( CellRefPrompt ) super.clone();
    // Replaces the prompts field carried over by super.clone with the result of
    // Util.cloneArrayList.
    prompt.prompts = Util.cloneArrayList( prompts );
    return prompt;
  }

  public Dimension[] getDimensions()
  {
    if( prompts == null )
      return Dimension.EMPTY_ARRAY;

    // Dimensions come in prompt order, and an entry is null where a prompt has no dimension.
    Dimension[] dims = new Dimension[prompts.size()];
    for( int i = 0; i < prompts.size(); i++ )
    {
      dims[i] = prompts.get( i ).getDimension();
    }
    return dims;
  }

  public boolean isRTP()
  {
    VariablePrompt[] prompts = getPrompts();
    for( int i = 0; i < prompts.length; i++ )
    {
      String prompt = prompts[i].getPromptText();
      // One prompt with non-empty prompt text is enough for true.
      if( !Util.isEmpty( prompt ) )
        return true;
    }
    return false;
  }

  public boolean hasValue()
  {
    VariablePrompt[] prompts = getPrompts();
    for( int i = 0; i < prompts.length; i++ )
    {
      VariablePrompt prompt = prompts[i];
      Dimension dimension = prompt.getDimension();
      if( dimension != null )
      {
        String value = dimension.getMemberText();
        // True as soon as any dimension has non-empty member text; prompts without a dimension are
        // passed over.
        if( value != null && value.length() > 0 )
          return true;

      }
    }
    return false;
  }

  @Override
  public void getVariablesUsed( VariableScanContext context ) throws Exception
  {
    super.getVariablesUsed( context );
    // Scans the child prompts after the base prompt.
    VariableHelper.parseObjectsForVariables( context, getPrompts() );
  }

  @Override
  public Object replaceVariables( IApplicationService service, Map<Object,Object> variables ) throws Exception
  {
    super.replaceVariables( service, variables );
    // Child prompts are updated in place, and this same object is returned.
    if( prompts != null )
      VariableHelper.callReplaceVariables( service, prompts, variables );
    return this;
  }
}
