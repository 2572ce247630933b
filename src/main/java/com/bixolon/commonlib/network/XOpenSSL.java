/*
 * Two static native calls, with no state kept on the Java side.
 */
package com.bixolon.commonlib.network;

/**
 * OpenSSL's own set-up and tear-down, around the use of XOpenSSLServer.
 */
public class XOpenSSL {
	public static native void StartUp();

	public static native void CleanUp();
}
