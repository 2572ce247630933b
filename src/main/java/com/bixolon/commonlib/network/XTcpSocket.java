/*
 * Wraps an int socket handle and passes it to a static native method on every call. disconnect
 * closes the socket and forgets the handle, while deleteTcpSocket only forgets it.
 */
package com.bixolon.commonlib.network;

/**
 * A connected native TCP socket, such as one that XServer accepted.
 */
public class XTcpSocket {
	/**
	 * The value is -1 until init and again after disconnect or deleteTcpSocket; calls made then
	 * pass -1 to native code.
	 */
	private int socket = -1;

	/**
	 * Takes over an open socket; with noDelay, small writes go out at once (TCP_NODELAY).
	 */
	public boolean init(int socket, boolean noDelay) {
		// The handle is kept even when the checks fail, so after a false result disconnect can
		// still close it.
		this.socket = socket;
		return IsValid(socket) && SetNoDelay(socket, noDelay);
	}

	public boolean isSocketValid() {
		return IsValid(socket);
	}

	public int getSocket() {
		return socket;
	}

	public int getLocalPort() {
		return GetPort(socket, false);
	}

	public int getRemotePort() {
		return GetPort(socket, true);
	}

	/**
	 * Bytes waiting to be read.
	 */
	public int getAvailable() {
		return Available(socket);
	}

	/**
	 * True when the peer has closed the connection or the socket failed.
	 */
	public boolean isBroken() {
		return IsBroken(socket);
	}

	/**
	 * Up to size bytes, waiting at most timeout ms for the first: empty on timeout or when the peer
	 * has closed, null on an error.
	 */
	public byte[] recv(int size, int timeout) {
		return Recv(socket, size, timeout);
	}

	/**
	 * What arrives within timeout ms, as recv(size, timeout) with the bytes then waiting.
	 */
	public byte[] recv(int timeout) {
		return Recv(socket, 0, timeout);
	}

	/**
	 * Returns the number of bytes sent, which is less than data.length on an error.
	 */
	public int send(byte[] data) {
		return Send(socket, data);
	}

	public void disconnect(boolean shutdown) {
		// Close runs only for a real handle, so calling disconnect twice closes once.
		if (socket != -1) {
			Close(socket, shutdown);
		}
		socket = -1;
	}

	public void deleteTcpSocket() {
		// The handle is dropped without closing it, so the native socket stays open.
		socket = -1;
	}

	private static native boolean IsValid(int socket);
	private static native boolean SetNoDelay(int socket, boolean noDelay);
	private static native int GetPort(int socket, boolean remote);
	private static native int Available(int socket);
	private static native boolean IsBroken(int socket);
	private static native byte[] Recv(int socket, int size, int timeout);
	private static native int Send(int socket, byte[] data);
	private static native void Close(int socket, boolean shutdown);
}
