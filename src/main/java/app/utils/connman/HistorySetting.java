package app.utils.connman;

/**
 * Whether deleted documents are kept in the collection history for a connection.
 */
public enum HistorySetting
{
	GLOBAL_DEFAULT,
	ALWAYS_ENABLED,
	ALWAYS_DISABLED;

	/**
	 * The value of a stored name; unknown or empty names give GLOBAL_DEFAULT
	 */
	public static HistorySetting fromString(final String name)
	{
		for (final HistorySetting value : values())
		{
			if (value.name().equalsIgnoreCase(name))
			{
				return value;
			}
		}
		return GLOBAL_DEFAULT;
	}
}
