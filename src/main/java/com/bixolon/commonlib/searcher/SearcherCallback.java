/*
 * Callbacks for each USB device found, for the end of a search, and for errors.
 */
package com.bixolon.commonlib.searcher;

import android.hardware.usb.UsbDevice;

/**
 * What a searcher reports to its caller.
 */
public interface SearcherCallback {
	void searchedDevice(UsbDevice device, boolean hasPermission);

	void searchComplete(int result);

	void errorOccurred(String message);
}
