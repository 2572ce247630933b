/*
 * An immutable event pairing a printer id with one flag, both read back through getters.
 */
package com.bixolon.commonlib.listener;

import java.util.EventObject;

/**
 * A connection's power state: 1000 when it opens, 1001 when it closes; powerOnOff tells whether
 * the close came from a lost connection.
 */
public class PowerStateEvent extends EventObject {
	private final int printerId;
	private final boolean powerOnOff;

	public PowerStateEvent(Object source, int printerId, boolean powerOnOff) {
		super(source);
		this.printerId = printerId;
		this.powerOnOff = powerOnOff;
	}

	public int getPrinterId() {
		return printerId;
	}

	public boolean getPowerOnOff() {
		return powerOnOff;
	}
}
