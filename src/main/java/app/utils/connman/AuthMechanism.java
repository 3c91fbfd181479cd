package app.utils.connman;

/**
 * How a connection authenticates; NONE connects without credentials.
 */
public enum AuthMechanism
{
	NONE,
	SHA1,
	SHA256,
	LDAP,
	KERBEROS,
	X509,
	MONGODB_AWS;

	/**
	 * The value of a stored name (case ignored); unknown or empty names give NONE
	 */
	public static AuthMechanism fromString(final String name)
	{
		for (final AuthMechanism value : values())
		{
			if (value.name().equalsIgnoreCase(name))
			{
				return value;
			}
		}
		return NONE;
	}
}
