/*
 * Drives BluetoothService through Robolectric's Bluetooth shadows. setUp enables the shadow
 * adapter and records each power-state event as text, and each test checks return codes against
 * that list. The device side is reached through the shadow of the service's private
 * bluetoothSocket field: its output sink shows what the service wrote, and its input feeder
 * supplies what the service reads. Other helpers replace the service's private streams by
 * reflection, to record chunked writes or to make reads fail. They run after connect, which is
 * what sets those fields.
 */
package com.bixolon.commonlib.connectivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.bixolon.commonlib.server.XServerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {
	public static final String ADDRESS = "00:11:22:AA:BB:CC";

	private final List<String> events = new ArrayList<>();
	private BluetoothAdapter adapter;
	private Context context;
	private BluetoothService service;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		service = new BluetoothService(context);
		// Each event becomes text such as "power 1000 false": the printer id followed by the
		// on/off flag.
		service.addPowerStateListener(e -> events.add("power " + e.getPrinterId() + " " + e.getPowerOnOff()));
	}

	@After
	public void tearDown() {
		// This runs even when a test has already disconnected; errorCodes shows that a second
		// disconnect only returns 1006.
		service.disconnect();
	}

	/** The socket that the service opened, as the device sees it. */
	public static ShadowBluetoothSocket device(ConnectivityManager service) {
		// The parameter type is ConnectivityManager so other tests can pass their own service. The
		// object must still declare a field named bluetoothSocket, which is read by reflection.
		return shadowOf((BluetoothSocket) ReflectionHelpers.getField(service, "bluetoothSocket"));
	}

	static String read(InputStream in, int length) throws Exception {
		byte[] data = new byte[length];
		// The loop body is empty because the update step does the reading, adding each count to n
		// until length bytes are in.
		for (int n = 0; n < length; n += in.read(data, n, length - n)) {
		}
		return new String(data);
	}

	@Test
	public void connectWriteReadDisconnect() throws Exception {
		shadowOf(adapter.getRemoteDevice(ADDRESS)).setName("Printer");
		// A lower-case address is accepted, and 0 means connected. The name check reads back the
		// shadow name set just before.
		assertEquals(0, service.connect(ADDRESS.toLowerCase(), 0, 3000, true));
		assertEquals("Printer", service.getBluetoothDeviceName());

		assertEquals(0, service.write("print"));
		assertEquals("print", read(device(service).getOutputStreamSink(), 5));

		device(service).getInputStreamFeeder().write("status".getBytes());
		assertArrayEquals("status".getBytes(), service.read(3000));

		assertEquals(0, service.disconnect());
		// A single disconnect yields two events, for printer ids 1000 and 1001, and both report
		// false.
		assertEquals(List.of("power 1000 false", "power 1001 false"), events);
	}

	@Test
	public void errorCodes() {
		// Codes traced here: an empty address or empty data gives 1004, not connected gives 1006,
		// and connecting twice gives 1. A disabled adapter gives 1022 and a null adapter gives
		// 1021.
		assertEquals(1004, service.connect("", 0, 1000, true));
		assertEquals(1006, service.write("not connected"));
		assertEquals(0, service.connect(ADDRESS, 0, 1000, true));
		assertEquals(1, service.connect(ADDRESS, 0, 1000, true));
		assertEquals(1004, service.write(new byte[0]));
		assertEquals(0, service.disconnect());
		assertEquals(1006, service.disconnect());

		shadowOf(adapter).setEnabled(false);
		assertEquals(1022, service.connect(ADDRESS, 0, 1000, true));
		// The field is reachable because the test shares the package with the service.
		service.bluetoothAdapter = null;
		assertEquals(1021, service.connect(ADDRESS, 0, 1000, true));
	}

	/** Records each write on the connection's output stream. */
	static List<String> recordChunks(ConnectivityManager service) {
		List<String> chunks = new ArrayList<>();
		// Only the offset-and-length overload is recorded, so each chunk the service writes
		// through it becomes one entry. Single-byte writes are dropped.
		ReflectionHelpers.setField(service, "outputStream", new OutputStream() {
			public void write(int b) {
			}

			public void write(byte[] b, int off, int len) {
				chunks.add(new String(b, off, len));
			}
		});
		return chunks;
	}

	@Test
	public void chunksByLineAndPacketWithProgress() {
		assertEquals(0, service.connect(ADDRESS, 0, 1000, true));
		List<String> chunks = recordChunks(service);
		List<Integer> offsets = new ArrayList<>();

		// With at most 3 bytes per line and packets of 10, "abcdefg" goes out as abc, def and g,
		// so the smaller limit decides.
		service.setMaxPacketPerLine(3);
		service.setMaxPacketSize(10);
		assertEquals(0, service.write("abcdefg"));
		assertEquals(List.of("abc", "def", "g"), chunks);

		chunks.clear();
		// For this byte-array write only the packet size of 4 applies: seven bytes go as 0123 and
		// 456, and the progress callback gets each chunk's start offset, 0 and 4.
		service.setMaxPacketSize(4);
		assertEquals(0, service.write("0123456".getBytes(), offsets::add));
		assertEquals(List.of("0123", "456"), chunks);
		assertEquals(List.of(0, 4), offsets);
	}

	@Test
	public void aclDisconnectedOfThisDeviceDisconnects() {
		assertEquals(0, service.connect(ADDRESS, 0, 1000, true));
		// A disconnect broadcast for another device is ignored, and state 2 stays.
		aclDisconnected("11:22:33:44:55:66");
		assertEquals(2, service.getConnectionState());

		// The broadcast for this device drops the state to 0, and printer 1001 now reports true,
		// unlike an explicit disconnect.
		aclDisconnected(ADDRESS);
		assertEquals(0, service.getConnectionState());
		assertEquals(List.of("power 1000 false", "power 1001 true"), events);
	}

	@Test
	public void readErrorDisconnects() throws Exception {
		assertEquals(0, service.connect(ADDRESS, 0, 1000, true));
		// Both methods throw, so the service's reader fails whichever one it calls first.
		ReflectionHelpers.setField(service, "inputStream", new InputStream() {
			public int available() throws IOException {
				throw new IOException("link lost");
			}

			public int read() throws IOException {
				throw new IOException("link lost");
			}
		});
		XServerTest.waitFor(() -> service.getConnectionState() == 0);
		assertEquals(List.of("power 1000 false", "power 1001 true"), events);
	}

	private void aclDisconnected(String address) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		// Robolectric queues broadcasts on the main looper. Idling it delivers the intent to the
		// service's receiver before this method returns.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
