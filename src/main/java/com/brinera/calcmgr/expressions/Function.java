/*
 * Represents a named function call with an ordered list of Argument objects. toString renders it
 * as "name(arg1,arg2)", and generateXML writes a "function" element with a name attribute and one
 * child per argument. Search, replace, DTP and variable operations are passed on to the arguments.
 * The list is created on the first addArgument, and null means no arguments.
 */
package com.brinera.calcmgr.expressions;

import com.brinera.calcmgr.beans.BeanUtils;
import com.brinera.calcmgr.beans.DTPContext;
import com.brinera.calcmgr.beans.VariableHelper;
import com.brinera.calcmgr.beans.VariableScanContext;
import com.brinera.calcmgr.common.CloneObject;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.ReplacementContext;
import com.brinera.calcmgr.common.SearchContext;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IGenerator;
import com.brinera.calcmgr.interfaces.IHierarchy;
import com.brinera.calcmgr.interfaces.ITextHandler;
import com.brinera.calcmgr.interfaces.IVariableHandler;
import com.brinera.calcmgr.utils.CalcScriptStringBuffer;
import com.brinera.calcmgr.xml.XmlUtil;
import com.brinera.calcmgr.xml.handlers.FunctionTagHandler;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@SuppressWarnings("serial")

public class Function extends Properties 
   implements  IGenerator 
        ,IVariableHandler
        ,ITextHandler
{
    static final long serialVersionUID = -4540514553715869420L;
	public static final Function [] EMPTY_ARRAY=new Function[0];
    public String  name; 
 
    /**
     * Null until the first addArgument and again after clear; callers of getArgument must allow
     * for this.
     */
    public ArrayList<Argument> args=null;  
    
    // Default Constructor
    public Function()  {
            super();
    }        

    
    public Function(String name)  {
      this.name=name;
    }
       
    /**
     * A null name is reported as an empty string.
     */
    public String getName()  {
        
        if(name==null)
            return "";
        
        return name;
    }
    public void setName(String name)  {
        this.name=name;
        }
    
    public int getArgumentCount()  {
        
        if(args==null)
        	return 0;
        
        return args.size();
    }


    /**
     * Returns a new array on each call, or the shared empty array when there are no arguments.
     */
    public  Argument[] getArguments()
    {
    	if(args==null)
        	return Argument.EMPTY_ARRAY;
        return  args.toArray(new Argument[args.size()] );
    }
    
    public  Argument getArgument(int index)
    {
    	// There is no guard: with no arguments this throws, as it does for an index outside 0 to
    	// count minus one.
    	return args.get(index);
    }
    
    /**
     * Overrides the table clear inherited from Properties; it empties and drops only the argument
     * list and leaves any property entries.
     */
    public synchronized  void clear()
    {
    	if(args!=null){
	    	args.clear(); 
	        args=null;
    	}
    }
    
   
    public void addArgument(Argument arg)  {
        
        if(args==null)
           args= new ArrayList<Argument>();
        args.add(arg);
    }

    public synchronized String toString(){
    	// Borrows a pooled builder and returns it in finally, even if an argument's toString
    	// throws. Example: name "SUM" with args A and B gives "SUM(A,B)".
    	StringBuilder buf=StringBufferCache.getBuffer();
        try
		{
			buf.append( name );
			buf.append( "(");
			if ( args != null )
			{
				for ( int i=0;i < args.size();i++ )
				{
					if ( i != 0 )
					{
						buf.append( "," );
					}
					buf.append( args.get( i ).toString() );
				}
			}
			buf.append( ")");
    		return buf.toString(); 
    	}
        finally
        {
        	StringBufferCache.releaseBuffer( buf );
        }
    }
    
    public void importXML( Object xml)
    throws Exception
    {
        if(Util.isObjectEmpty(xml))
           return;
           
    
        // The handler receives this instance and fills it directly; empty input is ignored.
        FunctionTagHandler handler = new FunctionTagHandler(this);
        XmlUtil.parse(handler,xml);
        handler.dispose();
        
    }

	public CalcScriptStringBuffer generateCalcScript(IHierarchy parent, CalcScriptStringBuffer  buf)
    {
             buf.append("Function:");
             BeanUtils.getChildrenCalcScript(this, parent, args,  buf);
             return buf;
    }
    

         
    public Object findText( SearchContext searchContext)
    {
        
        GenericLogger.entering();
 
        try{
                

           // Returns this when any argument matches; the logger entry and exit stay paired through
           // finally.
           if(BeanUtils.findChildrenText(args, searchContext )==null )
               return null;
           else
               return this;
        }
        finally{
                GenericLogger.exiting();
        }
        
    }

    
    public void replaceText(
            ReplacementContext  context)
    {
    
    	GenericLogger.entering();
    	try{
	
    		BeanUtils.replaceChildrenText(context,args );
    	}
    	finally{
	    	GenericLogger.exiting();
    	}

    }


    
    //----------------------------------------------------------------------
    // generateXML method - generate the XML node for this function
    //----------------------------------------------------------------------
    public Element generateXML( Document doc)
    throws Exception
    {
        
        Element node = XmlUtil.createNode( doc, null, "function" );
        XmlUtil.setAttribute( node, "name", getName() );
        
        if(args!=null)
        {
            for(int i=0; i < args.size(); i++){
            	
            	Argument arg=args.get(i);
                // Writing XML changes each argument, setting its 1-based position; for example,
                // the third argument gets index 3.
                arg.setIndex(i+1);
                XmlUtil.generateXML(node,arg,doc);
            }
        }
       
        return node;
    }
    
    public Object applyDTP(DTPContext  dtpContext)
    {        
        Argument arg=null;
        if(args!=null)
        {
            for(int i=0; i < args.size(); i++){
                arg=args.get(i);
                
                // The result of applyDTP is ignored, so each argument must update itself.
                arg.applyDTP( dtpContext );   

            }
        }
        return this;
    }
    
    public Object replaceVariables(IApplicationService service,Map<Object, Object> variables ) throws Exception 
    {
        
        // The helper's return value is ignored, so only in-place changes to the list or its
        // arguments take effect.
        VariableHelper.callReplaceVariables(service,args, variables ) ;

        return this;        
    }
    
    public synchronized Object clone()
    {
    	Function function=CloneObject.cloneObject( this );
    	
    	// The copy's args is reassigned from Util.cloneArrayList; the name String is shared.
    	function.args=Util.cloneArrayList( this.args );
    	
    	function.name=this.name;
    	
    	return function;
    	
    }

    public void getVariablesUsed(VariableScanContext context) throws Exception 
    {
    	if ( args != null )
    	{
    		VariableHelper.parseObjectsForVariables(context,args.toArray());
    	}
    }
    
    public Function trim()
    {
    	// Only the name is trimmed; arguments are left untouched.
    	if ( name != null )
     	{
    		name=name.trim();
     	}
    	return this;
    }
    
}
