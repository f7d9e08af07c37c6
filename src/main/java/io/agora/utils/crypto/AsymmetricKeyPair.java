package io.agora.utils.crypto;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * A private key and its public key, as read from the key store by CryptoCertStore.
 */
public class AsymmetricKeyPair {
	private PrivateKey private_key_ = null;
	private PublicKey public_key_ = null;

	/**
	 * Keeps both references as given, with no check that they are non-null or belong together.
	 */
	public void SetKeyPair(PrivateKey private_key, PublicKey public_key) {
		private_key_ = private_key;
		public_key_ = public_key;
	}
}
