/*
 * Holds a single member reference: a value, either a String or a nested object, and an optional
 * dimension name. toString and generateCalcScript render the value's text, and generateXML writes
 * a "member" element with the dimension as an attribute. Search, replace, DTP and variable calls
 * act on the value: a String value is handled directly, and any other value is passed to helpers
 * or to its own handler.
 */
package com.brinera.calcmgr.expressions;

import com.brinera.calcmgr.beans.BeanUtils;
import com.brinera.calcmgr.beans.DTPContext;
import com.brinera.calcmgr.beans.TemplateHelper;
import com.brinera.calcmgr.beans.VariableHelper;
import com.brinera.calcmgr.beans.VariableScanContext;
import com.brinera.calcmgr.common.GenericLogger;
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

import java.io.Serializable;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@SuppressWarnings("serial")
public class Member implements IGenerator
    ,Cloneable
    ,Serializable
    ,IVariableHandler
    ,ITextHandler
{
    static final long serialVersionUID = -1199067445218761722L;
    /**
     * A String or a nested object such as an expression; null renders as an empty string.
     */
    protected Object value;
    /**
     * Used only as an attribute in generateXML; it is not written by generateCalcScript.
     */
    protected String dimension;
    
    public Member(){
        
    }
    
    public Member(Object value){
        this.value=value;
    }
    
    public void setValue(Object value){
        this.value=value;
        
    }
    
    public Object getValue(){
        return value;
    }
    
    public void setDimension(String dim){
        this.dimension=dim;
        
    }
    
    public String getDimension(){
        return dimension;
    }
    
    public String toString()
    {
        if(value!=null)
            return value.toString();
        
        else
            return "";
    }
    
    public Object clone(){
        try
        {
            // super.clone makes a field copy, then value is reassigned from Util.cloneObject;
            // dimension stays shared as an immutable String.
            Member member=(Member)super.clone();
            member.value=Util.cloneObject(value );
        return member;
        }
        catch ( CloneNotSupportedException e )
        {
           GenericLogger.getLogger().logStackTrace( e );
           
           return null;
        }
        
    }
  
    public CalcScriptStringBuffer generateCalcScript(
                                             IHierarchy parent,
                                             CalcScriptStringBuffer  buf){
        // Writes a "member:" label and a newline, then the value text; the dimension is not
        // included.
        buf.append( "member:" );
        buf.appendNewLine();
        buf.append( value != null ? value.toString() : "" );   
      
          return buf;
  }
  
  public Element generateXML( Document doc)
  throws Exception {
      Element node;
      
      node= XmlUtil.createNode(doc,null,"member");
           
      if(dimension!=null){
          XmlUtil.setAttribute(node,"dimension",dimension);
      }
      if(value!=null){
          // A String value becomes the element's text, while any other value is written as child
          // XML; a null value leaves the element empty.
          if(value instanceof String)
              XmlUtil.createTextNode(doc,node,value.toString());
          else{
              XmlUtil.generateXML(node,value,doc);
          }
      }
      return node;
  }

 	
 	public Object findText(SearchContext searchContext)
  {
  	
  	GenericLogger.entering();
  	
  	try{
  		if(value instanceof String) {
  			// A String matches when the filter's compareTo gives 0 or more; a nested ITextHandler
  			// decides for itself, and any other type never matches.
  			if(searchContext.getFilter().compareTo(value)>-1){
  				return this;
  			}
  			else
  				return null;
  			}
  		else if((value instanceof ITextHandler)){
  			if(((ITextHandler)value).findText(searchContext)!=null){
  				return this;
  			}
  			else
  				return null;
  		}
  		else
  			return null;
  	}
  	finally{
  		GenericLogger.exiting();
  	}
  	
  }
  
  public void replaceText(ReplacementContext  context)
  {
  	
  	GenericLogger.entering();
  	
  	try{
  		
  		value=BeanUtils.replaceText(value,context);
  	}
  	finally{
  		
  		GenericLogger.exiting();
  	}
  	
  }
  
 	public Object applyDTP(DTPContext  dtpContext)
 	{
    // Strings go through applyDTP, and everything else, including null, through callApplyDTP.
    if(value instanceof String)
        value=TemplateHelper.applyDTP(dtpContext,(String)value);
    else 
  		  value=TemplateHelper.callApplyDTP(dtpContext,value);
  		  	 
  	return this;
  }
 	
    public Object replaceVariables(IApplicationService service,Map<Object, Object> variables ) throws Exception 
    {
        value= VariableHelper.callReplaceVariables(service,value, variables ) ;
        
        return this;
        
    }
    
    public void getVariablesUsed(VariableScanContext context) throws Exception 
    {
    	// Null values are skipped, so nothing is scanned for an empty member.
    	if ( value != null )
    	{
    		VariableHelper.parseObjectForVariables( context,value );
    	}
    }
  
}
