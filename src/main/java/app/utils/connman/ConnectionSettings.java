package app.utils.connman;

/**
 * The connection string a new connection was made from; the editor shows it.
 */
public record ConnectionSettings(String uri) {
}
