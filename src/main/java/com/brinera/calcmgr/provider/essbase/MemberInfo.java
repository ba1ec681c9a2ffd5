package com.brinera.calcmgr.provider.essbase;

import com.brinera.calcmgr.metadata.IDimension;

/**
 * a member object
 * 
*/
public class MemberInfo 
{
    /**
     * Shared zero-length array, so callers need not allocate a new empty array.
     */
    public static final MemberInfo[] EMPTY_ARRAY = {};
    
    /**
     * Type codes stored in the type field. The value 3 is not used, and getTypeString reports any
     * code other than 1, 2 or 4 as member.
     */
    public static final int MEMBER = 0;
    public static final int FUNCTION = 1;
    public static final int VARIABLE = 2;
    public static final int DIMENSION = 4;
    
    private static final String FUNCTION_TEXT = "function";
    private static final String VARIABLE_TEXT = "variable";
    private static final String DIMENSION_TEXT = "dimension";
    private static final String MEMBER_TEXT = "member";
    
    private String name;
    private String uniqueName;
    private String uniqueNameAlias;


    /**
     * the member description. Found by asking the DB for the member's annotation.
     */
    private String description;
    private String parent;
    /**
     * The id is a string, but it defaults to "-1" to match the -1 used for the other unset ids.
     */
    private String id = String.valueOf(-1);
    /**
     * A value of -1 here and in dimId and depth means the value has not been set.
     */
    private int parentID = -1;
    private String dimName;
    private int dimId =-1;
    private int depth = -1;
    private int type = MEMBER;
    private int childCount = 0;
    private int descCount = 0;
    
    /**
     * alias name for a member in a dimension. Is not a unique name. Is NULL if not alias
     * is specified
     */
    private String alias;
    
    /**
     * constructs a member info based of the given name
     * 
     * @param name String name of the member
     */
    public MemberInfo(String name)
    {
        // A null dimension leaves dimId at -1 and dimName null.
        this(name, MEMBER, null);
    }
    
    /**
     * constructs a member info based of the given name and dimension. Sets th dimension id and
     * name based on those passed in
     * 
     * @param name String name of the member
     * @param dimension the dimension the member is in
     */
    public MemberInfo(String name, IDimension dimension)
    {
        this(name, MEMBER, dimension);
    }
    
    /**
     * constructs a member info from the name and id values.
     * 
     * @param name String name of the member
     * @param id String id of the member
     */
    public MemberInfo(String name, String id)
    {
        // The id is assigned after the base constructor runs, so it replaces the "-1" default.
        this(name, MEMBER, null);
        this.id = id;
    }
    
    /**
     * base constructor used for the member info.
     * 
     * @param name String name of the member
     * @param type the type of the member: 0 for member, 1 for function,
     * 2 for variable or 4 for dimension
     * @param dimension the dimension that this object is part of
     */
    public MemberInfo(String name, int type, IDimension dimension)
    {
        this.name = name;
        this.type = type;
        // A null dimension is ignored here, so the dimension defaults stay in place.
        setDimension(dimension);
    }

    /**
     * Accessor method to get the name field
     * 
     * @return String name of the member
     */
    public String getName()
    {
        return name;
    }

    /**
     * Accessor method to set the description field
     * 
     * @param description The description that will be set. description is known as
     * annotation in the DB
     */
    public void setDescription(String description) 
    {
        this.description = description;
    }

    /**
     * Accessor method to get the description field
     * 
     * @return the description of the member. description is known as annotation in the DB.
     */
    public String getDescription() 
    {
        return description;
    }

    /**
     * Accessor method to set the name field
     * 
     * @param name String name of the member
     */
    public void setName(String name) 
    {
        this.name = name;
    }
    
    /**
     * Accessor method to set the unique name field
     * 
     * @param name String name of the member
     */
    public void setUniqueName(String name)
    {
        uniqueName = name;
    } 

    /**
     * Accessor method to get the unique name field
     * 
     * @return the unique name of this member
     */
    public String getUniqueName()
    {
        // Falls back to the plain name while no unique name is set. Calling setUniqueName(null)
        // brings the fallback back.
        return uniqueName != null ? uniqueName : name;
    }

    /**
     * Accessor method to get the id field
     * 
     * @return String id of the member
     */
    public String getId()
    {
        return id;
    }

    /**
     * Accessor method to set the id field
     * 
     * @param id String id of the member
     */
    public void setId(String id) 
    {
        this.id = id;
    }

    /**
     * Accessor method to get the parent id field
     * 
     * @return int parent id of the member
     */
    public int getParentId() 
    {
        return parentID;
    }

    /**
     * Accessor method to set the parent id field
     * 
     * @param id int parent id of the member
     */
    public void setParentId(int id) 
    {
        parentID = id;
    }
    
    /**
     * Accessor method to get the dimension name field
     * 
     * @return String name of the dimension
     */
    public String getDimName() 
    {
        return dimName;
    }

    /**
     * Accessor method to set the dimension name field
     * 
     * @param dimName String name of the dimension
     */
    public void setDimName(String dimName) 
    {
        this.dimName = dimName;
    }
    
    /**
     * Accessor method to get the dimension id field
     * 
     * @return int id of the dimension
     */
    public int getDimId()
    {
        return dimId;
    }

    /**
     * Accessor method to set the dimension id field
     * 
     * @param dimId int id of the dimension
     */
    public void setDimId(int dimId)
    {
       this.dimId = dimId;
    }

    /**
     * Accessor method to get the type field
     * 
     * @return int type of the member where 0 member, 1 function, 2 variable,
     * 4 dimension
     */
    public int getType()
    {
        return type;
    }

    /**
     * Accessor method to set the type field
     * 
     * @param type int type of the member where 0 member, 1 function, 2 variable,
     * 4 dimension
     */
    public void setType(int type)
    {
        this.type = type;
    }

    /**
     * Accessor method to get the type field as a String. The
     * valuse returned can be member, function, variable or dimension
     * 
     * @return member, function, variable or dimension as the String value
     * for type
     */
    public String getTypeString()
    {
        final String result;
        // Unknown codes, such as 3 or a negative value, fall to the default and read as member.
        switch(type)
        {
        case FUNCTION:
            result = FUNCTION_TEXT;
            break;
            
        case VARIABLE:
            result = VARIABLE_TEXT;
            break;

        case DIMENSION:
            result = DIMENSION_TEXT;
            break;
            
        default:
            result = MEMBER_TEXT;
        }
        
        return result;
    }
    
    /**
     * Sets the dimension id and name field based on the dimension object
     * passed in
     * 
     * @param dimension the dmension object that will be used to set
     * the dimension id and name for this member
     */
    public void setDimension(IDimension dimension)
    {
        // Passing null changes nothing, so this method cannot clear a dimension id or name that is
        // already set.
        if (dimension != null) 
        {
            setDimId(dimension.getDimensionID());
            // The dimension name is taken from the dimension's toString().
            setDimName(dimension.toString());
        }
     }

    /**
     * Accessor method to get the parent field
     * 
     * @return the immediate parent member of this member
     */
    public String getParent()
    {
        return parent;
    }

    /**
     * Accessor method to set the parent field
     * 
     * @param parent the immediate parent member of this member
     */
    public void setParent(String parent) 
    {
        this.parent = parent;
    }
    
    /**
     * Accessor method to get the depth field
     * 
     * @return the depth of this member
     */
    public int getDepth() 
    {
        return depth;
    }

    /**
     * Accessor method to set the depth field
     * 
     * @param depth the depth of this member
     */
    public void setDepth(int depth)
    {
        this.depth = depth;
    }
    
    /**
     * Accessor method to set the children count field
     * 
     * @param count the number of children for this member
     */
    public void setChildrenCount(int count)
    {
        childCount = count;
    }
 
    /**
     * Accessor method to get the count of children orf this 
     * member
     * 
     * @return the number of children for this member
     */
    public int getChildrenCount()
    {
        return childCount;
    }
 
    /**
     * Accessor method to set the descendant count field
     * 
     * @param count the number of descendants for this member
     */
    public void setDescendantCount(int count)
    {
        descCount = count;
    }
 
    /**
     * Accessor method to get the count of descndants for this 
     * member
     * 
     * @return the number of descendants for this member
     */
    public int getDescendantCount()
    {
       return descCount;
    }
    
    /**
     * returns whether the member has children
     * 
     * @return boolean indicating whther the member has children.
     */
    public boolean hasChildren()
    {
        // Depends only on the child count set through setChildrenCount. The default of 0 and any
        // negative count give false, and the descendant count is not consulted.
        return childCount > 0;
    }
    
    /**
     * Accessor method to get the alias field
     * 
     * @return the alias for this member. NULL if not set
     */
    public String getAlias()
    {
        return alias;
    }

    /**
     * Accessor method to set the alias field
     * 
     * @param alias the alias for this member
     */
    public void setAlias(String alias) 
    {
        this.alias = alias;
    }
}
