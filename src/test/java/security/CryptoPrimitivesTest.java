/*
 * Checks CommonUtils' static helpers, the streaming Hash and the Symmetric cipher against
 * published vectors and round trips. Bytes wraps ASCII text at position zero as input. Hex reads
 * back a buffer that the code under test has written up to its position.
 */
package security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import io.agora.utils.crypto.CommonUtils;
import io.agora.utils.crypto.Hash;
import io.agora.utils.crypto.Symmetric;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoPrimitivesTest {
	private static ByteBuffer Bytes(String text) {
		return ByteBuffer.wrap(text.getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * Hex flips first, so it reads from 0 up to where the writer stopped. Zero-padding to twice
	 * the byte count keeps leading zero bytes that BigInteger drops: {0x00, 0x0f} gives "000f",
	 * not "f".
	 */
	private static String Hex(ByteBuffer buffer) {
		buffer.flip();
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		return String.format("%0" + bytes.length * 2 + "x", new BigInteger(1, bytes));
	}

	@Test
	public void RandomFillsTheWholeBuffer() {
		ByteBuffer first = ByteBuffer.allocate(32);
		ByteBuffer second = ByteBuffer.allocate(32);
		// Each fill must move the position to the limit, and the two 32-byte results must differ;
		// equal results would mean the generator repeated itself.
		CommonUtils.GeneratorRandom(first);
		CommonUtils.GeneratorRandom(second);
		assertFalse(first.hasRemaining());
		assertFalse(Arrays.equals(first.array(), second.array()));
	}

	@Test
	public void Base64BothWays() {
		// Eight bytes encode to twelve characters with one "=" pad. Decoding must skip the CR/LF
		// and LF breaks inside the text.
		assertEquals("AAECAwQFBgc=", CommonUtils.Base64Encode(ByteBuffer.wrap(new byte[] {0, 1, 2, 3, 4, 5, 6, 7})));
		assertArrayEquals("hello world".getBytes(StandardCharsets.US_ASCII), CommonUtils.Base64Decode("aGVsbG8g\r\nd29y\nbGQ="));
	}

	@Test
	public void KeyDerivationIsPbkdf2() {
		// RFC 6070: two iterations, then several blocks cut to 25 bytes.
		ByteBuffer output = ByteBuffer.allocate(20);
		// The output buffer's remaining size sets how many bytes are derived. Here that is 20, one
		// HMAC-SHA1 block; 25 needs a second block, of which only 5 bytes are kept.
		assertTrue(CommonUtils.KeyDerivation("HmacSHA1", Bytes("salt"), Bytes("password"), 2, output));
		assertEquals("ea6c014dc72d6f8ccd1ed92ace1d41f0d8de8957", Hex(output));
		output = ByteBuffer.allocate(25);
		assertTrue(CommonUtils.KeyDerivation("HmacSHA1", Bytes("saltSALTsaltSALTsaltSALTsaltSALTsalt"),
				Bytes("passwordPASSWORDpassword"), 4096, output));
		assertEquals("3d2eec4fe41c849b80c8d83662c0e44a8b291a964cf2f07038", Hex(output));

		// An empty password and a zero-length output buffer are both refused with false.
		assertFalse(CommonUtils.KeyDerivation("HmacSHA1", Bytes("salt"), Bytes(""), 1, ByteBuffer.allocate(20)));
		assertFalse(CommonUtils.KeyDerivation("HmacSHA1", Bytes("salt"), Bytes("password"), 1, ByteBuffer.allocate(0)));
	}

	@Test
	public void CryptoSupportProbe() {
		assertTrue(CommonUtils.checkCryptoSupport());
	}

	@Test
	public void HashDigestAndHmac() {
		// The false flag and null key give a plain digest. Two Updates followed by Final equal the
		// SHA-256 vector for "abc", so the fed pieces are joined in order.
		Hash sha = new Hash("SHA-256", false, null);
		sha.Update(Bytes("ab"));
		sha.Update(Bytes("c"));
		ByteBuffer out = ByteBuffer.allocate(32);
		sha.Final(out);
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Hex(out));

		// RFC 4231 case 2; Final leaves the MAC ready for reuse, and Reset drops what was fed.
		Hash hmac = new Hash("HmacSHA256", true, "Jefe".getBytes(StandardCharsets.US_ASCII));
		for (int i = 0; i < 2; i++) {
			hmac.Update(Bytes("dropped"));
			hmac.Reset();
			hmac.Update(Bytes("what do ya want for nothing?"));
			// clear sets the position back to zero, so the 32 new MAC bytes overwrite the old ones
			// and Hex reads only them.
			out.clear();
			hmac.Final(out);
			assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843", Hex(out));
		}

		// An empty key fails construction, and then every method does nothing.
		Hash empty = new Hash("HmacSHA256", true, new byte[0]);
		empty.Update(Bytes("data"));
		out.clear();
		empty.Final(out);
		// A position still at zero shows that Final wrote nothing.
		assertEquals(0, out.position());
	}

	@Test
	public void SymmetricCbcRoundTrip() {
		Symmetric aes = new Symmetric();
		// With a 16-byte zero key and a zero IV, 20 bytes of text come out as 32 bytes, two whole
		// AES blocks. Decrypting them gives the 20 bytes back.
		aes.SetCipher("AES/CBC/", 16, true);
		assertTrue(aes.SetKey(ByteBuffer.wrap(new byte[16])));
		ByteBuffer cipherText = ByteBuffer.allocate(64);
		assertEquals(32, aes.Encrypt(Bytes("twenty bytes of text"), ByteBuffer.wrap(new byte[16]), null, cipherText, 0));
		// flip makes the 32 written bytes readable from position zero.
		cipherText.flip();
		ByteBuffer text = ByteBuffer.allocate(20);
		assertEquals(20, aes.Decrypt(cipherText, ByteBuffer.wrap(new byte[16]), null, text, 0));
		// Reading the whole backing array works only because the buffer was allocated at exactly
		// 20 bytes.
		assertEquals("twenty bytes of text", new String(text.array(), StandardCharsets.US_ASCII));
	}

	@Test
	public void SymmetricGcmChecksTagAndAad() {
		Symmetric aes = new Symmetric();
		// The 32-byte key selects AES-256 and the nonce is 12 bytes. The 21 bytes returned are the
		// 5 ciphertext bytes followed by a 16-byte tag, matching the final argument of 16.
		aes.SetCipher("AES/GCM/", 16, false);
		aes.SetKey(ByteBuffer.wrap(new byte[32]));
		ByteBuffer cipherText = ByteBuffer.allocate(21);
		assertEquals(21, aes.Encrypt(Bytes("plain"), ByteBuffer.wrap(new byte[12]), Bytes("aad"), cipherText, 16));
		// sealed is cipherText's backing array, so each fresh wrap reads all 21 bytes from the
		// start.
		byte[] sealed = cipherText.array();

		ByteBuffer text = ByteBuffer.allocate(5);
		assertEquals(5, aes.Decrypt(ByteBuffer.wrap(sealed), ByteBuffer.wrap(new byte[12]), Bytes("aad"), text, 16));
		assertEquals("plain", new String(text.array(), StandardCharsets.US_ASCII));

		// A different AAD, or a flipped ciphertext bit, fails the tag check, and Decrypt reports
		// that as 0 bytes rather than throwing.
		assertEquals(0, aes.Decrypt(ByteBuffer.wrap(sealed), ByteBuffer.wrap(new byte[12]), Bytes("other"), ByteBuffer.allocate(5), 16));
		sealed[0] ^= 1;
		assertEquals(0, aes.Decrypt(ByteBuffer.wrap(sealed), ByteBuffer.wrap(new byte[12]), Bytes("aad"), ByteBuffer.allocate(5), 16));
	}
}
