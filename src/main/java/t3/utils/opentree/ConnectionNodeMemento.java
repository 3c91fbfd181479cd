/*
 * Stores a ConnectionNode's state as a versioned property bag of type "ConnectionNode" and
 * restores a live connection from it. resolveConnection first looks up the saved connection id
 * among the controller's configs. If that fails and a parent id was saved, it derives a config for
 * the saved host from the parent's config. It then connects through AppStartup.runOffloaded and
 * throws a RuntimeException when no config or connection results.
 */
package t3.utils.opentree;

import java.util.Map;
import java.util.UUID;

import t3.eldanex.mongodb.app.AppController;
import t3.eldanex.mongodb.app.AppStartup;
import app.eldanex.gui.AppWindow;
import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;
import app.utils.connman.Connection3;
import app.utils.connman.ConnectionConfig;
import t3.utils.connman.hosts.HostPort;
import t3.utils.connman.hosts.ReplicaMember;

public class ConnectionNodeMemento extends PropertyBag {

    public ConnectionNodeMemento() {
        super();
    }

    public ConnectionNodeMemento(Map properties) {
        super(properties);
    }

    @Override
    public int getVersion() {
        // Fixed at 4, which makes the parent-host fallback in resolveConnection available.
        return 4;
    }

    @Override
    public String getType() {
        return "ConnectionNode";
    }

    public ConnectionNode buildNode(ParamMap params) {
        return new ConnectionNode(this, params);
    }

    public Connection3 resolveConnection() {
        // connectionId must hold a valid UUID string, or UUID.fromString throws
        // IllegalArgumentException.
        UUID id = UUID.fromString((String) get("connectionId"));

        AppController controller = AppWindow.getInstance().getController();
        ConnectionConfig connectionConfig =
            controller.getConnections()
                .get(id);

        ReplicaMember replicaMember = null;

        if (getVersion() >= 4) {
            String parentId = (String) get("parentConnectionID");
            // The fallback runs only when the id has no config and a parent id was saved. The
            // copied config is linked both ways: the id is added as a child, and the parent id is
            // set.
            if (connectionConfig == null && !parentId.isEmpty()) {
                UUID parentUUID = UUID.fromString((String) get("parentConnectionID"));
                String host = (String) get("host");
                int port = (Integer) get("port");
                ConnectionConfig parentConfig =
                        controller.getConnections()
                                .get(parentUUID);
                if (parentConfig != null) {
                    connectionConfig = parentConfig.copyForHost(new HostPort(host, port));
                    replicaMember = new ReplicaMember(host, port);
                    connectionConfig.addChildId(id);
                    connectionConfig.setParentId(parentUUID);
                }
            }
        }

        if (connectionConfig == null) {
            throw new RuntimeException("Connection not available.");
        }

        // A one-element array lets the lambda store the connection so it can be read after
        // runOffloaded returns.
        Connection3[] result = {null};

        final ConnectionConfig finalConfig = connectionConfig;
        final ReplicaMember finalReplicaMember = replicaMember;

        AppStartup.runOffloaded(() -> result[0] = controller.connect(finalConfig, finalReplicaMember));

        // When connect yields null, the connection id is discarded from the controller before the
        // exception is thrown.
        if (result[0] == null) {
            controller.discardConnection(id);
            throw new RuntimeException("Connection not available.");
        }

        return result[0];
    }

    /**
     * Delegates to buildNode, so restoring through CopyOperation also resolves the connection and
     * may throw.
     */
    @Override
    public CopyOperation createComponent(ParamMap params) {
        return buildNode(params);
    }
}
