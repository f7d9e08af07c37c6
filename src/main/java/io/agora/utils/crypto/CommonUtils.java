/*
 * Provides static helpers for secure random filling, Base64 conversion, PBKDF2 key derivation and
 * a cached check for elliptic-curve support. KeyDerivation copies its buffers into arrays and
 * calls pbkdf2GenerateDerivedKey. That method keys one Mac with the password and calls pbkdf2F
 * once per output block, writing each block into one shared result array. checkCryptoSupport runs
 * its probe once and keeps the result in a static field.
 */
package io.agora.utils.crypto;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

import javax.crypto.Mac;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class CommonUtils {
	/**
	 * Null until checkCryptoSupport first runs; after that it holds that call's result for every
	 * later call.
	 */
	private static Boolean mSystemCryptoSupport = null;

	/**
	 * Fills exactly output.remaining() bytes and leaves the position at the limit.
	 */
	public static void GeneratorRandom(ByteBuffer output) {
		SecureRandom random = new SecureRandom();
		byte[] bytes = new byte[output.remaining()];
		random.nextBytes(bytes);
		output.put(bytes);
	}

	public static String Base64Encode(ByteBuffer input) {
		byte[] bytes = new byte[input.remaining()];
		input.get(bytes);
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

	/**
	 * Removes CRLF and LF line breaks first, so PEM-style wrapped text decodes the same as one
	 * unbroken line.
	 */
	public static byte[] Base64Decode(String input) {
		input = input.replace("\r\n", "");
		input = input.replace("\n", "");
		return Base64.decode(input, Base64.DEFAULT);
	}

	/**
	 * Computes one PBKDF2 block into out[offset .. offset+macLen). It is U1 = MAC(salt ||
	 * blockIndex), then each later U is the MAC of the previous U, XORed into out. Here blockIndex
	 * is the 4-byte block index. The mac must already be keyed.
	 */
	private static void pbkdf2F(Mac mac, byte[] temp, byte[] salt, int count, byte[] blockIndex, byte[] out, int offset) throws ShortBufferException {
		// A zero count would skip the XOR loop and change the result, so it is rejected here
		// instead.
		if (count == 0)
		{
			throw new IllegalArgumentException("iteration count must be at least 1.");
		}

		if (salt != null)
		{
			mac.update(salt, 0, salt.length);
		}

		mac.update(blockIndex, 0, blockIndex.length);
		mac.doFinal(temp, 0);

		System.arraycopy(temp, 0, out, offset, temp.length);

		for (int j = 1; j < count; j++)
		{
			mac.update(temp, 0, temp.length);
			mac.doFinal(temp, 0);

			for (int k = 0; k != temp.length; k++)
			{
				out[offset + k] ^= temp[k];
			}
		}
	}

	/**
	 * Returns whole MAC blocks, so the result can be longer than key_length; the caller trims it.
	 */
	private static byte[] pbkdf2GenerateDerivedKey(String algorithm, byte[] password, byte[] salt,
												   int iterations, int key_length)
			throws NoSuchAlgorithmException, InvalidKeyException, ShortBufferException
	{
		Mac mac = Mac.getInstance(algorithm);
		SecretKeySpec key_spec = new SecretKeySpec(password, algorithm);
		mac.init(key_spec);

		byte[] temp = new byte[mac.getMacLength()];
		byte[] blockIndex = new byte[4];
		// The block count rounds up: with a 32-byte MAC and key_length 40, (40 + 31) / 32 = 2
		// blocks, so res is 64 bytes.
		byte[] res = new byte[mac.getMacLength() * ((key_length + mac.getMacLength() - 1) / mac.getMacLength())];

		int offset = 0;

		for (int i = 1; i <= (key_length + mac.getMacLength() - 1) / mac.getMacLength(); i++)
		{
			// blockIndex starts all zero, so the first pass makes it 1, as PBKDF2 requires; a byte
			// that wraps to 0 carries into the byte before it.
			for (int j = 3; (++blockIndex[j]) == 0; j--){
				// increment the big-endian block counter
			}

			pbkdf2F(mac, temp, salt, iterations, blockIndex, res, offset);

			offset += mac.getMacLength();
		}

		return res;
	}

	/**
	 * Returns false on an empty password or output, or when any step throws, such as an unknown
	 * algorithm or a zero iteration count. An empty salt is treated the same as no salt.
	 */
	public static boolean KeyDerivation(String algorithm, final ByteBuffer salt,
										final ByteBuffer password, int iterations, ByteBuffer output) {

		if (password == null || !password.hasRemaining()) {
			return false;
		}
		if (output == null || !output.hasRemaining()) {
			return false;
		}
		try {
			byte[] password_bytes = new byte[password.remaining()];
			password.get(password_bytes);
			byte[] salt_bytes = null;
			if (salt != null && salt.hasRemaining()) {
				salt_bytes = new byte[salt.remaining()];
				salt.get(salt_bytes);
			}
			byte[] hash = pbkdf2GenerateDerivedKey(algorithm, password_bytes, salt_bytes,
					iterations, output.remaining());
			// For the 40-byte example only the first 40 of the 64 derived bytes are copied.
			output.put(hash, 0, Math.min(hash.length, output.remaining()));
		} catch(Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * The first call probes for secp256r1 parameters and an EC KeyFactory; any exception caches
	 * false.
	 */
	public static boolean checkCryptoSupport() {
        if(mSystemCryptoSupport == null) {
            try {
                AlgorithmParameters algorithmParameters = AlgorithmParameters.getInstance("EC");
                algorithmParameters.init(new ECGenParameterSpec("secp256r1"));
                algorithmParameters.getParameterSpec(ECParameterSpec.class);

                KeyFactory.getInstance("EC");
                mSystemCryptoSupport = true;
            } catch (Exception e) {
                mSystemCryptoSupport = false;
            }
        }

		return mSystemCryptoSupport;
	}
}
