/*
 * Builds security errors whose text is translated at construction, with static helpers that always
 * throw for missing create, delete or object access. Inside this package, and wherever it is
 * imported, the simple name SecurityException means this class rather than
 * java.lang.SecurityException.
 */
package com.brinera.calcmgr.excp;

import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.VariableBean;
import com.brinera.calcmgr.common.CalcManagerStrings;

public class SecurityException extends CalcRuntimeException {

    static final long serialVersionUID = -419644184448737047L;

    public SecurityException(String msg) {
        super(msg);
    }
    
    public SecurityException(int msg, Object arg) {
        // Translates here and hands the finished text to the superclass String constructor.
        super(CalcManagerStrings.getString(msg, arg));
    }

    /**
     * Throw insufficient privilege exception while creating in the application.
     * 
     * @param application Application Name
     * @throws SecurityException
     */
    public static void throwCreateException(String application) throws SecurityException {
        throw new SecurityException(2177, application);
    }

    public static void throwDeleteException(String application) throws SecurityException {
        throw new SecurityException(2178, application);
    }

    public static void throwInsufficientObjectAccessException(String user, String owner, String object) throws SecurityException {
        // The message arguments are ordered user, object, owner, which differs from the parameter
        // order.
        throw new SecurityException(2179, new Object[] { user, object, owner });
    }    

    public static void throwInsufficientObjectAccessException(String user, CoreBean bean) throws SecurityException {
    	// A VariableBean is named by its scope name and any other bean by toString(); the bean's
    	// owner is always the third argument.
    	if (bean instanceof VariableBean) {
            throw new SecurityException(2179, new Object[] { user, ((VariableBean) bean).getScopeName(), bean.getOwner() });    		
    	} else {
            throw new SecurityException(2179, new Object[] { user, bean.toString(), bean.getOwner() });
    	}
    }    

}
