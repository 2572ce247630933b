/*
 * Tests XServer over real local TCP connections on a fixed port. RecordingServer subclasses it and
 * pushes each receiveCompleted and disconnected callback into blocking queues. Tests poll those
 * queues with timeouts because the callbacks arrive on server threads. The static helpers waitFor,
 * readByte, read and exchange are shared with the TLS, web server and connectivity tests. tearDown
 * calls cleanUp so that the port is free for the next test.
 */
package com.bixolon.commonlib.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bixolon.commonlib.queue.BXLQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class XServerTest {
	public static final int PORT = 18090;

	/** A server as a caller writes it: it records what its callbacks report. */
	static class RecordingServer extends XServer {
		final BlockingQueue<String> received = new LinkedBlockingQueue<>();
		final BlockingQueue<Integer> disconnected = new LinkedBlockingQueue<>();

		@Override
		public void receiveCompleted(int socket, BXLQueue queue) {
			// The socket id and the text are joined by a colon. exchange splits on the first colon
			// only, so text that contains colons survives.
			received.add(socket + ":" + new String(queue.getBuffer()));
		}

		@Override
		public void disconnected(int socket) {
			disconnected.add(socket);
		}
	}

	private final RecordingServer server = new RecordingServer();

	@After
	public void tearDown() {
		server.cleanUp();
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times at 50 ms each, about five seconds. The final check then fails the
		// test if the condition never held.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The first byte the peer sends, or -1 when it closed or reset the connection. */
	public static int readByte(Socket client) {
		try {
			// The 5 s timeout turns a silent peer into -1 instead of a hang, because
			// SocketTimeoutException is an IOException.
			client.setSoTimeout(5000);
			return client.getInputStream().read();
		} catch (IOException e) {
			return -1;
		}
	}

	public static String read(InputStream in, int length) throws IOException {
		byte[] data = new byte[length];
		for (int n = 0; n < length; ) {
			int got = in.read(data, n, length - n);
			if (got < 0) break;
			n += got;
		}
		return new String(data, StandardCharsets.ISO_8859_1);
	}

	/** The client's bytes reach receiveCompleted; returns the session's socket. */
	public static int exchange(RecordingServer server, Socket client, String text) throws Exception {
		client.getOutputStream().write(text.getBytes());
		// A poll that times out returns null, and the split then throws, failing the test.
		String[] got = server.received.poll(5, TimeUnit.SECONDS).split(":", 2);
		assertEquals(text, got[1]);
		return Integer.parseInt(got[0]);
	}

	@Test
	public void servesClientsUntilTheyClose() throws Exception {
		assertEquals(0, server.startUp(PORT));
		Socket client = new Socket("127.0.0.1", PORT);
		int socket = exchange(server, client, "hello");

		// send returns the number of bytes sent, here 5.
		assertEquals(5, server.send(socket, "world".getBytes()));
		client.setSoTimeout(5000);
		assertEquals("world", read(client.getInputStream(), 5));

		client.close();
		// Closing the client fires disconnected with the same socket id that exchange returned.
		assertEquals(socket, (int) server.disconnected.poll(5, TimeUnit.SECONDS));
		waitFor(() -> server.getSessionCount() == 0);
	}

	@Test
	public void startUpRules() throws Exception {
		assertEquals(0, server.startUp(PORT));
		// A second startUp while running returns 0 but keeps the first port, as listenPort shows.
		assertEquals(0, server.startUp(PORT + 1));
		assertEquals(PORT, server.listenPort);
		server.cleanUp();

		try (ServerSocket busy = new ServerSocket(PORT)) {
			// With the port already taken, startUp returns 2000 and the server is not marked as
			// running.
			assertEquals(2000, server.startUp(PORT));
			assertFalse(server.isServerRunning);
		}

		assertEquals(0, server.startUp(PORT));
		try (Socket client = new Socket("127.0.0.1", PORT)) {
			int socket = exchange(server, client, "again");
			// cleanUp with a client still connected reports the disconnect and closes the socket,
			// so the client reads end of stream.
			server.cleanUp();
			assertEquals(socket, (int) server.disconnected.poll(5, TimeUnit.SECONDS));
			client.setSoTimeout(5000);
			assertEquals(-1, client.getInputStream().read());
		}
	}

	@Test
	public void refusesSocketsPastSixtyFourSessions() throws Exception {
		assertEquals(0, server.startUp(PORT));
		List<Socket> clients = new ArrayList<>();
		try {
			for (int i = 0; i < 64; i++) {
				clients.add(new Socket("127.0.0.1", PORT));
			}
			waitFor(() -> server.getSessionCount() == 64);

			// The 65th connection completes at TCP level, but the server drops it without reading.
			// The count stays at 64.
			Socket refused = new Socket("127.0.0.1", PORT);
			clients.add(refused);
			assertEquals(-1, readByte(refused));
			assertEquals(64, server.getSessionCount());
		} finally {
			for (Socket client : clients) {
				client.close();
			}
		}
	}
}
