package app.utils.connman;

import t3.utils.crypto.EncryptionKey;
import t3.utils.security.credentials.CredentialsReencryptor;
import t3.utils.security.credentials.EncryptedCredentials;

/**
 * The user a connection signs in as: name, authentication database and, when saved, the
 * password.
 */
public class AuthenticationSettings extends ConnectionItem.Settings
{
	String					username	= "";

	String					database	= "admin";

	EncryptedCredentials	password	= new EncryptedCredentials();

	/** False when the password was given for one connect only and is not saved. */
	boolean					storePassword	= true;

	public String getUsername()
	{
		return username;
	}

	public void setUsername(final String username)
	{
		this.username = username == null ? "" : username;
	}

	public String getDatabase()
	{
		return database;
	}

	public void setDatabase(final String database)
	{
		this.database = database == null ? "" : database;
	}

	public EncryptedCredentials getPassword()
	{
		return password;
	}

	public void setPassword(final EncryptedCredentials password)
	{
		this.password = password == null ? new EncryptedCredentials() : password;
	}

	/**
	 * True when a password is saved, so connecting needs no prompt
	 */
	public boolean isSet()
	{
		return password.isSet();
	}

	void rekey(final EncryptionKey oldKey, final EncryptionKey newKey)
	{
		password = CredentialsReencryptor.reencrypt(password, oldKey, newKey);
	}
}
