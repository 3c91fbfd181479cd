package t3.utils.opentree;

/**
 * An index of a collection, in the collection's indexes folder.
 */
public class IndexNode extends DataSourceNode {

    private final String name;
    private boolean hidden;

    public IndexNode(IndexSpec spec, IndexGroupNode parent) {
        super(parent);
        this.name = spec.getName();
        this.hidden = spec.isHidden();
        parent.add(this);
    }

    @Override
    public String getName() {
        return name;
    }

    public String getIndexName() {
        return name;
    }

    public IndexGroupNode getParentFolder() {
        return (IndexGroupNode) parent;
    }

    public String getCollectionName() {
        return getParentFolder().getCollection().getName();
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setVisible(boolean visible) {
        hidden = !visible;
    }

    /** An index the tree's drop, hide and unhide actions must leave alone: the _id index. */
    public boolean isActive() {
        return isIdIndex();
    }

    public boolean isIdIndex() {
        return "_id_".equals(name);
    }

    /** The _id index can't be edited or dropped. */
    public boolean isReadOnly() {
        return isIdIndex();
    }

    public boolean isCheckable() {
        return !isPlaceholder();
    }
}
