package app.utils.connman;

/**
 * Whether a connection is opened with its read-only lock on.
 */
public enum LockState
{
	LOCKED,
	UNLOCKED;

	public static LockState of(final boolean locked)
	{
		return locked ? LOCKED : UNLOCKED;
	}
}
