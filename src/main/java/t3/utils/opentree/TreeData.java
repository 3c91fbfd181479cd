package t3.utils.opentree;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The "Starred Items" root of the connection tree. It holds one proxy per connection, under which
 * that connection's starred items are shown.
 */
public class TreeData extends DataSourceNode {

    private final List<ConnectionProxyNode> items = new CopyOnWriteArrayList<>();

    @Override
    public String getName() {
        return "Starred Items";
    }

    public List<ConnectionProxyNode> getItems() {
        return items;
    }

    public void registerChild(ConnectionProxyNode proxy) {
        items.add(proxy);
    }

    public void removeProxy(ConnectionProxyNode proxy) {
        items.remove(proxy);
    }
}
