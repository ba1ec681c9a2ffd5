package com.brinera.calcmgr.common;

import java.io.IOException;
import java.io.Reader;

/**
 * A Reader over a StringBuffer or StringBuilder that reads the characters in place
 * instead of copying them into a String first.
 */
public class CStringReader extends Reader {
	private CharSequence text;
	private int pos = 0;

	public CStringReader(CharSequence text) {
		this.text = text;
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		if (text == null) {
			throw new IOException("Stream closed");
		}
		if (len == 0) {
			return 0;
		}
		int count = Math.min(len, text.length() - pos);
		if (count <= 0) {
			return -1;
		}
		for (int i = 0; i < count; i++) {
			cbuf[off + i] = text.charAt(pos++);
		}
		return count;
	}

	@Override
	public void close() {
		text = null;
	}
}
