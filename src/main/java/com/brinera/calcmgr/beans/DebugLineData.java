/*
 * Holds the debug results for one line, read from SAX attributes: its key name, hit count, elapsed
 * time and a list of ValueElem cells with before and after values. Callers build it from the
 * line's attributes, add cells through getValueElem and add, and set dimNames. They then render it
 * as text with toString(dimNames) or as JSON with toJSON. Each cell name is member names joined by
 * "->", one per dimension in dimNames order, and adjustValuesNames can replace those members with
 * the dimensions' member strings.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.JSON;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.expressions.Dimension;
import com.brinera.calcmgr.interfaces.IJSON;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class DebugLineData implements IJSON {
	String name;
	long count;
	long time;
	List<ValueElem> values;
	boolean maxValuesReached;

	public static final String COUNT = "count";
	public static final String TIME = "time";
	public static final String VALUES = "values";

	/**
	 * Must be set before toJSON or adjustValuesNames, because both index into it.
	 */
	private String[] dimNames;

	private static final String HEADER = "header";

	/**
	 * The "#MI" attribute text is parsed into this sentinel, and toJSON writes it back as
	 * "#MISSING".
	 */
	public static final double MISSING = -1.9999983059341056e-15;
	public static final String POUND_MISSING = "#MI";

	/**
	 * valused is a bit set: BEFORE marks a before value and AFTER marks an after value, and 3
	 * means both.
	 */
	public static class ValueElem implements IJSON {
		private final static int BEFORE = 1;
		private final static int AFTER = 2;
		String name;
		double value;
		public int valused;
		public double afterVal;

		public ValueElem(Attributes attrs) {
			this.value = 0.0d;
			// Starting with the BEFORE bit means the before column is always treated as present,
			// reading 0.0 when there is no value attribute.
			this.valused = BEFORE;
			this.afterVal = 0.0d; 
			this.name = attrs.getValue("name");
			String val;
			if ((val = attrs.getValue("value")) != null) {
				if (POUND_MISSING.equals(val)) {
					this.value = MISSING;
				} else {
					try {
						this.value = Double.parseDouble(val);
					} catch (Throwable t) {
						this.value = 0.0d;
						GenericLogger.logStackTrace(t);
					}
				}

				valused |= BEFORE;
			}
			if ((val = attrs.getValue("afterVal")) != null) {
				if (POUND_MISSING.equals(val)) {
					this.afterVal = MISSING;
				} else {
					try {
						this.afterVal = Double.parseDouble(val);
					} catch (Throwable t) {
						this.afterVal = 0.0d;
						GenericLogger.logStackTrace(t);
					}
				}

				valused |= AFTER;
			}
		}

		public static ValueElem getValueElem(Attributes attrs) {
			// Returns null for a missing or empty name, and add ignores null, so nameless cells
			// never reach the list.
			String name = attrs.getValue("name");
			if (name == null || name.isEmpty()) {
				return null;
			}
			return new ValueElem(attrs);
		}

		public String toString() {
			return name + " " + Double.toString(value)
					+ (valused >= AFTER ? " After" : "     ");
		}

		@Override
		public String toJSON() {
			JSON json = new JSON();
			try {
				toJSON(json);
				return json.toString();
			} finally {
				json.dispose();
			}

		}
		public void toJSON(JSON json) {
			String[] dims;

			json.append('[');
			// For example, "East->Sales" becomes ["East","Sales",before,after].
			dims = name.split("\\-\\>");
			for (int i = 0; i < dims.length; i++) {
				if (i != 0) {
					json.append(',');
				}
				json.appendQString(dims[i]);
			}
			json.append(',');

			if ((this.valused & BEFORE) != 0) {
				if (value != MISSING) {
					json.append(Double.toString(value));
				} else {
					json.doubleQuote();
					json.append("#MISSING");
					json.doubleQuote();
				}
			} else {
				// An absent value is written as '' so that every row keeps the same column count.
				json.append("''");
			}
			json.append(',');
			if ((this.valused & AFTER) != 0) {
				if (afterVal != MISSING) {
					json.append(Double.toString(afterVal));
				} else {
					json.doubleQuote();
					json.append("#MISSING");
					json.doubleQuote();
				}
			} else {
				json.append("''");
			}
			json.append(']');

		}
	}

	public DebugLineData(Attributes attrs) {
		this.name = attrs.getValue("name");
		// A missing attribute gives 0, but non-numeric text throws NumberFormatException out of
		// the constructor.
		this.count = getLong(attrs.getValue(COUNT));
		this.time = getLong(attrs.getValue(TIME));
		// parseBoolean is true only for "true" in any case; an absent attribute gives false.
		maxValuesReached=Boolean.parseBoolean(attrs.getValue("maxedout"));
	}

	public void add(ValueElem valueElem) {
		if (valueElem != null) {
			if (values == null) {
				values = new ArrayList<ValueElem>();
			}
			values.add(valueElem);
		}
	}

	public String toString(String[] dimNames) {
		StringBuilder retval = StringBufferCache.getBuffer();
		try {
			retval.append("key = \"");
			retval.append(name);
			retval.append("\" count = ");
			retval.append(count);
			retval.append(" time = ");
			retval.append(time);
			retval.append("ms\n");
			if (values != null) {
				// The header row lists the dimension names, followed by before and after columns.
				for (int i = 0; i < dimNames.length; i++) {
					retval.append(dimNames[i]);
					retval.append("    ");
				}
				retval.append("before    ");
				retval.append("after\n");
				for (ValueElem val : values) {
					addDims(val.name, dimNames, retval);
					if ((val.valused & ValueElem.BEFORE) != 0) {
						retval.append(Double.toString(val.value));
					} else {
						retval.append("    ");
					}
					retval.append("    ");
					if ((val.valused & ValueElem.AFTER) != 0) {
						retval.append(Double.toString(val.afterVal));
					}
					retval.append("\n");
				}
			}
			return retval.toString();
		} finally {
			StringBufferCache.releaseBuffer(retval);
		}
	}

	private void addDims(String name, String[] dimNames, StringBuilder retval) {
		String[] dims;
		// The split limit keeps extra segments in the last column: with two dimensions, "A->B->C"
		// prints "A" and "B->C". Columns with no segment are padded with blanks.
		dims = name.split("\\-\\>", dimNames.length);
		for (int i = 0; i < dimNames.length; i++) {
			if (i < dims.length) {
				retval.append(dims[i]);
			} else {
				retval.append("        ");
			}
			retval.append("    ");
		}
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public boolean hasMaxReached() {
		return maxValuesReached;
	}

	public List<ValueElem> getValues() {
		return values;
	}

	public void setValues(ArrayList<ValueElem> values) {
		this.values = values;
	}

	public String[] getDimNames() {
		return dimNames;
	}

	public void setDimNames(String[] dimNames) {
		this.dimNames = dimNames;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String toString() {
		StringBuilder retval = StringBufferCache.getBuffer();
		try {
			retval.append("key = \"");
			retval.append(name);
			retval.append("\" count = ");
			retval.append(count);
			retval.append(" time = ");
			retval.append(time);
			retval.append("ms\n");
			if (values != null) {
				for (ValueElem val : values) {
					retval.append(val.toString());
					retval.append("\n");
				}
			}
			return retval.toString();
		} finally {
			StringBufferCache.releaseBuffer(retval);
		}
	}

	static long getLong(String val) {
		if (val == null) {
			return 0L;
		}
		return Long.parseLong(val);
	}

	/**
	 * For each cell, each member is replaced by the member string of the dimension whose name
	 * matches that column's dimName, ignoring case. The first cell whose segment count differs
	 * from dimNames stops the loop, so cells already rewritten stay rewritten and later cells are
	 * left as they were.
	 */
	public void adjustValuesNames(Dimension[] dimensions) {
		if (Util.isEmpty(dimensions)) {
			return;
		}
		try {
			if (values != null) {
				for (ValueElem val : values) {
					String[] members = val.name.split("\\-\\>");
					if (members.length != this.dimNames.length) {
						return;
					}
					for (int i = 0; i < members.length; i++) {
						String dimName = dimNames[i];
						for (Dimension dm : dimensions) {
							if (dm.getName().equalsIgnoreCase(dimName)) {
								members[i] = Util.removeDQuoteString(dm
										.getMemberString());
								break;
							}
						}
					}
					val.name = Util.arryToString(members, "->");
				}
			}
		} catch (Throwable t) {
			// names are left unchanged on any failure
		}
	}

	@Override
	public String toJSON() {
		JSON json;

		json = new JSON();
		try {
			json.startObject();
			// A zero count is replaced by localized string 2312 rather than written as 0.
			if (this.count != 0) {
				json.addKeyValue(COUNT, this.count, true);
			} else {
				json.addKeyValue(COUNT, CalcManagerStrings.getString(2312), true);
			}
			json.addKeyValue(TIME, this.time, true);

			json.addKey(HEADER);
			json.append('[');
			// The header has the dimension names followed by localized strings 411 and 412 for the
			// two value columns, matching the cell arrays written by ValueElem.toJSON.
			for (int i = 0; i < this.dimNames.length; i++) {
				if (i != 0) {
					json.append(',');
				}
				json.appendQString(this.dimNames[i]);
			}
			json.append(',');
			json.appendQString(CalcManagerStrings.getString(411));
			json.append(',');
			json.appendQString(CalcManagerStrings.getString(412));
			json.append(']');
			json.append(',');

			json.addKey(VALUES);
			json.append('[');
			if (this.values != null) {
				for (int i = 0; i < this.values.size(); i++) {
					if (i != 0) {
						json.append(',');
					}
					ValueElem val = this.values.get(i);
					val.toJSON(json);
				}
			}
			json.append(']');
			json.endObject();
			return json.toString();
		} finally {
			json.dispose();
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * Clears the list itself, so any list obtained from getValues or passed to setValues is
	 * emptied as well.
	 */
	public void dispose() {
		dimNames=null;
		if(values!=null){
			values.clear();
		}
		values=null;
	}
}
