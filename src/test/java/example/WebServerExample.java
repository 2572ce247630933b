/*
 * Runs an XWebServer subclass inside a Robolectric JUnit test and keeps it serving for a fixed
 * time. The test reads the port and duration, turns on Basic authorization with one credential,
 * starts the server, sleeps, then calls cleanUp. While it sleeps, the server calls back into
 * ExampleServer once per HTTP request or WebSocket frame. Each callback builds its reply and sends
 * it on the same socket number it was given.
 */
package example;

import com.bixolon.commonlib.http.XHttpRequest;
import com.bixolon.commonlib.http.XHttpResponse;
import com.bixolon.commonlib.server.webserver.XWebServer;
import com.bixolon.commonlib.websocket.XWebSocketFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's example: an app's web server on this library, with Robolectric as the Android host.
 * HTTP requests need Basic authorization as "admin" with the password "1234"; WebSocket text
 * frames are echoed back. It serves on example.port (8080) for example.seconds (10):
 *
 *     mvn -B -q test -Dtest=WebServerExample -Dexample.port=8080 -Dexample.seconds=60
 */
@RunWith(RobolectricTestRunner.class)
public class WebServerExample {

	static class ExampleServer extends XWebServer {
		@Override
		public void httpRequestReceived(int socket, XHttpRequest request) {
			System.out.println("HTTP request: " + request.GetMethod() + " " + request.GetUrl());
			XHttpResponse response = new XHttpResponse();
			if (basicAuthorization(request)) {
				response.SetHeader("Content-Type", "text/plain");
				response.SetBody("Hello, " + request.GetMethod() + " " + request.GetUrl() + "\n");
			} else {
				// The WWW-Authenticate challenge makes HTTP clients such as browsers ask for
				// credentials and retry.
				response.SetStatus(401, "Unauthorized");
				response.SetHeader("WWW-Authenticate", "Basic realm=\"example\"");
			}
			sendHttpResponse(socket, response);
		}

		@Override
		public void webSocketFrameReceived(int socket, XWebSocketFrame frame) {
			System.out.println("WebSocket frame: " + new String(frame.GetPayload()));
			XWebSocketFrame echo = new XWebSocketFrame();
			// The echo reuses the received payload and its length, cast from long to int.
			echo.MakeText(0, (int) frame.GetPayloadLength(), frame.GetPayload());
			sendWebSocketFrame(socket, echo);
		}
	}

	@Test
	public void serve() throws InterruptedException {
		int port = Integer.getInteger("example.port", 8080);
		int seconds = Integer.getInteger("example.seconds", 10);
		// Sends Robolectric's android.util.Log output to the console.
		ShadowLog.stream = System.out;

		ExampleServer server = new ExampleServer();
		server.setEnableBasicAuthorized(true);
		server.addBasicAuthorizedList("admin", "1234");
		// A nonzero return is treated as failure, so the test stops here instead of sleeping with
		// no server.
		if (server.startUp(port) != 0) {
			throw new IllegalStateException("Port " + port + " can't be opened");
		}
		System.out.println("Serving on port " + port + " for " + seconds + " seconds");
		// The 1000L makes this a long multiplication, so a large duration cannot overflow int:
		// 3,000,000 seconds is 3,000,000,000 ms.
		Thread.sleep(seconds * 1000L);
		server.cleanUp();
	}
}
