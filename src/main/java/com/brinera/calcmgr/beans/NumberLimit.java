/*
 * Holds an optional numeric range as two strings and checks values against it. The getters parse
 * each bound into a Number on every call, and isValueInLimits compares a candidate against those
 * parsed bounds, both inclusive. The static helpers check eight-digit year-month-day text on their
 * own, apart from the range.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.CloneObject;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.xml.XmlUtil;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NumberLimit implements Serializable, Cloneable {

	static final long serialVersionUID = 5876126212221526174L;

	/**
	 * Bounds are kept as raw text; null, empty or unparseable text leaves that side unbounded in
	 * isValueInLimits.
	 */
	private String min;
	private String max;

	public NumberLimit() {
	}

	public NumberLimit(String min, String max) {
		this.min = min;
		this.max = max;
	}

	public Number getMax() {
		if (!Util.isEmpty(max)) {
			try {
				// Double parsing is tried first, so plain integer text such as "10" comes back as
				// Double 10.0; when both parses fail the method returns null.
				return Double.valueOf(max);
			} catch (Exception ex) {
				try {
					return Long.valueOf(max);
				} catch (Exception ex2) {
					// not a number; fall through to null
				}
			}
		}
		return null;
	}

	public String getMaxText() {
		if (max == null)
			return "";
		return max.toString();
	}

	public void setMax(String max) {
		this.max = max;
	}

	public Number getMin() {
		if (!Util.isEmpty(min)) {
			try {
				return Double.valueOf(min);
			} catch (Exception ex) {
				try {
					return Long.valueOf(min);
				} catch (Exception ex2) {
					// not a number; fall through to null
				}
			}
		}
		return null;
	}

	public String getMinText() {
		if (min == null)
			return "";
		return min;
	}

	public void setMin(String min) {
		this.min = min;
	}

	public boolean isValueInLimits(String ih_value) {
		Number min = getMin();
		Number max = getMax();

		// With no usable bound, any input passes, even text that is not a number.
		if (min == null && max == null)
			return true;

		// This branch runs only when some present bound is not a Double, and it then requires
		// every present bound to be a Long.
		if ((min != null && !(min instanceof Double)) || (max != null && !(max instanceof Double))) {
			// limits are not all doubles; they must then all be longs
			if ((min != null && !(min instanceof Long)) || (max != null && !(max instanceof Long)))
				return false;

			try {
				Long value = Long.valueOf(ih_value);

				boolean upperLimitCheck = max == null ? true : value <= Long.valueOf(max.longValue());
				boolean lowerLimitCheck = min == null ? true : value.doubleValue() >= Long.valueOf(min.longValue());

				return upperLimitCheck && lowerLimitCheck;
			} catch (Exception ex) {
				return false;
			}
		}

		// With min "1" and max "10", value "10" gives 10.0 <= 10.0 and 10.0 >= 1.0, so true; "abc"
		// or a null value throws inside the try and yields false.
		try {
			Double value = Double.valueOf(ih_value);

			boolean upperLimitCheck = max == null ? true : value <= Double.valueOf(max.doubleValue());
			boolean lowerLimitCheck = min == null ? true : value >= Double.valueOf(min.doubleValue());
			return upperLimitCheck && lowerLimitCheck;
		} catch (Exception ex) {
			return false;
		}
	}

	public Element generateXML(Document intfDoc) throws Exception {
		Element common = XmlUtil.createNode(intfDoc, null, "limits");
		XmlUtil.setAttribute(common, "type", "minmax");

		// Each bound is written only when non-null, so an empty-string bound still gets a property
		// node.
		if (min != null) {
			XmlUtil.createPropertyNode(intfDoc, common, "min", min);
		}
		if (max != null) {
			XmlUtil.createPropertyNode(intfDoc, common, "max", max);
		}

		return common;
	}

	public String toString() {
		if (min != null && max != null)
			return min.toString() + ":" + max.toString();
		if (min != null)
			return min.toString() + ":";
		if (max != null)
			return ":" + max.toString();
		return "";
	}

	public Object clone() {
		NumberLimit limit = CloneObject.cloneObject(this);
		limit.min = min;
		limit.max = max;

		return limit;
	}

	public static boolean validateDateAsNumber(String ih_value) {
		// Null or empty input counts as valid; otherwise exactly eight characters are needed: four
		// for the year, two for the month, two for the day.
		if (ih_value != null && ih_value.length() != 0) {
			if (ih_value.length() != 8)
				return false;

			String year = ih_value.substring(0, 4);
			String month = ih_value.substring(4, 6);
			String day = ih_value.substring(6);

			// The digit check comes first so the parseInt calls below cannot throw.
			if (!(isInteger(year) && isInteger(month) && isInteger(day)))
				return false;

			int iYear = Integer.parseInt(year);
			int iMonth = Integer.parseInt(month);
			int iDay = Integer.parseInt(day);

			if (iMonth < 1 || iMonth > 12)
				return false;

			// February allows 29 days only in leap years; thirty-day months fall to the default
			// branch.
			if (isLeapYear(iYear)) {
				switch (iMonth) {
				case 1: // Jan
				case 3: // March
				case 5: // May
				case 7: // July
				case 8: // August
				case 10: // October
				case 12: // December
					return iDay >= 1 && iDay <= 31;
				case 2: // Feb
					return iDay >= 1 && iDay <= 29;
				default:
					return iDay >= 1 && iDay <= 30;
				}
			} else {
				switch (iMonth) {
				case 1: // Jan
				case 3: // March
				case 5: // May
				case 7: // July
				case 8: // August
				case 10: // October
				case 12: // December
					return iDay >= 1 && iDay <= 31;
				case 2: // Feb
					return iDay >= 1 && iDay <= 28;
				default:
					return iDay >= 1 && iDay <= 30;
				}
			}

		}

		return true;
	}

	public static boolean isLeapYear(int year) {
		// 400 gives true, while 100 gives false because it is divisible by 100 but not by 400.
		return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
	}

	public static boolean isInteger(String ih_value) {
		// Null or empty counts as an integer; otherwise only ASCII digits pass, so a sign or
		// decimal point fails.
		if (ih_value == null || ih_value.length() == 0)
			return true;

		for (int i = 0; i < ih_value.length(); i++) {
			char ch = ih_value.charAt(i);
			if (!(ch >= '0' && ch <= '9'))
				return false;
		}

		return true;
	}

}
