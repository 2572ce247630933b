/*
 * DataParser walks the bytes once, keeping the start of the current run of non-frame bytes. At
 * each valid frame it first reports the run before it through parseRun, then the frame's body
 * through parseFrame, and after the last frame it reports the remaining run. Nothing is kept
 * between calls, so a frame cut off at the end of data goes out as printer data, and with no
 * callback registered nothing is reported.
 */
package com.bixolon.commonlib.parser;

import java.util.Arrays;

/**
 * Splits what a device sent into its parts and reports each through CallBackFunc.
 *
 * Power status, smart card data, USB peripheral data and the B-gate reports come in one frame:
 *
 *     0x1F, kind, length, data[length]
 *
 *     kind 0x01  power status
 *          0x02  smart card data
 *          0x03  USB peripheral data
 *          0x04  B-gate alarm: data is alarm type, standard, current (one unsigned byte each)
 *          0x05  B-gate PnP: data is the PnP type, then the PnP data
 *
 * The bytes between frames are printer data, except that a run of at least 4 bytes whose first
 * byte has the pattern 0xx1xx00 (binary) starts with an ESC/POS automatic status back (4 bytes).
 */
public class BXLParser {
	private static final byte FRAME_START = 0x1F;
	private static final int KIND_POWER_STATUS = 0x01;
	private static final int KIND_SMART_CARD = 0x02;
	private static final int KIND_USB_PERIPHERAL = 0x03;
	private static final int KIND_BGATE_ALARM = 0x04;
	private static final int KIND_BGATE_PNP = 0x05;
	private static final int ASB_LENGTH = 4;

	public int deviceId = 0;
	private CallBackFunc callBackFunc = null;

	public void RegisterCallback(CallBackFunc callBackFunc) {
		this.callBackFunc = callBackFunc;
	}

	/**
	 * For example, 1F 01 01 05 41 42 holds a frame of length 4 at 0, so onPrinterPowerStatusCB
	 * gets 05 and the run 41 42 then goes to onPrinterDataCB.
	 */
	public void DataParser(byte[] data, int length, int deviceId) {
		if ((callBackFunc == null) || (data == null)) return;
		length = Math.min(length, data.length);

		int runStart = 0;
		int i = 0;
		while (i < length) {
			int frameLength = getFrameLength(data, i, length);
			if (frameLength == 0) {
				// A 0x1F that does not start a valid frame stays in the run as an ordinary byte.
				i++;
				continue;
			}
			parseRun(data, runStart, i, deviceId);
			parseFrame(Arrays.copyOfRange(data, i + 3, i + frameLength), data[i + 1], deviceId);
			i += frameLength;
			runStart = i;
		}
		parseRun(data, runStart, length, deviceId);
	}

	/**
	 * The length of the whole frame at offset, or 0 when no valid frame starts there.
	 */
	private int getFrameLength(byte[] data, int offset, int length) {
		if ((offset + 3 > length) || (data[offset] != FRAME_START)) return 0;
		// kind is a signed byte, so any value of 0x80 and above is negative and is rejected with
		// the others outside 1 to 5; size is read unsigned, 0 to 255.
		int kind = data[offset + 1];
		int size = data[offset + 2] & 0xFF;
		if ((kind < KIND_POWER_STATUS) || (kind > KIND_BGATE_PNP) || (offset + 3 + size > length)) return 0;
		// These sizes guarantee parseFrame three bytes for an alarm and at least one for a PnP.
		if (((kind == KIND_BGATE_ALARM) && (size != 3)) || ((kind == KIND_BGATE_PNP) && (size < 1))) return 0;
		return 3 + size;
	}

	private void parseFrame(byte[] body, int kind, int deviceId) {
		switch (kind) {
			case KIND_POWER_STATUS:
				callBackFunc.onPrinterPowerStatusCB(deviceId, body, body.length);
				break;
			case KIND_SMART_CARD:
				callBackFunc.onSmartCardDataCB(deviceId, body, body.length);
				break;
			case KIND_USB_PERIPHERAL:
				callBackFunc.onReceiveUSbPeripheralCB(deviceId, body, body.length);
				break;
			case KIND_BGATE_ALARM:
				callBackFunc.onReceiveBgateAlarmCB(deviceId, body[0] & 0xFF, body[1] & 0xFF, body[2] & 0xFF);
				break;
			// Only kind 5 reaches here, since getFrameLength rejects every kind outside 1 to 5.
			default:
				callBackFunc.onReceiveBgatePnPCB(deviceId, body[0] & 0xFF, Arrays.copyOfRange(body, 1, body.length));
				break;
		}
	}

	/**
	 * The bytes from start to end, outside any frame: a status back, printer data, or both.
	 */
	private void parseRun(byte[] data, int start, int end, int deviceId) {
		// 0x93 keeps the bits fixed by the pattern; for example 0x14 & 0x93 is 0x10, so a run
		// starting 14 is a status back, while 0x41 & 0x93 is 0x01, so 41 is not.
		if ((end - start >= ASB_LENGTH) && ((data[start] & 0x93) == 0x10)) {
			callBackFunc.onPrinterAsbCB(deviceId, Arrays.copyOfRange(data, start, start + ASB_LENGTH), ASB_LENGTH);
			start += ASB_LENGTH;
		}
		if (end > start) {
			callBackFunc.onPrinterDataCB(deviceId, Arrays.copyOfRange(data, start, end), end - start);
		}
	}

	public interface CallBackFunc {
		void onPrinterPowerStatusCB(int deviceId, byte[] response, int responseLength);

		void onSmartCardDataCB(int deviceId, byte[] response, int responseLength);

		void onPrinterAsbCB(int deviceId, byte[] response, int responseLength);

		void onReceiveUSbPeripheralCB(int deviceId, byte[] response, int responseLength);

		void onReceiveBgateAlarmCB(int deviceId, int nAlarmType, int nStandard, int nCurrent);

		void onReceiveBgatePnPCB(int deviceId, int nPnPType, byte[] response);

		void onPrinterDataCB(int deviceId, byte[] response, int responseLength);
	}
}
