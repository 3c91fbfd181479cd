package t3.utils.lookup;

import java.util.concurrent.CompletableFuture;

import org.eclipse.swt.widgets.Shell;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection3;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionManager;
import t3.utils.settings.AppSettings;

/**
 * Finds the open connection of a saved connection, connecting first when it is closed; the
 * result is null when the connection is missing or cannot be opened.
 */
public class ConnectionResolver {

    public ConnectionResolver(AppSettings settings) {
    }

    public CompletableFuture<Connection3> resolve(Shell shell, ConnectionConfig config) {
        if (config == null) {
            return CompletableFuture.completedFuture(null);
        }
        Connection3 open = ConnectionManager.getInstance().getOpenConnection(config.getId());
        return CompletableFuture.completedFuture(open != null ? open
                : AppWindow.getInstance().getController().getConnection(config.getId(), true));
    }
}
