package security;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import io.agora.utils.crypto.CryptoSslEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.ShadowCryptoSslEngine;

/**
 * The library's example: it does the native engine's part. It connects to a TLS server on
 * 127.0.0.1 (-Dport, 4433 by default), handshakes through CryptoSslEngine trusting the test CA,
 * sends "GET / HTTP/1.0" and prints the decrypted reply.
 */
@RunWith(RobolectricTestRunner.class)
public class CryptoSslEngineExample {
	/**
	 * One whole TLS record from the transport (its 5-byte header, then its body), or null at the
	 * end of the stream.
	 */
	static ByteBuffer ReadRecord(InputStream transport) throws Exception {
		DataInputStream in = new DataInputStream(transport);
		byte[] record = new byte[5];
		try {
			// A stream that ends before a whole header counts as its end; one that ends inside the
			// body throws instead.
			in.readFully(record, 0, 5);
		} catch (EOFException e) {
			return null;
		}
		// Bytes 3 and 4 of the header hold the body length, big-endian: 0x01 0x2c give 300, so the
		// record is 305 bytes.
		int length = ((record[3] & 0xff) << 8) | (record[4] & 0xff);
		record = Arrays.copyOf(record, 5 + length);
		in.readFully(record, 5, length);
		return ByteBuffer.wrap(record);
	}

	/**
	 * Registers the socket for the handle, then feeds the engine each record until the handshake
	 * result is notified.
	 */
	static CryptoSslEngine Handshake(Socket socket, long handle, String host, String ca) throws Exception {
		// This also creates the status list that handshake results are appended to, so it must
		// come before the engine can write or notify.
		ShadowCryptoSslEngine.RegisterTransport(handle, socket.getOutputStream());
		CryptoSslEngine engine = new CryptoSslEngine(true);
		engine.SetNativeHandle(handle);
		engine.SetVerifyHost(host);
		if (ca != null) {
			engine.AddUserCA("test-ca", ca);
		}
		if (!engine.Initialize()) {
			throw new IllegalStateException("Initialize failed");
		}
		engine.BeginHandshake();
		// The live list is read on each round; the loop stops once any result arrives, true or
		// false.
		List<Boolean> statuses = ShadowCryptoSslEngine.HandshakeStatuses(handle);
		ByteBuffer record;
		while (statuses.isEmpty() && (record = ReadRecord(socket.getInputStream())) != null) {
			engine.OnTransportData(record, ByteBuffer.allocate(0));
		}
		return engine;
	}

	/**
	 * Sends the request and returns the decrypted reply, read until the peer closes the connection
	 * or stays quiet for the socket's timeout (a peer that waits for our close_notify).
	 */
	static String Exchange(CryptoSslEngine engine, Socket socket, String request) throws Exception {
		engine.EncryptData(ByteBuffer.wrap(request.getBytes(StandardCharsets.US_ASCII)), ByteBuffer.allocateDirect(32768));
		StringBuilder reply = new StringBuilder();
		try {
			ByteBuffer record;
			while ((record = ReadRecord(socket.getInputStream())) != null) {
				ByteBuffer plain = ByteBuffer.allocate(32768);
				long size = engine.OnTransportData(record, plain);
				// A negative result ends reading.
				if (size < 0) {
					break;
				}
				reply.append(new String(plain.array(), 0, (int) size, StandardCharsets.US_ASCII));
			}
		} catch (SocketTimeoutException e) {
		}
		return reply.toString();
	}

	@Test
	public void Run() throws Exception {
		TestData.InstallKeyStores();
		try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(System.getProperty("port", "4433")))) {
			socket.setSoTimeout(10000);
			CryptoSslEngine engine = Handshake(socket, 1, "localhost", TestData.Read("ca.pem"));
			if (!ShadowCryptoSslEngine.HandshakeStatuses(1).equals(Arrays.asList(true))) {
				System.out.println("Handshake failed: " + ShadowCryptoSslEngine.HandshakeStatuses(1));
				return;
			}
			System.out.println("Handshake done");
			// A shorter wait for the reply, since a peer that keeps the connection open is only
			// noticed through this timeout.
			socket.setSoTimeout(2000);
			System.out.println(Exchange(engine, socket, "GET / HTTP/1.0\r\n\r\n"));
		}
	}
}
