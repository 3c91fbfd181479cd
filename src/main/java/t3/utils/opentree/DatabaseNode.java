package t3.utils.opentree;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import com.mongodb.MongoCommandException;

import t3.utils.opentree.folders.BucketsFolder;
import t3.utils.opentree.folders.CollectionsFolder;
import t3.utils.opentree.folders.ConnectionHost;
import t3.utils.opentree.folders.FunctionsFolder;
import t3.utils.opentree.folders.GroupNode;
import t3.utils.opentree.folders.SystemCollectionsFolder;
import t3.utils.opentree.folders.UsersNode;
import t3.utils.opentree.folders.ViewsFolder;

/**
 * A database of a connection, with its folders: collections, views, system collections, GridFS
 * buckets, users, roles and stored functions.
 */
public class DatabaseNode extends DataSourceNode {

    private static final int UNAUTHORIZED = 13;

    private final String name;
    private final ConnectionNode connectionNode;
    private final CollectionsFolder collections = new CollectionsFolder(this);
    private final ViewsFolder views = new ViewsFolder(this);
    private final SystemCollectionsFolder systemCollections = new SystemCollectionsFolder(this);
    private final BucketsFolder buckets = new BucketsFolder(this);
    private final UsersNode users = new UsersNode(this);
    private final GroupNode roles = new GroupNode(this);
    private final FunctionsFolder functions = new FunctionsFolder(this);

    public DatabaseNode(String name, ConnectionNode connectionNode) {
        super(connectionNode);
        this.name = name;
        this.connectionNode = connectionNode;
    }

    /** Adds the node to the databases of its connection node. */
    public void load() {
        connectionNode.addMember(this);
    }

    /** True for "$external", the database of users authenticated outside MongoDB. */
    public static boolean isExternal(String databaseName) {
        return "$external".equals(databaseName);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ConnectionNode getConnectionNode() {
        return connectionNode;
    }

    @Override
    public DatabaseNode getDatabase() {
        return this;
    }

    public CollectionsFolder getCollectionsFolder() {
        return collections;
    }

    public ViewsFolder getViewsFolder() {
        return views;
    }

    public SystemCollectionsFolder getSystemCollectionsFolder() {
        return systemCollections;
    }

    public BucketsFolder getBucketsFolder() {
        return buckets;
    }

    public UsersNode getUsersFolder() {
        return users;
    }

    public GroupNode getRolesFolder() {
        return roles;
    }

    public FunctionsFolder getFunctionsFolder() {
        return functions;
    }

    public void forEachFolder(Consumer<ConnectionHost<?>> action) {
        Stream.of(collections, views, systemCollections, buckets, users, roles, functions).forEach(action);
    }

    /** The collections folder, which answers whether a collection name is listed. */
    public CollectionsFolder getCollectionNames() {
        return collections;
    }

    public List<CollectionNode> getCollectionItems() {
        return loadedItems(collections);
    }

    public List<ViewSource> getViewItems() {
        return loadedItems(views);
    }

    public List<ViewNode> getSystemCollectionItems() {
        return loadedItems(systemCollections);
    }

    private static <T extends DataSourceNode> List<T> loadedItems(ConnectionHost<T> folder) {
        return folder.isLoaded() ? folder.getItems() : List.of();
    }

    public CollectionNode findCollection(String collectionName) {
        return collections.findItem(collectionName);
    }

    public ViewSource findView(String viewName) {
        return views.findItem(viewName);
    }

    /** The system collection with the given name, if the folder is loaded. */
    public ViewNode getViewNode(String collectionName) {
        return systemCollections.findItem(collectionName);
    }

    public boolean containsName(String itemName) {
        return findCollection(itemName) != null || findView(itemName) != null;
    }

    /** True once the collection names were read. */
    public boolean isLoaded() {
        return collections.isLoaded();
    }

    /** Reads the collections now unless they are loaded, then calls back with this node. */
    public void loadChildren(Consumer<Object> done) {
        if (!isLoaded()) {
            collections.resetItems();
        }
        done.accept(this);
    }

    /** Called with the collections folder the next time its collections were read. */
    public void addListener(Consumer<Object> listener) {
        collections.addListener(listener);
    }

    /** True when the database has no collections, or they are not read yet. */
    public boolean isEmpty() {
        return getCollectionItems().isEmpty();
    }

    /** True when listing the database's collections was refused; it then shows no folders. */
    public boolean isInaccessible() {
        if (!isLoaded()) {
            return false;
        }
        try {
            getConnection().getCollectionNames(name, false);
            return false;
        } catch (MongoCommandException e) {
            return e.getErrorCode() == UNAUTHORIZED;
        }
    }

    public boolean isReadOnly() {
        return getConnection().getConfig().isReadOnly();
    }
}
