/*
 * Models one node of an expression tree: an operator string with up to two operands, which may be
 * nested Expressions, Source values, Strings or other objects, plus optional raw text in
 * userInput. When userInput is non-empty, toString returns it verbatim, while generateCalcScript
 * writes it and then the operands. Most operations walk the tree by recursing or delegating into
 * both operands: rendering, XML import and export, text search and replace, DTP application, and
 * variable scanning and replacement. reduceANDOR prunes empty branches from AND/OR nodes, and
 * braceCount decides whether toString wraps the output in parentheses.
 */
package com.brinera.calcmgr.expressions;

import com.brinera.calcmgr.beans.BeanUtils;
import com.brinera.calcmgr.beans.DTPContext;
import com.brinera.calcmgr.beans.RestrictedPrompt;
import com.brinera.calcmgr.beans.RestrictedPromptValue;
import com.brinera.calcmgr.beans.TemplateBean;
import com.brinera.calcmgr.beans.TemplateHelper;
import com.brinera.calcmgr.beans.TemplatePrompt;
import com.brinera.calcmgr.beans.VariableHelper;
import com.brinera.calcmgr.beans.VariableScanContext;
import com.brinera.calcmgr.common.CloneObject;
import com.brinera.calcmgr.common.ReplacementContext;
import com.brinera.calcmgr.common.SearchContext;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IGenerator;
import com.brinera.calcmgr.interfaces.IHierarchy;
import com.brinera.calcmgr.interfaces.ITextHandler;
import com.brinera.calcmgr.interfaces.IVariableHandler;
import com.brinera.calcmgr.utils.CalcScriptStringBuffer;
import com.brinera.calcmgr.xml.XmlUtil;
import com.brinera.calcmgr.xml.handlers.ExpressionTagHandler;

import java.io.Serializable;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@SuppressWarnings("serial")

public class Expression implements
    IGenerator,
    Cloneable,
    Serializable,
    IVariableHandler,
    ITextHandler
{
  static final long serialVersionUID = 5404256220570511155L;
  
  public static final Expression[] EMPTY_ARRAY = new Expression[0];

  /**
   * Left operand, or the only operand of unary and source nodes; the field is public, so it can
   * hold any type, including raw Strings that setOperand1 would have wrapped.
   */
  public Object operand1;

  /**
   * Null means a plain value node; "not", "neg" and "parens" are treated as unary by setOperator.
   */
  public String operator;

  /**
   * Right operand; when it is null and operator is set, the node counts as unary.
   */
  public Object operand2;

  /**
   * Raw text that, when non-empty, replaces the structured rendering in toString and is written
   * first by generateCalcScript.
   */
  public String userInput=null;
  
  /**
   * Only tested for being positive in encloseParanthesis1, so any positive count gives exactly one
   * pair of parentheses.
   */
  public int braceCount=0;


  public Expression()
  {
  	operand1=null;
    operator=null;
    operand2=null;
    userInput=null;
    braceCount=0;
  }
  /**
   * Stores the arguments as given, without the String-to-Source wrapping done by setOperand1 and
   * without clearing op2 for unary operators.
   */
  public Expression( Object op1,
                     String op,
                     Object op2 )
  {
    operand1 = op1;
    operator = op;
    operand2 = op2;

  }

  public Expression( Object op1,
                     String op )
  {
    this(
          op1,
          op,
          null );
  }

  public Expression( Object op1 )
  {
    this(
          op1,
          null,
          null );
  }

  /**
   * @return the operand1
   */
  public Object getOperand1()
  {
    return operand1;
  }

  /**
   * @param op1
   *          the operand1 to set
   */
  public void setOperand1( Object op1 )
  {
    // Accepts only Expression, Source and String; any other type, including null, leaves operand1
    // unchanged, so this setter cannot clear the operand.
    if ( op1 instanceof Expression )
    {
      operand1 = op1;
    }
    else
      if ( op1 instanceof Source )
      {
        operand1 = op1;
      }
      else
        if ( op1 instanceof String )
        {
          // Wrapping the String keeps isSource and generateXML treating the operand as a Source.
          operand1 = new Source( op1 );
        }
  }

  /**
   * @return the operator
   */
  public String getOperator()
  {
    return operator;
  }

  /**
   * @param op
   *          the operator to set
   */
  public void setOperator( String op )
  {
    operator = op;
    // The comparison is case-sensitive, so "NOT" keeps operand2, even though isNot matches it
    // ignoring case.
    if ( op != null &&
        (op.equals( "not") || op.equals( "neg")|| op.equals( "parens")) )
    {
      operand2=null;//Unary operator

    }

  }

  /**
   * @return the operand2
   */
  public Object getOperand2()
  {
    return operand2;
  }

  /**
   * @param op2
   *          the operand2 to set
   */
  public void setOperand2( Object op2 )
  {
    // Unlike setOperand1, no wrapping or type filtering is done.
    operand2 = op2;// its could string or expression
  }

  public boolean isSource()
  {
    // A raw String in operand1, for example one set through the constructor, does not count as a
    // source.
    return (
             operator == null &&
           operand1 instanceof Source );
  }
  
  public boolean isUnary(){
    // Also true for a binary operator whose right operand is missing, for example "+" with
    // operand2 null.
    return (operator!=null) && (operand2==null);
    
  }
  public String toString()
  {
    // Checks run in order: non-empty userInput, then operator-less value, then unary, then binary.
    // Example: operand1 "A", operator "+", operand2 "B" gives "A + B", or "(A + B)" when
    // braceCount is 1.
    if ( userInput!=null && userInput.length() > 0  )
    {
      return userInput;
    }
    else if ( operator == null )
    {
      if ( operand1 == null && operand2 ==null)
      {
    	  
        // At this point userInput is null or empty, so both branches give an empty string.
        if( userInput  != null)
          return(userInput.toString() );
        else
            return  "";
      }
      else if(operand1==null){
        return "";
      }
      else
      {
        return( operand1.toString() );
      }
    }
    else
    {
    	if(operand2 == null)
    	{
    		// "parens" is always wrapped, whatever braceCount is; without an operand the bare word
    		// "parens" is returned.
    		if(operator.equals("parens"))
    		{
    			if(operand1 == null)
    				return(operator );
    			else
    				return encloseParanthesis(operand1.toString());			
    		}
    	
    		if ( operator !=null  )
    	    {
	    		// Word operators get a separating space, so "not" with X gives "not X", while "-"
	    		// with X gives "-X".
	    		if(operator.length()>1){
	    			return encloseParanthesis1(operator+" "+operand1);
	    		}
	    		else{
	    			return encloseParanthesis1(operator+operand1);	    			
	    		}
	    	}
	    	else
	    	{
	    		return operand1.toString();
	    	}	    		
    	}
      else
      {
        return encloseParanthesis1(operand1 + " " + operator + " " + operand2 );
      }
    }
  }


  public void setUserInput( String ip )
  {
    userInput = ip;
  }

  public String getUserInput()
  {
    return userInput;
  }


  public void importXML(
                         Object xml )
      throws Exception
  {
    // Empty input leaves the node untouched.
    if ( Util.isObjectEmpty( xml ) )
    {
      return;
    }

    ExpressionTagHandler handler = new ExpressionTagHandler();
    XmlUtil.parse(
                   handler,
                   xml );

    // A Source result turns this node into a value node; an Expression result has its three fields
    // copied, so this instance keeps its own identity and braceCount.
    if ( handler.getExpression() instanceof Source )
    {
      setOperator( null );
      setOperand1( handler.getExpression() );// its could handle as src
      setOperand2( null );
    }
    else
      if ( handler.getExpression() instanceof Expression )
      {
        Expression exp = (Expression)handler.getExpression();
        // Fields are assigned directly, bypassing the setters, so a String operand stays a String
        // and operand2 survives even for unary operators.
        operator = exp.getOperator();
        operand1 = exp.getOperand1();
        operand2 = exp.getOperand2();
      }

    // Runs for every non-empty input, even when the handler produced neither a Source nor an
    // Expression.
    setUserInput( handler.getUserInput() );
    handler.dispose();
  }

  public CalcScriptStringBuffer generateCalcScript(
                                                    IHierarchy parent,CalcScriptStringBuffer  buf )
  {
    // The order is userInput, operand1, operator, operand2; unlike toString, userInput does not
    // suppress the operands. An operand that is not an IGenerator, such as a plain String, adds
    // nothing.
    if ( userInput != null && userInput.trim().length()>0)
      buf.append( userInput.toString(),buf.useTabs() );
    if ( operand1 != null && operand1 instanceof IGenerator )
    {
      ((IGenerator)operand1).generateCalcScript(
                                                 parent,
                                                 buf );
    }

    if ( operator != null )
    {
    	buf.append( operator,false );
    }

    if ( operand2 != null && operand2 instanceof IGenerator )
    {
      ((IGenerator)operand2).generateCalcScript(
                                                 parent,
                                                 buf );
    }
    return buf;
  }


  public Object findText(
                          SearchContext searchContext )
  {
    // Returns this on the first match, checking in order userInput, operand1, operand2; a filter
    // compareTo result of 0 or more counts as a match.
    if ( userInput != null && userInput.trim().length() > 0 )
    {
      if ( searchContext.getFilter().compareTo(
                                                userInput ) > -1 )
      {
        return this;
      }
    }

    // instanceof is false for null, so a missing operand is simply skipped.
    if ( operand1 instanceof ITextHandler &&
        ((ITextHandler)operand1).findText(
                                           searchContext ) != null )
    {
      return this;
    }

    if ( operand2 != null && operand2 instanceof ITextHandler &&
        ((ITextHandler)operand2).findText(
                                           searchContext ) != null )
    {
      return this;
    }


    return null;
  }

  public void replaceText(
                           ReplacementContext context )
  {
    boolean replaceAll=true;
    // In a TemplateBean, a left operand that is an Expression with no operand1 holds a prompt name
    // in its userInput. That operand is replaced only if the replaced name is an existing prompt.
    // If neither the new nor the old name is a prompt, the method returns and nothing is changed.
    // Example: "P1" becoming "P2" replaces operand1 only when the template has prompt P2.
    if ( context.getParentBean() instanceof TemplateBean )
    {
      RestrictedPromptValue[] values=null;
      Object oper1=operand1;
      Object oper2=operand2;
      if ( oper1 instanceof Expression )
      {
	      Expression exp=(Expression)oper1;
	      if ( exp.getOperand1()==null )
	      {
		      String expUserInput=exp.getUserInput();
		      String repalcedDtpName=context.getFilter().replaceText( expUserInput, context.getReplacementText(), context.isReplaceAll() );
		      TemplateBean tmpBn=(TemplateBean)context.getParentBean();
		      TemplatePrompt tp=tmpBn.getPrompt( repalcedDtpName );
		      if ( tp!=null )
		      {
		    	  operand1=BeanUtils.replaceText( oper1,  context );
		      }
		      else
		      {
		    	  // Falls back to the prompt under the unreplaced name, so the restricted values
		    	  // below still come from a real prompt.
		    	  tp=tmpBn.getPrompt( expUserInput );
		    	 
		    	  if ( Util.isEmpty( tp )  )
		    		  return;
		    	 
		      }
		      // In template mode, this node's own userInput is never replaced.
		      replaceAll=false;
		      
		      if (tp.isRestrictedList())
		      {
			      // The cast assumes a prompt that reports a restricted list is a
			      // RestrictedPrompt.
			      values=((RestrictedPrompt)tp).getValues();
		      }
	      }
      }
      // The two ifs nest: operand2 is considered only when the prompt supplied restricted values.
      if ( !Util.isEmpty( values ) )
      if ( oper2 instanceof Expression )
      {
	      String repalcedDtpValue=context.getFilter().replaceText(  ((Expression)operand2).getUserInput(), context.getReplacementText(), context.isReplaceAll() );
	      for ( RestrictedPromptValue val:values )
	      {
		      // operand2 is replaced only if its replaced userInput equals the name of one of the
		      // prompt's allowed values, so a replacement cannot give a value outside the list.
		      if ( val.getName().equals( repalcedDtpValue  ))
		      {
		    	  operand2=BeanUtils.replaceText( operand2,  context );
		    	  break;
		      }
	      }
      }
    }
    // True when the parent is not a TemplateBean or operand1 is not a prompt-reference Expression;
    // then all three fields are replaced.
    if (replaceAll)
    {
	    userInput=(String)BeanUtils.replaceText(
	                                              userInput,
	                                              context );
	
	    operand1=BeanUtils.replaceText(
	                                     operand1,
	                                     context );
	
	    operand2=BeanUtils.replaceText(
	                                     operand2,
	                                     context );
    }
  }

  @Override
  public Element generateXML(
                              Document doc )
      throws Exception
  {
    // With no parent, the output is always wrapped in an "expression" element.
    return generateXML( doc,
                        null );
  }

  public Element generateXML(
                              Document doc,
                              Element parent )
      throws Exception
  {

	    Element node =null;
	    // Inside an "argument" parent, no wrapper is created, and user_inp goes onto the inner
	    // element instead.
	    if ( parent==null||!(parent.getTagName()
	                                .equals( "argument" )) )
	    {
	      node =XmlUtil.createNode(
	                             doc,
	                             null,
	                             "expression" );
	    }

    if ( operator == null )
    {
      if ( node != null )
      {
        XmlUtil.createTextNode(
                                doc,
                                node,
                                "user_inp",
                                userInput );
      }
      Element e;
      // A String operand is written as a Source, but the field itself is not changed.
      if ( operand1 instanceof String )
      {
        e=XmlUtil.generateXML(
                               node,
                               new Source( operand1 ),
                               doc );
      }
      else
      {
        e=XmlUtil.generateXML(
                               node,
                               operand1,
                               doc );
      }
      if ( node != null )
      {
        return node;
      }

      // Without a wrapper, user_inp is attached to the element produced for operand1.
      XmlUtil.createTextNode(
                              doc,
                              e,
                              "user_inp",
                              userInput );
      return e;
    }


    if ( node != null )
    {
      XmlUtil.createTextNode(
                              doc,
                              node,
                              "user_inp",
                              userInput );
    }
    Element e;
    // The element name follows isUnary: "unop" when there is no right operand, otherwise "biop";
    // the operator goes into the type attribute.
    if ( operand2 == null )
    {
     e= XmlUtil.createNode(
                              doc,
                              node,
                              "unop" );
    }
    else
    {
    	
        e= XmlUtil.createNode(
                                doc,
                                node,
                                "biop" );
    }

    e.setAttribute(
                     "type",
                     operator );

  

    if ( node == null )
    {
      XmlUtil.createTextNode(
                              doc,
                              e,
                              "user_inp",
                              userInput );
    }

    Element e2=e;
    // A Source operand gets its own "expression" element under the operator element.
    if ( operand1 instanceof Source )
    {
      e2 =XmlUtil.createNode(
                               doc,
                               e,
                               "expression" );
    }

    Element e1;
    // The seq attribute records operand position, 1 or 2, and is set only when an element was
    // produced.
    if ( (e1=XmlUtil.generateXML(
                                   e2,
                                   operand1,
                                   doc )) != null )
    {
      e1.setAttribute(
                       "seq",
                       String.valueOf( 1 ) );
    }
    // Resetting e2 to the operator element keeps operand1's Source wrapper from becoming
    // operand2's parent.
    e2=e;
    if ( operand2 != null )
    {
      if ( operand2 instanceof Source )
      {
        e2 =XmlUtil.createNode(
                                 doc,
                                 e,
                                 "expression" );
      }

      if ( (e1=XmlUtil.generateXML(
                                     e2,
                                     operand2,
                                     doc )) != null )
      {
        e1.setAttribute(
                         "seq",
                         String.valueOf( 2 ) );
      }
    }

    if ( node != null )
    {
      return node;
    }
    return e;
  }

  public Object applyDTP(
                          DTPContext dtpContext )
  {
    // Empty userInput is skipped; Strings go through applyDTP and any other operand, including
    // null, goes through callApplyDTP. The node is changed in place and returned.
    if ( userInput != null && userInput.length()>0 )
    {
      userInput =TemplateHelper.applyDTP(
                                          dtpContext,
                                          userInput );
    }

    if ( operand1 instanceof String )
    {
      operand1 =TemplateHelper.applyDTP(
                                         dtpContext,
                                         ((String)operand1) );
    }
    else
    {
      operand1 =TemplateHelper.callApplyDTP(
                                             dtpContext,
                                             operand1 );
    }
    if ( operand2 instanceof String )
    {
      operand2 =TemplateHelper.applyDTP(
                                         dtpContext,
                                         ((String)operand2) );
    }
    else
    {
      operand2 =TemplateHelper.callApplyDTP(
                                             dtpContext,
                                             operand2 );
    }

    return this;
  }

  public Object replaceVariables(IApplicationService service,Map<Object, Object> variables ) throws Exception
  {
    // The cast requires the helper to give back a String, or null, for userInput.
    userInput =(String)VariableHelper.callReplaceVariables(service,userInput, variables );
    operand1 =VariableHelper.callReplaceVariables(service,operand1, variables );
    operand2 =VariableHelper.callReplaceVariables(service,operand2, variables );
    return this;
  }

  public void getVariablesUsed(
                                  VariableScanContext context) throws Exception
  {

    // userInput and both operands are all scanned, even when null.
    VariableHelper.parseObjectForVariables(context,
    		userInput );

    VariableHelper.parseObjectForVariables(context,
                                                              operand1 );

    VariableHelper.parseObjectForVariables(context,
                                                              operand2 );

  }

  public Object clone()
  {
    // The operand references in the copy are reassigned from Util.cloneObject; operator, userInput
    // and braceCount are copied explicitly.
    Expression exp=CloneObject.cloneObject( this );

    exp.operand1=Util.cloneObject( operand1 );

    exp.operand2=Util.cloneObject( operand2 );

    exp.operator=operator;

    exp.userInput=userInput;
    exp.braceCount=braceCount;

    return exp;
  }
  /**
   * 
   * @return int value
   */
  public int getBraceCount() 
  {
	  return braceCount;
  }
  /**
   * Set the brace around the expression
   * @param braceCount
   */
  public void setBraceCount(int braceCount) 
  {
      this.braceCount = braceCount;
  }
  /**
   * Is this a NOT expression
   * @return
   */
  public boolean isNot() 
  {
	  // Ignores case, unlike the unary check in setOperator.
	  return (operator!=null) && operator.equalsIgnoreCase( "not" );
  }
  private String encloseParanthesis(String text){
	  return "("+text+")";
  }
  private String encloseParanthesis1(String text){
	  // Output is parenthesised only when braceCount is positive, which affects unary and binary
	  // rendering.
	  if(braceCount>0){
		  return "("+text+")";
	  }
	  else{
		  return text;		  
	  }
  }
  
  ///Merged AND and OR expression and trimmed
  public Expression reduceANDOR(){
	  // Nodes other than AND/OR are returned as they are, without looking into their operands. For
	  // AND/OR, each Expression operand is reduced recursively and dropped if it becomes null or
	  // empty. Callers must use the returned node: it may be null or a child. Example: AND(x,
	  // AND(empty, empty)) leaves operand2 null and returns x.
	  if ( !"AND".equalsIgnoreCase( operator ) && !"OR".equalsIgnoreCase( operator ) )
      {
	      return this;
      }
	  
	  if ( Util.isEmpty( userInput ) )
	  {
		  // Normalising empty text to null lets the check below treat this node as having no
		  // content.
		  userInput=null;
	  }
	    
	  if ( operand1 instanceof Expression )
      {
		  Expression exp=((Expression)operand1).reduceANDOR();
		  if ( !(exp == null || exp.isEmpty() )  )
	      {
			  operand1=exp;
	      }
		  else
		  {
			  operand1=null;
		  }
      }
      if ( operand2 instanceof Expression )
      {
    	  Expression exp=((Expression)operand2).reduceANDOR();
    	  if ( !(exp == null || exp.isEmpty() )  )
	      {
	    	  operand2=exp;
	      }
    	  else
    	  {
    		  operand2=null;
    	  }
      }
      
      if ( operand1==null && operand2==null && Util.isEmpty( userInput ) )
      {
    	  return null;
      }
      
      // Collapsing to the remaining child discards this node's userInput and operator.
      if ( operand1 == null  && ( operand2 instanceof Expression ) )
      {
    	  return (Expression)operand2;
      }
      
      if ( operand2== null  && ( operand1 instanceof Expression )  )
      {
    	  return (Expression)operand1;
      }
      
      return this;
  }
  
  public boolean isEmpty()
  {
	  // Not empty as soon as userInput or either operand is non-empty, as judged by Util.isEmpty.
	  if ( !Util.isEmpty( userInput ) )
	  {
		  return false;
	  }
	  if ( !Util.isEmpty( operand1,false ) )
	  {
		  return false;
	  }
	  if ( !Util.isEmpty( operand2,false ) )
	  {
		  return false;
	  }
	  return true;
  }
  
  public Expression trim()
  {
	  // Trims in place and returns this, so calls can be chained.
	  userInput=Util.trim( userInput );
	  operand1=Util.trim( operand1 );
	  operand2=Util.trim( operand2 );
	  
	  return this;
  }
  
  
	public DataRange[] convertToRange(){
		
		DataRange[] ret=null;
		try {

		// Builds one DataRange for each Dimension found in this expression, copying name, variable
		// and comment. For example, two dimensions give an array of two.
		Dimension[] dms=Dimension.getDimensions(this);
		DataRange[] ranges= new DataRange[dms.length];

		for(int i=0;i<dms.length;i++){
			Dimension dm=dms[i];
			ranges[i]= new DataRange();
			String dmName=dm.getName();
			String varName=dm.getVariable();
			String comment=dm.getComment();							
			ranges[i].setDimension(  dmName );
			ranges[i].setComment(  comment );
			ranges[i].setVariable(  varName );

			Expression[] exps=dm.getExpressions();
			if(exps!=null &&exps.length>0){
				// Only the text of the first expression becomes the value; a dimension without
				// expressions leaves the value unset.
				ranges[i].setValue(exps[0].toString() );
			}
		}
		return ranges;
		}catch(Throwable t){
					
		}
		// Reached only when something in the try threw, so the caller gets null rather than a
		// partial array.
		return ret;
	}
  
}
