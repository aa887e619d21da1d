/*
 * Stands in for the device's "AndroidKeyStore" security provider (the hardware-backed key store the
 * fingerprint login keeps its AES key in), which a JVM under Robolectric does not have. It offers
 * the two services the app asks that provider for: KeyStore "AndroidKeyStore" (keys by alias, in
 * memory) and KeyGenerator "AES" initialised with a KeyGenParameterSpec (the new key is stored under
 * the spec's alias). The key itself is a plain AES key; the fingerprint check that guards it on a
 * device is Robolectric's fingerprint shadow. Install once with install().
 */
package stubs.keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AndroidKeyStoreProvider extends Provider {

	/** The keys by alias, shared by every KeyStore instance as on a device. */
	static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

	public AndroidKeyStoreProvider() {
		super("AndroidKeyStore", "1.0", "stand-in for the device key store");
		put("KeyStore.AndroidKeyStore", Store.class.getName());
		put("KeyGenerator.AES", AesGenerator.class.getName());
	}

	/** Adds the provider to this JVM's security providers, once. */
	public static synchronized void install() {
		if (Security.getProvider("AndroidKeyStore") == null)
			Security.addProvider(new AndroidKeyStoreProvider());
	}

	public static class Store extends KeyStoreSpi {
		@Override
		public Key engineGetKey(String alias, char[] password) {
			return KEYS.get(alias);
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return null;
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return null;
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return KEYS.containsKey(alias) ? new Date() : null;
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			KEYS.put(alias, key);
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			KEYS.put(alias, new SecretKeySpec(key, "AES"));
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
		}

		@Override
		public void engineDeleteEntry(String alias) {
			KEYS.remove(alias);
		}

		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(KEYS.keySet());
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return KEYS.containsKey(alias);
		}

		@Override
		public int engineSize() {
			return KEYS.size();
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return KEYS.containsKey(alias);
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return null;
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
		}

		@Override
		public void engineLoad(InputStream stream, char[] password) {
		}
	}

	public static class AesGenerator extends KeyGeneratorSpi {
		private String alias;
		private SecureRandom random = new SecureRandom();

		@Override
		protected void engineInit(SecureRandom random) {
			this.random = random;
		}

		/** Takes the alias from android.security.keystore.KeyGenParameterSpec#getKeystoreAlias. */
		@Override
		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
			try {
				alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException("a KeyGenParameterSpec is needed", e);
			}
			if (random != null)
				this.random = random;
		}

		@Override
		protected void engineInit(int keysize, SecureRandom random) {
			engineInit(random);
		}

		@Override
		protected SecretKey engineGenerateKey() {
			byte[] bytes = new byte[32];
			random.nextBytes(bytes);
			SecretKey key = new SecretKeySpec(bytes, "AES");
			if (alias != null)
				KEYS.put(alias, key);
			return key;
		}
	}
}
