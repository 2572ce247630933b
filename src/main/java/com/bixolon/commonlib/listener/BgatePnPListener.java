/*
 * A single callback through which a BgatePnPEvent is delivered.
 */
package com.bixolon.commonlib.listener;

import java.util.EventListener;

public interface BgatePnPListener extends EventListener {
	void bgatePnPOccurred(BgatePnPEvent event);
}
