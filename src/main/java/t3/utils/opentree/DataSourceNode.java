package t3.utils.opentree;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.StyledString.Styler;
import org.eclipse.swt.graphics.Color;

import app.utils.connman.Connection3;
import t3.utils.TextUtils2;
import t3.utils.opentree.folders.ConnectionHost;

/**
 * Base of every node of the connection tree: its place in the tree, the connection it belongs to,
 * and the alias, note and starred mark the user gave it (kept for the session by the node's path).
 */
public abstract class DataSourceNode {

    private static final Map<String, String> ALIASES = new ConcurrentHashMap<>();
    private static final Map<String, String> NOTES = new ConcurrentHashMap<>();
    private static final Set<String> STARRED = ConcurrentHashMap.newKeySet();

    protected final DataSourceNode parent;
    private boolean placeholder;

    protected DataSourceNode() {
        this(null);
    }

    protected DataSourceNode(DataSourceNode parent) {
        this.parent = parent;
    }

    public abstract String getName();

    public DataSourceNode getParent() {
        return parent;
    }

    public ConnectionNode getConnectionNode() {
        return getParent() == null ? null : getParent().getConnectionNode();
    }

    public Connection3 getConnection() {
        ConnectionNode node = getConnectionNode();
        return node == null ? null : node.getConnection();
    }

    /** The database this node is in, or null above the databases. */
    public DatabaseNode getDatabase() {
        return getParent() == null ? null : getParent().getDatabase();
    }

    public String getDatabaseName() {
        DatabaseNode database = getDatabase();
        return database == null ? null : database.getName();
    }

    public String getDisplayName() {
        return getName();
    }

    /** The name followed by the alias, if any. */
    public StyledString getStyledLabel() {
        return TextUtils2.decorate(getName(), getAlias());
    }

    public Color getColor() {
        ConnectionNode node = getConnectionNode();
        return node == null ? null : node.getColor();
    }

    public void setColor(Color color) {
        ConnectionNode node = getConnectionNode();
        if (node != null) {
            node.setColor(color);
        }
    }

    public Styler getStyler() {
        return placeholder ? StyledString.QUALIFIER_STYLER : null;
    }

    public String getTypeLabel() {
        return this instanceof ConnectionNode ? "connection" : this instanceof DatabaseNode ? "database"
                : this instanceof ViewSource ? "view" : this instanceof GridFsBucketNode ? "bucket"
                : this instanceof CollectionNode ? "collection" : this instanceof IndexNode ? "index"
                : this instanceof FunctionItem ? "function" : this instanceof UserItem ? "user"
                : this instanceof RoleItem ? "role" : this instanceof ConnectionHost ? "folder" : "item";
    }

    /** True for the stand-in item a folder shows while its content is not loaded. */
    public boolean isPlaceholder() {
        return placeholder;
    }

    /** Marks the node as a placeholder and returns it. */
    public static <T extends DataSourceNode> T placeholder(T node) {
        ((DataSourceNode) node).placeholder = true;
        return node;
    }

    /** True for nodes that show stats when hovered. */
    public boolean isSelectable() {
        return false;
    }

    public void fetchToolTip(Consumer consumer, boolean refresh) {
        consumer.accept(new StyledString(getName()));
    }

    private String key() {
        Connection3 connection = getConnection();
        return (connection == null ? "" : connection.getId()) + "/" + getDatabaseName() + "/" + getTypeLabel() + "/" + getName();
    }

    public String getAlias() {
        return ALIASES.get(key());
    }

    public void setAlias(String alias) {
        ALIASES.put(key(), alias);
    }

    public void clearAlias() {
        ALIASES.remove(key());
    }

    public String getNote() {
        return NOTES.get(key());
    }

    public void setNote(String note) {
        NOTES.put(key(), note);
    }

    public void clearNote() {
        NOTES.remove(key());
    }

    public Boolean isStarred() {
        return STARRED.contains(key());
    }

    public void setShownInTree(boolean starred) {
        if (starred) {
            STARRED.add(key());
        } else {
            STARRED.remove(key());
        }
    }
}
