package t3.utils.opentree;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The indexes folder under a collection node.
 */
public class IndexGroupNode extends DataSourceNode {

    private final List<IndexNode> items = new CopyOnWriteArrayList<>();

    public IndexGroupNode(CollectionNode collection) {
        super(collection);
    }

    @Override
    public String getName() {
        return "Indexes";
    }

    public CollectionNode getCollection() {
        return (CollectionNode) parent;
    }

    /** What the connection lists the indexes with: whether the collection is a time-series one. */
    public Object getOptions() {
        return getCollection().getFlag();
    }

    public List<IndexNode> getItems() {
        return items;
    }

    public int getIndexCount() {
        return items.size();
    }

    /** True once the indexes were listed; a collection always has its _id index. */
    public boolean isLoaded() {
        return !items.isEmpty();
    }

    public void add(IndexNode index) {
        items.add(index);
    }

    public void remove(IndexNode index) {
        items.remove(index);
    }

    public void clear() {
        items.clear();
    }
}
