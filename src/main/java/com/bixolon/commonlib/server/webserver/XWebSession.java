/*
 * Adds two fields to XSession, each with a getter and setter: a handshake flag, false at first,
 * and a URL, empty at first.
 */
package com.bixolon.commonlib.server.webserver;

import com.bixolon.commonlib.server.XSession;

/**
 * An XWebServer session: it remembers whether the WebSocket handshake is done, and for which URL.
 */
public class XWebSession extends XSession {
	private boolean isWSHandshake = false;
	private String url = "";

	public boolean isWSHandshake() {
		return isWSHandshake;
	}

	public void setWSHandshake(boolean isWSHandshake) {
		this.isWSHandshake = isWSHandshake;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
