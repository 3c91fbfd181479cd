/*
 * Holds the SOCKS5 proxy host, port and sign-in for a connection, with the password kept
 * encrypted.
 */
package app.utils.connman;

import t3.utils.crypto.EncryptionKey;
import t3.utils.security.credentials.CredentialsReencryptor;
import t3.utils.security.credentials.EncryptedCredentials;

/**
 * The SOCKS5 proxy a connection goes through, with optional user and password.
 */
public class ProxySettings extends ConnectionItem.Settings
{
	boolean					enabled;

	String					host		= "";

	/**
	 * 1080 is the usual SOCKS port.
	 */
	int						port		= 1080;

	String					username	= "";

	EncryptedCredentials	password	= new EncryptedCredentials();

	public boolean isEnabled()
	{
		return enabled;
	}

	public String getHost()
	{
		return host;
	}

	public int getPort()
	{
		return port;
	}

	public String getUsername()
	{
		return username;
	}

	public EncryptedCredentials getPassword()
	{
		return password;
	}

	void rekey(final EncryptionKey oldKey, final EncryptionKey newKey)
	{
		// Only the password is encrypted, so it is the only field that has to be re-encrypted from
		// the old key to the new one.
		password = CredentialsReencryptor.reencrypt(password, oldKey, newKey);
	}
}
