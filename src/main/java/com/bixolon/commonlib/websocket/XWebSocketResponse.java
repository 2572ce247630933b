/*
 * Builds the server's reply to a WebSocket upgrade request. makeHandshakeResponse takes the
 * client's Sec-WebSocket-Key, hashes it with the fixed GUID and stores the status line and
 * headers. ToString returns the text stored by the most recent call.
 */
package com.bixolon.commonlib.websocket;

import com.bixolon.commonlib.crypto.XCrypto;
import com.bixolon.commonlib.http.XHttpRequest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The server's answer to a WebSocket handshake request (RFC 6455, 4.2.2).
 */
public class XWebSocketResponse {
	private static final String WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
	private String response = "";

	public void makeHandshakeResponse(int status, XHttpRequest request) {
		String key = request.GetHeaderValue("Sec-WebSocket-Key");
		byte[] digest;
		try {
			// A missing key is hashed as if it were blank, so a reply is still built. Trimming
			// drops any spaces around the header value before SHA-1 runs.
			digest = MessageDigest.getInstance("SHA-1").digest(
					((key != null ? key.trim() : "") + WEBSOCKET_GUID).getBytes(StandardCharsets.US_ASCII));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		// Any status other than 101 is labelled Bad Request, and the Upgrade and Accept headers
		// are still included.
		response = "HTTP/1.1 " + status + (status == 101 ? " Switching Protocols" : " Bad Request") + "\r\n"
				+ "Upgrade: websocket\r\n"
				+ "Connection: Upgrade\r\n"
				+ "Sec-WebSocket-Accept: " + XCrypto.Base64Encode(digest, digest.length) + "\r\n\r\n";
	}

	public String ToString() {
		return response;
	}
}
