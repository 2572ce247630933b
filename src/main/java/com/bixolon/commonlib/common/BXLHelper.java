/*
 * Copies a range of a byte array into a new array, checking the range against the caller's
 * sourceLength rather than the array's own length.
 */
package com.bixolon.commonlib.common;

public class BXLHelper {

	/**
	 * length bytes of source from offset, or null when they are not all within sourceLength.
	 */
	public static byte[] Copy(byte[] source, int sourceLength, int offset, int length) {
		if ((source == null) || (offset < 0) || (length < 0) || (offset + length > sourceLength)) {
			return null;
		}
		byte[] copy = new byte[length];
		System.arraycopy(source, offset, copy, 0, length);
		return copy;
	}
}
