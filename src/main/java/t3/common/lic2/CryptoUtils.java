/*
 * Converts bytes to standard Base64 text and back.
 */
package t3.common.lic2;

import java.util.Base64;

/**
 * Base64 encoding of binary content.
 */
public final class CryptoUtils {

	private CryptoUtils() {
	}

	public static String base64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] fromBase64(String text) {
		// Invalid Base64 text throws IllegalArgumentException.
		return Base64.getDecoder().decode(text);
	}
}
