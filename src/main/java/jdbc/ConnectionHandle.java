package jdbc;

/**
 * The address a session connects to. It belongs to the session that is opened through it and is
 * closed with that session.
 */
class ConnectionHandle implements AutoCloseable {

    private final String host;
    private final int port;

    ConnectionHandle(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public void close() {
    }

}
