/*
 * Wraps one X.509 certificate to expose its issuer, verify RSA signatures with its public key,
 * match host names and export its DER encoding.
 */
package io.agora.utils.crypto;

import java.nio.ByteBuffer;
import java.security.Signature;
import java.security.cert.X509Certificate;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;

public class CryptoCertification {
	private X509Certificate cert_ = null;

	public CryptoCertification(X509Certificate x509Certificate) {
		cert_ = x509Certificate;
	}

	public String GetIssuerName() {
		return cert_.getIssuerX500Principal().getName();
	}

	/**
	 * Consumes both buffers. It tries SHA-256 RSA with PKCS#1 v1.5 padding, then with PSS, and
	 * returns true on the first that verifies. An algorithm the platform lacks is skipped.
	 */
	public boolean VerifySignature(ByteBuffer data, ByteBuffer signature) {
		if(!data.hasRemaining() || !signature.hasRemaining()) {
			return false;
		}

		byte[] content = new byte[data.remaining()];

		data.get(content);

		byte[] sig = new byte[signature.remaining()];

		signature.get(sig);

		Signature[] sigs = new Signature[2];

		for(int i = 0; i < sigs.length; ++ i) {
			sigs[i] = null;
		}

		try {
			sigs[0] = Signature.getInstance("SHA256withRSA");
		} catch (Exception e) {

		}

		try {
			sigs[1] = Signature.getInstance("SHA256withRSA/PSS");
		} catch (Exception e) {

		}

		if(cert_.getPublicKey() == null) {
			return false;
		}

		for(int i = 0; i < sigs.length; ++ i) {
			if(sigs[i] == null) {
				continue;
			}
			try {
				sigs[i].initVerify(cert_);
				sigs[i].update(content);
				if(sigs[i].verify(sig)) {
					return true;
				}
			} catch (Exception e) {
			}
		}

		return false;
	}

	/**
	 * Uses browser-compatible matching of the host against the certificate's names; any mismatch
	 * or error gives false.
	 */
	public boolean VerifyHost(String host) {
		X509HostnameVerifier hv = new BrowserCompatHostnameVerifier();
		try {
			hv.verify(host, cert_);
			return true;
		} catch (Exception e) {
			return  false;
		}
	}

	/**
	 * The returned direct buffer has its position at the end of the data, so callers flip or
	 * rewind it before reading.
	 */
	public ByteBuffer Export() {
		try {
			byte[] data = cert_.getEncoded();
			ByteBuffer buffer = ByteBuffer.allocateDirect(data.length);
			buffer.put(data);
			return buffer;
		}catch (Exception e) {
			return null;
		}
	}

	public X509Certificate Get() {
		return cert_;
	}
}
