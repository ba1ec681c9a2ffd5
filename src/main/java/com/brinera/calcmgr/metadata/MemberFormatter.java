/*
 * Turns arrays of dimension selections into server text: formatMember builds a member
 * cross-reference, formatRange builds a member list, and formatDimensions builds a quoted list of
 * dimension names. Planning, Essbase and a null outline share one style where member texts are
 * joined directly, while HFM puts each member after its dimension abbreviation and a "#". Each
 * method borrows a builder from StringBufferCache and hands it back in a finally block, so the
 * text is taken with toString before release. An outline of any other kind yields an empty string.
 */
package com.brinera.calcmgr.metadata;

import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.expressions.Dimension;
import com.brinera.calcmgr.expressions.Expression;

/**
 * Build a full path member expression for a list of member selections.
 * 
 * 
 */
public class MemberFormatter
{
	/**
	 * Example: Year{Jan} and Account{Sales} give "Jan->Sales" for Essbase, or "Y#Jan.A#Sales" for
	 * HFM when the abbreviations are "Y" and "A"; empty member texts are skipped only in the
	 * Essbase branch.
	 */
	public static String formatMember(IOutlineSource outline, Dimension[] dimensions)
	{
		StringBuilder buf = StringBufferCache.getBuffer();
		
		try
        {
		    
			if (outline == null || outline.isPlanning() || outline.isEssbase())
			{
				for (int i=0; i<dimensions.length; i++)
				{
					Dimension dimension = dimensions[i];
					Expression[] members = dimension.getExpressions();
					for (int j=0; j<members.length; j++)
					{
						String mbrText = members[j].toString();
						if (mbrText.length() > 0)
						{
							if (buf.length() != 0) buf.append("->");
							buf.append(mbrText);
						}		
					}
				}
			}
			else if (outline.isHFM())
			{
				for (int i=0; i<dimensions.length; i++)
				{
					Dimension dimension = dimensions[i];
					
					String dimName = getDimensionAbbr(outline, dimension.getName()); 
					
					Expression[] members = dimension.getExpressions();
					for (int j=0; j<members.length; j++)
					{
						if (buf.length() != 0) buf.append(".");
						buf.append(dimName);
						// The "#" is added only when the abbreviation lacks one, so "Y#" and "Y"
						// both give "Y#Jan".
						if (!dimName.endsWith("#")) buf.append("#");

						buf.append(members[j].toString());
					}
				}
			}
						
			return buf.toString();
        } finally {
            StringBufferCache.releaseBuffer(buf);
        }
	}
	
	public static String formatRange(IOutlineSource outline, Dimension[] dimensions) 
	{
		StringBuilder buf = StringBufferCache.getBuffer();
		
		try {
				
			if (outline == null || outline.isPlanning() || outline.isEssbase())
			{
				for (int i=0; i<dimensions.length; i++)
				{
					Dimension dimension = dimensions[i];
					Expression[] members = dimension.getExpressions();
					for (int j=0; j<members.length; j++)
					{
						String mbrText = members[j].toString();
						if (mbrText.length() > 0)
						{
							if (buf.length() != 0) buf.append(",");
							buf.append(mbrText);
						}		
					}
				}
			}
			else if (outline.isHFM())
			{
				for (int i=0; i<dimensions.length; i++)
				{
					Dimension dimension = dimensions[i];
					String dimName = getDimensionAbbr(outline, dimension.getName()); 
					
					Expression[] members = dimension.getExpressions();
					for (int j=0; j<members.length; j++)
					{
						String mbrText = members[j].toString();
						// Unlike formatMember, an entry is dropped here only when both the
						// abbreviation and the member text are empty.
						if (dimName.length() > 0 || mbrText.length() > 0)
						{
							if (buf.length() != 0) buf.append(".");
							buf.append(dimName);
							if (!dimName.endsWith("#")) buf.append("#");
	
							buf.append(mbrText);
						}		
					}
				}
			}
							
			return buf.toString();
	    } finally {
	        StringBufferCache.releaseBuffer(buf);
	    }
	}
	
	/**
	 * Only dimension names are used, each passed through Util.dQuoteString and separated by
	 * commas; members are not read.
	 */
	public static String formatDimensions(int product, Dimension[] dimensions) 
	{
		StringBuilder buf = StringBufferCache.getBuffer();
		
		try {
		
			for (int i=0; i<dimensions.length; i++)
			{
				Dimension dimension = dimensions[i];
				
				if (buf.length() != 0) buf.append(",");
	
				buf.append(Util.dQuoteString(dimension.getName()));
			}
		
			return buf.toString();
	    } finally {
	        StringBufferCache.releaseBuffer(buf);
	    }
	}
	
	/**
	 * Falls back to the full dimension name when the outline has no such dimension or the lookup
	 * throws, so formatting never fails on a missing abbreviation.
	 */
	private static String getDimensionAbbr(IOutlineSource outline, String dimName)
	{
		try {
			IDimension dm = outline.findDimension(dimName);
			if (dm == null) return dimName;
		
			return dm.getAbrrevation();
		} catch (Exception e) {
			return dimName;
		}
	}

}
