/*
 * Represents one replica-set server under its ReplicaSetNode. The address is fixed, while update
 * copies the primary flag from the latest driver server description. update returns the node
 * itself, so a stream can refresh it and keep it in one step.
 */
package t3.utils.opentree;

import com.mongodb.ServerAddress;
import com.mongodb.connection.ServerDescription;

import app.utils.connman.ConnectionConfig;
import t3.utils.connman.hosts.ReplicaMember;

/**
 * One server of a replica set.
 */
public class ReplicaMemberNode extends DataSourceNode {

    private final ServerAddress address;
    /**
     * Volatile, so a value written by update is visible to readers on other threads.
     */
    private volatile boolean primary;

    ReplicaMemberNode(ReplicaSetNode parent, ServerAddress address) {
        super(parent);
        this.address = address;
    }

    ReplicaMemberNode update(ServerDescription description) {
        primary = description.isPrimary();
        return this;
    }

    @Override
    public String getName() {
        return address.toString();
    }

    public ServerAddress getAddress() {
        return address;
    }

    public boolean isPrimary() {
        return primary;
    }

    /** The member as a target of a direct connection. */
    public ReplicaMember getMember() {
        return new ReplicaMember(address.getHost(), address.getPort());
    }

    public ConnectionConfig getConfig() {
        // getConnection returns null when no connection node lies above, so this needs the node
        // attached under one.
        return getConnection().getConfig();
    }
}
