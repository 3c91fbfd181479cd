package app.utils.connman;

/**
 * Told on the UI thread when a connect or refresh has finished.
 */
public interface ConnectionRefreshListener {

    /**
     * @param connection the connection that was refreshed, or null for a new connect
     * @param result the working connection, or null when connecting failed or was cancelled
     */
    void connectionRefreshed(Connection3 connection, Connection3 result);
}
