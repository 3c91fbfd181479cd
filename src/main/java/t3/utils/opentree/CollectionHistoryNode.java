package t3.utils.opentree;

/**
 * The entry under a collection node that opens the history of documents deleted from it.
 */
public class CollectionHistoryNode extends DataSourceNode {

    public CollectionHistoryNode(CollectionNode collection) {
        super(collection);
    }

    @Override
    public String getName() {
        return "Collection History";
    }

    public CollectionNode getCollection() {
        return (CollectionNode) parent;
    }
}
