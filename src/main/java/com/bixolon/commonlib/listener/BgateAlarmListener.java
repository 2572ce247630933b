/*
 * A single callback through which a BgateAlarmEvent is delivered.
 */
package com.bixolon.commonlib.listener;

import java.util.EventListener;

public interface BgateAlarmListener extends EventListener {
	void bgateAlarmOccurred(BgateAlarmEvent event);
}
