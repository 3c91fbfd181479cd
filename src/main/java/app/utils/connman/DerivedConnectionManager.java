package app.utils.connman;

/**
 * Marks a connection manager window opened from another one.
 */
public interface DerivedConnectionManager {
}
