package app.utils.connman;

/**
 * The connection string format: a list of hosts, or a DNS seed list (mongodb+srv).
 */
public enum ConnectionType
{
	STANDARD,
	SRV;

	/**
	 * The value of a stored name (case ignored); unknown or empty names give STANDARD
	 */
	public static ConnectionType fromString(final String name)
	{
		return SRV.name().equalsIgnoreCase(name) ? SRV : STANDARD;
	}
}
