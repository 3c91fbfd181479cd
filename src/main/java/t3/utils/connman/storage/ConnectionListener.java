package t3.utils.connman.storage;

/**
 * Told when a stored connection list has changed.
 */
@FunctionalInterface
public interface ConnectionListener {
	void connectionsChanged();
}
