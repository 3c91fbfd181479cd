package t3.utils.opentree;

import org.eclipse.jface.viewers.StyledString;

import t3.utils.opentree.folders.ConnectionHost;

import static t3.utils.TextUtils2.append;
import static t3.utils.TextUtils2.formatLabel;

/**
 * A named item inside one of a database's folders: a collection, view, bucket, function, user or
 * role.
 */
public abstract class NamedItem extends DataSourceNode {

    protected String name;
    protected final DatabaseNode database;

    protected NamedItem(String name, ConnectionHost parent) {
        super(parent);
        this.name = name;
        this.database = parent.getDatabase();
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public DatabaseNode getDatabase() {
        return database;
    }

    public ConnectionHost getParentFolder() {
        return (ConnectionHost) parent;
    }

    /** Takes the item out of its folder. */
    public void remove() {
        getParentFolder().remove(this);
    }

    /** True when a paired item belongs with this one (a GridFS files collection and its chunks). */
    public boolean hasCounterpart() {
        return false;
    }

    public boolean isCheckable() {
        return !isPlaceholder();
    }

    public boolean isReadOnly() {
        return database.isReadOnly();
    }

    /** The bucket collection of a time-series collection, null for other items. */
    public String getBucketName() {
        return this instanceof CollectionNode && Boolean.TRUE.equals(((CollectionNode) this).getFlag()) ? "system.buckets." + name : null;
    }

    public boolean hasBucket() {
        return getBucketName() != null;
    }

    /** The tooltip lines after the item's own name: its database and note. */
    public StyledString getTitle() {
        StyledString title = formatLabel("Database:", getDatabaseName());
        if (getNote() != null) {
            append(title, formatLabel("Note:", getNote()));
        }
        return title;
    }
}
