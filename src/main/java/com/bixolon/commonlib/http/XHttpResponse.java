/*
 * A response is built with setters and written out by ToString as a status line, the headers in
 * the order first set, a computed Content-Length and the body.
 */
package com.bixolon.commonlib.http;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP/1.1 response; ToString() adds Content-Length.
 */
public class XHttpResponse {
	private int statusCode = 200;
	private String reasonPhrase = "OK";
	private final Map<String, String> headers = new LinkedHashMap<>();
	private String body = "";

	public void SetStatus(int statusCode, String reasonPhrase) {
		this.statusCode = statusCode;
		this.reasonPhrase = reasonPhrase;
	}

	public void SetHeader(String name, String value) {
		// A second call with the same name, matched case-sensitively, replaces the value and keeps
		// its place.
		headers.put(name, value);
	}

	public void SetBody(String body) {
		this.body = (body != null) ? body : "";
	}

	public String ToString() {
		StringBuilder sb = new StringBuilder("HTTP/1.1 " + statusCode + " " + reasonPhrase + "\r\n");
		for (Map.Entry<String, String> header : headers.entrySet()) {
			sb.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
		}
		// This counts UTF-8 bytes, not chars: a body of "é" gives 2.
		sb.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n");
		return sb.append(body).toString();
	}
}
