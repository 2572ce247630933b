/*
 * Static wrappers over android.util.Log: the four levels go to Log.v, d, w and e with the caller's
 * tag, and the dumps log a hex listing under the fixed tags DumpRx and DumpTx.
 */
package com.bixolon.commonlib.log;

import android.util.Log;

/**
 * The library's log, written to android.util.Log. The first argument of each call is the
 * caller's detail level (1 to 3); every level is written.
 */
public class LogService {

	public static void LogV(int level, String tag, String message) {
		Log.v(tag, message);
	}

	public static void LogD(int level, String tag, String message) {
		Log.d(tag, message);
	}

	public static void LogW(int level, String tag, String message) {
		Log.w(tag, message);
	}

	public static void LogE(int level, String tag, String message) {
		Log.e(tag, message);
	}

	public static void DumpRx(String title, byte[] data, int length) {
		Log.d("DumpRx", title + " " + toHex(data, length));
	}

	public static void DumpTx(String title, byte[] data, int length) {
		Log.d("DumpTx", title + " " + toHex(data, length));
	}

	/**
	 * The first length bytes as hex, e.g. "(3) 1B 40 0A".
	 */
	private static String toHex(byte[] data, int length) {
		// A null array logs as "(0)", and a length past the array's end is cut to its size.
		if (data == null) return "(0)";
		length = Math.min(length, data.length);
		StringBuilder sb = new StringBuilder("(" + length + ")");
		for (int i = 0; i < length; i++) {
			// Formatting a byte with %02X prints its unsigned value, so -1 shows as FF.
			sb.append(String.format(" %02X", data[i]));
		}
		return sb.toString();
	}
}
