package com.brinera.calcmgr.common;

/**
 * Matcher class for VB & Essbase comments.
 * 
 *
 */
public class CommentsMatcher {

	public enum CommentType {
		VB,
		CALC
	};

	private String text;
	private CommentType type;
	/**
	 * index persists between find calls, so each call resumes after the previous comment. It is
	 * never reset.
	 */
	private int index = 0;
	private int start, end;

	/**
	 * Constructor
	 * 
	 * @param text
	 * @param type
	 */
	public CommentsMatcher(String text, CommentType type) {
		this.text = text;
		this.type = type;
	}

	/**
	 * Find the next comment in the input text.
	 * 
	 * @return boolean true if comment found.
	 */
	public boolean find() {
		if (this.type == CommentType.VB) {
			findVBMatch();
		}
		else {
			getEssbaseMatch();
		}

		// After a miss, start and end are both -1.
		return (this.start != -1 && this.end != -1);
	}

	/**
	 * Returns the start index of the comment
	 * 
	 * @return int
	 */
	public int start() {
		return this.start;
	}

	/**
	 * Returns the end index of the comment
	 * 
	 * @return int
	 */
	public int end() {
		return this.end;
	}

	/**
	 * Find the VB comments pattern
	 */
	private void findVBMatch() {
		int len = this.text.length();
		end = start = -1;

		try {
			while (index < len) {
				char ch = text.charAt(index);

				// Check if inside double quotes
				if (ch == '"') {
					// Quoted text is skipped. The closing quote is consumed by the increment at
					// the loop bottom. An unclosed quote runs to the end with no match.
					index++;
					while (index < len) {
						if (text.charAt(index) == '"') {
							break;
						}
						index++;
					}
				}
				// VB comments
				else if (ch == '\'') {
					start = index;
					index++;
					while (index < len) {
						ch = this.text.charAt(index);
						if (ch == '\r' || ch == '\n') {
							// end includes the line break. In "a 'x\nb", start is 2 and end is 5.
							// For "\r\n", end stops right after the "\r".
							end = ++index;
							break;
						}
						index++;
					}

					// A comment on the last line runs to the end of the text.
					if (end == -1) {
						end = len;
					}

					break;
				}
				index++;
			}
		}
		catch (IndexOutOfBoundsException e) {
		}
	}

	/*
	 * Find the Essbase comments pattern
	 */
	private void getEssbaseMatch() {
		int len = this.text.length();
		int len1 = len - 1;
		end = start = -1;

		try {
			while (index < len) {
				char ch = text.charAt(index);

				if (ch == '"') {
					index++;
					while (index < len) {
						if (text.charAt(index) == '"') {
							break;
						}
						index++;
					}
				}
				else if (ch == '\'') {
					// Unlike in VB mode, single quotes delimit strings in Essbase text.
					index++;
					while (index < len) {
						if (text.charAt(index) == '\'') {
							break;
						}
						index++;
					}
				}
				else if (ch == '/') {
					// A trailing '/' reads past the end. The exception is caught with start still
					// -1, so find returns false.
					ch = this.text.charAt(index + 1);
					// Check if // or /*
					if (ch == '*') {
						start = index;
						index += 2;
						while (index < len1) {
							ch = this.text.charAt(index);
							if (ch == '*' && this.text.charAt(index + 1) == '/') {
								index++;
								end = ++index;
								break;
							}
							index++;
						}
						break;
					}
					else if (ch == '/') {
						start = index;
						index += 2;
						while (index < len) {
							ch = this.text.charAt(index);
							if (ch == '\r' || ch == '\n') {
								end = ++index;
								break;
							}
							index++;
						}

						if (end == -1) {
							end = len;
						}

						break;
					}
				}
				index++;
			}
		}
		catch (IndexOutOfBoundsException e) {
		}
	}
}
