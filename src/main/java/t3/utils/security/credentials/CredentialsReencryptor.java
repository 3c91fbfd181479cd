package t3.utils.security.credentials;

import java.util.Arrays;

import t3.utils.crypto.EncryptionKey;

/**
 * Moves stored credentials from one key to another, for example when the key store changes.
 */
public final class CredentialsReencryptor {

	private CredentialsReencryptor() {
	}

	/**
	 * Decrypts with oldKey and encrypts with newKey under a new IV; unset credentials are returned
	 * as they are.
	 */
	public static EncryptedCredentials reencrypt(EncryptedCredentials credentials, EncryptionKey oldKey, EncryptionKey newKey) {
		if (!credentials.isSet()) {
			return credentials;
		}
		char[] password = credentials.decrypt(oldKey);
		try {
			return new EncryptedCredentials(newKey, password);
		} finally {
			Arrays.fill(password, '\0');
		}
	}
}
