package app.utils.connman;

/**
 * Which members of a replica set or sharded cluster a connection reads from.
 */
public enum ReadPreference
{
	PRIMARY,
	PRIMARY_PREFERRED,
	SECONDARY,
	SECONDARY_PREFERRED,
	NEAREST;

	public static final ReadPreference DEFAULT = PRIMARY;

	/**
	 * Accepts the stored name or the driver's name ("primaryPreferred"), case ignored; anything
	 * else gives DEFAULT
	 */
	public static ReadPreference fromString(final String name)
	{
		final String key = name == null ? "" : name.replace("_", "");
		for (final ReadPreference value : values())
		{
			if (value.name().replace("_", "").equalsIgnoreCase(key))
			{
				return value;
			}
		}
		return DEFAULT;
	}

	public com.mongodb.ReadPreference toDriverPreference()
	{
		return com.mongodb.ReadPreference.valueOf(name().replace("_", ""));
	}
}
