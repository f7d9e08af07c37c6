/*
 * Runs a TLS session over an SSLEngine whose network bytes come from and go to native code through
 * nativeHandle_. Setters collect host, user CAs and cipher suites, which Initialize then reads to
 * build the context, so they must be called first. BeginHandshake starts the exchange, and
 * OnTransportData feeds received bytes through a loop driven by the handshake status. Once the
 * handshake is done, it decrypts application data, and EncryptData encrypts outgoing data.
 * ChangeHandshakeStatus keeps broken_ and handshake_done_ in step and reports the result to native
 * code.
 */
package io.agora.utils.crypto;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;

public class CryptoSslEngine {
	private SSLContext context_;
	private SSLEngine engine_;
	/**
	 * Opaque value passed back to every native call; it must be set before any data moves.
	 */
	private long nativeHandle_ = 0;
	/**
	 * Set on any handshake or transport failure; OnTransportData then refuses input until
	 * BeginHandshake clears it.
	 */
	private boolean broken_ = false;
	private boolean handshake_done_ = false;
	private String verify_host_;
	private boolean is_client_;
	private List<String> ciphers_ = new ArrayList<>();
	private Map<String, String> user_cas_ = new HashMap<>();

	public void SetVerifyHost(String host) {
		verify_host_ = host;
	}

	public void AddUserCA(String alias, String ca_data) {
		user_cas_.put(alias, ca_data);
	}

	public void AddCipherSuite(String cipher) {
		ciphers_.add(cipher);
	}

	public CryptoSslEngine(boolean is_client) {
		is_client_ = is_client;
	}

	public void SetNativeHandle(long handle) {
		nativeHandle_ = handle;
	}

	/**
	 * Returns false if the trust manager or context cannot be set up. An explicit cipher list
	 * replaces the engine defaults, and the fallback signalling suite is removed from either list.
	 */
	public boolean Initialize() {
		final String TLS_FALLBACK_SCSV = "TLS_FALLBACK_SCSV";
		try {
			context_ = SSLContext.getInstance("TLS");
			CryptoTrustManager trustManager = new CryptoTrustManager();
			trustManager.SetHostName(verify_host_);
			trustManager.SetUserCAs(user_cas_);
			if(!trustManager.Initialize()) {
				return false;
			}
			context_.init(null, new TrustManager[]{trustManager}, null);
		}catch(Exception e) {
			return false;
		}

		this.engine_ = context_.createSSLEngine();

		SSLParameters parameters = new SSLParameters();
		List<String> cipherSuites = new ArrayList<>();

		if(!ciphers_.isEmpty()) {
			for(String item : ciphers_) {
				if(item.contains(TLS_FALLBACK_SCSV)) {
					continue;
				}
				cipherSuites.add(item);
			}
		}else {
			for(String item : engine_.getEnabledCipherSuites()) {
				if(!item.contains(TLS_FALLBACK_SCSV)) {
					cipherSuites.add(item);
				}
			}
		}

		String[] cipherSuitesArray = new String[cipherSuites.size()];
		cipherSuites.toArray(cipherSuitesArray);

		parameters.setCipherSuites(cipherSuitesArray);
		if(!is_client_) {
			// As a server the engine demands a client certificate.
			parameters.setNeedClientAuth(true);
		}
		parameters.setProtocols(engine_.getEnabledProtocols());
		engine_.setSSLParameters(parameters);
		engine_.setUseClientMode(is_client_);
		return true;
	}
	private final static long TRANSPORT_FAILED = -1;
	/**
	 * Returns the number of decrypted bytes written to plain, 0 while the handshake is still in
	 * progress or waits for input, or TRANSPORT_FAILED.
	 */
	public long OnTransportData(final ByteBuffer data, ByteBuffer plain) {
		if(broken_) {
			return TRANSPORT_FAILED;
		}
		ByteBuffer input = data == null ? EMPTY : data;
		try {
			while(true) {
				switch (engine_.getHandshakeStatus()) {
					case FINISHED:
					case NOT_HANDSHAKING:{
						if(!handshake_done_) {
							// Before the handshake is done the engine is restarted, and the loop
							// then follows its new status.
							engine_.beginHandshake();
							break;
						}
						ChangeHandshakeStatus(true);
						long plain_size = 0;
						boolean has_plain_data = plain != null && plain.hasRemaining();
						engine_.unwrap(input, plain);
						if(has_plain_data) {
							// plain's position after the unwrap; this is the plaintext count when
							// plain starts at position 0.
							plain_size = plain.position();
						}
						return plain_size;
					}
					case NEED_TASK: {
						engine_.getDelegatedTask().run();
						break;
					}
					case NEED_WRAP: {
						// Outgoing handshake records are built with empty application data and
						// sent straight to native code.
						ByteBuffer outbuffer = ByteBuffer.allocateDirect(engine_.getSession().getPacketBufferSize());
						SSLEngineResult result = engine_.wrap(EMPTY, outbuffer);
						if (result.getStatus().equals(SSLEngineResult.Status.CLOSED)) {
							ChangeHandshakeStatus(false);
							return TRANSPORT_FAILED;
						}
						if (result.getStatus().equals(SSLEngineResult.Status.BUFFER_OVERFLOW)) {
							ChangeHandshakeStatus(false);
							return TRANSPORT_FAILED;
						}
						outbuffer.flip();
						if(outbuffer.limit() != 0) {
							nativeTransportWrite(nativeHandle_, outbuffer, outbuffer.limit());
						}
						if(result.getHandshakeStatus().equals(SSLEngineResult.HandshakeStatus.FINISHED)) {
							ChangeHandshakeStatus(true);
							return 0;
						}
						break;
					}
					case NEED_UNWRAP: {
						// Waits for more network data; returning here keeps the loop from
						// spinning.
						if(!input.hasRemaining()) {
							return 0;
						}
						SSLEngineResult result = engine_.unwrap(input, EMPTY);
						if (result.getStatus().equals(SSLEngineResult.Status.CLOSED)) {
							ChangeHandshakeStatus(false);
							return TRANSPORT_FAILED;
						}
						// A record cut short waits for the rest, which comes with the next call.
						if (result.getStatus().equals(SSLEngineResult.Status.BUFFER_UNDERFLOW)) {
							return 0;
						}

						if(result.getHandshakeStatus().equals(SSLEngineResult.HandshakeStatus.FINISHED)) {
							ChangeHandshakeStatus(true);
							return 0;
						}
						break;
					}
				}
			}
		}catch(Exception e) {
			// Once the handshake is done, later errors return failure without a second
			// notification.
			if(!handshake_done_) {
				ChangeHandshakeStatus(false);
			}
			return TRANSPORT_FAILED;
		}
	}

	/**
	 * Fails until the handshake is done. It returns data's position after the wrap, which is the
	 * consumed byte count when data starts at position 0. Records are sent only when some input
	 * was consumed.
	 */
	public long EncryptData(ByteBuffer data, ByteBuffer outbuffer) {
		if(!handshake_done_) {
			return TRANSPORT_FAILED;
		}
		try {
			engine_.wrap(data, outbuffer);
		}catch(Exception e) {
			return TRANSPORT_FAILED;
		}

		long encrypt_size = data.position();
		if(encrypt_size != 0) {
			outbuffer.flip();
			nativeTransportWrite(nativeHandle_, outbuffer, outbuffer.limit());
		}
		return encrypt_size;
	}

	/**
	 * Returns 1 when the handshake is started or already finished and 0 on an exception. The empty
	 * call sends the first handshake records when the engine needs to write.
	 */
	public long BeginHandshake() {
		if(engine_.getHandshakeStatus().equals(SSLEngineResult.HandshakeStatus.FINISHED)) {
			return 1;
		}
		try {
			broken_ = false;
			engine_.beginHandshake();
			OnTransportData(EMPTY, EMPTY);
			return 1;
		}catch(Exception e) {
			ChangeHandshakeStatus(false);
			return 0;
		}
	}

	/**
	 * A failure is reported every time. A success is reported only on the first transition to
	 * done.
	 */
	private void ChangeHandshakeStatus(boolean success) {
		if(!success) {
			broken_ = true;
			nativeNotifyHandshakeStatus(nativeHandle_, false);
			return;
		}
		boolean should_notify = !handshake_done_;
		broken_ = false;
		handshake_done_ = true;
		if(should_notify) {
			nativeNotifyHandshakeStatus(nativeHandle_, true);
		}
	}

	private static native long nativeTransportWrite(long nativeHandle, ByteBuffer data, long len);

	private static native void nativeNotifyHandshakeStatus(long nativeHandle, boolean success);

	/**
	 * Zero-capacity buffer, used both as empty input and as an output with no room.
	 */
	private ByteBuffer EMPTY = ByteBuffer.allocate(0);

}
