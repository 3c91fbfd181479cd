package t3.utils.security.credentials;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Function;

import t3.utils.crypto.EncryptionKey;

/**
 * A password stored encrypted with the current EncryptionKey: the cipher text and its IV. It is
 * decrypted only for the moment it is used, and the plain characters are wiped afterwards.
 */
public class EncryptedCredentials {
	private final byte[] encryptedPassword;
	private final byte[] iv;

	/**
	 * No password.
	 */
	public EncryptedCredentials() {
		this(new byte[0], new byte[0]);
	}

	public EncryptedCredentials(byte[] encryptedPassword, byte[] iv) {
		this.encryptedPassword = encryptedPassword;
		this.iv = iv;
	}

	/**
	 * Encrypts the password with the current key.
	 */
	public EncryptedCredentials(char[] password) {
		this(EncryptionKey.current(), password);
	}

	EncryptedCredentials(EncryptionKey key, char[] password) {
		iv = EncryptionKey.newIv();
		encryptedPassword = key.encrypt(new String(password).getBytes(StandardCharsets.UTF_8), iv);
	}

	public boolean isSet() {
		return encryptedPassword != null && encryptedPassword.length > 0;
	}

	public byte[] getEncryptedPassword() {
		return encryptedPassword;
	}

	public byte[] getIv() {
		return iv;
	}

	/**
	 * Gives the function the password decrypted with the current key, or null when none is set.
	 */
	public <T> T withDecrypted(Function<char[], T> function) {
		if (!isSet()) {
			return function.apply(null);
		}
		char[] password = decrypt(EncryptionKey.current());
		try {
			return function.apply(password);
		} finally {
			Arrays.fill(password, '\0');
		}
	}

	/**
	 * Like withDecrypted, but an unset password is given as an empty array.
	 */
	public void usePassword(Consumer<char[]> consumer) {
		withDecrypted(password -> {
			consumer.accept(password == null ? new char[0] : password);
			return null;
		});
	}

	public String getPlainText() {
		return withDecrypted(password -> password == null ? "" : new String(password));
	}

	char[] decrypt(EncryptionKey key) {
		return new String(key.decrypt(encryptedPassword, iv), StandardCharsets.UTF_8).toCharArray();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof EncryptedCredentials
				&& Arrays.equals(encryptedPassword, ((EncryptedCredentials) o).encryptedPassword)
				&& Arrays.equals(iv, ((EncryptedCredentials) o).iv);
	}

	@Override
	public int hashCode() {
		return 31 * Arrays.hashCode(encryptedPassword) + Arrays.hashCode(iv);
	}
}
