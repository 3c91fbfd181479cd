/*
 * Represents one collection as a tree node under a connection host, and also handles GridFS
 * naming, index lookups, drop rules and the stats tooltip. The constructor registers the node with
 * its parent, creates the index group that holds its IndexNode children, and adds a history helper
 * node only when the server kind and config allow it. Index queries scan that group's items by
 * exact index name. The tooltip asks the connection's stats service for a future and builds a
 * StyledString from the stats document once the future completes.
 */
package t3.utils.opentree;

import com.google.common.util.concurrent.ListenableFuture;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.StyledString;

import t3.eldanex.gui.history.CollectionTabs;
import app.utils.connman.Connection3;
import app.utils.connman.ServerVersion;
import t3.utils.document.Document2;
import t3.utils.document.ExtendedCollectionStats;
import t3.utils.opentree.folders.ConnectionHost;

import static t3.utils.TextUtils2.append;
import static t3.utils.TextUtils2.formatBytes;
import static t3.utils.TextUtils2.formatLabel;

public class CollectionNode extends NamedItem {

    /**
     * Holds the IndexNode children; addChild, removeChild, getItems and clear all go through this
     * group.
     */
    private final IndexGroupNode children;
    private Optional helper;
    /**
     * May be null, since the two-argument constructor passes null; canDropChildren treats only
     * Boolean.TRUE as set, so null acts like false.
     */
    private Boolean flag;

    public CollectionNode(String name, ConnectionHost parent) {
        this(name, null, parent);
    }

    public CollectionNode(String name, Boolean flag, ConnectionHost parent) {
        super(name, parent);
        this.flag = flag;
        parent.register(this);

        children = new IndexGroupNode(this);

        // getConnection() works here because super(name, parent) has already linked the node to
        // its host; the helper is present only when CollectionTabs.supportsHelper accepts the
        // server kind and config.
        if (CollectionTabs.supportsHelper(getConnection().getConfig().getServerKind(), getConnection().getConfig())) {
            helper = Optional.of(new CollectionHistoryNode(this));
        } else {
            helper = Optional.empty();
        }
    }

    public IndexGroupNode getChildren() {
        return children;
    }

    public Boolean getFlag() {
        return flag;
    }

    public Optional getHelper() {
        return helper;
    }

    @Override
    public String getDisplayName() {
        // Both halves of a GridFS pair show under one label: "fs.files" and "fs.chunks" are each
        // displayed as "fs".
        return stripGridFsSuffix(name);
    }

    @Override
    public boolean hasCounterpart() {

        // Checks that the partner collection exists in the same database: "fs.files" needs
        // "fs.chunks", and "fs.chunks" needs "fs.files". A name with neither suffix has no
        // counterpart.
        if (name.endsWith(".files")) {
            String base = name.substring(0, name.length() - ".files".length());
            return database.getCollectionNames().hasCollection(base + ".chunks");

        } else if (name.endsWith(".chunks")) {
            String base = name.substring(0, name.length() - ".chunks".length());
            return database.getCollectionNames().hasCollection(base + ".files");

        } else {
            return false;
        }
    }

    /**
     * Matches on the suffix alone and does not check that the partner collection exists, so a lone
     * "a.files" still counts.
     */
    public static boolean isGridFsName(String collectionName) {
        if (collectionName.endsWith(".files")) {
            return true;
        } else if (collectionName.endsWith(".chunks")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * "fs.chunks" gives "fs". A name without either suffix is given back as it is.
     */
    public static String stripGridFsSuffix(String collectionName) {
        // Example: "fs.files" has length 8, and removing 6 characters for ".files" leaves "fs".
        if (collectionName.endsWith(".files")) {
            return collectionName.substring(0, collectionName.length() - ".files".length());
        } else if (collectionName.endsWith(".chunks")) {
            return collectionName.substring(0, collectionName.length() - ".chunks".length());
        } else {
            return collectionName;
        }
    }

    public boolean isRenameable() {
        return false;
    }

    public void addChild(IndexNode child) {
        children.add(child);
    }

    public List getItems() {
        return children.getItems();
    }

    public void removeChild(IndexNode child) {
        children.remove(child);
    }

    /**
     * An exact, case-sensitive comparison of each child's index name; returns false as soon as the
     * group is empty or has no match.
     */
    public boolean hasItem(String indexName) {
        for (IndexNode item : children.getItems()) {
            if (item.getIndexName().equals(indexName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first child whose index name matches exactly, or null when none does.
     */
    public IndexNode findItem(String indexName) {
        for (IndexNode item : children.getItems()) {
            if (item.getIndexName().equals(indexName)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Copies the hidden state from a node onto the child with the same index name, setting visible
     * to the inverse of hidden; does nothing when no child matches.
     */
    public void syncHidden(IndexNode node) {
        IndexNode match = findItem(node.getIndexName());

        if (match != null) {
            match.setVisible(!node.isHidden());
        }
    }

    /**
     * Two nodes count as the same collection when both the collection name and the database name
     * are equal; other host fields are not compared.
     */
    public boolean isSameAs(CollectionNode other) {
        if (other == null) {
            return false;
        }

        return name.equals(other.getName()) && getDatabaseName().equals(other.getDatabaseName());
    }

    /**
     * Time-series style collections (flag TRUE or a "system.buckets." name) allow dropping only
     * when no child is an _id index; an empty group also qualifies. Otherwise only the first child
     * is checked: [a, _id] gives true, while [_id, a] and an empty group give false.
     */
    public boolean canDropChildren() {
        if (Boolean.TRUE.equals(getFlag()) || name.startsWith("system.buckets.")) {
            return children.getItems().stream().noneMatch(item -> item.isIdIndex());
        }

        if (!children.getItems().isEmpty() && !children.getItems().get(0).isIdIndex()) {
            return true;
        }

        return false;
    }

    public void clear() {
        children.clear();
    }

    /**
     * Returns false for a null name, any "system." collection, a missing connection, a server
     * older than 3.2.0, or the admin, local and config databases.
     */
    public boolean canDropCollection() {
        if (name == null) {
            return false;
        }

        if (name.startsWith("system.")) {
            return false;
        }

        Connection3 connection = getConnection();

        if (connection == null) {
            return false;
        }

        if (!connection.supports(ServerVersion.of(3, 2, 0))) {
            return false;
        }

        return isUserDatabase(getDatabaseName());
    }

    /**
     * A case-sensitive match against the three reserved names; a null name counts as a user
     * database.
     */
    public static boolean isUserDatabase(String databaseName) {
        return !("admin".equals(databaseName) || "local".equals(databaseName) || "config".equals(databaseName));
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public void fetchToolTip(Consumer consumer, boolean refresh) {

        // With no consumer or no connection, returns without calling the consumer at all.
        if (consumer == null) {
            return;
        }

        Connection3 connection = getConnection();

        if (connection == null) {
            return;
        }

        // On refresh, the pending stats request for this namespace is cancelled through the stats
        // service before fetchStats is asked again.
        if (refresh) {
            connection.getStatsService().cancelStats(getDatabaseName(), getName());
        }

        ListenableFuture future = connection.getStatsService().fetchStats(getDatabaseName(), getName());

        // The listener runs through Runnable::run, so it executes on whichever thread completes
        // the future, or at once if the future is already done; the consumer may therefore be
        // called off the UI thread.
        future.addListener(() -> {
            StyledString title = new StyledString();
            append(title, formatLabel("Collection:", getName()));

            append(title, getTitle());

            if (future.isCancelled()) {
                title.append("\nCancelled");
                consumer.accept(title);
                return;
            }

            Document2 stats = null;

            try {
                // The listener fires only once the future is done, so this get returns at once.
                // Each failure branch sends the title with a one-line reason and leaves stats
                // null, which skips the later call.
                stats = (Document2) future.get(100, TimeUnit.MILLISECONDS);
            } catch (ExecutionException e) {
                title.append("\nUnable to retrieve collection stats.");
                consumer.accept(title);
            } catch (InterruptedException e) {
                title.append("\nInterrupted");
                consumer.accept(title);
            } catch (TimeoutException e) {
                title.append("\nTimed out");
                consumer.accept(title);
            }

            if (stats != null) {
                // On success, the consumer receives the result of appendStats, which is null if no
                // field could be formatted.
                consumer.accept(appendStats(stats, getTitle()));
            }
        }, Runnable::run);
    }

    /* Static Section */

    private static StyledString appendStats(Document2 stats, StyledString title) {

        // Each line is added only when its field has the expected type: ns must be a String, and
        // the other fields must be Numbers. Counts use US grouping, so 1234567 becomes
        // "1,234,567"; sizes go through formatBytes.
        if (stats == null) {
            return null;
        }

        StyledString result = new StyledString();

        try {
            Object o = stats.getValueByPath("ns");
            if (o instanceof String) {
                append(result, formatLabel("Collection:", o.toString()));
            }

            append(result, title);

            o = stats.getValueByPath("count");
            if (o instanceof Number) {
                append(result, formatLabel("Count:", NumberFormat.getNumberInstance(Locale.US).format(o)));
            }

            o = stats.getValueByPath("size");
            if (o instanceof Number) {
                append(result, formatLabel("Size:", formatBytes((Number) o)));
            }

            o = stats.getValueByPath("storageSize");
            if (o instanceof Number) {
                append(result, formatLabel("Storage Size:", formatBytes((Number) o)));
            }

            o = stats.getValueByPath("nindexes");
            if (o instanceof Number) {
                append(result, formatLabel("Indexes:", NumberFormat.getNumberInstance(Locale.US).format(o)));
            }

            o = stats.getValueByPath("totalIndexSize");
            if (o instanceof Number) {
                append(result, formatLabel("Total Index Size:", formatBytes((Number) o)));
            }

            if (stats instanceof ExtendedCollectionStats) {
                // Added only for ExtendedCollectionStats; the fetch time is formatted in the JVM
                // default time zone.
                append(result, formatLabel("Stats Fetched:", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").format(((ExtendedCollectionStats) stats).getFetchedAt())));
            }
        } catch (Throwable thr) {
            // ignore
        }

        // Any throwable above stops further lines but keeps those already appended; only a result
        // with no text becomes null.
        if (result.isEmpty()) {
            return null;

        } else {
            return result;
        }
    }
}
