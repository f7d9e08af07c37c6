/*
 * Computes either a plain message digest or a keyed HMAC over data given in buffers, chosen when
 * the object is built. If setup fails, both algorithms stay null, and Update, Final and Reset then
 * do nothing. Final writes the result into the caller's buffer, which must have room for it, and
 * resets the algorithm for reuse.
 */
package io.agora.utils.crypto;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Hash {
	private MessageDigest commonAlg = null;
	private Mac hmacAlg = null;

	public Hash(String algorithm, boolean is_hmac, byte[] key) {
		try{
			if(is_hmac) {
				hmacAlg = Mac.getInstance(algorithm);
				if(hmacAlg == null) {
					return;
				}
				SecretKeySpec spec = new SecretKeySpec(key, algorithm);
				hmacAlg.init(spec);
			}else {
				commonAlg = MessageDigest.getInstance(algorithm);
			}
		}catch (Exception e) {
			// Both fields end null here, since commonAlg is set only when its getInstance
			// succeeds.
			hmacAlg = null;
		}
	}

	public void Update(ByteBuffer buffer) {
		if(hmacAlg != null) {
			hmacAlg.update(buffer);
		}else if(commonAlg != null) {
			commonAlg.update(buffer);
		}
	}

	public void Final(ByteBuffer buffer) {
		if(hmacAlg != null) {
			buffer.put(hmacAlg.doFinal());
		}else if(commonAlg != null) {
			buffer.put(commonAlg.digest());
		}
	}

	public void Reset() {
		if(hmacAlg != null) {
			hmacAlg.reset();
		}else if(commonAlg != null) {
			commonAlg.reset();
		}
	}
}
