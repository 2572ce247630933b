/*
 * Runs a TCP listening server, optionally with SSL, that turns each accepted socket into an
 * XSession and keeps at most 64 of them. startUp calls the native StartUp and starts AcceptThread.
 * Every 50 ms that thread drains socket numbers from a static queue filled by addAcceptSocket and
 * passes each through accepted and addSession. Sessions report back through the
 * SessionCallbackFunc methods, which log here and, on termination, disconnect the session.
 * Session-list changes and callbacks lock the public mutex; Java monitors are reentrant, so
 * methods holding it can call each other. initUpSSL sets the method that sessions created
 * afterwards use.
 */
package com.bixolon.commonlib.server;

import com.bixolon.commonlib.log.LogService;
import com.bixolon.commonlib.network.XNetHelper;
import com.bixolon.commonlib.network.XOpenSSL;
import com.bixolon.commonlib.queue.BXLQueue;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class XServer implements XSession.SessionCallbackFunc {
	static {
		// The JNI library of XServer, XTcpSocket, XNetHelper, XOpenSSL and XOpenSSLServer.
		System.loadLibrary("commonlib");
	}

	private final String TAG = XServer.class.getSimpleName();
	/**
	 * This is static, so every XServer instance shares one accept queue.
	 */
	private static LinkedBlockingQueue<Integer> socketQueue = new LinkedBlockingQueue<Integer>();
	private final int MAX_SESSIONS = 64;

	private ArrayList<XSession> xSessions;
	private AcceptThread acceptThread;

	public boolean isServerRunning;
	public int listenPort;
	public int sslMethod;
	/**
	 * AcceptThread reads this on each pass, and true ends its loop.
	 */
	public boolean terminateListenThread;

	public final Object mutex = new Object();

	public XServer() {
		initResource();
	}

	/**
	 * Only enqueues the socket; it is handled on the accept thread's next pass.
	 */
	private static void addAcceptSocket(int socket) {
		LogService.LogW(2, "XServer", "AddAcceptSocket : " + socket);
		socketQueue.add(socket);
	}

	private void initResource() {
		acceptThread = null;
		terminateListenThread = true;
		isServerRunning = false;
		listenPort = 0;
		sslMethod = 0;
		// 64 is only the initial capacity here; addSession is what enforces the limit.
		xSessions = new ArrayList<XSession>(MAX_SESSIONS);
	}

	public native void CleanUp();

	public native int StartUp(int port);

	public boolean accepted(int socket) {
		synchronized (mutex) {
			LogService.LogW(2, TAG, "Accepted : " + socket);
		}
		return true;
	}

	public boolean addSession(int socket) {
		synchronized (mutex) {

			XSession xSession = null;
			// The count is checked before a session is created, so a 65th socket is refused and
			// AcceptThread shuts it down.
			if (getSessionCount() >= MAX_SESSIONS) {
				LogService.LogE(2, TAG, "*************** Out of socket count");
				return false;
			}
			if (xSessions != null) {
				xSession = createSession(socket);
			}

			if (xSession != null) {
				xSessions.add(xSession);
				return true;
			}
			return false;
		}
	}

	/**
	 * Order: stop flag, wake the accept thread, native cleanup, close sessions, reset fields. A
	 * stopped server returns at once.
	 */
	public void cleanUp() {
		if (isServerRunning == false) return;

		terminateListenThread = true;

		if (acceptThread != null) {
			// The interrupt ends the thread's sleep(50) with an exception, and run catches it and
			// exits.
			acceptThread.interrupt();
		}

		CleanUp();
		removeAllSession();
		initResource();
	}

	public void cleanUpSSL() {
		// Native SSL state is torn down only if initUpSSL had set a method.
		if (sslMethod > 0) {
			XOpenSSLServer.CleanUp();
			XOpenSSL.CleanUp();
		}
		sslMethod = 0;
	}

	public XSession createSession(int socket) {
		synchronized (mutex) {
			XSession xSession = new XSession();
			// The callback is registered before init starts the session's thread, so the first
			// bytes read are reported; a failed init yields null.
			xSession.registerCallbackFunc(this);
			if (xSession.init(socket, sslMethod) == false)
				return null;

			return xSession;
		}
	}

	public void disconnect(int socket, boolean isShutDown) {
		XSession xSession;
		synchronized (mutex) {
			xSession = getSession(socket);
			if (xSession != null) {
				// The session is closed before it is dropped from the list; isShutDown is passed
				// on to the socket's disconnect.
				xSession.close(isShutDown);
				removeSession(xSession);
			}
		}
	}

	public void disconnected(int socket) {
		synchronized (mutex) {
			LogService.LogW(2, TAG, "Disconnected : " + socket);
		}
	}

	public XSession getSession(int socket) {
		synchronized (mutex) {

			XSession xSession = null;
			// Scans the whole list, so with duplicate socket numbers the last match is returned;
			// no match gives null.
			for(XSession x : xSessions)
			{
				if(x.getSocket() == socket) {
					xSession = x;
				}
			}
			return xSession;
		}
	}

	public int getSessionCount() {
		synchronized (mutex) {
			return (xSessions != null) ? xSessions.size() : 0;
		}
	}

	public void initUpSSL(int method, String rootCAPath, String rootKeyFile) {
		// Any missing argument returns here and leaves sslMethod and the native SSL state
		// unchanged.
		if (method == 0) return;
		if ((rootCAPath == null) || (rootCAPath.isEmpty())) return;
		if ((rootKeyFile == null) || (rootKeyFile.isEmpty())) return;

		// Set before native start-up; createSession reads it for every session created after this
		// point.
		sslMethod = method;

		XOpenSSL.StartUp();
		XOpenSSLServer.StartUp(method, rootCAPath, rootKeyFile);
	}

	public void receiveCompleted(int socket, BXLQueue queue) {
		synchronized (mutex) {
			LogService.LogW(2, TAG, "ReceiveCompleted : " + socket);
		}
	}

	public void removeAllSession() {
		synchronized (mutex) {
			if (xSessions != null) {
				if (getSessionCount() > 0) {
					// Each session is closed without shutdown, then the list is emptied in one
					// step.
					for (XSession xSession : new ArrayList<XSession>(xSessions)) {
						xSession.close(false);
					}
					xSessions.clear();
				}
			}
		}
	}

	public void removeSession(int socket) {
		synchronized (mutex) {
			XSession xSession = getSession(socket);
			if (xSession != null) {
				xSessions.remove(xSession);
			}
		}
	}

	public void removeSession(XSession xSession) {
		synchronized (mutex) {
			if (xSessions != null) {
				xSessions.remove(xSession);
			}
		}
	}

	public int send(int socket, byte[] data) {
		synchronized (mutex) {
			XSession xSession = getSession(socket);
			int ret = 0;
            if (xSession != null) {
                ret = xSession.send(data);
            } else {
				LogService.LogD(2, TAG, "Send error : Session is null.");
            }
			return ret;
		}
	}

	public void sendCompleted(int socket) {
		synchronized (mutex) {
			LogService.LogW(2, TAG, "SendCompleted : " + socket);
		}
	}

	@Override
	public void sessionDataReceiveCompleted(int socket, BXLQueue queue) {
		synchronized (mutex) {
			receiveCompleted(socket, queue);
		}
	}

	@Override
	public void sessionDisconnected(int socket) {
		synchronized (mutex) {
			disconnected(socket);
		}
	}

	@Override
	public void sessionSendCompleted(int socket) {
		synchronized (mutex) {
			sendCompleted(socket);
		}
	}

	@Override
	public void sessionTerminated(int socket) {
		synchronized (mutex) {
			LogService.LogE(3, TAG, "SessionTerminated(BrokenPipe) : " + socket);
			// Closes the session and removes it from the list; this runs on the session's own
			// thread when its read fails or its socket breaks.
			disconnect(socket, false);
		}
	}

	public int startUp(int port) {
		// A call while the server is running returns 0 without restarting it.
		if (isServerRunning) return 0;

		terminateListenThread = false;
		isServerRunning = true;
		listenPort = port;
		// The flags are set and old sessions dropped before the native listener starts.
		removeAllSession();

		int ret = StartUp(port);
		// On -1 the flags are reset and 2000 is returned, and no accept thread is started.
		if (ret == -1) {
			terminateListenThread = true;
			isServerRunning = false;
			return 2000;
		}

		acceptThread = new AcceptThread();
		acceptThread.start();

		return 0;
	}

	public class AcceptThread extends Thread {
		@Override
		public void run() {
			try {
				do {
					// Sockets queued after this size is read wait for the next pass, 50 ms later.
					int socketSize = socketQueue.size();
					if (socketSize > 0) {
						int socket = 0;
						for (int i = 0; i < socketSize; i++) {
							socket = socketQueue.take();
							// addSession runs only if accepted returns true, and either failing
							// shuts the socket down so it is not left open.
							if ((accepted(socket) == false) || (addSession(socket) == false)) {
								XNetHelper.ShutdownSocket(socket);
							}
						}
					}
					sleep(50);
				} while (!terminateListenThread);
			} catch (Exception e) {
				LogService.LogE(2, TAG, "AcceptThread : " + e.toString());
			}
		}
	}
}
