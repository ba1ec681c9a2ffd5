/*
 * Collects the outcome of a validation run: success, error and warning beans, plus the dimensions
 * checked and those found invalid. Each list is borrowed from ArrayListCache and handed back in
 * dispose. getStatus works out the status from the lists on every call. The message methods join
 * entries with newlines in a pooled StringBuilder that is always released. Once dispose has run
 * with clearing on, every list field is null, so no other method may be called on the bean.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.expressions.Dimension;

import java.util.ArrayList;

public class ValidationBean {
	
	// All lists
	protected ArrayList<SuccessBean> success = ArrayListCache.getArrayList();
	protected ArrayList<ErrorBean> errors = ArrayListCache.getArrayList();
	protected ArrayList<WarningBean> warnings = ArrayListCache.getArrayList();
	protected ArrayList<Dimension> members = ArrayListCache.getArrayList();
	protected ArrayList<Dimension> invalidMembers = ArrayListCache.getArrayList();
	
	/**
	 * getStatus returns one of these codes; the lowest value has the highest precedence.
	 */
	private final int ERROR = 1;
	private final int WARNING = 2;
	private final int SUCCESS = 3;
	
	/**
	 * Holds only the value from the last getStatus call; nothing else reads it.
	 */
	private int status;
	
	private boolean clearListOnDispose; 
	
	public ValidationBean(){
		status = SUCCESS;
		clearListOnDispose = true;
	}
	
	/**
	 * Success beans and plain members never count here, but an invalid member alone does, even
	 * with no error bean.
	 */
	public boolean hasAnyMessages(){
		return (errors.size() > 0 || warnings.size()> 0 || invalidMembers.size() > 0);
	}
	
	/**
	 * Routes by runtime type; null and any other type fall through all three checks and are
	 * dropped silently.
	 */
	public void addStatus(Object status){
		if(status instanceof SuccessBean){
			success.add(((SuccessBean)status));			
		} else if(status instanceof ErrorBean){
			errors.add((ErrorBean)status);			
		} else if(status instanceof WarningBean){
			warnings.add((WarningBean)status);			
		}
	}
	
	/**
	 * Errors win over warnings: one error and three warnings give ERROR (1). Invalid members never
	 * change the status.
	 */
	public int getStatus(){
		if (errors.size() > 0)
			status = ERROR;
		else if (warnings.size() > 0)
			status = WARNING;
		else 
			status = SUCCESS;
		return status;
	}
	
	public void addError(ErrorBean error){		
		errors.add(error);
	}
	
	public void addWarning(WarningBean warning){		
		warnings.add(warning);
	}
	
	public void addMember(Dimension dimension){		
		members.add(dimension);
	}
	
	public void addInvalidMember(Dimension dimension){		
		invalidMembers.add(dimension);
	}
	
	public void addSuccess(SuccessBean success){		
		this.success.add(success);
	}
	
	public ErrorBean[] getErros(){		
		// Each call returns a new array, so changing it does not touch the list.
		return errors.toArray(new ErrorBean[errors.size()]);
	}
	
	public WarningBean[] getWarnings(){		
		return warnings.toArray(new WarningBean[warnings.size()]);
	}
	
	public SuccessBean[] getSuccess(){		
		return success.toArray(new SuccessBean[success.size()]);
	}
	
	public Dimension[] getMembers(){		
		return members.toArray(new Dimension[members.size()]);
	}
	
	public Dimension[] getInvalidMembers(){		
		return invalidMembers.toArray(new Dimension[invalidMembers.size()]);
	}
	
	public String getWarningMessage(){
		StringBuilder buf = StringBufferCache.getBuffer();
		try {
            for(int i = 0; i < warnings.size(); i++) {
                // The separator goes before every entry except the first one written, so the
                // result has no leading or trailing newline.
                if (buf.length() != 0)
                	buf.append("\n");
                buf.append(warnings.get(i));
            }
            
            return buf.toString();
		}
		finally
		{
			// Runs even if an append throws; the result string is already built before the buffer
			// is released.
			StringBufferCache.releaseBuffer(buf);
		}
		
	}

	public String getErrorMessage(){
		StringBuilder buf = StringBufferCache.getBuffer();
		try {
            for(int i = 0; i < errors.size(); i++) {
                if (buf.length() != 0)
                	buf.append("\n");
                buf.append(errors.get(i));
            }

			for (int i = 0; i < invalidMembers.size(); i++)
			{
				if (buf.length() != 0)
					buf.append("\n");
				// Invalid members are rendered through message 2270 with the dimension as its
				// argument, after all error beans.
				buf.append(CalcManagerStrings.getString(2270,
						invalidMembers.get(i)));
			}

			return buf.toString();
		}
		finally
		{
			StringBufferCache.releaseBuffer(buf);
		}
	}
	
	/**
	 * Joins errors, then warnings, then invalid members; success beans and members are left out.
	 */
	public String toString(){
		StringBuilder buf = StringBufferCache.getBuffer();
		try {
            for(int i = 0; i < errors.size(); i++) {
                if (buf.length() != 0)
                	buf.append("\n");
                buf.append(errors.get(i));
            }
            for(int i = 0; i < warnings.size(); i++) {
                if (buf.length() != 0)
                	buf.append("\n");
                buf.append(warnings.get(i));
            }

			for (int i = 0; i < invalidMembers.size(); i++)
			{
				if (buf.length() != 0)
					buf.append("\n");
				buf.append(CalcManagerStrings.getString(2270,
						invalidMembers.get(i)));
			}

			return buf.toString();
		}
		finally
		{
			StringBufferCache.releaseBuffer(buf);
		}
	}

	/**
	 * Passing false keeps the lists alive after dispose, for callers that still hold arrays or the
	 * bean.
	 */
	public void setDisposeList(boolean dispose){
		clearListOnDispose = dispose;
	}
	
	public void dispose(){
		if(clearListOnDispose){
			// The null checks make a second dispose call a no-op, because the first one nulls
			// every field.
			if(success != null)
				ArrayListCache.releaseList(success);
			
			if(errors != null)
				ArrayListCache.releaseList(errors);
			
			if(warnings != null)
				ArrayListCache.releaseList(warnings);
			
			if(members != null)
				ArrayListCache.releaseList(members);
			
			if(invalidMembers != null)
				ArrayListCache.releaseList(invalidMembers);
			
			success = null;
			errors = null;
			warnings = null;
			members = null;
			invalidMembers = null;
		}
	}
}
