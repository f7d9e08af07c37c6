/*
 * Checks CryptoCertStore's views of the two platform key stores that TestData installs, and
 * CryptoTrustManager's evaluation of the server chain. The device store is one map for the whole
 * process, so EmptyDeviceStore deletes every alias before each test; otherwise entries from an
 * earlier test would show up in GetAllKeys.
 */
package security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import io.agora.utils.crypto.CryptoCertStore;
import io.agora.utils.crypto.CryptoTrustManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreTest {
	private final CryptoCertStore store_ = new CryptoCertStore();
	private KeyStore device_;

	@Before
	public void EmptyDeviceStore() throws Exception {
		TestData.InstallKeyStores();
		device_ = KeyStore.getInstance("AndroidKeyStore");
		device_.load(null);
		// Collections.list copies the aliases first, so deleting entries does not disturb the
		// iteration.
		for (String alias : Collections.list(device_.aliases())) {
			device_.deleteEntry(alias);
		}
	}

	@Test
	public void TrustedCertsOfTheCAStore() {
		Object[] aliases = store_.GetAllTrustedCerts();
		assertTrue(aliases.length > 0);
		// The first trusted alias must name a self-signed root, one whose subject equals its
		// issuer. An unknown alias gives null.
		X509Certificate first = store_.GetCertByName((String) aliases[0]).Get();
		assertEquals(first.getSubjectX500Principal(), first.getIssuerX500Principal());
		assertNull(store_.GetCertByName("no such alias"));
	}

	@Test
	public void KeysOfTheDeviceStore() throws Exception {
		// The device store now holds one key entry and one certificate entry.
		device_.setKeyEntry("key", TestData.ServerKey(), null, new X509Certificate[] {TestData.Cert("server.pem"), TestData.Cert("ca.pem")});
		device_.setCertificateEntry("ca", TestData.Cert("ca.pem"));

		// Only key entries count as keys, so "ca" is left out. Asking for a key pair under a
		// certificate-only alias, or under an unknown alias, gives null.
		assertEquals(Arrays.asList("key"), Arrays.asList(store_.GetAllKeys()));
		assertNotNull(store_.GetKeyPairByName("key", null));
		assertNull(store_.GetKeyPairByName("ca", null));
		assertNull(store_.GetKeyPairByName("none", null));
	}

	/**
	 * Initialize must succeed before any certificate is appended. The leaf goes first and its CA
	 * second, and the result is the chain's evaluation.
	 */
	private boolean Evaluate(CryptoTrustManager trust) throws Exception {
		assertTrue(trust.Initialize());
		trust.AppendPemCert(TestData.Read("server.pem"));
		trust.AppendPemCert(TestData.Read("ca.pem"));
		return trust.Evaluate();
	}

	@Test
	public void TrustManagerTrustsUserCAsAndRoots() throws Exception {
		// With no user CA, the test CA is not among the trusted roots, so the chain fails.
		assertFalse(Evaluate(new CryptoTrustManager()));

		CryptoTrustManager userCA = new CryptoTrustManager();
		userCA.SetUserCAs(Collections.singletonMap("test-ca", TestData.Read("ca.pem")));
		assertTrue(Evaluate(userCA));

		// The test CA of the first manager is no anchor of a later one with another CA.
		String other = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(
				store_.GetCertByName((String) store_.GetAllTrustedCerts()[0]).Get().getEncoded()) + "\n-----END CERTIFICATE-----\n";
		CryptoTrustManager otherCA = new CryptoTrustManager();
		otherCA.SetUserCAs(Collections.singletonMap("other-ca", other));
		assertFalse(Evaluate(otherCA));

		CryptoTrustManager userRoot = new CryptoTrustManager();
		// A user root certificate anchors the chain just as a user CA does.
		userRoot.AddUserRootCerts(new String[] {TestData.Read("ca.pem")});
		assertTrue(Evaluate(userRoot));
	}

	@Test(expected = CertificateException.class)
	public void TrustManagerRefusesAnotherHostName() throws Exception {
		CryptoTrustManager trust = new CryptoTrustManager();
		trust.SetHostName("example.com");
		trust.SetUserCAs(Collections.singletonMap("test-ca", TestData.Read("ca.pem")));
		assertTrue(trust.Initialize());
		// The chain is trusted through the user CA, yet the host name example.com makes
		// checkServerTrusted throw CertificateException.
		trust.checkServerTrusted(new X509Certificate[] {TestData.Cert("server.pem"), TestData.Cert("ca.pem")}, "RSA");
	}
}
