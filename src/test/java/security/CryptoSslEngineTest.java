/*
 * Runs CryptoSslEngine against a real JDK TLS server on loopback. ShadowCryptoSslEngine writes the
 * engine's outgoing records to the client socket and records each handshake result by handle. Its
 * maps are static and outlive a test, so each test uses its own handle, 2 to 5. StartServer builds
 * a fresh one-connection server and client socket before every test, and StopServer closes both
 * after it.
 */
package security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import io.agora.utils.crypto.CryptoSslEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.ShadowCryptoSslEngine;

@RunWith(RobolectricTestRunner.class)
public class CryptoSslEngineTest {
	private SSLServerSocket server_;
	private CompletableFuture<String> request_;
	private Socket client_;

	/**
	 * A TLS server on 127.0.0.1 with the test server key: it reads one request line, answers and
	 * closes.
	 */
	@Before
	public void StartServer() throws Exception {
		TestData.InstallKeyStores();
		// The in-memory PKCS12 store uses an empty password. It holds the server chain with the CA
		// after the leaf, so the client receives the certificate that its user CA anchors.
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(null, null);
		keys.setKeyEntry("server", TestData.ServerKey(), new char[0], new X509Certificate[] {TestData.Cert("server.pem"), TestData.Cert("ca.pem")});
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, new char[0]);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		// Port 0 picks a free port and backlog 1 admits one pending connection. The socket listens
		// on loopback only.
		server_ = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
		server_.setSoTimeout(10000);
		// The server runs on a pool thread. The future yields the first request line, or the text
		// of any exception. A server failure therefore shows up as a wrong value from
		// request_.get(), bounded by the 10-second timeouts.
		request_ = CompletableFuture.supplyAsync(() -> {
			try (SSLSocket peer = (SSLSocket) server_.accept()) {
				peer.setSoTimeout(10000);
				String line = new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.US_ASCII)).readLine();
				OutputStream out = peer.getOutputStream();
				out.write("HTTP/1.0 200 OK\r\n\r\nhello".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				return line;
			} catch (Exception e) {
				return e.toString();
			}
		});
		// The client is a plain TCP socket, and the engine does TLS over it. The connection
		// completes from the backlog before accept runs.
		client_ = new Socket(InetAddress.getLoopbackAddress(), server_.getLocalPort());
		client_.setSoTimeout(10000);
	}

	@After
	public void StopServer() throws Exception {
		client_.close();
		server_.close();
	}

	@Test
	public void HandshakeThenExchange() throws Exception {
		CryptoSslEngine engine = CryptoSslEngineExample.Handshake(client_, 2, "localhost", TestData.Read("ca.pem"));
		assertEquals(Arrays.asList(true), ShadowCryptoSslEngine.HandshakeStatuses(2));
		// After a successful handshake, a call with no transport data gives 0 bytes. After a
		// failed one, the same call gives -1, as in the untrusted-server test.
		assertEquals(0, engine.OnTransportData(null, ByteBuffer.allocate(16)));
		String reply = CryptoSslEngineExample.Exchange(engine, client_, "GET / HTTP/1.0\r\n\r\n");
		assertEquals("GET / HTTP/1.0", request_.get());
		assertEquals("HTTP/1.0 200 OK\r\n\r\nhello", reply);
		// The list still has one entry, so the exchange did not notify the handshake result again.
		assertEquals(Arrays.asList(true), ShadowCryptoSslEngine.HandshakeStatuses(2));
	}

	@Test
	public void SplitRecordWaitsForTheRest() throws Exception {
		ShadowCryptoSslEngine.RegisterTransport(5, client_.getOutputStream());
		CryptoSslEngine engine = new CryptoSslEngine(true);
		engine.SetNativeHandle(5);
		engine.AddUserCA("test-ca", TestData.Read("ca.pem"));
		assertTrue(engine.Initialize());
		engine.BeginHandshake();
		// Half the server's first record, then all of it, as a transport keeps what is not consumed.
		ByteBuffer record = CryptoSslEngineExample.ReadRecord(client_.getInputStream());
		// The duplicate has its own position and limit: a 1000-byte record gives it a limit of
		// 500. The engine returns 0 while it waits for the rest, and record itself stays unread,
		// so the whole record can be fed next.
		assertEquals(0, engine.OnTransportData(record.duplicate().limit(record.limit() / 2), null));
		do {
			engine.OnTransportData(record, null);
		} while (ShadowCryptoSslEngine.HandshakeStatuses(5).isEmpty() && (record = CryptoSslEngineExample.ReadRecord(client_.getInputStream())) != null);
		assertEquals(Arrays.asList(true), ShadowCryptoSslEngine.HandshakeStatuses(5));
	}

	@Test
	public void UntrustedServerFailsTheHandshake() throws Exception {
		// With no user CA, the test server's chain cannot be trusted, so the handshake reports
		// false.
		CryptoSslEngine engine = CryptoSslEngineExample.Handshake(client_, 3, "localhost", null);
		assertEquals(Arrays.asList(false), ShadowCryptoSslEngine.HandshakeStatuses(3));
		assertEquals(-1, engine.OnTransportData(null, ByteBuffer.allocate(16)));
	}

	@Test
	public void OtherHostNameFailsTheHandshake() throws Exception {
		// The chain is trusted, but the certificate does not name example.com, so the handshake
		// reports false.
		CryptoSslEngineExample.Handshake(client_, 4, "example.com", TestData.Read("ca.pem"));
		assertEquals(Arrays.asList(false), ShadowCryptoSslEngine.HandshakeStatuses(4));
	}
}
