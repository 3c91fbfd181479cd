package app.utils.connman;

import t3.utils.crypto.EncryptionKey;
import t3.utils.security.credentials.CredentialsReencryptor;
import t3.utils.security.credentials.EncryptedCredentials;

/**
 * The SSH tunnel a connection goes through: the SSH server, its user and either a password or a
 * private key with its passphrase.
 */
public class SshSettings extends ConnectionItem.Settings
{
	boolean					enabled;

	String					host			= "";

	int						port			= 22;

	String					user			= "";

	String					privateKeyPath	= "";

	EncryptedCredentials	password		= new EncryptedCredentials();

	EncryptedCredentials	passphrase		= new EncryptedCredentials();

	/**
	 * True when the connection uses an SSH tunnel
	 */
	public boolean isSet()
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

	public String getUser()
	{
		return user;
	}

	public String getPrivateKeyPath()
	{
		return privateKeyPath;
	}

	public EncryptedCredentials getPassword()
	{
		return password;
	}

	public EncryptedCredentials getPassphrase()
	{
		return passphrase;
	}

	void rekey(final EncryptionKey oldKey, final EncryptionKey newKey)
	{
		password = CredentialsReencryptor.reencrypt(password, oldKey, newKey);
		passphrase = CredentialsReencryptor.reencrypt(passphrase, oldKey, newKey);
	}
}
