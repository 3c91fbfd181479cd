package t3.utils.security.keys.cache;

import t3.utils.crypto.EncryptionKey;

/**
 * Holds the key in use once it is loaded or unlocked, so it is read or asked for only once.
 */
public final class CryptoCache {
	private static EncryptionKey current;

	private CryptoCache() {
	}

	public static synchronized EncryptionKey get() {
		return current;
	}

	public static synchronized void put(EncryptionKey key) {
		current = key;
	}

	/**
	 * Forgets the key, so the next use loads it again for the key store type in the settings.
	 */
	public static synchronized void clear() {
		current = null;
	}
}
