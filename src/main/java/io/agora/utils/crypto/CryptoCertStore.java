/*
 * Loads X.509 certificates from files, PEM text or raw DER bytes, and reads certificates and keys
 * from the platform stores. The three import methods all lead to ImportFromStream, which returns
 * the first X.509 certificate it parses. The lookups use either the system CA store, cached in a
 * static field by AndroidCAStore, or the AndroidKeyStore. Failures become null results rather than
 * exceptions.
 */
package io.agora.utils.crypto;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class CryptoCertStore {
	/**
	 * Shared by all instances; set only after a successful load in AndroidCAStore.
	 */
	private static KeyStore root_ca_store_ = null;

	/**
	 * Parses certificates one after another until the stream is drained and skips any that are not
	 * X.509. Only the first one found is returned, and null means none was parsed.
	 */
	private CryptoCertification ImportFromStream(BufferedInputStream bio) throws CertificateException, IOException {
		CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
		if(certificateFactory == null) {
			return null;
		}
		List<CryptoCertification> certs = new ArrayList<>();
		while (bio.available() > 0) {
			Certificate cert = certificateFactory.generateCertificate(bio);
			if(!(cert instanceof X509Certificate)) {
				continue;
			}
			certs.add(new CryptoCertification((X509Certificate) cert));
		}
		if(certs.size() == 0) {
			return null;
		}
		return certs.get(0);
	}
	/**
	 * Any open or parse error gives null.
	 */
	public CryptoCertification ImportCertFromFile(String path) {
		try {
			FileInputStream fileInputStream = new FileInputStream(path);
			return ImportFromStream(new BufferedInputStream(fileInputStream));
		}catch (Exception e) {
			return null;
		}
	}

	/**
	 * The text is turned into bytes with the platform default charset before parsing.
	 */
	public CryptoCertification ImportCertFromPemString(String string) {
		try {
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(string.getBytes());
			return ImportFromStream(new BufferedInputStream(byteArrayInputStream));
		}catch (Exception e) {
			return null;
		}
	}

	/**
	 * Wraps the DER bytes in PEM markers. Base64.DEFAULT ends the encoded text with a line break,
	 * so the END marker starts on its own line. The buffer is consumed.
	 */
	public CryptoCertification ImportCertFromData(ByteBuffer buffer) {
		try {
			byte[] data = new byte[buffer.remaining()];
			buffer.get(data);

			StringBuilder sb = new StringBuilder();
			sb.append("-----BEGIN CERTIFICATE-----\n");
			sb.append(new String(Base64.encode(data, Base64.DEFAULT)));
			sb.append("-----END CERTIFICATE-----");

			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(sb.toString().getBytes());
			return ImportFromStream(new BufferedInputStream(byteArrayInputStream));
		}catch(Exception e) {
			return null;
		}
	}

	/**
	 * Looks up the alias in the system CA store and returns null if it is absent, not X.509, or
	 * the store cannot load.
	 */
	public CryptoCertification GetCertByName(String name) {
		try {
			KeyStore store = AndroidCAStore();
			if(store == null) {
				return null;
			}
			Certificate certificate = store.getCertificate(name);
			if(certificate == null) {
				return null;
			}
			if(!(certificate instanceof X509Certificate)) {
				return null;
			}
			return new CryptoCertification((X509Certificate) certificate);
		}catch (Exception e) {
			return null;
		}
	}

	/**
	 * Only private-key entries qualify; the public key comes from the certificate stored with that
	 * entry.
	 */
	public AsymmetricKeyPair GetKeyPairByName(String name, String password) {
		try {
			KeyStore store = KeyStore.getInstance("AndroidKeyStore");

			store.load(null);

			KeyStore.Entry entry = store.getEntry(name, null);
			if(null == entry) {
				return null;
			}
			if(!(entry instanceof KeyStore.PrivateKeyEntry)) {
				return null;
			}

			PrivateKey key = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
			PublicKey publicKey = ((KeyStore.PrivateKeyEntry)entry).getCertificate().getPublicKey();

			AsymmetricKeyPair keyPair = new AsymmetricKeyPair();
			keyPair.SetKeyPair(key, publicKey);

			return keyPair;
		}catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the String aliases of the certificate entries that hold X.509 certificates. No match
	 * gives an empty array, and a failure gives null.
	 */
	public Object[] GetAllTrustedCerts() {
		try {
			List<String> list = new ArrayList<>();
			KeyStore store = AndroidCAStore();
			if(null == store) {
				return null;
			}
			Enumeration<String> enum_content = store.aliases();
			while (enum_content.hasMoreElements()) {
				String alias = enum_content.nextElement();
				if(store.isCertificateEntry(alias)) {
					if(store.getCertificate(alias) instanceof  X509Certificate) {
						list.add(alias);
					}
				}
			}
			return list.toArray();
		}catch (Exception e) {
			return null;
		}
	}

	/**
	 * Collects the aliases of key entries in the AndroidKeyStore; certificate-only entries are
	 * left out.
	 */
	public Object[] GetAllKeys() {
		try {
			List<String> list = new ArrayList<>();
			KeyStore store = KeyStore.getInstance("AndroidKeyStore");
			if(store == null) {
				return null;
			}

			store.load(null);
			Enumeration<String> enum_content = store.aliases();
			while (enum_content.hasMoreElements()) {
				String alias = enum_content.nextElement();
				if(store.isKeyEntry(alias)) {
					list.add(alias);
				}
			}
			return list.toArray();
		}catch (Exception e) {
			return null;
		}
	}

	/**
	 * A failed load leaves the cache null, so the next call tries again.
	 */
	public static KeyStore AndroidCAStore() {
		if(root_ca_store_ != null) {
			return root_ca_store_;
		}
		try {
			root_ca_store_ = KeyStore.getInstance("AndroidCAStore");
			root_ca_store_.load(null);
		} catch (Exception e) {
			root_ca_store_ = null;
		}
		return root_ca_store_;
	}
}
