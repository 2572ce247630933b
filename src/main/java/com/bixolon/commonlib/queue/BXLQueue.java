/*
 * Every method holds the queue's own lock, so pushes from one thread and reads from another do not
 * interleave; getBuffer copies the bytes out, while popAll copies them and empties the queue.
 */
package com.bixolon.commonlib.queue;

import java.io.ByteArrayOutputStream;

/**
 * A byte queue: bytes are pushed at the back and taken out all at once.
 */
public class BXLQueue {
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	public synchronized void pushBack(byte[] data) {
		if (data != null) {
			buffer.write(data, 0, data.length);
		}
	}

	/**
	 * Appends a copy of the other queue's bytes; the other queue is left as it is.
	 */
	public void pushBack(BXLQueue queue) {
		if (queue != null) {
			// The other queue's bytes are copied under its lock before this queue's lock is taken,
			// so both locks are never held at once, and a queue pushed into itself doubles.
			pushBack(queue.getBuffer());
		}
	}

	/**
	 * A copy of every byte in the queue; the queue is unchanged.
	 */
	public synchronized byte[] getBuffer() {
		return buffer.toByteArray();
	}

	/**
	 * Every byte in the queue; the queue is emptied.
	 */
	public synchronized byte[] popAll() {
		byte[] data = buffer.toByteArray();
		buffer.reset();
		return data;
	}

	public synchronized int size() {
		return buffer.size();
	}

	public synchronized void clearQueue() {
		buffer.reset();
	}
}
