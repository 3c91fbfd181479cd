/*
 * Acts as the root tree node for one Connection3. Its database children are created in sorted name
 * order, and a replica-set node is added only for a non-proxy replica-set connection. A background
 * thread builds the tooltip text. Equality and hashing depend only on the connection's config.
 * toMemento records enough ids and host data for ConnectionNodeMemento to rebuild the node, and
 * the memento constructor resolves the connection again.
 */
package t3.utils.opentree;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Color;

import t3.utils.NamedThread;
import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;
import app.utils.connman.Connection3;
import app.utils.connman.ConnectionConfig;
import t3.utils.connman.readpref.ReadPreferences;
import t3.utils.connman.hosts.HostPort;

import static t3.utils.TextUtils2.append;
import static t3.utils.TextUtils2.formatLabel;

public final class ConnectionNode extends DataSourceNode implements CopyOperation {

    private Connection3 connection;

    /**
     * Stays null unless the connection is a replica set and not a proxy.
     */
    private ReplicaSetNode replicaSet;

    /**
     * loadMembers only clears this list; entries are added only through addMember and removed
     * through removeMember.
     */
    private final List<DatabaseNode> members;

    private static final String CONNECTION_NODE_TYPE = "ConnectionNode";

    /**
     * Only this factory calls registerInstance; building with the constructor alone leaves the
     * node unregistered.
     */
    public static ConnectionNode create(Connection3 connection) {
        ConnectionNode node = new ConnectionNode(connection);
        node.registerInstance();
        return node;
    }

    public ConnectionNode(Connection3 connection) {
        replicaSet = null;
        members = new ArrayList();

        this.connection = connection;

        loadMembers(connection);

        if (connection.isReplicaSet() && !connection.isProxy()) {
            replicaSet = new ReplicaSetNode(this);
        }
    }

    /**
     * Resolving the connection can throw a RuntimeException when no config or connection is
     * available.
     */
    ConnectionNode(ConnectionNodeMemento memento, ParamMap params) {
        this(memento.resolveConnection());
    }

    public void loadMembers(Connection3 connection) {
        members.clear();

        List<String> result = connection.getDatabaseNames(false);

        // A null list of names leaves the node with no members.
        if (result == null) {
            return;
        }

        // The TreeSet sorts the names and drops duplicates, so ["b", "a", "a"] creates nodes for
        // "a" and then "b".
        for (String member : new TreeSet<>(result)) {
            new DatabaseNode(member, this).load();
        }
    }

    public ReplicaSetNode getReplicaSetNode() {
        return replicaSet;
    }

    @Override
    public String getName() {
        return connection.getConnectionName();
    }

    public List<DatabaseNode> getMembers() {
        return members;
    }

    @Override
    public Connection3 getConnection() {
        return connection;
    }

    @Override
    public ConnectionNode getConnectionNode() {
        return this;
    }

    void addMember(DatabaseNode dbNode) {
        members.add(dbNode);
    }

    public void removeMember(DatabaseNode member) {
        members.remove(member);
    }

    /**
     * Returns the first member whose name matches exactly, or null when none does.
     */
    public DatabaseNode findMember(String name) {
        for (Object next : members) {
            DatabaseNode dbNode = (DatabaseNode) next;
            if (dbNode.getName().equals(name)) {
                return dbNode;
            }
        }

        return null;
    }

    /**
     * Returns null because the connection node is the root of the tree.
     */
    @Override
    public DataSourceNode getParent() {
        return null;
    }

    @Override
    public void setColor(Color color) {
        // The color is kept on the connection's appearance, not on the node, so every node that
        // shares this connection sees the same color.
        connection.getAppearance().setColor(color);
    }

    @Override
    public Color getColor() {
        return connection.getAppearance().getColor();
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public void fetchToolTip(Consumer consumer, boolean refresh) {
        if (getConnection() == null) {
            return;
        }

        // The consumer is called on this named thread. Each host gets its own tab-indented line,
        // the read preference appears only when the config yields one, and the server version and
        // SSH tunnel lines appear only while connected.
        new NamedThread(() -> {
            ConnectionConfig config = connection.getConfig();

            StyledString title = new StyledString();

            append(title, formatLabel("Connection:", connection.getConnectionName()));

            if (config.hasUser()) {
                append(title, formatLabel("User:", config.getUser()));
            }

            StringBuilder b = new StringBuilder();
            connection.getHosts().forEach((host) -> {
                b.append("\n\t");
                b.append(host.toString());
            });
            append(title, formatLabel("Server(s):", b.toString()));

            ReadPreferences.forConfig(config).ifPresent(p -> append(title, formatLabel("Read preference mode:", p.toString())));

            if (connection.isConnected()) {
                append(title, formatLabel("Server version:", getConnection().getServerVersion()));

                if (config.isSshEnabled()) {
                    append(title, formatLabel("SSH tunnel:", config.getSshUser() + "@" + config.getSshHost() + ":" + config.getSshPort()));
                }
            }

            consumer.accept(title);
        }, "ConnectionNode#fetchAsyncToolTipText").start();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof ConnectionNode)) {
            return false;
        }

        // hashCode also uses only the config, so nodes wrapping different Connection3 objects with
        // equal configs are equal and hash alike.
        ConnectionNode rhs = (ConnectionNode) obj;
        // Connection equality is only evaluated on the configuration object.
        return Objects.equals(connection.getConfig(), rhs.connection.getConfig());
    }

    @Override
    public int hashCode() {
        return Objects.hash(connection.getConfig());
    }

    /* Copy Section */

    public ConnectionNodeMemento toMemento() {
        // Proxy connections store the parent id (empty when absent) and the first host's host and
        // port. All other connections store empty strings and port 0, and an empty parent id makes
        // resolveConnection skip the parent fallback.
        ConnectionNodeMemento memento = new ConnectionNodeMemento();

        memento.put("connectionId", connection.getId().toString());

        if (connection.isProxy()) {
            if (connection.getConfig().getParentId() != null) {
                memento.put("parentConnectionID", connection.getConfig().getParentId().toString());
            } else {
                memento.put("parentConnectionID", "");
            }

            // Requires at least one host for a proxy connection.
            HostPort host = connection.getHosts().get(0);

            memento.put("host", host.getHost());
            memento.put("port", host.getPort());
        } else {
            memento.put("parentConnectionID", "");
            memento.put("host", "");
            memento.put("port", 0);
        }

        return memento;
    }

    @Override
    public PropertyBag getState() {
        return toMemento();
    }
}
