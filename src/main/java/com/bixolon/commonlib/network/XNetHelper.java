/*
 * A static native call with no Java state; its work is done in native code.
 */
package com.bixolon.commonlib.network;

public class XNetHelper {
	/**
	 * Shuts down both directions of a native socket and closes it.
	 */
	public static native void ShutdownSocket(int socket);
}
