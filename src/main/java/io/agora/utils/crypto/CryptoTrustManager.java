/*
 * Checks TLS server certificates for CryptoSslEngine and for direct chain evaluation. Initialize
 * must run first: it builds the host verifier and picks the X509 trust manager that does the real
 * chain check. That manager trusts the system roots, or only the user CAs and user roots if any
 * were supplied. checkServerTrusted and Evaluate both delegate to it, while client certificates
 * are always rejected.
 */
package io.agora.utils.crypto;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;

public class CryptoTrustManager implements X509TrustManager {
	/**
	 * Chain collected by AppendPemCert and checked as a whole by Evaluate.
	 */
	private List<X509Certificate> certs_ = new ArrayList<>();
	private List<X509Certificate> user_root_certs_ = new ArrayList<>();
	private X509TrustManager system_x509_tm_;
	private X509HostnameVerifier host_verifier_;

	private String host_name_;

	private Map<String, String> user_cas_;

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// The host is matched against the leaf chain[0] before the chain itself is checked.
		if(chain == null || chain.length == 0) {
			throw new CertificateException();
		}
		if(host_verifier_ != null) {
			try {
				host_verifier_.verify(host_name_, chain[0]);
			} catch (Exception e) {
				throw new CertificateException();
			}
		}

		if(system_x509_tm_ == null) {
			throw new CertificateException();
		}

		// The chain is checked with the auth type fixed to "RSA" whatever type was passed in.
		system_x509_tm_.checkServerTrusted(chain, "RSA");
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		assert false;
		throw new CertificateException();
	}

	/**
	 * The certificates become trust anchors, beside the user CAs, when Initialize runs.
	 */
	public void AddUserRootCerts(final String[] pem_list) {
		CryptoCertStore store = new CryptoCertStore();
		for(final String data : pem_list) {
			CryptoCertification cert = store.ImportCertFromPemString(data);
			if(cert != null) {
				user_root_certs_.add(cert.Get());
			}
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}

	public void SetHostName(String host) {
		host_name_ = host;
	}

	public void SetUserCAs(Map<String, String> user_cas) {
		user_cas_ = user_cas;
	}

	/**
	 * With no user CAs or user roots the keyStore stays null, so the factory uses the system
	 * default roots. Otherwise only the user CAs and user roots of this call become trust anchors,
	 * in a new in-memory key store. Entries that fail to parse are skipped.
	 */
	public boolean Initialize() {
		try {
			// With no host set, no verifier is made and checkServerTrusted skips name matching.
			if (host_name_ != null) {
				host_verifier_ = new BrowserCompatHostnameVerifier();
			}

			KeyStore keyStore = null;

			// && binds tighter than ||, so user roots alone also create a custom store.
			if (user_cas_ != null && !user_cas_.isEmpty() || !user_root_certs_.isEmpty()) {
				keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				keyStore.load(null);

				for (X509Certificate root : user_root_certs_) {
					// The alias is the subject name, so two roots with the same subject keep only
					// the last.
					keyStore.setCertificateEntry(root.getSubjectX500Principal().getName(), root);
				}

				CryptoCertStore store = new CryptoCertStore();
				for (Map.Entry<String, String> item : user_cas_ == null ? Collections.<String, String>emptyMap().entrySet() : user_cas_.entrySet()) {

					CryptoCertification cert = store.ImportCertFromPemString(item.getValue());
					if (cert == null) {
						continue;
					}
					keyStore.setCertificateEntry(item.getKey(), cert.Get());
				}
			}

			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);

			TrustManager[] tms = tmf.getTrustManagers();

			// Takes the first X509 trust manager; if there is none, the field stays null and later
			// checks fail.
			for(final TrustManager item : tms) {
				if(item instanceof X509TrustManager) {
					system_x509_tm_ = (X509TrustManager)item;
					break;
				}
			}
		}catch(Exception e) {
			return false;
		}

		return true;
	}

	public void AppendPemCert(String pemcert) {
		CryptoCertStore store = new CryptoCertStore();

		CryptoCertification cert = store.ImportCertFromPemString(pemcert);

		if(cert == null) {
			return;
		}

		certs_.add(cert.Get());
	}

	/**
	 * Returns false if Initialize has not set a trust manager or the collected chain does not
	 * validate.
	 */
	public boolean Evaluate() {
		try {
			X509Certificate[] certs = new X509Certificate[certs_.size()];

			certs_.toArray(certs);

			if (system_x509_tm_ == null) {
				return false;
			}

			system_x509_tm_.checkServerTrusted(certs, "RSA");
		}catch (Exception e) {
			return false;
		}
		return true;
	}
}
