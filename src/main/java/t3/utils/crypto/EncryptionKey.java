package t3.utils.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.pmw.tinylog.Logger;

import t3.utils.AppDirectories;
import t3.utils.security.keys.cache.CryptoCache;
import t3.utils.settings.AppSettings;

/**
 * A 256-bit AES key that encrypts the user's stored secrets with AES/GCM. The default key is a file
 * in the keys folder; a private key sits in a PKCS12 key store protected by the master password.
 * Decrypting with another key than the one that encrypted fails with a SecurityException.
 */
public final class EncryptionKey {
	private static final String DEFAULT_FILE = "default.key";
	private static final String PRIVATE_FILE = "private.p12";
	private static final String ALIAS = "secrets";
	private static final int IV_LENGTH = 12;
	private static final SecureRandom RANDOM = new SecureRandom();

	private final byte[] key;
	private final KeyStoreType keyStoreType;

	private EncryptionKey(byte[] key, KeyStoreType keyStoreType) {
		this.key = key;
		this.keyStoreType = keyStoreType;
	}

	/**
	 * The key in use. The default key is loaded on demand; a private key store must have been
	 * unlocked first (SecretStore does that at start).
	 */
	public static synchronized EncryptionKey current() {
		EncryptionKey key = CryptoCache.get();
		if (key == null) {
			if (AppSettings.getInstance().getKeyStoreType() == KeyStoreType.PrivateKeyStore) {
				throw new IllegalStateException("The private key store is locked");
			}
			key = defaultKey();
			CryptoCache.put(key);
		}
		return key;
	}

	public static void setCurrent(EncryptionKey key) {
		CryptoCache.put(key);
	}

	public static void clearCurrent() {
		CryptoCache.clear();
	}

	/**
	 * The default key, created on first use.
	 */
	public static EncryptionKey defaultKey() {
		Path file = keyFile(DEFAULT_FILE);
		try {
			if (!Files.exists(file)) {
				Files.write(file, randomBytes(32));
			}
			return new EncryptionKey(Files.readAllBytes(file), KeyStoreType.DefaultKeyStore);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Creates a new key and writes it to the private key store under the given master password,
	 * replacing any earlier store.
	 */
	public static EncryptionKey fromPassword(char[] password) throws GeneralSecurityException, IOException {
		byte[] key = randomBytes(32);
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setEntry(ALIAS, new KeyStore.SecretKeyEntry(new SecretKeySpec(key, "AES")), new KeyStore.PasswordProtection(password));
		try (OutputStream out = Files.newOutputStream(keyFile(PRIVATE_FILE))) {
			store.store(out, password);
		}
		return new EncryptionKey(key, KeyStoreType.PrivateKeyStore);
	}

	/**
	 * Opens the private key store; a wrong master password throws.
	 */
	public static EncryptionKey unlock(char[] password) throws GeneralSecurityException, IOException {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keyFile(PRIVATE_FILE))) {
			store.load(in, password);
		}
		return new EncryptionKey(store.getKey(ALIAS, password).getEncoded(), KeyStoreType.PrivateKeyStore);
	}

	public static boolean exists() {
		return Files.exists(keyFile(PRIVATE_FILE));
	}

	public static void deletePrivateKeyStore() {
		try {
			Files.deleteIfExists(keyFile(PRIVATE_FILE));
		} catch (IOException e) {
			Logger.error(e, "Cannot delete the private key store");
		}
	}

	/**
	 * Wipes the key from memory and stops using it.
	 */
	public static synchronized void delete(EncryptionKey key) {
		if (CryptoCache.get() == key) {
			CryptoCache.clear();
		}
		key.close();
	}

	public static byte[] newIv() {
		return randomBytes(IV_LENGTH);
	}

	public KeyStoreType getKeyStoreType() {
		return keyStoreType;
	}

	public byte[] encrypt(byte[] data, byte[] iv) {
		return crypt(Cipher.ENCRYPT_MODE, data, iv);
	}

	public byte[] decrypt(byte[] data, byte[] iv) {
		return crypt(Cipher.DECRYPT_MODE, data, iv);
	}

	/**
	 * Decrypts the older stored form, which starts with its IV, to the password it holds.
	 */
	public char[] decrypt(byte[] data) {
		byte[] plain = decrypt(Arrays.copyOfRange(data, IV_LENGTH, data.length), Arrays.copyOf(data, IV_LENGTH));
		return new String(plain, StandardCharsets.UTF_8).toCharArray();
	}

	public void close() {
		Arrays.fill(key, (byte) 0);
	}

	private byte[] crypt(int mode, byte[] data, byte[] iv) {
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new SecurityException(mode == Cipher.ENCRYPT_MODE ? "Cannot encrypt" : "Cannot decrypt with this key", e);
		}
	}

	private static byte[] randomBytes(int length) {
		byte[] bytes = new byte[length];
		RANDOM.nextBytes(bytes);
		return bytes;
	}

	private static Path keyFile(String name) {
		return AppDirectories.resolveDirectory("keys").resolve(name);
	}
}
