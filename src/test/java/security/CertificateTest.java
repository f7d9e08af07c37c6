/*
 * Tests CryptoCertification objects made by CryptoCertStore. The server certificate, read from a
 * PEM resource, is checked for its issuer, its checks on signatures made with the matching private
 * key, its host-name matching and its DER export, which is imported again and compared. The second
 * test imports the CA certificate from a file, a PEM string and raw DER bytes, and expects the
 * same certificate each way and null for bad or missing input.
 */
package security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Signature;

import io.agora.utils.crypto.CryptoCertStore;
import io.agora.utils.crypto.CryptoCertification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CertificateTest {
	private final CryptoCertStore store_ = new CryptoCertStore();

	@Test
	public void IssuerSignatureHostAndExport() throws Exception {
		CryptoCertification cert = store_.ImportCertFromPemString(TestData.Read("server.pem"));
		assertEquals("CN=Security Test CA", cert.GetIssuerName());

		byte[] data = "signed data".getBytes(StandardCharsets.US_ASCII);
		// Both PKCS#1 v1.5 and PSS signatures made with the server's private key must verify
		// against the certificate's public key.
		for (String algorithm : new String[] {"SHA256withRSA", "SHA256withRSA/PSS"}) {
			Signature signer = Signature.getInstance(algorithm);
			signer.initSign(TestData.ServerKey());
			signer.update(data);
			byte[] signature = signer.sign();
			assertTrue(algorithm, cert.VerifySignature(ByteBuffer.wrap(data), ByteBuffer.wrap(signature)));
			// Flipping the lowest bit of the first signature byte must make the same check fail,
			// so a true result depends on the signature bytes.
			signature[0] ^= 1;
			assertFalse(algorithm, cert.VerifySignature(ByteBuffer.wrap(data), ByteBuffer.wrap(signature)));
		}

		assertTrue(cert.VerifyHost("localhost"));
		assertFalse(cert.VerifyHost("example.com"));

		// Export leaves the position just past the written bytes, so the position equals the
		// encoded length; flip then sets the limit there and the position to zero, so the import
		// reads exactly those bytes.
		ByteBuffer der = cert.Export();
		assertEquals(cert.Get().getEncoded().length, der.position());
		der.flip();
		assertEquals(cert.Get(), store_.ImportCertFromData(der).Get());
	}

	@Test
	public void ImportsFromEachSource() throws Exception {
		// The relative path resolves against the working directory, so this test must run from the
		// project root.
		CryptoCertification ca = store_.ImportCertFromFile(new File("src/test/resources/ca.pem").getPath());
		assertEquals("CN=Security Test CA", ca.Get().getSubjectX500Principal().getName());
		assertEquals(ca.Get(), store_.ImportCertFromPemString(TestData.Read("ca.pem")).Get());
		assertEquals(ca.Get(), store_.ImportCertFromData(ByteBuffer.wrap(ca.Get().getEncoded())).Get());

		// Each importer reports unparseable text, unparseable bytes and a missing file as null,
		// not as an exception.
		assertNull(store_.ImportCertFromPemString("not a certificate"));
		assertNull(store_.ImportCertFromData(ByteBuffer.wrap(new byte[] {1, 2, 3})));
		assertNull(store_.ImportCertFromFile("no/such/file.pem"));
	}
}
