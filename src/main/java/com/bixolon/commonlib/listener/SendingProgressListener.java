/*
 * A single progress callback that a sender calls as it writes data in chunks.
 */
package com.bixolon.commonlib.listener;

import java.util.EventListener;

public interface SendingProgressListener extends EventListener {
	/**
	 * Called before each chunk is written, with the number of bytes already sent.
	 */
	void getSentDataLength(int sentLength);
}
