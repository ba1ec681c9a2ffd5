package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.CalcManagerStrings;

/**
 * Variable Information Wrapper Class.
 */
public class VariableInfoBean
{
	private int type;
	private String text;
	private String displayText;
	private boolean allowRTP;
	/**
	 * Defaults to true, so a type is bound to a constant value list unless told otherwise.
	 */
	private boolean isConstant = true;
	private int[] objectLevels;

	/** Constructor */
	public VariableInfoBean(int type)
	{
		// Allows RTP, is constant and has no object levels.
		this(type, true, true, null);
	}

	/**
	 * Constructor - Variable Information.
	 * 
	 * @param type integer of variable type
	 */
	public VariableInfoBean(int type, boolean allowRTP)
	{
		this(type, allowRTP, true, null);
	}

	/**
	 * Constructor - Variable Information.
	 * 
	 * @param type integer of variable type
	 * @param allowRTP
	 * @param objectLevels array of levels for dimensions
	 */
	public VariableInfoBean(int type, boolean allowRTP, int[] objectLevels)
	{
		this(type, allowRTP, true, objectLevels);
	}

	/**
	 * Constructor - Variable Information.
	 * 
	 * @param type
	 * @param allowRTP
	 * @param isConstant
	 */
	public VariableInfoBean(int type, boolean allowRTP, boolean isConstant)
	{
		this(type, allowRTP, isConstant, null);
	}

	/**
	 * Constructor - Variable Information.
	 * 
	 * @param type
	 * @param allowRTP
	 * @param isConstant
	 * @param objectLevels
	 */
	public VariableInfoBean(int type, boolean allowRTP, boolean isConstant, int[] objectLevels)
	{
		this.type = type;
		this.allowRTP = allowRTP;
		this.isConstant = isConstant;
		this.objectLevels = objectLevels;

		// displayText stays null for types with no mapping, so getDisplayText then falls back to
		// text.
		setDisplayText();

		text = VariableBean.getValueTypeDisplayString(this.type);
	}

	/**
	 * @return the value type of the variable
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * @param type The type to set.
	 */
	public void setType(int type)
	{
		// Changes neither text nor displayText, which keep the values set by the constructor.
		this.type = type;
	}

	/**
	 * @return the user display name
	 */
	public String getText()
	{
		return text;
	}

	/**
	 * @param text The text to set.
	 */
	public void setText(String text)
	{
		this.text = text;
	}

	/**
	 * @return the user display text
	 */
	public String getDisplayText()
	{
		// Falls back to the value type's display string when the type has no mapping.
		return displayText == null ? text : displayText;
	}

	/**
	 * @param displayText
	 */
	public void setDisplayText(String displayText)
	{
		this.displayText = displayText;
	}

	/**
	 * @return Returns whether this variable type can be a real time variable.
	 */
	public boolean isAllowRTP()
	{
		return allowRTP;
	}

	/**
	 * Set the flag for this object type to have the ability to be real time prompted.
	 * 
	 * @param bool
	 */
	public void setAllowRTP(boolean bool)
	{
		allowRTP = bool;
	}

	/**
	 * Returns a flag as to wether the type is bound to a constant value list.
	 * 
	 * @return boolean
	 */
	public boolean isConstant()
	{
		return isConstant;
	}

	/**
	 * Sets a flag to signify the Variable Type is bound to a constant value list.
	 * 
	 * @param bool
	 */
	public void setConstant(boolean bool)
	{
		isConstant = bool;
	}

	/**
	 * @return Returns an integer array denoting the levels of the variable.
	 */
	public int[] getObjectLevels()
	{
		// The stored array is returned as is and may be null.
		return objectLevels;
	}

	/**
	 * @param objectLevels
	 */
	public void setObjectLevesl(int[] objectLevels)
	{
		this.objectLevels = objectLevels;
	}

	// map the value type to the id of its display string
	private void setDisplayText()
	{
		// Types with no case, such as 6, 8 and 14, leave stringID at -1 and displayText unset.
		int stringID = -1;

		switch ( type )
		{
			case 0:
				stringID = 41;
				break;
			case 1:
				stringID = 39;
				break;
			case 2:
				stringID = 49;
				break;
			case 3:
				stringID = 38;
				break;
			case 4:
				stringID = 55;
				break;
			case 5:
				stringID = 37;
				break;
			case 7:
				stringID = 53;
				break;
			case 9:
				stringID = 48;
				break;
			case 10:
				stringID = 46;
				break;
			case 11:
				stringID = 47;
				break;
			case 12:
				stringID = 35;
				break;
			case 13:
				stringID = 42;
				break;
			case 15:
				stringID = 45;
				break;
			case 16:
				stringID = 44;
				break;
			case 17:
				stringID = 43;
				break;
			case 18:
				stringID = 56;
				break;
			default:
				break;
		}

		if ( stringID != -1 )
		{
			this.displayText = CalcManagerStrings.getString(stringID);
		}
	}
}
