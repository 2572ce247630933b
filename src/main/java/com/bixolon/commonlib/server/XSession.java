/*
 * Serves one accepted TCP connection on its own thread, optionally wrapped in server-side SSL.
 * init wraps the socket number in an XTcpSocket, performs the SSL accept when a method is set, and
 * starts run. Every 100 ms run checks the socket, reads the available bytes, decrypts them and
 * hands them to the callback in a BXLQueue. send encrypts when needed and reports complete sends.
 * Reads, sends and close share the instance lock, and close releases the SSL slot and the socket.
 */
package com.bixolon.commonlib.server;

import com.bixolon.commonlib.log.LogService;
import com.bixolon.commonlib.network.XTcpSocket;
import com.bixolon.commonlib.queue.BXLQueue;

public class XSession extends Thread {
	private final String TAG = XSession.class.getSimpleName();

	/**
	 * run calls this without a null check, so it has to be registered before init starts the
	 * thread.
	 */
	private SessionCallbackFunc fnSessionCallbackFunc;
	private XTcpSocket xTcpSocket;
	private XOpenSSLServer xOpenSSLServer;
	private String dumpTitle;
	/**
	 * A value above zero means SSL is on; close resets it, so SSL is torn down once.
	 */
	private int sslMethod = 0;
	public boolean isConnected;
	public boolean isClosed;
	/**
	 * While false, run reads nothing from the socket.
	 */
	private boolean isThreadRun;

	public XSession() {

	}

	/**
	 * The queue is replaced with plaintext when decryption yields data, and emptied when the bytes
	 * only wait in the SSL layer for the rest of their record, which returns -1. Null, a failed
	 * decryption, returns 0.
	 */
	private int getSSLDecryption(BXLQueue queue) {
		byte[] decryptData = xOpenSSLServer.GetDecryption(queue.getBuffer(), queue.size());
		if (decryptData != null) {
			queue.clearQueue();
			queue.pushBack(decryptData);
		}
		return (decryptData != null) ? ((decryptData.length > 0) ? decryptData.length : -1) : 0;
	}

	private int receiveNormalSocket(BXLQueue queue, int size, int timeout) {
		// A positive size asks for that many bytes, as run passes from getAvailable; otherwise
		// recv is given only the timeout.
		byte[] recvData = (size > 0) ? xTcpSocket.recv(size, timeout) : xTcpSocket.recv(timeout);
		if ((recvData != null) && (recvData.length > 0)) {
			queue.pushBack(recvData);
		}

		// Returns the queue's whole size, which equals the bytes just read only when the queue
		// started empty, as in startDataReceive.
		return queue.size();
	}

	private int receiveSSLSocket(BXLQueue queue) {
		byte[] recvData = xOpenSSLServer.ReceiveAsync();
		if ((recvData != null) && (recvData.length > 0)) {
			queue.clearQueue();
			queue.pushBack(recvData);
		}
		return (recvData != null) ? recvData.length : 0;
	}

	private synchronized int receiveSocket(BXLQueue queue, int size, int timeout) {
		int retRecv = 0;

		if ((xTcpSocket == null) || (queue == null))
			return retRecv;

		if (xTcpSocket.isSocketValid()) {
			retRecv = receiveNormalSocket(queue, size, timeout);
			if ((retRecv > 0) && (sslMethod > 0)) {
				// With SSL, raw bytes that fail to decrypt return 0. run() treats that as a read
				// failure and terminates the session; part of a record returns -1 and is kept.
				if ((retRecv = getSSLDecryption(queue)) <= 0) {
					return retRecv;
				}
			}
			if (retRecv > 0) {
				// Only a positive count is dumped, so partial SSL records and failed reads are not
				// logged.
				LogService.DumpRx("[" + dumpTitle + "->SERVER]", queue.getBuffer(), queue.size());
			}
		}

		return retRecv;
	}

	private synchronized int sendSocket(byte[] data) {
		int retSend = 0;
		if (xTcpSocket == null) {
			return retSend;
		}
		if ((data == null) || (data.length == 0)) {
			return retSend;
		}

		if (xTcpSocket.isSocketValid()) {
			if (sslMethod > 0) {
				// From here on, data holds ciphertext, so the length check, the dump and the
				// returned count all refer to encrypted bytes.
				data = xOpenSSLServer.GetEncryption(data, data.length);
			}
			retSend = xTcpSocket.send(data);

			// A short send returns its count without the completion callback.
			if ((retSend == data.length) && (fnSessionCallbackFunc != null)) {
				LogService.DumpTx("[SERVER->" + dumpTitle + "]", data, data.length);
				fnSessionCallbackFunc.sessionSendCompleted(getSocket());
			}
		}

		return retSend;
	}

	private int startDataReceive(int size, int timeout) {
		BXLQueue queue = new BXLQueue();
		int recvSize = receive(queue, size, timeout);
		// The fresh queue reaches the callback only for a positive count, so waiting SSL fragments
		// and failed reads are not reported.
		if (recvSize > 0 && fnSessionCallbackFunc != null) {
			fnSessionCallbackFunc.sessionDataReceiveCompleted(getSocket(), queue);
		}
		return recvSize;
	}

	/**
	 * Returns at once if already closed. isClosed is set before interrupt so run() exits. It shares
	 * the instance lock with receiveSocket, so SSL state is never freed during a read.
	 * sessionDisconnected fires before xTcpSocket is cleared, because getSocket dereferences it.
	 */
	public synchronized void close(boolean isShutDown) {
		if (isClosed) return;
		isConnected = false;
		isClosed = true;

		interrupt();

		if (sslMethod > 0) {
			xOpenSSLServer.Disconnect();
			xOpenSSLServer = null;
			sslMethod = 0;
		}

		if (xTcpSocket != null) {
			if (fnSessionCallbackFunc != null)
				fnSessionCallbackFunc.sessionDisconnected(getSocket());

			xTcpSocket.disconnect(isShutDown);
			xTcpSocket.deleteTcpSocket();
			xTcpSocket = null;
		}
	}

	public int getSocket() {
		return xTcpSocket.getSocket();
	}

	public int getSocketLocalPort() {
		return xTcpSocket.getLocalPort();
	}

	public int getSocketRemotePort() {
		return xTcpSocket.getRemotePort();
	}

	public boolean init(int socket, int method) {
		xTcpSocket = new XTcpSocket();
		if (xTcpSocket.init(socket, true)) {
			sslMethod = method;
			isThreadRun = true;
			isConnected = true;
			isClosed = false;

			// A failed SSL accept frees the slot and the socket and returns false before the
			// thread starts, so no callback fires.
			if (sslMethod > 0) {
				xOpenSSLServer = new XOpenSSLServer();
				if (xOpenSSLServer.Accepted(xTcpSocket.getSocket()) == false) {
					xOpenSSLServer.Disconnect();
					xOpenSSLServer = null;
					xTcpSocket.disconnect(false);
					xTcpSocket.deleteTcpSocket();
					xTcpSocket = null;
					return false;
				}
			}

			// The remote port labels the dumps of this connection's traffic.
			dumpTitle = "CLIENT(" + xTcpSocket.getRemotePort() + ")";

			// The thread is started last, after every field that run reads has been set.
			start();
		} else {
			xTcpSocket.deleteTcpSocket();
			xTcpSocket = null;
			return false;
		}
		return true;
	}

	public boolean isClosed() {
		return this.isClosed;
	}

	public boolean isConnected() {
		return this.isConnected;
	}

	public int receive(BXLQueue queue, int size, int timeout) {
		return receiveSocket(queue, size, timeout);
	}

	public void registerCallbackFunc(SessionCallbackFunc fn) {
		this.fnSessionCallbackFunc = fn;
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		do {
			try {
				// Either check ends the thread once close has run.
				if (xTcpSocket == null) return;
				if (isClosed) return;

				// With XServer as the callback, this closes and removes the session from this same
				// thread.
				if (isConnected && xTcpSocket.isBroken()) {
					fnSessionCallbackFunc.sessionTerminated(getSocket());
					return;
				}

				if (isThreadRun) {
					int len = xTcpSocket.getAvailable();
					// Reads the available count with a 3000 ms timeout; only a result of 0 ends
					// the session.
					if ((len > 0) && (startDataReceive(len, 3000) == 0)) {
						LogService.LogE(2, TAG, "Read fail, Session remove : " + xTcpSocket.getSocket());
						fnSessionCallbackFunc.sessionTerminated(getSocket());
						return;
					}
					sleep(100);
				}
			} catch (Exception e) {
				LogService.LogE(3, TAG, "SessionReadThread : " + e.toString());
				return;
			}
		} while (!isInterrupted());
	}

	public int send(byte[] data) {
		return sendSocket(data);
	}

	/**
	 * Pauses or resumes reading without closing the socket.
	 */
	public void setThreadRun(boolean isRun) {
		isThreadRun = isRun;
	}


	public interface SessionCallbackFunc {
		void sessionDataReceiveCompleted(int socket, BXLQueue queue);
		void sessionDisconnected(int socket);
		void sessionSendCompleted(int socket);
		void sessionTerminated(int socket);
	}
}
