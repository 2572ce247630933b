/*
 * Encodes with java.util.Base64; a length beyond data pads with zero bytes before encoding.
 */
package com.bixolon.commonlib.crypto;

import java.util.Arrays;
import java.util.Base64;

public class XCrypto {

	/**
	 * The first length bytes of data in Base64 (RFC 4648, with padding).
	 */
	public static String Base64Encode(byte[] data, int length) {
		return Base64.getEncoder().encodeToString(Arrays.copyOf(data, length));
	}
}
