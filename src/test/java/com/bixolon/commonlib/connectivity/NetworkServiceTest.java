/*
 * Tests NetworkService against real sockets on the local host. One test starts
 * stubs/NetworkPrinter.java as a separate Java process, collects its console lines on a thread
 * into a queue, and reads them through printerSays to watch keep-alive bytes arrive. The other
 * test uses an in-process ServerSocket to check connect codes, a write and read round trip, and
 * the disconnect that follows when the peer closes.
 */
package com.bixolon.commonlib.connectivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bixolon.commonlib.server.XServerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetworkServiceTest {
	private static final int PRINTER_PORT = 18100;
	private final Context context = RuntimeEnvironment.getApplication();
	private final BlockingQueue<String> printerLines = new LinkedBlockingQueue<>();

	/** The next line that the printer stand-in prints and that starts with prefix, or null after timeoutMs. */
	private String printerSays(String prefix, int timeoutMs) throws InterruptedException {
		// Lines without the prefix are discarded. Each poll waits up to timeoutMs afresh, so the
		// total wait can exceed it while other lines keep arriving.
		for (String line; (line = printerLines.poll(timeoutMs, TimeUnit.MILLISECONDS)) != null; ) {
			if (line.startsWith(prefix)) return line;
		}
		return null;
	}

	@Test
	public void keepAliveEveryInactivityTimeLessOneSecond() throws Exception {
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		Process printer = new ProcessBuilder(java, "stubs/NetworkPrinter.java", "" + PRINTER_PORT, "2")
				.redirectErrorStream(true).start();
		// A separate thread is needed because lines() blocks until the process output closes.
		new Thread(() -> {
			try {
				new BufferedReader(new InputStreamReader(printer.getInputStream())).lines().forEach(printerLines::add);
			} catch (RuntimeException ended) {
				// the stand-in was stopped
			}
		}).start();
		NetworkService service = new NetworkService(context);
		try {
			assertTrue(printerSays("printer on port", 30000) != null);
			assertEquals(0, service.connect("127.0.0.1", PRINTER_PORT, 3000, false));

			service.disableInactivityTime(true);
			assertEquals("received 00", printerSays("received", 10000));
			long first = System.currentTimeMillis();
			assertEquals("received 00", printerSays("received", 3000));
			assertTrue(System.currentTimeMillis() - first >= 800);
			assertEquals(2, service.getInactivityTime());

			service.disableInactivityTime(false);
			// The queue is cleared so that a byte already logged before disabling is not counted.
			// No new "received" line may appear within 1.5 s.
			printerLines.clear();
			assertNull(printerSays("received", 1500));
		} finally {
			service.disconnect();
			printer.destroy();
		}
	}

	@Test
	public void writeReadAndErrorCodes() throws Exception {
		NetworkService service = new NetworkService(context);
		// A null host gives 1004, and a refused port gives 1000.
		assertEquals(1004, service.connect(null, PRINTER_PORT, 1000, false));
		assertEquals(1000, service.connect("127.0.0.1", 1, 1000, false));
		try (ServerSocket printer = new ServerSocket(PRINTER_PORT + 1)) {
			assertEquals(0, service.connect("localhost", PRINTER_PORT + 1, 3000, false));
			// Connecting again while connected returns 1.
			assertEquals(1, service.connect("localhost", PRINTER_PORT + 1, 3000, false));
			try (Socket peer = printer.accept()) {
				assertEquals(0, service.write("hello"));
				assertEquals("hello", XServerTest.read(peer.getInputStream(), 5));
				peer.getOutputStream().write("status".getBytes());
				assertArrayEquals("status".getBytes(), service.read(3000));

				// the search knows 127.0.0.1 at most, never "localhost"
				assertEquals(-1, service.getInactivityTime());
			}
			// Closing the peer ends the connection, and the state falls back to 0.
			XServerTest.waitFor(() -> service.getConnectionState() == 0);
		}
		// A Bluetooth service also reports -1.
		assertEquals(-1, new BluetoothService(context).getInactivityTime());
	}
}
