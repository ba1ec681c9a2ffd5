package com.brinera.calcmgr.common;

import java.util.Base64;

/**
 * BASE64 decoding of text into binary buffers (used for keys and encrypted
 * values). Line breaks and other characters outside the BASE64 alphabet are
 * ignored, so line-wrapped values decode.
 */
public final class BASE64Decoder {

	/**
	 * Private constructor, instances not created.
	 */
	private BASE64Decoder() {
	}

	/**
	 * Decodes BASE64 text into a buffer.
	 */
	public static byte[] decodeBuffer(String text) {
		return Base64.getMimeDecoder().decode(text);
	}
}
