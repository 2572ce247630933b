/*
 * Runs RecordingServer with TLS using the PEM certificate and key under src/test/resources/tls.
 * The server is started before each test and torn down with both cleanUp and cleanUpSSL. Clients
 * trust exactly that certificate through an in-memory key store, then exchange data through the
 * XServerTest helpers. The tests cover a normal round trip, records split across two TCP writes,
 * and a client that speaks plain text.
 */
package com.bixolon.commonlib.server;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class XServerTlsTest {
	private static final String TLS = "src/test/resources/tls/";
	private final XServerTest.RecordingServer server = new XServerTest.RecordingServer();

	@Before
	public void setUp() {
		// initUpSSL is called before startUp, so the listening socket is set up for TLS.
		server.initUpSSL(1, TLS + "cert.pem", TLS + "key.pem");
		assertEquals(0, server.startUp(XServerTest.PORT));
	}

	@After
	public void tearDown() {
		server.cleanUp();
		server.cleanUpSSL();
	}

	private static SSLContext trustingTheServer() throws Exception {
		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		// load(null, null) creates an empty store that holds only the server certificate.
		trusted.load(null, null);
		try (FileInputStream cert = new FileInputStream(TLS + "cert.pem")) {
			trusted.setCertificateEntry("server", CertificateFactory.getInstance("X.509").generateCertificate(cert));
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(trusted);
		SSLContext context = SSLContext.getInstance("TLS");
		// With null key managers the client presents no certificate of its own.
		context.init(null, trust.getTrustManagers(), null);
		return context;
	}

	@Test
	public void tlsClientExchangesDataBothWays() throws Exception {
		try (SSLSocket client = (SSLSocket) trustingTheServer().getSocketFactory().createSocket("127.0.0.1", XServerTest.PORT)) {
			int socket = XServerTest.exchange(server, client, "secret request");
			server.send(socket, "secret answer".getBytes());
			client.setSoTimeout(5000);
			// 13 is the length of "secret answer".
			assertEquals("secret answer", XServerTest.read(client.getInputStream(), 13));
		}
	}

	@Test
	public void recordArrivingInTwoPartsIsKept() throws Exception {
		// TLS is layered over this plain socket below, so every record the client sends passes
		// through the splitting stream.
		Socket plain = new Socket("127.0.0.1", XServerTest.PORT) {
			@Override
			public OutputStream getOutputStream() throws IOException {
				OutputStream out = super.getOutputStream();
				// Each record reaches the server in two parts, as a large one can.
				return new FilterOutputStream(out) {
					@Override
					public void write(byte[] b, int off, int len) throws IOException {
						// A 50-byte record goes out as 25 bytes, a pause, then 25 more. The server
						// therefore sees a partial record first and must keep it until the rest
						// arrives.
						out.write(b, off, len / 2);
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							throw new IOException(e);
						}
						out.write(b, off + len / 2, len - len / 2);
					}
				};
			}
		};
		// Passing true closes the plain socket together with the TLS one.
		try (Socket client = trustingTheServer().getSocketFactory().createSocket(plain, "127.0.0.1", XServerTest.PORT, true)) {
			XServerTest.exchange(server, client, "secret request");
		}
	}

	@Test
	public void plainClientFailsTheHandshakeAndIsRefused() throws Exception {
		try (Socket client = new Socket("127.0.0.1", XServerTest.PORT)) {
			// An HTTP request is not a TLS handshake, so the handshake fails. The server closes
			// the connection and never counts a session.
			client.getOutputStream().write("GET / HTTP/1.1\r\n\r\n".getBytes());
			assertEquals(-1, XServerTest.readByte(client));
			assertEquals(0, server.getSessionCount());
		}
	}
}
