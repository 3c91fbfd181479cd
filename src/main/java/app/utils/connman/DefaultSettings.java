package app.utils.connman;

import java.util.List;

import t3.utils.connman.hosts.HostPort;

/**
 * The connection offered before any is saved: a server on this machine at the default port.
 */
public final class DefaultSettings {
    private DefaultSettings() {
    }

    public static List<ConnectionConfig> getDefaults() {
        ConnectionConfig local = new ConnectionConfig();
        local.setName("localhost");
        local.setServer("localhost", HostPort.DEFAULT_PORT);
        return List.of(local);
    }
}
