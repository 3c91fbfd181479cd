package t3.utils.opentree.folders;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.pmw.tinylog.Logger;

import t3.utils.NamedThread;
import t3.utils.opentree.DataSourceNode;
import t3.utils.opentree.DatabaseNode;

/**
 * A folder under a database node. Until its items are loaded it holds one placeholder item;
 * resetItems reads them again from the connection. Folders that load themselves do so in the
 * background the first time their items are asked for.
 */
public abstract class ConnectionHost<T extends DataSourceNode> extends DataSourceNode {

    static final String LOADING = "Loading...";

    private final String label;
    private final boolean background;
    private final List<T> items = new CopyOnWriteArrayList<>();
    private final List<Consumer<Object>> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean loaded;
    private volatile boolean loading;

    protected ConnectionHost(DatabaseNode database, String label, boolean background) {
        super(database);
        this.label = label;
        this.background = background;
    }

    @Override
    public String getName() {
        return label;
    }

    /** Adds the items of the folder to it, read from the connection. */
    protected abstract void load();

    /** A new item of the folder with the given name; it adds itself to the folder. */
    protected abstract T createItem(String name);

    public List<T> getItems() {
        if (!loaded && items.isEmpty()) {
            placeholder(createItem(LOADING));
        }
        if (background && !loaded && !loading) {
            loading = true;
            new NamedThread(this::resetItems, "Loading " + label + " of " + getDatabaseName()).start();
        }
        return items;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** The number of loaded items. */
    public int getChildCount() {
        return loaded ? items.size() : 0;
    }

    public T findItem(String name) {
        return items.stream().filter(i -> !i.isPlaceholder() && i.getName().equals(name)).findFirst().orElse(null);
    }

    public void register(T item) {
        items.add(item);
    }

    public void remove(DataSourceNode item) {
        items.remove(item);
    }

    /** Called once with this folder when its items were loaded next. */
    public void addListener(Consumer<Object> listener) {
        listeners.add(listener);
    }

    /** Reads the items again; a failure leaves the folder loaded and empty. */
    public void resetItems() {
        List<T> old = new ArrayList<>(items);
        try {
            load();
        } catch (RuntimeException e) {
            Logger.warn(e, "Loading the {} of {} failed", label, getDatabaseName());
        }
        items.removeAll(old);
        loaded = true;
        loading = false;
        List<Consumer<Object>> waiting = new ArrayList<>(listeners);
        listeners.clear();
        waiting.forEach(l -> l.accept(this));
    }

    /** The server the folder's items are listed from. */
    public String getHostName() {
        return getConnection().getServerKey();
    }
}
