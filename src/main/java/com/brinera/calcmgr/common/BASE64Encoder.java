package com.brinera.calcmgr.common;

import java.util.Base64;

/**
 * BASE64 encoding of binary buffers (used for encrypted values).
 */
public final class BASE64Encoder {

	/**
	 * Private constructor, instances not created.
	 */
	private BASE64Encoder() {
	}

	/**
	 * Encodes the buffer as BASE64 text.
	 */
	public static String encode(byte[] buffer) {
		return Base64.getEncoder().encodeToString(buffer);
	}
}
