/*
 * Exercises XUSBSearcher with Robolectric's UsbManager shadow. attach builds a UsbDevice with a
 * chosen name, vendor id and product id, and registers it without permission. The recording
 * callback turns each searcher report into a line of text. The tests cover the default vendor
 * filter, an explicit VID/PID filter, and the permission reply delivered through the searcher's
 * PendingIntent.
 */
package com.bixolon.commonlib.searcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XUSBSearcherTest {
	private final List<String> reports = new ArrayList<>();
	private final SearcherCallback callback = new SearcherCallback() {
		public void searchedDevice(UsbDevice device, boolean hasPermission) {
			// A report reads as the device name followed by whether permission is held, for
			// example "printer false".
			reports.add(device.getDeviceName() + " " + hasPermission);
		}

		public void searchComplete(int result) {
			reports.add("complete " + result);
		}

		public void errorOccurred(String message) {
			reports.add("error");
		}
	};
	private Context context;
	private ShadowUsbManager usb;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		usb = shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE));
	}

	private UsbDevice attach(String name, int vendorId, int productId) {
		// The device is created through Robolectric without a public constructor, and its private
		// fields are then set by name.
		UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
		ReflectionHelpers.setField(device, "mName", name);
		ReflectionHelpers.setField(device, "mVendorId", vendorId);
		ReflectionHelpers.setField(device, "mProductId", productId);
		// false registers the device without permission, which is why the discovery reports end in
		// false.
		usb.addOrUpdateUsbDevice(device, false);
		return device;
	}

	@Test
	public void discoverReportsDevicesOfTheDefaultVendors() {
		attach("printer", 0x1504, 0x0006);
		attach("mouse", 0x046D, 0xC077);
		XUSBSearcher searcher = new XUSBSearcher(context, callback);
		// Only the 0x1504 device passes the default vendors; the 0x046D mouse is left out.
		// searchComplete reports 4.
		searcher.discover(0);
		assertEquals(List.of("printer false", "complete 4"), reports);
		assertEquals(1, searcher.getScanDevices().length);
	}

	@Test
	public void vendorAndProductFilter() {
		attach("other product", 0x1504, 0x0006);
		attach("wanted", 0x1504, 0x0011);
		XUSBSearcher searcher = new XUSBSearcher(context, callback);
		// The filter names vendor and product in hex. 0x1504 with 0x0006 is dropped because its
		// product differs.
		searcher.setFilter(new String[] {"VID_1504&PID_0011"});
		searcher.discover(0);
		assertEquals(List.of("wanted false", "complete 4"), reports);
	}

	@Test
	public void permissionResultReportsTheDevice() throws Exception {
		UsbDevice device = attach("printer", 0x0D8F, 0x0001);
		XUSBSearcher searcher = new XUSBSearcher(context, callback);
		// The request is made while permission is still absent. Granting it in the shadow
		// afterwards is why the callback sees true.
		searcher.requestUsbPermission(device);
		usb.addOrUpdateUsbDevice(device, true);
		// The system answers through the searcher's PendingIntent, filling in the device.
		Intent request = new Intent("com.android.example.USB_PERMISSION").setPackage(context.getPackageName());
		PendingIntent.getBroadcast(context, 0, request, PendingIntent.FLAG_NO_CREATE)
				.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device));
		shadowOf(Looper.getMainLooper()).idle();
		// A permission reply produces only the device report, with no searchComplete.
		assertEquals(List.of("printer true"), reports);
	}
}
