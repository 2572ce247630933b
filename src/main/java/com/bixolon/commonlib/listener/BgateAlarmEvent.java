/*
 * An immutable event carrying a printer id and three alarm values, in the shape of the arguments
 * of BXLParser's alarm callback.
 */
package com.bixolon.commonlib.listener;

import java.util.EventObject;

public class BgateAlarmEvent extends EventObject {
	private final int printerId;
	private final int alarmType;
	/**
	 * standard and current are passed through as given; nothing here compares them.
	 */
	private final int standard;
	private final int current;

	public BgateAlarmEvent(Object source, int printerId, int alarmType, int standard, int current) {
		super(source);
		this.printerId = printerId;
		this.alarmType = alarmType;
		this.standard = standard;
		this.current = current;
	}

	public int getPrinterId() {
		return printerId;
	}

	public int getAlarmType() {
		return alarmType;
	}

	public int getStandard() {
		return standard;
	}

	public int getCurrent() {
		return current;
	}
}
