package t3.utils.crypto;

/**
 * Where the key of the stored secrets is kept: the default key file, or the private key store that
 * the master password protects.
 */
public enum KeyStoreType {
	DefaultKeyStore,
	PrivateKeyStore
}
