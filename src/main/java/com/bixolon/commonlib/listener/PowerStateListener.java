/*
 * A single callback through which a PowerStateEvent is delivered.
 */
package com.bixolon.commonlib.listener;

import java.util.EventListener;

public interface PowerStateListener extends EventListener {
	void powerStateOccurred(PowerStateEvent event);
}
