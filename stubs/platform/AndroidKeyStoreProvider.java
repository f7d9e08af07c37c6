/*
 * Registers two in-memory KeyStoreSpi types under Android's store names, for tests on the JVM.
 */
package platform;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Android platform's key stores, which Robolectric lacks. "AndroidKeyStore" is
 * one in-memory store for the whole process, as on a device; "AndroidCAStore" holds the trusted
 * CA certificates of this machine, read from the JDK's cacerts. Install it with
 * Security.addProvider, as the platform does at start.
 */
public class AndroidKeyStoreProvider extends Provider {
	public AndroidKeyStoreProvider() {
		super("AndroidKeyStoreStandIn", "1.0", "Stand-in for AndroidKeyStore and AndroidCAStore");
		put("KeyStore.AndroidKeyStore", DeviceStore.class.getName());
		put("KeyStore.AndroidCAStore", CAStore.class.getName());
	}

	public static class DeviceStore extends KeyStoreSpi {
		private static final Map<String, KeyStore.Entry> device_entries_ = Collections.synchronizedMap(new LinkedHashMap<String, KeyStore.Entry>());
		protected Map<String, KeyStore.Entry> entries_ = device_entries_;

		@Override
		public void engineLoad(InputStream stream, char[] password) {
		}

		@Override
		public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
			return entries_.get(alias);
		}

		@Override
		public Key engineGetKey(String alias, char[] password) {
			// Android's AndroidKeyStore returns the key for an alias, whereas this throws; entries
			// are read only through engineGetEntry.
			throw new UnsupportedOperationException();
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			KeyStore.Entry entry = entries_.get(alias);
			return entry instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) entry).getCertificateChain() : null;
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			KeyStore.Entry entry = entries_.get(alias);
			if (entry instanceof KeyStore.PrivateKeyEntry) {
				return ((KeyStore.PrivateKeyEntry) entry).getCertificate();
			}
			return entry instanceof KeyStore.TrustedCertificateEntry ? ((KeyStore.TrustedCertificateEntry) entry).getTrustedCertificate() : null;
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			entries_.put(alias, new KeyStore.PrivateKeyEntry((PrivateKey) key, chain));
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			entries_.put(alias, new KeyStore.TrustedCertificateEntry(cert));
		}

		@Override
		public void engineDeleteEntry(String alias) {
			entries_.remove(alias);
		}

		@Override
		public Enumeration<String> engineAliases() {
			synchronized (entries_) {
				return Collections.enumeration(new ArrayList<>(entries_.keySet()));
			}
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return entries_.containsKey(alias);
		}

		@Override
		public int engineSize() {
			// On Android, size() returns the number of entries, whereas here it throws.
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return entries_.get(alias) instanceof KeyStore.PrivateKeyEntry;
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return entries_.get(alias) instanceof KeyStore.TrustedCertificateEntry;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException();
		}
	}

	public static class CAStore extends DeviceStore {
		public CAStore() {
			entries_ = Collections.synchronizedMap(new LinkedHashMap<String, KeyStore.Entry>());
		}

		@Override
		public void engineLoad(InputStream stream, char[] password) {
			// Android's AndroidCAStore lists the device's system and user CA certificates. This
			// reads the JDK's cacerts instead, so its aliases and contents follow that file.
			try (InputStream cacerts = new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts")) {
				KeyStore store = KeyStore.getInstance("JKS");
				store.load(cacerts, null);
				for (String alias : Collections.list(store.aliases())) {
					engineSetCertificateEntry(alias, store.getCertificate(alias));
				}
			} catch (Exception e) {
				throw new IllegalStateException("cannot read the JDK's cacerts", e);
			}
		}
	}
}
