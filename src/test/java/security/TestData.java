/*
 * Loads the PEM resources from the test class path and turns them into the JDK key and certificate
 * objects that the security tests use. InstallKeyStores must run before any code asks for the
 * AndroidKeyStore or AndroidCAStore store types.
 */
package security;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import io.agora.utils.crypto.CryptoCertStore;

import platform.AndroidKeyStoreProvider;

/**
 * The test certificates under src/test/resources, and the platform's key stores.
 */
public class TestData {
	public static String Read(String name) throws Exception {
		// The leading slash resolves the name from the class path root. A missing resource gives a
		// null stream, so readAllBytes throws NullPointerException.
		try (InputStream in = TestData.class.getResourceAsStream("/" + name)) {
			return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
		}
	}

	public static PrivateKey ServerKey() throws Exception {
		// This strips the BEGIN and END lines, and the MIME decoder skips the line breaks. The key
		// must be an unencrypted PKCS#8 RSA key.
		String body = Read("server.key").replaceAll("-----[A-Z ]+-----", "");
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(body)));
	}

	public static X509Certificate Cert(String name) throws Exception {
		return new CryptoCertStore().ImportCertFromPemString(Read(name)).Get();
	}

	/**
	 * Installs the key stores' stand-in once, as the platform does at start.
	 */
	public static void InstallKeyStores() {
		// Later calls find the provider by its name and add nothing.
		if (Security.getProvider("AndroidKeyStoreStandIn") == null) {
			Security.addProvider(new AndroidKeyStoreProvider());
		}
	}
}
