/*
 * An event carrying a printer id, an event number and the bytes that came with it.
 */
package com.bixolon.commonlib.listener;

import java.util.EventObject;

/**
 * Data that a device sent: event 0 status back, 1 power status or printer data, 2 smart card
 * data, 5 USB peripheral data.
 */
public class PortReadEvent extends EventObject {
	private final int printerId;
	private final int event;
	private final byte[] response;

	public PortReadEvent(Object source, int printerId, int event, byte[] response) {
		super(source);
		this.printerId = printerId;
		this.event = event;
		// The array is stored as given and returned by getResponse without a copy.
		this.response = response;
	}

	public int getPrinterId() {
		return printerId;
	}

	public int getEvent() {
		return event;
	}

	public byte[] getResponse() {
		return response;
	}
}
