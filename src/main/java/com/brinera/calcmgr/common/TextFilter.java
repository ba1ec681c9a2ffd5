package com.brinera.calcmgr.common;

/**
 * Text matcher of the find / replace feature and of the name filters. It is the text
 * counterpart of DateFilter: compareTo returns 0 when the object's text matches, -1 otherwise.
 */
public class TextFilter implements Comparable<Object> {
	public static final int EQUALS = 1;
	public static final int STARTS_WITH = 2;
	public static final int ENDS_WITH = 3;
	public static final int CONTAINS = 4;

	private String text;
	private int mode;
	private boolean ignoreCase;

	/**
	 * @param text       the text to look for; a filter without text lets everything pass
	 * @param mode       EQUALS, STARTS_WITH, ENDS_WITH or CONTAINS (any other value)
	 * @param ignoreCase compare without regard to case
	 */
	public TextFilter(String text, int mode, boolean ignoreCase) {
		this.text = text;
		this.mode = mode;
		this.ignoreCase = ignoreCase;
	}

	/**
	 * Returns 0 if the text of the object matches this filter, -1 otherwise.
	 * 
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object o) {
		if (o == null) {
			return -1;
		}
		if (text == null || text.length() == 0) {
			return 0;
		}
		return (find(o.toString(), 0) < 0) ? -1 : 0;
	}

	/**
	 * Replaces the first match of the filter in the source, or every match when replaceAll is set.
	 */
	public String replaceText(String source, String replacement, boolean replaceAll) {
		if (source == null || text == null || text.length() == 0) {
			return source;
		}
		int index = find(source, 0);
		if (index < 0) {
			return source;
		}
		StringBuilder b = new StringBuilder(source.length());
		int pos = 0;
		do {
			b.append(source, pos, index);
			if (replacement != null) {
				b.append(replacement);
			}
			pos = index + text.length();
		} while (replaceAll && (index = find(source, pos)) >= 0);
		b.append(source, pos, source.length());
		return b.toString();
	}

	/**
	 * Returns the position of the next match at or after from, or -1.
	 */
	private int find(String s, int from) {
		int len = text.length();
		switch (mode) {
		case EQUALS:
			return (from == 0 && s.length() == len && s.regionMatches(ignoreCase, 0, text, 0, len)) ? 0 : -1;
		case STARTS_WITH:
			return (from == 0 && s.regionMatches(ignoreCase, 0, text, 0, len)) ? 0 : -1;
		case ENDS_WITH:
			int end = s.length() - len;
			return (end >= from && s.regionMatches(ignoreCase, end, text, 0, len)) ? end : -1;
		default:
			for (int i = from; i <= s.length() - len; i++) {
				if (s.regionMatches(ignoreCase, i, text, 0, len)) {
					return i;
				}
			}
			return -1;
		}
	}

	public String getText() {
		return text;
	}

	public int getMode() {
		return mode;
	}

	public boolean isIgnoreCase() {
		return ignoreCase;
	}
}
