/*
 * An event carrying a printer id, a PnP type and its response bytes, read back through getters.
 */
package com.bixolon.commonlib.listener;

import java.util.EventObject;

public class BgatePnPEvent extends EventObject {
	private final int printerId;
	private final int pnpType;
	private final byte[] response;

	public BgatePnPEvent(Object source, int printerId, int pnpType, byte[] response) {
		super(source);
		this.printerId = printerId;
		this.pnpType = pnpType;
		// The caller's array itself is kept, so later changes to it show through getResponse.
		this.response = response;
	}

	public int getPrinterId() {
		return printerId;
	}

	public int getPnPType() {
		return pnpType;
	}

	public byte[] getResponse() {
		return response;
	}
}
