package com.brinera.calcmgr.security;

import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.DeployObjectBean;
import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.interfaces.IShortcut;
import com.brinera.calcmgr.interfaces.IUserContext;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible filtering out the object list based on roles the user has
 */
public class SecurityHelper {
	
	
	public static List<?> filterObjects(IUserContext context, List<?> list)
	{
		
		
		// A null context returns null rather than the list, so callers must handle null.
		if (context == null)
			return null;

		// An empty list is returned as the same instance. Otherwise a new list is returned, even
		// when every element passes.
		if (Util.isEmpty(list))
			return list;
		
		
		
		List<Object> newList = new ArrayList<Object>(list.size());
		int count = list.size();

		for (int i=0;i<count;i++)
		{			
			Object o = list.get(i);
			if (hasAccess(context, o))
				newList.add(o);			
		}
		return newList;
		

	}	
	
	public static Object[] filterObjects(IUserContext context, Object[] objects)
	{
		if (context == null)
			return null;

		if (Util.isEmpty(objects))
			return objects;
		
		List<Object> list = ArrayListCache.getArrayList(objects.length);
		try
		{
			for (int i = 0; i < objects.length; i++) 
			{
				Object o = objects[i];
	
				if (hasAccess(context, o)) 
				{
					list.add(o);
				}
			}
	
			// The result is always a plain Object[], not the runtime type of the input array.
			return list.toArray();
			
		}
		finally 
		{
			ArrayListCache.releaseList(list);
		}		
	}
		
	
	
	/**
	 * context must be non-null for CoreBean and IShortcut. Objects of any other type, including
	 * null, are always allowed.
	 */
	public static boolean hasAccess(IUserContext context, Object object)
	{
		if (object instanceof CoreBean )
		{
			CoreBean bean = (CoreBean )object;
			return context.hasViewAccess(bean.getProductID(), bean.getLocation(), bean.getOwner(), bean.getObjectType());
		}
	
		else if (object instanceof IShortcut)
		{
			IShortcut shortCut = (IShortcut)object;
			
			// a shortcut needs view access to both the referenced and the source application
			if ( (context.hasViewAccess(shortCut.getReference().getProductType(),shortCut.getReference().getApplication(),"", shortCut.getReference().getObjectType())) &&
					(context.hasViewAccess(shortCut.getReference().getProductType(),shortCut.getSourceApplication(),"", shortCut.getReference().getObjectType())))		
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else if (object instanceof DeployObjectBean)
		{
			// DeployObjectBean here corresponds to delegate access
			// intentionally falling through to return true as there is no check available as yet
			return true;
		}
		return true;
		
	}
}
