/*
 * Each parse call rereads the whole queue from the start, so a caller can push bytes as they
 * arrive and call again. The status steps through request line, headers and body and stops at the
 * first part that is missing or invalid. The getters report what the last call found, and
 * IsWebSocketRequest reads the Upgrade header.
 */
package com.bixolon.commonlib.http;

import com.bixolon.commonlib.queue.BXLQueue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * An HTTP/1.x request: request line, headers and a Content-Length body.
 */
public class XHttpRequest {
	public static final int PARSE_INIT = 0;
	public static final int PARSE_REQUEST_LINE = 1;
	public static final int PARSE_HEADERS = 2;
	public static final int PARSE_BODY = 3;
	public static final int PARSE_COMPLETED = 4;
	public static final int PARSE_ERROR = 5;

	private int parseStatus = PARSE_INIT;
	private String method = "";
	private String url = "";
	/**
	 * Case-insensitive keys let GetHeaderValue and IsWebSocketRequest match any spelling of a
	 * name; a repeated header keeps its last value.
	 */
	private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private int contentLength = 0;
	private byte[] body = new byte[0];

	/**
	 * Parses the whole queue, which is left as it is. True once the request is complete; false
	 * while a part is missing (call again when the queue has grown) or when the request is invalid
	 * (GetParseStatus() is then PARSE_ERROR).
	 */
	public boolean parse(BXLQueue queue) {
		byte[] data = queue.getBuffer();
		// ISO-8859-1 maps each byte to one char, so indexes in text are byte offsets in data,
		// which bodyStart relies on.
		String text = new String(data, StandardCharsets.ISO_8859_1);
		headers.clear();
		parseStatus = PARSE_INIT;

		int lineEnd = text.indexOf("\r\n");
		if (lineEnd < 0) return false;
		// "GET /a HTTP/1.1" splits into three parts; a doubled space adds an empty part and fails
		// the test.
		String[] requestLine = text.substring(0, lineEnd).split(" ");
		if ((requestLine.length != 3) || !requestLine[2].startsWith("HTTP/")) {
			parseStatus = PARSE_ERROR;
			return false;
		}
		method = requestLine[0];
		url = requestLine[1];
		parseStatus = PARSE_REQUEST_LINE;

		int headerEnd = text.indexOf("\r\n\r\n");
		if (headerEnd < 0) return false;
		for (String line : text.substring(lineEnd + 2, headerEnd).split("\r\n")) {
			int colon = line.indexOf(':');
			if (colon <= 0) {
				if (line.isEmpty()) continue;
				parseStatus = PARSE_ERROR;
				return false;
			}
			headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
		}
		parseStatus = PARSE_HEADERS;

		try {
			// With no Content-Length the body is empty; a value that is not a number, or is
			// negative, is an error.
			contentLength = Integer.parseInt(headers.getOrDefault("Content-Length", "0"));
		} catch (NumberFormatException e) {
			contentLength = -1;
		}
		if (contentLength < 0) {
			parseStatus = PARSE_ERROR;
			return false;
		}
		int bodyStart = headerEnd + 4;
		// For example, headers ending at index 40 put the body at 44, so Content-Length 10 needs
		// at least 54 bytes; any bytes beyond that are ignored.
		if (data.length - bodyStart < contentLength) {
			parseStatus = PARSE_BODY;
			return false;
		}
		body = Arrays.copyOfRange(data, bodyStart, bodyStart + contentLength);
		parseStatus = PARSE_COMPLETED;
		return true;
	}

	public int GetParseStatus() {
		return parseStatus;
	}

	public String GetMethod() {
		return method;
	}

	public String GetUrl() {
		return url;
	}

	/**
	 * The value of a header, whatever the case of its name; null when it is absent.
	 */
	public String GetHeaderValue(String name) {
		return headers.get(name);
	}

	public int GetContentLength() {
		return contentLength;
	}

	public byte[] GetBody() {
		return body;
	}

	public boolean IsWebSocketRequest() {
		String upgrade = headers.get("Upgrade");
		return (upgrade != null) && upgrade.equalsIgnoreCase("websocket");
	}
}
