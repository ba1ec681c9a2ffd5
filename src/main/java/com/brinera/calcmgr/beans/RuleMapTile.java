/*
 * Describes one cell of a rule map: its tile type, payload object, drop information, display
 * label, enabled and shared flags, and the grid position that RuleMap.put sets. The type is an
 * index into two parallel 32-entry name tables, one for the short code that RuleMap.toString
 * prints and one for the source image name. Because of that, type must stay within 0 to 31.
 * Connector and closing types report themselves as not selectable.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.CalcManagerStrings;

import java.awt.Point;
import java.io.Serializable;

/**
 * holds data & parent references for a RuleMap tile instance.
 */
public class RuleMapTile implements Serializable
{
    static final long serialVersionUID = 651914341109972542L;
    
    // type constants for tiles
    public static final int START               = 0;
    public static final int END                 = 1;
    public static final int IF                  = 2;
    public static final int ELSEIF              = 3;
    public static final int VERTICAL            = 4;
    public static final int ELSE                = 5;
    public static final int DASH                = 6;
    public static final int END_ELSE            = 7;
    public static final int END_IF              = 8;
    public static final int ELSE_FOR_LOOP       = 9;
    public static final int END_ELSE_FOR_LOOP   = 10;
    public static final int RULE                = 11;
    public static final int SCRIPT              = 12;
    public static final int FORMULA             = 13;
    public static final int END_ELSEIF          = 14;
    public static final int IF_COLLAPSED       = 15;
    public static final int LOOP_COLLAPSED      = 16;
    public static final int TEMPLATE                = 17;
    public static final int DATA_RANGE              = 18;    
    public static final int END_DATA_RANGE          = 19;
    public static final int DATA_RANGE_COLLAPSED    = 20;
    public static final int MEMBER_RANGE            = 21;
    public static final int END_MEMBER_RANGE        = 22;
    public static final int MEMBER_RANGE_COLLAPSED  = 23;
    public static final int FIXED_LOOP              = 24;
    public static final int END_FIXED_LOOP          = 25;
    public static final int FIXED_LOOP_COLLAPSED    = 26;
    public static final int DASH_FOR_LOOP           = 27;
    public static final int DTP_ASSIGNMENT          = 28;
    public static final int MEMBER_BLOCK            = 29;
    public static final int END_MEMBER_BLOCK        = 30;
    public static final int MEMBER_BLOCK_COLLAPSED  = 31;
    
    
    /**
     * These are the markers getXYPositions uses to split a RuleMap cell key.
     */
    private static final String MAP_X = "x";
    private static final String MAP_Y = "y";
    
    /**
     * Indexed by type constant, so adding a type means adding an entry to this array and to INAMES
     * at the same position.
     */
    private static final String[] LNAMES = 
    {"a", "z", "b", "d", "l", "c", "h", "x", "y", "e", "v", "r", "k", "f",
        "w", "b*", "e*", "t", "i", "m", "i*", "j", "n", "j*", "g", "o", "g*", "p", "s", "q", "u", "q*"};
    
    /**
     * ELSE_FOR_LOOP, END_ELSE_FOR_LOOP and DASH_FOR_LOOP reuse the ELSE, END_ELSE and DASH names,
     * so they share source images with those types.
     */
    private static final String[] INAMES =
    {"START", "END", "IF", "ELSEIF", "VERTICAL", "ELSE", "DASH",
        "END_ELSE", "END_IF", "ELSE", "END_ELSE", "RULE", "SCRIPT", "FORMULA",
        "END_ELSEIF",
        "IF_COLLAPSED",
        "LOOP_COLLAPSED",
        "TEMPLATE",
        "DataRange",
        "END_DR",
        "DR_COLLAPSED",
        "MemberRange",
        "END_MR",
        "MR_COLLAPSED",
        "FixedLoop",
        "END_FL",
        "FL_COLLAPSED",
        "DASH",
        "DTP_ASSIGNMENT",
        "MemberBlock",
        "END_MB",
        "MB_COLLAPSED"
        };

    private int type = START;
    private Object  object;
    /**
     * Set only through setDropInfo, together with addIndex and childrenBranch.
     */
    private Object  dropParent;
    private int addIndex;
    private int childrenBranch;
    private String label = "";
    private boolean shared = false;
    private boolean enabled = true;
    private int posX;
    private int posY;

    /**
     * Only START and END get a default label, read from string resources 4 and 5; every other type
     * starts with an empty label.
     */
    public RuleMapTile(int type, boolean enabled)
    {
        this.type = type;
        if (type == START) this.label = CalcManagerStrings.getString(4);
        else
        if (type == END) this.label = CalcManagerStrings.getString(5);
        this.enabled = enabled;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public void setObject(Object bean)
    {
        this.object = bean;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException when type is outside 0 to 31.
     */
    public String getImageName()
    {
        return LNAMES[type];
    }

    public Object getObject()
    {
        return object;
    }

    public int getType()
    {
        return type;
    }

    public Object getDropParent()
    {
        return dropParent;
    }

    public int getAddIndex()
    {
        return addIndex;
    }

    public int getChildrenBranch()
    {
        return childrenBranch;
    }

    public void setDropInfo(Object dropParent, int addIndex, int childrenBranch)
    {
        this.dropParent = dropParent;
        this.addIndex = addIndex;
        this.childrenBranch = childrenBranch;
    }

    public boolean isShared()
    {
        return shared;
    }

    public void setShared(boolean shared)
    {
        this.shared = shared;
    }

    /**
     * A TemplateReferenceBean payload with a non-null image name overrides the per-type name;
     * otherwise INAMES[type] is used.
     */
    public String getSrcImageName()
    {
        if (object instanceof TemplateReferenceBean)
        {
            TemplateReferenceBean tObj = (TemplateReferenceBean) object;
            String imageName = tObj.getImageName();
            if (imageName != null)
                return imageName;
        }
        return INAMES[type];
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * Vertical, dash, else and closing connector tiles return false. Every other type, including
     * START, END and the collapsed forms, is selectable.
     */
    public boolean isSelectable()
    {
        switch (type)
        {
        case VERTICAL:
        case ELSE:
        case DASH:
        case DASH_FOR_LOOP:
        case END_ELSE:
        case END_IF:
        case ELSE_FOR_LOOP:
        case END_ELSE_FOR_LOOP:
        case END_ELSEIF:
            return false;
        }
        return true;
    }

    /**
     * After this, getLabel returns null rather than the empty default.
     */
    public void dispose()
    {
        this.object = null;
        this.dropParent = null;
        this.label = null;
    }
    
    /**
     * Parses a key from RuleMap.getKey, so "x12y7" gives (12, 7). A key missing either marker
     * throws from substring, and non-digits throw NumberFormatException.
     */
    public static Point getXYPositions(String tileName) {
        int xPos = Integer.parseInt(tileName.substring(tileName.indexOf(MAP_X) + 1, tileName.indexOf(MAP_Y)));
        int yPos = Integer.parseInt(tileName.substring(tileName.indexOf(MAP_Y) + 1));
        return new Point(xPos, yPos);
    }
    
    /**
     * RuleMap.put sets this when the tile is placed; it is zero until then.
     */
    public int getPosX() {
        return posX;
    }

    public void setPosX(int posX) {
        this.posX = posX;
    }

    public int getPosY() {
        return posY;
    }

    public void setPosY(int posY) {
        this.posY = posY;
    }
}
