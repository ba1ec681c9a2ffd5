/*
 * Holds one entry for a name, with an id, the owning dimension's name and id, and a type code that
 * marks it as a member, function or variable. Every constructor chains to the three-argument form,
 * which sets the name and type and copies dimension details only when a dimension is given.
 * Without an id or dimension, the id stays "-1" and the dimension id stays -1.
 */
package com.brinera.calcmgr.metadata;

public class MemberInfo 
{        
	public static final MemberInfo[] EMPTY_ARRAY = new MemberInfo[0];
	
	public static final int MEMBER = 0;
	public static final int FUNCTION = 1;
	public static final int VARIABLE = 2;
	
    private static final String FUNC = "function";
    private static final String VAR = "variable";
    private static final String MBR = "member";
    
    private String name;
    private String id = "-1";
    private String dimName;
    private int dimId = -1;
    private int type = MEMBER;	// 0 = member, 1=function, 2=variable
    
    public MemberInfo ( String _name)
    {
    	this (_name, MEMBER, null);
    }

    public MemberInfo ( String _name, IDimension dim)
    {
    	this (_name, MEMBER, dim);
    }

    /**
     * The id is set after chaining because the three-argument constructor leaves it at the "-1"
     * default.
     */
    public MemberInfo ( String _name, String _id )
    {
    	this (_name, MEMBER, null);
        id = _id;
    }
    
    public MemberInfo ( String line, int _type, IDimension dim )
    {
		name = line;
		type = _type;
		
		setDimension(dim);
   }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getDimName()
    {
        return dimName;
    }

    public void setDimName(String dimName)
    {
        this.dimName = dimName;
    }

    public int getDimId()
    {
        return dimId;
    }

    public void setDimId(int dimId)
    {
        this.dimId = dimId;
    }

    /**
     * Return one of the following:
     * <ul>
     * <li>MEMBER
     * <li>FUNCTION
     * <li>VARIABLE 
     * </ul>
     * 
     * @return member type
     */
    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    /**
     * Any code other than FUNCTION or VARIABLE, including values outside 0–2, is reported as
     * "member".
     */
    public String getTypeString()
    {
        if (type == FUNCTION)
            return MemberInfo.FUNC;
        if (type == VARIABLE)
            return MemberInfo.VAR;

        return MemberInfo.MBR;
    }

    /**
     * A null dimension leaves the current dimension name and id as they were; the name comes from
     * the dimension's toString rather than a name getter.
     */
    public void setDimension(IDimension dimension)
    {
		if (dimension != null)
		{
			setDimId(dimension.getDimensionID());
			setDimName(dimension.toString());
		}
    }
}
