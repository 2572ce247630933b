/*
 * One object is reused. ParseFrame fills its fields from the queue, and each Make method first
 * clears them with InitVariable and then fills them from the frame it builds. The getters read
 * whichever came last.
 */
package com.bixolon.commonlib.websocket;

import com.bixolon.commonlib.queue.BXLQueue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * One WebSocket frame (RFC 6455, 5.2): parsed off a queue, or made to be sent. The Make methods
 * take a masking key first: 0 makes an unmasked frame, as a server sends, any other value masks
 * the payload with its four bytes.
 */
public class XWebSocketFrame {
	public static final int OPCODE_TEXT = 1;
	public static final int OPCODE_CLOSE = 8;
	public static final int OPCODE_PING = 9;
	public static final int OPCODE_PONG = 10;

	private boolean isMoreRead;
	private int opcode;
	private byte mask;
	private long payloadLength;
	private byte[] payload;
	private byte[] frameBuffer;

	public XWebSocketFrame() {
		InitVariable();
	}

	public void InitVariable() {
		isMoreRead = false;
		opcode = 0;
		mask = 0;
		payloadLength = 0L;
		payload = new byte[0];
		frameBuffer = new byte[0];
	}

	/**
	 * Takes one whole frame off the front of the queue. When the frame is not all there yet,
	 * IsMoreRead() is true and the queue is left as it is.
	 */
	public void ParseFrame(BXLQueue queue) {
		byte[] data = queue.getBuffer();
		isMoreRead = true;
		// The frame is marked incomplete first, so every early return below leaves IsMoreRead()
		// true and the fields of the last whole frame unchanged.
		if (data.length < 2) return;

		int length7 = data[1] & 0x7F;
		// A length of 126 means a 2-byte length follows and 127 means an 8-byte one, both
		// big-endian.
		int lengthBytes = (length7 == 126) ? 2 : (length7 == 127) ? 8 : 0;
		byte maskBit = (byte) (data[1] & 0x80);
		// For example, 81 85 followed by a 4-byte key has length 5 and a mask, so the header is 2
		// + 0 + 4 = 6 bytes and the frame is 11.
		int headerLength = 2 + lengthBytes + ((maskBit != 0) ? 4 : 0);
		if (data.length < headerLength) return;

		long length = (lengthBytes == 0) ? length7 : 0L;
		for (int i = 0; i < lengthBytes; i++) {
			length = (length << 8) | (data[2 + i] & 0xFF);
		}
		if (data.length - headerLength < length) return;

		int frameLength = headerLength + (int) length;
		// Only the low four bits are read, so the FIN and reserved bits are not looked at.
		opcode = data[0] & 0x0F;
		mask = maskBit;
		payloadLength = length;
		payload = Arrays.copyOfRange(data, headerLength, frameLength);
		if (maskBit != 0) {
			for (int i = 0; i < payload.length; i++) {
				// The key is the four bytes just before the payload; byte i is XORed with key byte
				// i % 4.
				payload[i] ^= data[headerLength - 4 + (i % 4)];
			}
		}
		frameBuffer = Arrays.copyOf(data, frameLength);
		isMoreRead = false;

		queue.clearQueue();
		// Bytes after the frame stay in the queue, so a following frame can be taken by calling
		// again.
		queue.pushBack(Arrays.copyOfRange(data, frameLength, data.length));
	}

	public boolean IsMoreRead() {
		return isMoreRead;
	}

	public int GetOpcode() {
		return opcode;
	}

	/**
	 * The mask bit as it stands in the frame: -128 (0x80) when the payload is masked, else 0.
	 */
	public byte GetMask() {
		return mask;
	}

	public long GetPayloadLength() {
		return payloadLength;
	}

	/**
	 * The payload, unmasked.
	 */
	public byte[] GetPayload() {
		return payload;
	}

	public byte[] GetFrameBuffer() {
		return frameBuffer;
	}

	public void MakeText(int maskKey, int length, byte[] payload) {
		makeFrame(OPCODE_TEXT, maskKey, length, payload);
	}

	public void MakeClose(int maskKey, int length, byte[] payload) {
		makeFrame(OPCODE_CLOSE, maskKey, length, payload);
	}

	public void MakePing(int maskKey, int length, byte[] payload) {
		makeFrame(OPCODE_PING, maskKey, length, payload);
	}

	public void MakePong(int maskKey, int length, byte[] payload) {
		makeFrame(OPCODE_PONG, maskKey, length, payload);
	}

	/**
	 * A final frame of the first length bytes of payload (null for none).
	 */
	private void makeFrame(int opcode, int maskKey, int length, byte[] payload) {
		InitVariable();
		// Arrays.copyOf pads with zero bytes when length is beyond payload and throws on a
		// negative length; a null payload always gives an empty frame.
		byte[] data = (payload != null) ? Arrays.copyOf(payload, length) : new byte[0];
		int maskBit = (maskKey != 0) ? 0x80 : 0;

		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0x80 | opcode);
		if (data.length < 126) {
			frame.write(maskBit | data.length);
		} else if (data.length <= 0xFFFF) {
			frame.write(maskBit | 126);
			frame.write(data.length >> 8);
			frame.write(data.length);
		} else {
			frame.write(maskBit | 127);
			for (int shift = 56; shift >= 0; shift -= 8) {
				frame.write((int) ((long) data.length >> shift));
			}
		}
		// The key's bytes go out high byte first, so 0x11223344 gives 11 22 33 44.
		byte[] key = {(byte) (maskKey >> 24), (byte) (maskKey >> 16), (byte) (maskKey >> 8), (byte) maskKey};
		if (maskBit != 0) {
			frame.write(key, 0, 4);
		}
		for (int i = 0; i < data.length; i++) {
			frame.write((maskBit != 0) ? (data[i] ^ key[i % 4]) : data[i]);
		}

		this.opcode = opcode;
		this.mask = (byte) maskBit;
		this.payloadLength = data.length;
		this.payload = data;
		this.frameBuffer = frame.toByteArray();
	}
}
