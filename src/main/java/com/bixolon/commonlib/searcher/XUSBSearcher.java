/*
 * Finds attached USB devices whose vendor and product IDs match a filter list, and reports each
 * one through the searcher callback along with whether the app already holds permission for it.
 * init runs from the constructor: it fetches the UsbManager, registers a receiver for the
 * permission broadcast and sets the default vendor filters. discover rebuilds the device set from
 * the manager's list, formats each device as a VID/PID string for isFilterJam, then reports
 * completion. requestUsbPermission asks the system for access, and the receiver reports the device
 * again with its new permission state when the answer arrives.
 */
package com.bixolon.commonlib.searcher;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.HashSet;
import java.util.Locale;

/**
 * USB Searcher
 */

public class XUSBSearcher extends XSearcher {
	private final String TAG = XUSBSearcher.class.getSimpleName();
	/**
	 * The PendingIntent in requestUsbPermission and the receiver's filter share this action, and
	 * the two must match for the result to arrive.
	 */
	private final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	private UsbManager usbManager;
	/**
	 * Holds the devices found by the latest discover; a HashSet, so a device listed twice is
	 * reported once.
	 */
	private HashSet<UsbDevice> devices;

	public XUSBSearcher(Context context, SearcherCallback searcherCallback) {
		super(context, searcherCallback);
		init();
	}

	@Override
	public void cancelDiscover() {
		if (!isUsbSupport()) return;			
		searcherCallback.searchComplete(4);
	}
	
	@Override
	public void discover(int mode) {
		if (!isUsbSupport()) return;

		devices.clear();

		for (UsbDevice device : usbManager.getDeviceList().values()) {
			// Vendor 0x1504 and product 0x25 give "VID_1504&PID_0025": four upper-case hex digits
			// each, which is the form filter entries must use to match.
			String filterStr = String.format(
					Locale.getDefault(),
                    "VID_%04X&PID_%04X",
					device.getVendorId(),
					device.getProductId()
			);
			
			// add returns false for a device already in the set, so the callback fires at most
			// once per device in each discover.
			if (isFilterJam(filterStr) && devices.add(device)) {
				searcherCallback.searchedDevice(device, usbManager.hasPermission(device));
			}
		}

		// Completion is reported through cancelDiscover, so each discover on a device with a
		// UsbManager ends with searchComplete.
		cancelDiscover();
	}

	@Override
	public Object[] getScanDevices() {
		return devices.toArray(new UsbDevice[]{});
	}
	
	@Override
	public boolean hasUsbPermission(UsbDevice device) {
		if (!isUsbSupport()) return false;
		return usbManager.hasPermission(device);
	}

	@Override
	public void init() {
		super.init();

		// This is null when the platform has no USB service; the methods that use usbManager check
		// isUsbSupport first.
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		if (usbManager != null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			intentFilter.addAction(ACTION_USB_PERMISSION);
			// Since Android 14 a receiver must say whether other apps may reach it; the flag exists
			// from Android 13 (T) on. Only this app sends the permission result.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				context.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(broadcastReceiver, intentFilter);
			}
		}
		
		devices = new HashSet<>();
		// The default filters match on vendor alone, so any product from these two vendor IDs is
		// reported.
		setFilter(new String[] {"VID_1504", "VID_0D8F"});
	}
	
	/**
	 * A one-part filter matches when its VID or PID part equals the device's part. A two-part
	 * filter needs both parts: each match counts correspond down, -2 means a match, and the count
	 * is reset for the next filter. With filter "VID_1504&PID_0025", device "VID_1504&PID_0025"
	 * reaches -2, while "VID_1504&PID_0030" stops at -1. A null or empty filter list passes every
	 * device, and a name without exactly one '&' never matches.
	 */
	@Override
	public boolean isFilterJam(String deviceName) {
		String[] filters = getFilter();
		if ((filters != null) && (filters.length != 0)) { 
			String[] deviceLists = deviceName.split("&");
			if (deviceLists.length == 2) {
				String dVid = deviceLists[0];
				String dPid = deviceLists[1];
				int correspond = 0;
				for (String filter : filters) {
					String[] filterLists = filter.split("&");
					if (filterLists.length == 1) {
						if (filterLists[0].startsWith("VID")) {
							if (filterLists[0].equals(dVid))
								return true;
						} else if (filterLists[0].startsWith("PID")) {
							if (filterLists[0].equals(dPid))
								return true;
						}
					} else if (filterLists.length == 2) {
						if (filterLists[0].startsWith("VID")) {
							if (filterLists[0].equals(dVid)) correspond--;
						}
						
						if (filterLists[1].startsWith("PID")) {
							if (filterLists[1].equals(dPid)) correspond--;			
						}
						
						if (correspond == -2) return true;
						else correspond = 0;
					}
				}
				return false;
			} else
				return false;
		} else
			return true;
	}

	/**
	 * Returns whether a UsbManager exists, and sends the callback an error on every call where it
	 * does not.
	 */
	public boolean isUsbSupport() {
		if (usbManager == null) {
			searcherCallback.errorOccurred("Not supported API." + "(UsbManager is null)");
		}
		
		return usbManager != null;
	}

	@Override
	public void requestUsbPermission(UsbDevice device) {
	    if (!isUsbSupport()) return;

		// Zero means no flags, which is what versions before Android 12 get.
		int flag = 0;
		// Android 12 (S) and later require PendingIntents to state mutability. It is mutable, so the
		// system can fill in the device extra, and names this package, as a mutable one must.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			flag = PendingIntent.FLAG_MUTABLE;
		}
		PendingIntent permissionIntent = PendingIntent.getBroadcast(
				context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), flag);

		// An already permitted device gets no request, so no broadcast follows and the callback is
		// not called again for it.
		if (!usbManager.hasPermission(device))
            usbManager.requestPermission(device, permissionIntent);
	}

	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null) return;

			// ACTION_CLOSE_SYSTEM_DIALOGS is also delivered here, but only the permission action
			// reaches the callback.
			if (action.equals(ACTION_USB_PERMISSION)) {
				UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (usbDevice != null) {
					// Permission is read again from the UsbManager, not from the broadcast's own
					// extras.
					searcherCallback.searchedDevice(usbDevice,hasUsbPermission(usbDevice));
				}
			}
		}
	};
}
