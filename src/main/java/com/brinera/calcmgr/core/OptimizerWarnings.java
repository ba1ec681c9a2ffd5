/*
 * Collects the result of analysing a calculation script: counters set by the caller and a list of
 * per-cell warnings. Each warning holds a source position, an affected-cell count and messages
 * that start with a WARN: or BLOC: prefix. Callers fill the list through setCells or
 * getErrorCells, and warnings built with the inner class pick their message ids from the kind of
 * cell definition. getBlockMessagesArray filters warnings by prefix, can sort them by start row,
 * and returns copies with the prefixes removed. getAsXML and toString render the counters and the
 * messages with their prefixes. The inner CellWarning class reads the outer locale, so each
 * warning needs an enclosing instance.
 */
package com.brinera.calcmgr.core;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.parser.cellcheck.CellCheck;
import com.brinera.calcmgr.plugin.essbase.calcscript.SimpleNode;
import com.brinera.calcmgr.xml.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Contains all the warnings and problems with the analyzed script.
 */

public class OptimizerWarnings {
    /**
     * Shared zero-length result returned by getBlockMessagesArray when nothing matches, so callers
     * receive an empty array rather than null.
     */
    public static CellWarning[] EMPTY_ERROR_ARRAY = new CellWarning[0];

	// Message type prefixes
	public static final String TYPE_WARN = "WARN:";
	/**
	 * addMsg puts one of these prefixes in front of each message text; getBlockMessagesArray
	 * selects warnings by it and cleanMessages strips it.
	 */
	public static final String TYPE_BLOCK = "BLOC:";

	private long totalAffectedCells = 0;

	private long totalPotentialBlocks = 0;

    private long numAssignMisMatch = 0;
    private long numImproperDimUsage = 0;
    private long totalNumPasses = 0;

	/**
	 * Stays null until getErrorCells or setCells runs; getBlockMessagesArray, getAsXML and
	 * toString each check for null, so an instance without warnings renders with no cell section.
	 */
	private ArrayList<CellWarning> errorCells;

	/**
	 * Read by the inner CellWarning constructor to localize message ids.
	 */
	private Locale locale;
	/**
	 * Starts at zero unless set; it appears as counted_blocks in the XML and first in toString
	 * output.
	 */
	private long totalCountedBlocks;

	public OptimizerWarnings(Locale loc) {
		this.locale = loc;
	}

	/**
	 * Creates the list on first use, so the result is never null, and adding to the returned list
	 * adds warnings to this instance.
	 */
	public List<CellWarning> getErrorCells() {
    	if (errorCells == null)
    		errorCells = new ArrayList<CellWarning>();
		return errorCells;
	}
	
    /**
     * A warning is selected when at least one of its messages starts with type; the break stops a
     * warning with several matching messages from being added twice. For example, a warning with
     * messages WARN:a and BLOC:b appears in both the WARN: and the BLOC: result. The result holds
     * stripped copies, not the stored objects.
     */
    public CellWarning[] getBlockMessagesArray(String type, boolean sort) {
        if (errorCells == null || errorCells.isEmpty())
            return EMPTY_ERROR_ARRAY;
        // Borrowed from a shared cache and returned in the finally block, so the list must not
        // escape this method; toArray copies its contents before the release.
        ArrayList<CellWarning> blocks = ArrayListCache.getArrayList();
        try {
            for(CellWarning cell : errorCells) {
                for(String msg : cell.getMsgs()) {
                    if (msg.startsWith(type)) {
                        blocks.add(cell);
                        break;
                    }
                }
            }
            
            if (blocks.isEmpty())
                return EMPTY_ERROR_ARRAY;
            
            // This local hides the field of the same name, so sorting reorders only the new array
            // and the stored list keeps its order.
            CellWarning[] errorCells = blocks.toArray(new CellWarning[blocks.size()]);
            if (sort)
            	Arrays.sort(errorCells, new CellWarningComparator());
            return cleanMessages(errorCells);
        }        
        finally {
            ArrayListCache.releaseList(blocks);
        }
    }
    
    /**
     * Builds a separate copy of each warning, keeping position, image, affected count and user
     * object, and removes one leading BLOC: or WARN: from each message. Messages with neither
     * prefix are copied unchanged. Only one prefix is removed, so BLOC:WARN:x becomes WARN:x.
     */
    private CellWarning[] cleanMessages(CellWarning[] errorCells) {
        CellWarning[] cleaned = new CellWarning[errorCells.length];
        for (int c = 0; c < errorCells.length; c++) {
            CellWarning cell = errorCells[c];
            CellWarning copy = new CellWarning();
            copy.affectedCells = cell.affectedCells;
            copy.image = cell.image;
            copy.image_start_col = cell.image_start_col;
            copy.image_start_row = cell.image_start_row;
            copy.image_end_row = cell.image_end_row;
            copy.image_end_col = cell.image_end_col;
            copy.object = cell.object;
            for (String msg : cell.getMsgs()) {
                if (msg.startsWith(TYPE_BLOCK))
                    copy.msgs.add(msg.substring(TYPE_BLOCK.length()));
                else if (msg.startsWith(TYPE_WARN))
                    copy.msgs.add(msg.substring(TYPE_WARN.length()));
                else
                    copy.msgs.add(msg);
            }
            cleaned[c] = copy;
        }
        return cleaned;
    }

	public void setTotalAffectedCells(long l) {
		totalAffectedCells = l;
	}

    /** Sets the number of assignment mismatches. */
    public void setNumAssignMisMatch(long i) {
        numAssignMisMatch = i;
    }

	public long getTotalPotentialBlocks() {
		return totalPotentialBlocks;
	}

	public void setTotalPotentialBlocks(long totalPotentialBlocks) {
		this.totalPotentialBlocks = totalPotentialBlocks;
	}

    /** Sets the number of improper dimension usages. */
    public void setNumImproperDimUsage(long i) {
        numImproperDimUsage = i;
    }

    public void setTotalNumPasses(long i) {
        totalNumPasses = i;
    }

	public long getTotalAffectedCells() {
		return totalAffectedCells;
	}

    public long getNumAssignMisMatch() {
        return numAssignMisMatch;
    }

    public long getNumImproperDimUsage() {
        return numImproperDimUsage;
    }

    public long getTotalNumPasses() {
        return totalNumPasses;
    }


	public void setCells(ArrayList<CellWarning> badCells) {
		errorCells = badCells;		
	}

	/**
	 * Orders warnings by start row. Warnings with no positive start row come before all positioned
	 * ones and compare equal to each other; the no-argument constructor leaves the row at 0. For
	 * example, rows 5, 0 and 3 sort to 0, 3, 5.
	 */
	public static class CellWarningComparator implements Comparator<CellWarning> {
		public int compare(CellWarning o1, CellWarning o2) {
			if (o1.image_start_row > 0) {
				if (o2.image_start_row > 0)
					return o1.image_start_row - o2.image_start_row;
				else
					return 1;
			} else {
				if (o2.image_start_row > 0)
					return -1;
				else
					return 0;
			}
		}
	}

    /**
     * Writes the counters as attributes of one root element, followed by an errorcells element
     * only when warnings exist; messages keep their prefixes here, unlike in
     * getBlockMessagesArray. The builder comes from a shared cache and is released in finally,
     * after toString has copied its content.
     */
    public String getAsXML() throws IOException {
        StringBuilder retVal = StringBufferCache.getBuffer();
        try {
            retVal.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            retVal.append("<optimizewarnings ");
            retVal.append("affected=\"");
            retVal.append(totalAffectedCells);
            retVal.append("\" affected_blocks=\"");
            retVal.append(getTotalPotentialBlocks());
            retVal.append("\" counted_blocks=\"");
            retVal.append(getTotalCountedBlocks());
            retVal.append("\" assign_mismatch=\"");
            retVal.append(getNumAssignMisMatch());
            retVal.append("\" dim_misuse=\"");
            retVal.append(getNumImproperDimUsage());
            retVal.append("\" passes=\"");
            retVal.append(totalNumPasses);
            retVal.append("\" >");
            if (errorCells != null && errorCells.size() > 0) {
            	retVal.append("<errorcells>");
            	for(CellWarning cw : errorCells) {
            		cw.appendAsXML(retVal);
            	}
            	retVal.append("</errorcells>");
            }
            retVal.append("</optimizewarnings>");
            return retVal.toString();
        }
        finally {
            StringBufferCache.releaseBuffer(retVal);
        }            
    }

	@Override
    public String toString() {
		StringBuffer retVal = new StringBuffer();
		retVal.append("\ntotalCountedBlocks=" + totalCountedBlocks + "\ntotalPotentialBlocks=" + totalPotentialBlocks + "\ntotalAffectedCells=" + totalAffectedCells + "\nnumAssignMisMatch=" + numAssignMisMatch + "\nnumImproperDimUsage=" + numImproperDimUsage + "\ntotalNumPasses="+ totalNumPasses);
		
		// Each warning's own toString supplies its block of lines under the counters.
		if ( errorCells != null ) {
			for(CellWarning cel:errorCells) {
				retVal.append("\n");
				retVal.append(cel);
			}
		}
		
		return retVal.toString();
	}
	
	/**
	 * The flag reaches the constructor as mismatch: it decides only whether message 4003 or 4004
	 * is added at all, while cellDef.isIF() decides which of the two.
	 */
	public CellWarning newCellWarning(CellCheck.CellDef cellDef, boolean isIF) {
		return new CellWarning(cellDef, isIF);
	}

    public CellWarning newCellWarning() {
        return new CellWarning();
    }

    /**
     * A non-static inner class, so each instance belongs to an OptimizerWarnings and uses its
     * locale; newCellWarning creates them. affectedCells starts at -1 and the positions at 0 until
     * they are set.
     */
    public class CellWarning {
		private long affectedCells = -1;
		private String image = null;
		private int image_start_col, image_start_row, image_end_row, image_end_col;
		private ArrayList<String> msgs = new ArrayList<String>();

		/** User-defined object stored in a CellWarning object */
		private Object object;
		
        public CellWarning() {
        }

        @Override
        public String toString() {
	    	StringBuffer retVal = new StringBuffer();
	    	retVal.append("\n-------------------------\n\taffectedCells=" + affectedCells + "\n\timage=" + (image!=null?image:"") + " ");

	    	if ( msgs != null ) 
	    	{
	    		retVal.append(" msgs:");
	    		for ( String msg:msgs ) 
	    		{
	    			retVal.append(msg);
	    		}
	    	}
	    	retVal.append("\n-------------------------\n");
	    	
	    	return retVal.toString();
	    	}
		
		/**
		 * Copies the image and start and end positions from the first and last tokens of the
		 * definition's root node, then adds messages for the first matching kind. A calc command
		 * gets one warning, a FixDef one block message and a BadCalcModeDef one warning chosen by
		 * its settings. Any other definition gets up to three warnings.
		 */
		public CellWarning(CellCheck.CellDef cellDef, boolean mismatch) {			
			this.image = cellDef.getImage();
			image_start_row = cellDef.getRoot().first_token.beginLine;
			image_start_col = cellDef.getRoot().first_token.beginColumn;
			image_end_row = cellDef.getRoot().last_token.endLine;
			image_end_col = cellDef.getRoot().last_token.endColumn;
			affectedCells = cellDef.countAffectedCells();
			if (cellDef.isCalcCmd()) {
				addMsg(4006, locale, TYPE_WARN);
			} else
				if (cellDef instanceof CellCheck.FixDef) {
					// These values fill message 4013 in order: potential blocks, scope text,
					// image, counted blocks.
					long potBlks = cellDef.getAffectedBlocks();
					long cntBlks = cellDef.getCountedBlocks();
					String fixScope = cellDef.getBlkMbrCount();
					String img = cellDef.getImage();
					addMsg(4013, new Object[] {new Long(potBlks), fixScope, img, new Long(cntBlks)}, locale, TYPE_BLOCK);
					
				} else 
					if (cellDef instanceof CellCheck.BadCalcModeDef) {
						CellCheck.BadCalcModeDef calcModeRef = (CellCheck.BadCalcModeDef) cellDef;
						// A positive set-token kind takes precedence; only when it is zero or
						// negative do the top-down and block flags choose 4007, 4008 or 4009,
						// tested in that order.
						if ( calcModeRef.getSetTokenKind() > 0 ) {
							// 119 is the token kind of the block calc mode setting
							if ( calcModeRef.getSetTokenKind() == 119) {
								if (!calcModeRef.isTopDown()) 
									addMsg(4010, locale, TYPE_WARN);
								else
									addMsg(4011, locale, TYPE_WARN);
							} else {
								addMsg(4012, locale, TYPE_WARN);
							}
						} else if (calcModeRef.isTopDown())
							addMsg(4007, locale, TYPE_WARN);
						else if (calcModeRef.isBlock())
							addMsg(4008, locale, TYPE_WARN);
						else 
							addMsg(4009, locale, TYPE_WARN);
					} else {
						if ( cellDef.getUnqualifiedSparseDims().size() > 0 ) {
							// Joins the dimension names with commas and no spaces, so dimensions A
							// and B yield A,B.
							String msg = "";
							
							for(String dim:cellDef.getUnqualifiedSparseDims()) {
								if ( msg.length() > 0 )
									msg = msg + "," + dim;
								else
									msg = msg + dim;
							}
							
							addMsg(4001, msg, locale, TYPE_WARN);
						}
						if ( cellDef.isAssMis() ) {
							addMsg(4002, locale, TYPE_WARN);
						}
						if ( mismatch ) {
							if (!cellDef.isIF())
								addMsg(4003, locale, TYPE_WARN);
							else
								addMsg(4004, locale, TYPE_WARN);
						}
					}
		}
		/**
		 * Looks up the localized text for id and stores it with the type prefix in front.
		 */
		public void addMsg(int id, Locale locale, String type) {
			addMsg(CalcManagerStrings.getString(id, locale), type);
		}
		public void addMsg(int id, Object params, Locale locale, String type) {
			addMsg(CalcManagerStrings.getString(id, params, locale), type);
		}
		/**
		 * Stores the text as given, with no prefix added; getBlockMessagesArray selects it only if
		 * it already begins with one.
		 */
		public void addMsgFromXML(String msg) {
			msgs.add(msg);
		}
		/**
		 * Every prefixed message passes through here; the prefix is joined directly to the text,
		 * which is why cleanMessages can cut it off by its length.
		 */
		public void addMsg(String msg, String type) {
			msgs.add(type + msg);
		}
		/**
		 * Records only the node's trimmed text and token positions; affectedCells stays -1 and no
		 * message is added.
		 */
		public CellWarning(SimpleNode node, boolean isIF) {
			this.image = node.toString().trim();
			image_start_row = node.first_token.beginLine;
			image_start_col = node.first_token.beginColumn;
			image_end_row = node.last_token.endLine;
			image_end_col = node.last_token.endColumn;
		}
		/**
		 * @return the image_start_col
		 */
		public int getImage_start_col() {
			return image_start_col;
		}
		/**
		 * @return the image_start_row
		 */
		public int getImage_start_row() {
			return image_start_row;
		}
		/**
		 * @return the image_end_row
		 */
		public int getImage_end_row() {
			return image_end_row;
		}
		/**
		 * @return the image_end_col
		 */
		public int getImage_end_col() {
			return image_end_col;
		}
		/**
		 * Returns the stored list itself, so a caller's changes alter this warning.
		 */
		public ArrayList<String> getMsgs() {
			return msgs;
		}

		/**
		 * The object travels into the copies made by cleanMessages but is not written by
		 * appendAsXML.
		 */
		public void setObject(Object object) {
            this.object = object;
        }

        public Object getObject() {
            return object;
        }

		/**
		 * Emits one cell element with an escaped image and one message child per stored message,
		 * prefixes included.
		 */
		public void appendAsXML(StringBuilder retVal) throws IOException {
            retVal.append("<cell affected=\"");
            retVal.append(affectedCells);
            retVal.append("\" image=\"");
            retVal.append(XmlUtil.escapeXMLString(image, true, false));
            retVal.append("\" start_col=\"");
            retVal.append(image_start_col);
            retVal.append("\" start_row=\"");
            retVal.append(image_start_row);
            retVal.append("\" end_row=\"");
            retVal.append(image_end_row);
            retVal.append("\" end_col=\"");
            retVal.append(image_end_col);
            retVal.append("\" >");
			for(int i=0; i < msgs.size(); i++) {
	            retVal.append("<message text=\"");
	            retVal.append(XmlUtil.escapeXMLString(msgs.get(i), true, false));
	            retVal.append("\"/>");
			}
            retVal.append("</cell>");
		}

		public void setAffectedCells(long affectedCells) {
			this.affectedCells = affectedCells;
		}

		public long getAffectedCells() {
			return affectedCells;
		}

		public void setImage(String image) {
			this.image = image;
		}

		public void setImage_start_col(int image_start_col) {
			this.image_start_col = image_start_col;
		}

		public void setImage_start_row(int image_start_row) {
			this.image_start_row = image_start_row;
		}

		public void setImage_end_row(int image_end_row) {
			this.image_end_row = image_end_row;
		}

		public void setImage_end_col(int image_end_col) {
			this.image_end_col = image_end_col;
		}
	}

	/**
	 * Set from outside only; no method here computes it, and it is read by getAsXML and toString.
	 */
	public void setTotalCountedBlocks(long totalCountedBlocks) {
		this.totalCountedBlocks = totalCountedBlocks;
	}

	public long getTotalCountedBlocks() {
		return totalCountedBlocks;
	}
}
