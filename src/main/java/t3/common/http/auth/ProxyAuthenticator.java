/*
 * Supplies credentials to java.net authentication from a username and an encrypted secret. The
 * secret is decrypted only inside the withDecrypted callback, for the length of one request.
 */
package t3.common.http.auth;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import t3.utils.security.credentials.EncryptedCredentials;

public class ProxyAuthenticator extends Authenticator {
	private final String username;
	private final EncryptedCredentials secret;

	public ProxyAuthenticator(final String username, final EncryptedCredentials secret) {
		this.username = username;
		this.secret = secret;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return secret.withDecrypted(chars -> {
			// When no decrypted value is available, this falls back to Authenticator's default,
			// which returns null and so supplies no credentials.
			if (chars == null) {
				return super.getPasswordAuthentication();
			} else {
				return new PasswordAuthentication(username, chars);
			}
		});
	}
}
