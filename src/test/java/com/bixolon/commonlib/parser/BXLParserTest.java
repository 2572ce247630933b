/*
 * Checks how BXLParser turns incoming bytes into callbacks, both directly and as wired into
 * BluetoothService. The parse helper feeds bytes to a fresh parser whose callback records each
 * call as text. The other test writes bytes from the shadow Bluetooth device and watches listener
 * events. As the traces show, a frame is 0x1F, a type byte, a length byte and that many payload
 * bytes.
 */
package com.bixolon.commonlib.parser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.bixolon.commonlib.connectivity.BluetoothService;
import com.bixolon.commonlib.connectivity.BluetoothServiceTest;
import com.bixolon.commonlib.server.XServerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BXLParserTest {
	private final List<String> calls = new ArrayList<>();

	private void parse(int... bytes) {
		byte[] data = new byte[bytes.length];
		// Taking ints lets the tests write values above 0x7F; the cast keeps the low eight bits.
		for (int i = 0; i < bytes.length; i++) data[i] = (byte) bytes[i];
		BXLParser parser = new BXLParser();
		parser.RegisterCallback(new BXLParser.CallBackFunc() {
			public void onPrinterPowerStatusCB(int id, byte[] r, int n) { calls.add("power " + Arrays.toString(r)); }
			public void onSmartCardDataCB(int id, byte[] r, int n) { calls.add("card " + Arrays.toString(r)); }
			public void onPrinterAsbCB(int id, byte[] r, int n) { calls.add("asb " + Arrays.toString(r)); }
			public void onReceiveUSbPeripheralCB(int id, byte[] r, int n) { calls.add("usb " + Arrays.toString(r)); }
			public void onReceiveBgateAlarmCB(int id, int type, int standard, int current) { calls.add("alarm " + type + " " + standard + " " + current); }
			public void onReceiveBgatePnPCB(int id, int type, byte[] r) { calls.add("pnp " + type + " " + Arrays.toString(r)); }
			public void onPrinterDataCB(int id, byte[] r, int n) { calls.add("data " + Arrays.toString(r)); }
		});
		// 7 is passed on as the id argument of every callback, and the recorded text ignores it.
		parser.DataParser(data, data.length, 7);
	}

	@Test
	public void deviceBytesBecomeListenerEvents() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BluetoothService service = new BluetoothService(RuntimeEnvironment.getApplication());
		assertEquals(0, service.connect(BluetoothServiceTest.ADDRESS, 0, 1000, true));
		// Listeners run on the service's reader thread while the test thread polls the size, hence
		// the synchronized list.
		List<String> events = Collections.synchronizedList(new ArrayList<>());
		service.addPortReadListener(e -> events.add("read " + e.getEvent() + " " + new String(e.getResponse())));
		service.addBgateAlarmListener(e -> events.add("alarm " + e.getAlarmType() + " " + e.getCurrent()));
		service.addBgatePnpListener(e -> events.add("pnp " + e.getPnPType()));
		service.setBxlParserEnable(new BXLParser());

		// Trace: 0x1F 2 2 'I' 'D' gives read event 2 with ID, and the loose bytes "ok" give read
		// event 1. 0x1F 4 3 1 50 60 gives an alarm of type 1 with current 60, and 0x1F 5 1 9 gives
		// PnP type 9 with no payload.
		BluetoothServiceTest.device(service).getInputStreamFeeder().write(
				new byte[] {0x1F, 2, 2, 'I', 'D', 'o', 'k', 0x1F, 4, 3, 1, 50, 60, 0x1F, 5, 1, 9});
		XServerTest.waitFor(() -> events.size() == 4);
		assertEquals(List.of("read 2 ID", "read 1 ok", "alarm 1 60", "pnp 9"), events);

		service.setBxlParserEnable(null);
		service.disconnect();
	}

	@Test
	public void framesOfEachKind() {
		// Trace: type 1 length 1 gives power [8], and type 3 length 2 gives usb [5, 6]. Type 4
		// length 3 gives alarm type 2, standard 30, current 40. Type 5 length 3 gives pnp type 1
		// with payload [7, 8].
		parse(0x1F, 1, 1, 0x08, 0x1F, 3, 2, 5, 6, 0x1F, 4, 3, 2, 30, 40, 0x1F, 5, 3, 1, 7, 8);
		assertEquals(List.of("power [8]", "usb [5, 6]", "alarm 2 30 40", "pnp 1 [7, 8]"), calls);
	}

	@Test
	public void statusBackThenData() {
		// A leading 0x14 makes the first four bytes one asb report, and the remaining bytes follow
		// as data.
		parse(0x14, 0x00, 0x00, 0x0F, 'o', 'k');
		assertEquals(List.of("asb [20, 0, 0, 15]", "data [111, 107]"), calls);
	}

	@Test
	public void shortOrUnknownFramesAreData() {
		// An unknown type 9, a type-4 frame with only 2 payload bytes and a frame cut short after
		// its length byte all make the parser fall back to data. Everything arrives as a single
		// data call.
		parse('A', 'B', 0x1F, 9, 1, 0, 0x1F, 4, 2, 1, 2, 0x1F, 1, 5);
		assertEquals(List.of("data [65, 66, 31, 9, 1, 0, 31, 4, 2, 1, 2, 31, 1, 5]"), calls);
	}
}
