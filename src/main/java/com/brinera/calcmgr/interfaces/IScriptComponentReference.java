/*
 * Abstract reference to a script component. Each constructor lets the superclass set the id and
 * name, then tags the reference with object type code 8. Subclasses supply the script bean for a
 * given user context.
 */
package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.beans.ScriptComponentBean;

public abstract class IScriptComponentReference extends IComponentReference{

   
	private static final long serialVersionUID = 4731399792543591870L;




	/**
    *  default constructor
    */
   public IScriptComponentReference()
   {
      super();
      setObjectType(8);
   }

   /**
    * constructor
    * Defaulted values: name = ""
    * @param id
    */
   public IScriptComponentReference(int id)
   {
      // With only an id, the name is set to the empty string.
      super(id,"");
      setObjectType(8);
   }
   
   /**
    * constructor
    * @param id,name
    */
   public IScriptComponentReference(int id, String name)
   {
      super(id,name);
      setObjectType(8);
   }
   
   public abstract ScriptComponentBean getScriptBean(IUserContext userContext);
}
