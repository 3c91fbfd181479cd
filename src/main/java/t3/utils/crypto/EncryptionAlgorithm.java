package t3.utils.crypto;

/**
 * The cipher used for the stored secrets, kept in the settings: the older AES_CBC, or AES_GCM.
 */
public enum EncryptionAlgorithm {
	AES_CBC,
	AES_GCM
}
