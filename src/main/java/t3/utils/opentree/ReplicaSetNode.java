package t3.utils.opentree;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import com.mongodb.ServerAddress;

/**
 * The members of the replica set a connection reaches, as the driver currently sees them.
 */
public class ReplicaSetNode extends DataSourceNode {

    private final Map<ServerAddress, ReplicaMemberNode> members = new ConcurrentHashMap<>();

    public ReplicaSetNode(ConnectionNode connectionNode) {
        super(connectionNode);
    }

    @Override
    public String getName() {
        return "Replica Set Members";
    }

    /** One node per known member, kept across calls so the tree keeps its selection. */
    public List<ReplicaMemberNode> getServers() {
        return getConnection().getMongoClient().getClusterDescription().getServerDescriptions().stream()
                .map(d -> members.computeIfAbsent(d.getAddress(), a -> new ReplicaMemberNode(this, a)).update(d))
                .sorted((a, b) -> a.getName().compareTo(b.getName()))
                .collect(Collectors.toList());
    }
}
