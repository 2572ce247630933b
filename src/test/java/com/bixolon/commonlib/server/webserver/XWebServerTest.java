package com.bixolon.commonlib.server.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bixolon.commonlib.http.XHttpRequest;
import com.bixolon.commonlib.http.XHttpResponse;
import com.bixolon.commonlib.server.XServerTest;
import com.bixolon.commonlib.websocket.XWebSocketFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class XWebServerTest {
	private static final String KEY = "dGhlIHNhbXBsZSBub25jZQ==";
	private static final String ACCEPT = "s3pPLMBiTxaQ9kYGzzhZRbK+xOo=";

	/** Answers each request with its body, or 401 when Basic authorization fails; echoes text frames. */
	static class EchoServer extends XWebServer {
		final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
		int webSocket;

		@Override
		public void webSocketConnectionEstablished(int socket, XHttpRequest request) {
			webSocket = socket;
		}

		@Override
		public void httpRequestReceived(int socket, XHttpRequest request) {
			XHttpResponse response = new XHttpResponse();
			if (!basicAuthorization(request)) {
				response.SetStatus(401, "Unauthorized");
			}
			response.SetBody(request.GetMethod() + " " + request.GetUrl() + " " + new String(request.GetBody()));
			sendHttpResponse(socket, response);
		}

		@Override
		public void webSocketFrameReceived(int socket, XWebSocketFrame frame) {
			frames.add(new String(frame.GetPayload()));
			XWebSocketFrame answer = new XWebSocketFrame();
			answer.MakeText(0, (int) frame.GetPayloadLength(), frame.GetPayload());
			sendWebSocketFrame(socket, answer);
		}
	}

	private final EchoServer server = new EchoServer();
	private Socket client;
	private OutputStream out;
	private InputStream in;

	@Before
	public void setUp() throws Exception {
		assertEquals(0, server.startUp(XServerTest.PORT));
		client = new Socket("127.0.0.1", XServerTest.PORT);
		client.setSoTimeout(5000);
		out = client.getOutputStream();
		in = client.getInputStream();
	}

	@After
	public void tearDown() throws Exception {
		client.close();
		server.cleanUp();
	}

	private String request(String request) throws Exception {
		out.write(request.getBytes());
		String head = readHead();
		int length = Integer.parseInt(head.replaceAll("(?s).*Content-Length: (\\d+).*", "$1"));
		return head + XServerTest.read(in, length);
	}

	private String readHead() throws Exception {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		while (!head.toString().endsWith("\r\n\r\n")) {
			int b = in.read();
			assertTrue("closed after " + head, b >= 0);
			head.write(b);
		}
		return head.toString();
	}

	private static String post(String body, String headers) {
		return "POST /print HTTP/1.1\r\nHost: localhost\r\n" + headers + "Content-Length: " + body.length() + "\r\n\r\n" + body;
	}

	/** A masked client frame, as RFC 6455 asks of a client. */
	static byte[] clientFrame(int opcode, byte[] payload, boolean masked) {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		byte[] key = {0x12, 0x34, 0x56, 0x78};
		int maskBit = masked ? 0x80 : 0;
		frame.write(0x80 | opcode);
		if (payload.length < 126) {
			frame.write(maskBit | payload.length);
		} else {
			frame.write(maskBit | 126);
			frame.write(payload.length >> 8);
			frame.write(payload.length);
		}
		if (masked) frame.write(key, 0, 4);
		for (int i = 0; i < payload.length; i++) {
			frame.write(masked ? payload[i] ^ key[i % 4] : payload[i]);
		}
		return frame.toByteArray();
	}

	private void handshake() throws Exception {
		out.write(("GET /chat HTTP/1.1\r\nHost: localhost\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
				+ "Sec-WebSocket-Key: " + KEY + "\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes());
		String head = readHead();
		assertTrue(head, head.startsWith("HTTP/1.1 101 "));
		assertTrue(head, head.contains("Sec-WebSocket-Accept: " + ACCEPT + "\r\n"));
	}

	@Test
	public void answersHttpRequests() throws Exception {
		assertEquals("HTTP/1.1 200 OK\r\nContent-Length: 17\r\n\r\nPOST /print hello", request(post("hello", "")));
	}

	@Test
	public void requestSplitOverTwoWrites() throws Exception {
		String request = post("split body", "");
		out.write(request.substring(0, 30).getBytes());
		Thread.sleep(300);
		assertTrue(request(request.substring(30)).endsWith("\r\n\r\nPOST /print split body"));
	}

	@Test
	public void basicAuthorization() throws Exception {
		server.setEnableBasicAuthorized(true);
		server.addBasicAuthorizedList("user", "pass");
		assertTrue(request(post("a", "")).startsWith("HTTP/1.1 401 "));
		assertTrue(request(post("b", "Authorization: Basic dXNlcjp3cm9uZw==\r\n")).startsWith("HTTP/1.1 401 "));
		assertTrue(request(post("c", "Authorization: Basic dXNlcjpwYXNz\r\n")).startsWith("HTTP/1.1 200 "));
	}

	@Test
	public void invalidRequestDisconnects() throws Exception {
		out.write("NONSENSE\r\n\r\n".getBytes());
		assertEquals(-1, XServerTest.readByte(client));
	}

	@Test
	public void webSocketEchoAndPing() throws Exception {
		handshake();
		out.write(clientFrame(1, "hi".getBytes(), true));
		assertEquals("hi", server.frames.poll(5, TimeUnit.SECONDS));
		assertEquals("\u0081\u0002hi", XServerTest.read(in, 4));

		out.write(clientFrame(9, "p".getBytes(), true));
		assertEquals("\u008A\u0001p", XServerTest.read(in, 3));
		server.sendWebSocketPingFrame(server.webSocket);
		assertEquals("\u0089\u0000", XServerTest.read(in, 2));

		out.write(clientFrame(1, "still open".getBytes(), true));
		assertEquals("still open", server.frames.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void frameWithSixteenBitLengthInPieces() throws Exception {
		handshake();
		byte[] payload = new byte[300];
		Arrays.fill(payload, (byte) 'x');
		byte[] frame = clientFrame(1, payload, true);
		out.write(frame, 0, 100);
		Thread.sleep(300);
		out.write(frame, 100, frame.length - 100);
		assertEquals(new String(payload), server.frames.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void clientLeavingMidFrameGetsCloseAndDisconnect() throws Exception {
		handshake();
		out.write(clientFrame(1, "cut short".getBytes(), true), 0, 5);
		client.shutdownOutput();
		assertEquals("\u0088\u0000", XServerTest.read(in, 2));
		assertEquals(-1, in.read());
		XServerTest.waitFor(() -> server.getSessionCount() == 0);
	}

	@Test
	public void unmaskedFrameGetsCloseAndDisconnect() throws Exception {
		handshake();
		out.write(clientFrame(1, "bare".getBytes(), false));
		assertEquals("\u0088\u0000", XServerTest.read(in, 2));
		assertEquals(-1, XServerTest.readByte(client));
	}
}
