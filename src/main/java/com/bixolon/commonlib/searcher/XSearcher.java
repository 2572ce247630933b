/*
 * Holds the context, the callback and a filter for subclasses, which do the discovery and USB
 * permission work.
 */
package com.bixolon.commonlib.searcher;

import android.content.Context;
import android.hardware.usb.UsbDevice;

/**
 * The base of the device searchers. A filter entry is "VID_xxxx", "PID_xxxx" or
 * "VID_xxxx&PID_xxxx" (hex); with no filter every device matches.
 */
public abstract class XSearcher {
	protected Context context;
	protected SearcherCallback searcherCallback;
	private String[] filter;

	public XSearcher(Context context, SearcherCallback searcherCallback) {
		this.context = context;
		this.searcherCallback = searcherCallback;
	}

	public void init() {
		// Clears any filter, so that afterwards every device matches.
		filter = null;
	}

	public void setFilter(String[] filter) {
		// The array is kept as given, and getFilter returns that same array.
		this.filter = filter;
	}

	public String[] getFilter() {
		return filter;
	}

	public abstract void cancelDiscover();

	public abstract void discover(int mode);

	public abstract Object[] getScanDevices();

	public abstract boolean hasUsbPermission(UsbDevice device);

	public abstract boolean isFilterJam(String deviceName);

	public abstract void requestUsbPermission(UsbDevice device);
}
