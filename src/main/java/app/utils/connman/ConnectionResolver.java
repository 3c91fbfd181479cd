package app.utils.connman;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Shell;

import t3.utils.shortcuts.Action2;

/**
 * Finds saved connections and the settings around them for the rest of the program.
 */
public interface ConnectionResolver {

    /**
     * The saved connection with the id, or null
     */
    ConnectionConfig resolveConnection(UUID id);

    boolean supportsFolders();

    boolean supportsTags();

    /**
     * The connections offered when none are saved yet
     */
    List<? extends ConnectionItem> getDefaults();

    /**
     * With resolve true, replaces DNS seed list connections by their discovered replica set
     * members; the callback gets the list, or null when a discovery failed.
     */
    void resolveSrvConnections(List<ConnectionConfig> connections, boolean resolve, Shell shell, Consumer callback);

    /**
     * Gives the saved connections the quick connect shortcut
     */
    void applyConnectionState(Action2 action, ConnectionConfig... connections);
}
