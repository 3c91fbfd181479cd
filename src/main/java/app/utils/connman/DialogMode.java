package app.utils.connman;

/**
 * What the connection manager window is opened for: connecting, or picking a saved connection.
 */
public enum DialogMode {
    CONNECT,
    SELECT
}
