/*
 * Decides whether a VariableBean passes a filter. A bit mask picks which kinds may pass:
 * execution, real-time-prompt (RTP) or the remaining constant kind. Optional scope or value-type
 * lists then narrow execution and constant variables. compareTo returns 0 for a match and -1
 * otherwise, and the static factories build common filters.
 */
package com.brinera.calcmgr.beans;

/**
 * Class used to filter variables by type.
 */
public class VariableFilter implements Comparable<Object>
{
	public static final int EXEC_TYPE = 0x01;
	public static final int RTP_TYPE = 0x02;
	public static final int NONRTP_TYPE = 0x04;
	/**
	 * Equals 0x06, so it sets both the NONRTP bit, which setType reads as the constant flag, and
	 * the RTP bit; the valueTypes-only constructor uses it, so that filter rejects execution
	 * variables.
	 */
	public static final int CONSTANT_TYPE = NONRTP_TYPE | RTP_TYPE;

	private boolean bExecution = true;
	private boolean bConstant = true;
	private boolean bRTP = true;
	private int[] valueTypes = null;
	private String[] scopes = null;

	/** Contructor for filter. */
	public VariableFilter(int type)
	{
		setType(type);
	}

	/** Constructor for filter. */
	public VariableFilter(int type, int[] valueTypes)
	{
		setType(type);

		this.valueTypes = valueTypes;
	}

	/** Constructor for filter. */
	public VariableFilter(int[] valueTypes)
	{
		this.valueTypes = valueTypes;

		setType(CONSTANT_TYPE);
	}

	/** Constructor for filter. */
	public VariableFilter(int type, String[] scopes)
	{
		setType(type);

		this.scopes = scopes;
	}

	private void setType(int type)
	{
		// Each flag is set only if its bit is in the mask; e.g. EXEC_TYPE|RTP_TYPE (0x03) enables
		// execution and RTP but leaves constant off.
		bExecution = (type & EXEC_TYPE) == EXEC_TYPE;
		bConstant = (type & NONRTP_TYPE) == NONRTP_TYPE;
		bRTP = (type & RTP_TYPE) == RTP_TYPE;
	}

	/**
	 * Returns 0 if the VariableBean matches this filter, -1 otherwise.
	 * 
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object obj)
	{
		if (!(obj instanceof VariableBean))
		{
			return -1;
		}

		VariableBean var = (VariableBean) obj;

		// The variable's kind is tested in the order execution, RTP, constant; an execution
		// variable with execution disabled goes straight to -1 without reaching the other
		// branches.
		if (var.isExecution())
		{
			if (bExecution)
			{
				return checkScope(var.getScope());
			}
		}
		else if (var.isRTPVariable())
		{
			if (bRTP)
			{
				return 0;
			}
		}
		else if (bConstant)
		{
			return checkValueType(var.getValueType());
		}

		return -1;
	}

	private int checkValueType(int type)
	{
		if (valueTypes == null)
		{
			return 0;
		}

		for (int i = 0; i < valueTypes.length; i++)
		{
			if (type == valueTypes[i])
			{
				return 0;
			}
		}

		return -1;
	}

	private int checkScope(String scope)
	{
		// A null list accepts every scope; otherwise the scope must equal a listed one exactly,
		// case included, as checkValueType does for value types.
		if (scopes == null)
		{
			return 0;
		}

		for (int i = 0; i < scopes.length; i++)
		{
			if (scope.equals(scopes[i]))
			{
				return 0;
			}
		}

		return -1;
	}

	/** Constant Variables. */
	public static VariableFilter getEssbaseFilter()
	{
		return new VariableFilter(NONRTP_TYPE, new int[] { 9 });
	}

	/**
	 * RTP Variables.
	 * 
	 * @return VariableFilter
	 */
	public static VariableFilter getRTPFilter()
	{
		return new VariableFilter(RTP_TYPE);
	}

	/**
	 * Execution Variables.
	 * 
	 * @return VariableFilter
	 */
	public static VariableFilter getExecutionFilter()
	{
		return new VariableFilter(EXEC_TYPE);
	}

	public static VariableFilter getExecutionScopeFilter(String[] scopes)
	{
		return new VariableFilter(EXEC_TYPE, scopes);
	}
}
